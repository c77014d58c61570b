import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Texture2D;
import javax.microedition.midlet.MIDlet;

/**
 * The application entry point. It routes every command id through handleCommand and owns the
 * screen state, stored settings and link state.
 */
public class StackAttack4 extends MIDlet implements CommandListener, ItemCommandListener
{
    public GameView canvas;
    private Form form;
    private List menuList;
    /**
     * Persisted settings written as store 1. configCopy is the editable copy.
     */
    public static byte[] config;
    public static byte[] configCopy;
    public static SoundBank audio;
    private int screenState;
    private String[][] texts;
    private Vector items;
    private int flags;
    public boolean paused;
    int lastState = 0;
    BluetoothManager connection;
    int flags2 = 0;
    int selectedIndex = -1;
    int lastSelected = -1;
    byte filterMode = 0;
    byte difficulty = 1;
    int[][] cells = null;
    Vector messages = new Vector();
    String currentTheme = new String("");
    int columns = 0;
    int gridHeight = 0;
    int bonusTimer = 0;
    long elapsedTime = 0;
    long elapsedTime2 = 0;
    /**
     * 14 entries; case 53 treats the last index as the final level.
     */
    int[] levelIcons = {205, 206, 207, 208, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127};
    /**
     * Two rows, one per side. Index 1 holds each side's chosen option.
     */
    int[][] players = new int[2][20];
    int slotCount = 0;
    private int gaugeId = -1;
    int anchorX;
    int anchorY;
    int chosenSlot;
    int configValue;
    int themeIndex = 0;
    int fileIndex = 0;
    int currentLevel;
    public boolean[] achievements;
    boolean active = true;
    private Vector files;
    /**
     * Indexed [colour][frame]: three colours, two frames each.
     */
    Texture2D[][] textures = new Texture2D[3][2];
    private boolean initialized = false;
    public InputHandler input = new InputHandler(this);
    private int pendingKey = 0;
    String[] menuLabels = new String[10];
    private int confirmState = 0;
    int startMode = 0;

    /**
     * The low 10 bits (0x3ff) give the command id, 0 to 1023. Bit 0x400 pushes the current screen
     * and then switches. Bit 0x800 only shows the target. The 0x400 test comes first, so it wins
     * when both bits are set.
     */
    public void handleCommand(int command, boolean flag)
    {
        if ((command & 0x400) != 0)
        {
            pushScreen(screenState);
            changeScreen(command & 0x3ff);
            return;
        }

        if ((command & 0x800) != 0)
        {
            showScreen(command & 0x3ff);
            return;
        }

        // Back: clears the state of the current screen and bits 4 to 7 of flags, then returns to
        // the pushed screen.
        if ((command & 0x3ff) == 6)
        {
            setState(screenState, 0);
            // -241 is ~0xF0, so this clears bits 4 to 7 of flags and keeps all the others.
            flags &= -241;
            changeScreen(popScreen());
        }
        else
        {
            switch (command & 0x3ff)
            {
            case 1: // Exit
                destroyApp(true);
                break;
            
            case 2:
                openScreen(2);
                showScreenFlagged(11, false);
                break;

            case 7:
                configValue = 0;
                // Stored as four bytes, least significant first. For example, 0x01020304 would be
                // written as 04 03 02 01.
                writeStore(new byte[] {
                        (byte)(configValue & 0xff), (byte)(configValue >>> 8 & 0xff), (byte)(configValue >>> 16 & 0xff), (byte)(configValue >>> 24 & 0xff)
                }, 2);
                changeScreen(5);
                break;
            
            case 13:
                // Choice 0 is always allowed. Choice n needs achievements[n - 1]; otherwise screen
                // 87 is shown.
                if (this.anchorX == 0)
                {
                    this.players[0][1] = this.anchorX;
                    showScreenFlagged(17, false);
                }
                else if (this.achievements[this.anchorX - 1])
                {
                    this.players[0][1] = this.anchorX;
                    showScreenFlagged(17, false);
                }
                else
                {
                    changeScreen(87);
                }
                break;
            
            case 8:
                // Progress is saved only in mode 0 at difficulty 1.
                if (filterMode == 0 && difficulty == 1)
                {
                    writeState();
                }
                
                bonusTimer = 0;
                openScreen(10);
                break;
            
            case 30:
                showScreenFlagged(11, true);
                break;
            
            case 12:
                if (screenState == 12)
                {
                    active = true;
                    paused = false;
                    changeScreen(11);
                    
                    if ((flags2 & (1 << 16)) != 0 || (flags2 & (1 << 20)) != 0)
                    {
                        // The 4-byte little-endian int 0 plus one trailing 0 byte. The length
                        // argument 1 covers only the byte after the int.
                        byte[] data =
                        {
                                (byte) (255 & 0),
                                (byte) (0 >>> 8 & 255),
                                (byte) (0 >>> 16 & 255),
                                (byte) (0 >>> 24 & 255), 0
                        };
                        connection.sendPacket(0, connection.localId, 1017, 1, data);
                    }
                    break;
                }
                if (difficulty == 1)
                {
                    bonusTimer = 10;
                    showScreenFlagged(11, true);
                }
                else if (difficulty == 0)
                {}
                
                break;
            
            case 204:
                connection.sendPacket(32, connection.localId, 1011, 0, null);
                showScreenFlagged(11, true);
                paused = true;
                break;
            
            case 205:
                if (connection == null)
                {
                    try
                    {
                        // If construction throws, connection stays as it was.
                        connection = new BluetoothManager(this, this);
                    }
                    catch (Exception exception) {}
                }
                
                String s = loadSavedText();
                
                if (s == "")
                {
                    texts[21][0] = getText(137);
                }
                else
                {
                    texts[21][0] = s;
                }
                changeScreen(21);
                // This assigns rather than ORs, so bit 20 (set by case 200) is cleared. Later
                // checks treat bit 16 and bit 20 as the two connection roles.
                flags2 = (1 << 16);
                break; 
            
            case 206:
                if (screenState == 21)
                {
                    texts[21][0] = ((TextField)form.get(0)).getString();
                    
                    if (texts[21][0] == null)
                    {
                        showScreenWithArgs(21, getText(41), getText(86));
                    }
                    else
                    {
                        saveText(texts[21][0]);
                        connection.localName = texts[21][0];
                    }
                }
                else if (screenState == 26)
                {
                    // Recreate the connection but keep the name it had
                    String savedName = connection.localName;
                    
                    if (connection != null)
                    {
                        try
                        {
                            connection.resetConnections();
                            connection = null;
                        }
                        catch (Exception exception) {}
                    }
                    
                    if (connection == null)
                    {
                        try
                        {
                            connection = new BluetoothManager(this, this);
                        }
                        catch (Exception exception) {}
                    }
                    
                    connection.localName = savedName;
                }
                showScreenFlagged(23, true);
                break;
            
            case 207:
                lastSelected = menuList.getSelectedIndex();
                showScreenFlagged(25, true);
                break;
            
            case 58:
                Image image1;                

                // Toggles configCopy[1] between 0 and 20 and swaps the list icon: image 1 means
                // on, image 0 means off.
                if (StackAttack4.configCopy[1] == 0)
                {
                    StackAttack4.configCopy[1] = 20;
                    image1 = loadImage("/", "i.p", 1);
                }
                else
                {
                    StackAttack4.configCopy[1] = 0;
                    image1 = loadImage("/", "i.p", 0);
                }
                
                menuList.set(menuList.getSelectedIndex(), menuList.getString(menuList.getSelectedIndex()), image1);
                break;
            
            // configCopy is the working copy edited by the settings screens. Saving copies it into
            // config and persists it as store 1.
            case 60: // Save settings
                System.arraycopy(configCopy, 0, config, 0, config.length);
                writeStore(config, 1);
                changeScreen(4);
                break;
                
            case 61:
                // Cancel discards edits by restoring configCopy from config.
                System.arraycopy(config, 0, configCopy, 0, configCopy.length);
                changeScreen(4);
                break;
            
            case 231:
                // The chosen saved label stands in for typed text, then the flow goes through case
                // 233.
                texts[31][0] = (String)getMenuLabels().elementAt(menuList.getSelectedIndex());
                handleCommand(233, false);
                break;

            case 236:
                changeScreen(connection.timeoutLimit);
                break;
                
            case 237:
                // Only screens 11 and 27 are returned to directly. Any other stored value falls
                // back to lastState.
                if (connection.timeoutLimit == 11)
                {
                    changeScreen(11);
                }
                else if (connection.timeoutLimit == 27)
                {
                    changeScreen(27);
                }
                else
                {
                    changeScreen(lastState);
                }
                break;
                
            case 230:
                // timeoutLimit holds the screen to come back to. Cases 236 and 40 return to it,
                // and case 237 checks it.
                connection.timeoutLimit = screenState;
                
                // Continuing needs at least two non-null device names. The first 8 connected flags
                // are then cleared so the next screen starts with nothing chosen.
                int count = countNonNull(connection.deviceNames);
                
                if (count > 1)
                {
                    for (int i = 0; i < 8; i ++)
                    {
                        connection.connected[i] = false;
                    }
                    changeScreen(29);
                }
                else
                {
                    showScreenWithArgs(screenState, "", getText(138));
                }
                break;
            
            case 200:
                String theString = loadSavedText();
                
                if (theString == "")
                {
                    texts[19][0] = getText(137);
                }
                else
                {
                    texts[19][0] = theString;
                }
                changeScreen(19);
                // Assigning rather than ORing clears bit 16 (set by case 205).
                flags2 = (1 << 20);
                break;
            
            case 201:
                texts[19][0] = cleanText(((TextField)form.get(0)).getString(), 3);
                
                if (texts[19][0] == null)
                {
                    showScreenWithArgs(19, getText(85), getText(86));
                    break;
                }
                
                connection.localName = texts[19][0];
                saveText(texts[19][0]);
                changeScreen(85);
                break;
                
            case 40:
                changeScreen(connection.timeoutLimit);
                break;
                
            case 41:
                changeScreen(39);
                break;
                
            case 42:
                changeScreen(4);
                break;
                
            case 21:
                // Slots 0 and 1 have nothing to extract. Unlocked slots 2 to 4 each copy one
                // bundled resource into a device folder.
                if (chosenSlot != 0 && chosenSlot != 1)
                {
                    if (achievements[chosenSlot] == true)
                    {
                        if (chosenSlot == 2)
                        {
                            extractResource("fs/MyStuff/Pictures/", "SuperStackAttackSplash.jpg", "/", "s.jpg");
                        }
                        else if (chosenSlot == 3)
                        {
                            extractResource(System.getProperty("com.siemens.mp.systemfolder.ringingtone") + "/", "SuperStackAttackTheme.mid", "/", "s/0.mid");
                        }
                        else if (chosenSlot == 4)
                        {
                            extractResource(System.getProperty("com.siemens.mp.systemfolder.pictures") + "/MMS/", "SuperStackAttackMMS.gif", "/", "m.gif");
                        }
                    }
                }
                
                changeScreen(39);
                // -1 means no slot is chosen.
                chosenSlot = -1;
                break;
                
            case 22:
                if (chosenSlot != 0 && chosenSlot != 1)
                {
                    changeScreen(54);
                }
                break;
                
            case 23:
                chosenSlot = menuList.getSelectedIndex();
                
                // Locked slots go to screen 52. Unlocked slots 0 and 1 set anchorX to slot + 1.
                if (achievements[chosenSlot] == true)
                {
                    if (chosenSlot != 0 && chosenSlot != 1)
                    {
                        changeScreen(53);
                    }
                    else
                    {
                        anchorX = chosenSlot + 1;
                        changeScreen(38);
                    }
                }
                else
                {
                    changeScreen(52);
                }
                break;
            
            case 29:
                currentLevel = menuList.getSelectedIndex();
                changeScreen(62);
                break;
            
            case 34:
            case 308:
                // Six textures are loaded as textures[colour][frame], where red is 0, blue is 1
                // and green is 2. The path is "/" + theme + frame + suffix, so theme "a", frame 1,
                // red gives "/a1portrait_red.png". Loading stops at the first failure, and
                // textures loaded before it stay in place.
                currentTheme = (String)messages.elementAt(themeIndex);
                
                try
                {
                    textures[0][0] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 0 + "portrait_red.png")[0]);
                    textures[0][1] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 1 + "portrait_red.png")[0]);
                    textures[1][0] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 0 + "portrait_blue.png")[0]);
                    textures[1][1] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 1 + "portrait_blue.png")[0]);
                    textures[2][0] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 0 + "portrait_grn.png")[0]);
                    textures[2][1] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 1 + "portrait_grn.png")[0]);
                }
                catch (Exception exception) {}
                
                // The raw command is tested here, unlike the masked switch value.
                if (command == 34)
                {
                    if (difficulty == 1)
                    {
                        changeScreen(16);
                    }
                    else if (difficulty == 0)
                    {
                        changeScreen(50);
                    }
                }
                else if (command == 308)
                {
                    if (difficulty == 1)
                    {
                        if ((flags2 & (1 << 20)) != 0)
                        {
                            changeScreen(81);
                        }
                        else
                        {
                            changeScreen(82);
                        }
                    }
                    else if (difficulty == 0)
                    {
                        if ((flags2 & (1 << 20)) != 0)
                        {
                            changeScreen(70);
                        }
                        else
                        {
                            changeScreen(27);
                        }
                    }
                    else if (difficulty == 2)
                    {
                        if ((flags2 & (1 << 20)) != 0)
                        {
                            changeScreen(86);
                        }
                        else
                        {
                            changeScreen(82);
                        }
                    }
                }
                break;
                
            case 37:
            case 309:
                
                // Advances and wraps to 0 after the last theme.
                themeIndex ++;
                
                if (themeIndex > messages.size() - 1)
                {
                    themeIndex = 0;
                }
                currentTheme = (String)messages.elementAt(themeIndex);
                
                if ((flags2 & (1 << 20)) != 0 || (flags2 & (1 << 16)) != 0)
                {
                    changeScreen(76);
                }
                else
                {
                    changeScreen(64);
                }
                break;
                
            case 35:
                changeScreen(50);
                break;
            
            case 36:
                if (difficulty == 1)
                {
                    changeScreen(16);
                }
                else if (difficulty == 0)
                {
                    changeScreen(50);
                }
                break;
            
            case 49: // Next file
                // Wraps to 0 after the last file.
                fileIndex ++;
                fileIndex %= files.size();
                changeScreen(41);
                break;
            
            case 51: // Delete the selected file
                // Runs only when there are files. The path is
                // fs/MyStuff/Pictures/SuperStackAttack/<name>.
                if (files.size() > 0)
                {
                    try
                    {
                        FileConnection fc = (FileConnection)Connector.open("file:///" + "fs/MyStuff/Pictures/" + "SuperStackAttack" +
                                "/" + files.elementAt(fileIndex));
                        if (fc.exists())
                        {
                            fc.delete();
                        }
                        
                        fc.close();
                        files.removeElementAt(fileIndex);
                    }
                    catch (Exception exception) {}
                    
                    // Index 0 stays put. Any other index moves back one. For example, deleting
                    // index 2 of three files leaves index 1 of two. This step runs even if the
                    // delete threw.
                    if (fileIndex != 0)
                    {
                        fileIndex --;
                        if (fileIndex < 0)
                        {
                            fileIndex = files.size() + fileIndex;
                        }
                        else
                        {
                            fileIndex %= files.size();
                        }
                    }
                    changeScreen(41);
                }
                break;
            
            case 52:
                if (initialized)
                {
                    changeScreen(5);
                }
                else
                {
                    changeScreen(39);
                }
                break;
            
            case 50:
                changeScreen(68);
                break;
            
            case 47:
                if (difficulty == 1)
                {
                    if (storeExists(10))
                    {
                        changeScreen(65);
                    }
                    else if (messages.size() > 1)
                    {
                        changeScreen(64);
                    }
                    else
                    {
                        changeScreen(16);
                    }
                }
                else if (difficulty == 0)
                {
                    if (messages.size() > 1)
                    {
                        changeScreen(64);
                    }
                    else
                    {
                        changeScreen(50);
                    }
                }
                break;
            
            case 48:
                changeScreen(40);
                break;
                
            case 44:
                changeScreen(65);
                break;
                
            case 43:
                changeScreen(49);
                break;
                
            case 46:
                changeScreen(5);
                break;
                
            case 45:
                // 900 and 902 go on to the changeScreen below, the others end here
                switch (screenState)
                {
                    // Coming from screen 900, changeScreen(pendingKey) runs twice: once here and
                    // once after the switch.
                    case 900:
                    {
                        changeScreen(pendingKey);
                        break;
                    }
                    case 902:
                    {
                        break;
                    }
                    case 903:
                    {
                        changeScreen(902);
                        return;
                    }
                    case 904:
                    {
                        changeScreen(902);
                        return;
                    }
                    default:
                        return;
                }
                
                changeScreen(pendingKey);
                break;
                
            case 33:
            case 14:
            case 302:
                elapsedTime2 = 90;
                // Selection sets the slot count to 2, 5, 9 or 9, with time 90, or 45 for the
                // fourth entry. Any other index keeps the previous slotCount.
                switch (menuList.getSelectedIndex()) {
                case 0:
                    slotCount = 2;
                    break;

                case 1:
                    slotCount = 5;
                    break;

                case 2:
                    slotCount = 9;
                    break;

                case 3:
                    slotCount = 9;
                    elapsedTime2 = 45;
                }
                
                // Coming from screen 75 leads to 27, and from anywhere else to 11.
                if (screenState == 75)
                {
                    showScreenFlagged(27, true);
                }
                else
                {
                    showScreenFlagged(11, true);
                }
                break;
                
            case 15:
                // Both branches cycle anchorX 0 -> 1 -> 2 -> 0. Any other value is left unchanged.
                if (this.screenState != 48)
                {
                    if (this.anchorX == 0)
                    {
                        this.anchorX = 1;
                    }
                    else if (this.anchorX == 1)
                    {
                        this.anchorX = 2;
                    }
                    else if (this.anchorX == 2)
                    {
                        this.anchorX = 0;
                    }
                    
                }
                else if (this.anchorX == 0)
                {
                    this.anchorX = 1;
                }
                else if (this.anchorX == 1)
                {
                    this.anchorX = 2;
                }
                else if (this.anchorX == 2)
                {
                    this.anchorX = 0;
                }
                
                prepareMessage(this.screenState);
                
                break;
                    
            case 55:
                changeScreen(lastState);
                break;
                
            case 16:
            case 17:
                // Records which gauge screen 47 edits. Case 18 writes configCopy[1] for 17 and
                // configCopy[0] for 16.
                this.anchorY = command & 0x3ff;
                changeScreen(47);
                refreshScreen();
                break;
                
            case 18: // Set volume
                if (this.anchorY == 17)
                {
                    // The gauge value is scaled by 10, so a value of 7 is stored as 70.
                    StackAttack4.configCopy[1] = (byte)(((Gauge)form.get(gaugeId)).getValue() * 10);
                    
                }
                else
                {
                    StackAttack4.configCopy[0] = (byte)(((Gauge)form.get(gaugeId)).getValue() * 10);
                }
                
                // The gain always follows configCopy[1], whichever slot was just changed.
                audio.setGain(StackAttack4.configCopy[1]);
                
                changeScreen(6);
                refreshScreen();
                break;
                
           
            case 53:
                // startMode is cleared before branching so it only affects one pass. The last
                // entry of levelIcons (level 13 of 0..13) leads to screen 50.
                int behindYou = startMode;
                    
                startMode = 0;
                    
                if (behindYou == 0)
                {
                    changeScreen(4);
                }
                else
                {
                    if (currentLevel + 1 == levelIcons.length)
                    {
                        changeScreen(50);
                    }
                    else
                    {
                        changeScreen(83);
                    }
                }
                break;
                
            case 54:
                if ((flags2 & (1 << 16)) != 0 || (flags2 & (1 << 20)) != 0)
                {
                    changeScreen(4);
                }
                else
                {
                    changeScreen(50);
                }
                break;
            
            // Bit 20 is tested first, so it takes priority whenever both role bits are set.
            case 56:
                if ((flags2 & (1 << 20)) != 0)
                {
                    if (difficulty == 1)
                    {
                        changeScreen(85);
                        break;
                    }
                    else if (difficulty == 0)
                    {
                        changeScreen(69);
                        break;
                    }
                    else if (difficulty == 2)
                    {
                        changeScreen(72);
                        break;
                    }
                }
                else if ((flags2 & (1 << 16)) != 0)
                {
                    if (difficulty == 1)
                    {
                        changeScreen(89);
                    }
                    else if (difficulty == 0)
                    {
                        changeScreen(88);
                    }
                    else if (difficulty == 2)
                    {
                        changeScreen(90);
                    }
                }
                break;
                
            case 57:
                changeScreen(85);
                break;
                
            case 59:
                changeScreen(10);
                break;
                
            case 234:
                int age = menuList.getSelectedIndex();

                int numReadies = 0;

                Image foci = loadImage("/", "i.p", 1);
                Image pix = loadImage("/", "i.p", 0);

                if (connection != null) 
                {
                    if(screenState == 33 || screenState == 34)
                    {
                        // This toggles the chosen device. If device 0 ends up selected and its
                        // deviceInfo[0][1] parses to 64, every other entry is deselected and given
                        // the unselected icon. parseInt throws on non-numeric text.
                        connection.connected[age] = !connection.connected[age];
                        
                        if (connection.connected[0])
                        {
                            if (Integer.parseInt(connection.deviceInfo[0][1]) == 64)
                            {
                                for (int k = 1; k < menuList.size(); k ++)
                                {
                                    connection.connected[k] = false;
                                    menuList.set(k, connection.deviceInfo[k][0], pix);
                                }
                            }
                        }
                        
                        menuList.set(age, connection.deviceInfo[age][0], connection.connected[age] ? foci : pix);
                    }
                    else if (screenState == 27)
                    {
                        if ((flags2 & (1 << 20)) != 0)
                        {
                            // The local player's own entry cannot be toggled.
                            if (age == connection.localId)
                            {
                                return;
                            }
        
                            connection.ready[age] = !connection.ready[age];
    
                            // Ready flags are counted over the visible list entries only. If any
                            // entry is ready after the toggle, the toggle is undone and message
                            // 115/117 is shown.
                            for (int k = 0; k < menuList.size(); k++)
                            {
                                if (connection.ready[k] == true)
                                {
                                    numReadies++;
                                }
                            }
    
                            if (numReadies > 0)
                            {
                                connection.ready[age] = false;
                                showScreenWithArgs(27, getText(115),
                                    getText(117) + " " + 0 + ".");
                            }
                            else
                            {
                                // Entry 0 takes its icon choice from players row 0, and every
                                // other entry takes it from row 1.
                                menuList.set(age, connection.deviceNames[age], getIcon(connection.ready[age],
                                    players[age == 0 ? 0 : 1][1]));
                            }
                        }
                        else if ((flags2 & (1 << 16)) != 0)
                        {
                            return;
                        }
                    }
                    
                }
                break;
                
            case 232:
                if (connection != null)
                {
                    if(screenState == 33)
                    {
                        // sendToConnected returning true starts the game on screen 11 and sends
                        // the 1017 packet. A false result keeps the player on the selection screen
                        // 33.
                        if(connection.sendToConnected())
                        {
                            changeScreen(11);
                            byte[] data =
                            {
                                    (byte) (255 & 0),
                                    (byte) (0 >>> 8 & 255),
                                    (byte) (0 >>> 16 & 255),
                                    (byte) (0 >>> 24 & 255), 0
                            };
                            connection.sendPacket(0, connection.localId, 1017, 1, data);
                        }
                        else
                        {
                            changeScreen(33);
                        }
                    }
                    else if(screenState == 34)
                    {
                        // From screen 34 the result is not checked, and the flow continues as
                        // command 235.
                        connection.sendToConnected();
                        handleCommand(235, false);
                    }
                }
                else
                {
                    changeScreen(33);
                }
                break;
                
            case 233:
                if (screenState == 31)
                {
                    // cleanText returns null for input it rejects, and a null name stops the flow
                    // here.
                    texts[31][0] = cleanText(((TextField)form.get(0)).getString(), 1);
                }
                
                if (texts[31][0] == null)
                {
                    break;
                }
                
                if(!connection.active)
                {
                    changeScreen(33);
                }
                else if(connection.active)
                {
                    changeScreen(34);
                }
                break;
                
            case 235:
                if (!connection.active)
                {
                    changeScreen(11);
                }
                else if(connection.active)
                {
                    changeScreen(27);
                }
                
                byte[] data =
                {
                        (byte) (255 & 0),
                        (byte) (0 >>> 8 & 255),
                        (byte) (0 >>> 16 & 255),
                        (byte) (0 >>> 24 & 255), 0
                };
                connection.sendPacket(0, connection.localId, 1017, 1, data);
                break;
            
            case 240:
                selectedIndex = menuList.getSelectedIndex();
                changeScreen(36);
                break;
                
            case 241:
                // -99 marks a new entry
                selectedIndex = -99;
                changeScreen(37);
                break;
                
            // selectedIndex must point at an existing label, as set by case 240.
            case 242:
                Vector temp = this.getMenuLabels();
                temp.removeElementAt(selectedIndex);
                writeStringList(7, temp);
                changeScreen(35);
                break;
                
            case 243:
                Vector items = getMenuLabels();
                
                String value = ((TextField)form.get(0)).getString();
                
                if ( selectedIndex == -99 )
                {
                    items.addElement(value);
                }
                else
                {
                    items.setElementAt(value, selectedIndex);
                }
                
                writeStringList(7, items);
                changeScreen(35);
                break;
                
            case 300:
                currentLevel = menuList.getSelectedIndex();
                changeScreen(73);
                break;
            
            case 208:
                connection.acceptConnection(connection.channels[lastSelected], true);
                break;
            
            case 209:
                // The screen changes before the connections are reset.
                changeScreen(4);
                if (connection != null)
                {
                    try
                    {
                        connection.resetConnections();
                        connection = null;
                    }
                    catch (Exception exception1) {}
                }
                break;
                
            case 210:
                showScreenFlagged(27, true);
                break;
                
            // Time limits in milliseconds: 120000 is 2 min, 300000 is 5 min, 600000 is 10 min. Any
            // other index keeps the previous value.
            case 312:
                switch (menuList.getSelectedIndex())
                {
                    case 0:
                        elapsedTime = 120000L;
                        break;
                    case 1:
                        elapsedTime = 300000L;
                        break;
                    case 2:
                        elapsedTime = 600000L;
                    default:
                        break;
                }
                
                showScreenFlagged(27, true);
                break;
                
            // The packet is a 4-byte int 0, then one 6-byte record per non-empty cell (the index
            // byte followed by cells[i][0..4]), then a single 0xFF byte as terminator. The length
            // argument leaves out the 4-byte prefix: with two filled cells the buffer is 4 + 12 +
            // 1 = 17 bytes, and 13 is passed.
            case 311:
                try
                {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(b);
                    output.writeInt(0);
                    
                    for (int i = 0; i < columns * gridHeight + 2; i++)
                    {
                        if (cells[i][0] != 0)
                        {
                            output.writeByte(i);
                            output.writeByte(cells[i][0]);
                            output.writeByte(cells[i][1]);
                            output.writeByte(cells[i][2]);
                            output.writeByte(cells[i][3]);
                            output.writeByte(cells[i][4]);
                        }
                    }
                    
                    output.writeByte(-1);
                    
                    byte[] newData = b.toByteArray();
                    
                    connection.sendPacket(64, connection.localId, 1013, newData.length - 4, newData);
                }
                catch (Exception exception2)
                {
                    exception2.printStackTrace();
                }
                break;

            case 313:
                // Forces difficulty 1 with level 99 before opening screen 81.
                difficulty = 1;
                currentLevel = 99;
                changeScreen(81);
                break;
                
            case 301:
                // Stores the local pick in row 0 on screen 81 or row 1 on screen 82, then
                // announces both picks with packet 1003.
                if (screenState == 81)
                {
                    players[0][1] = anchorX;
                    changeScreen(75);
                }
                else if (screenState == 82)
                {
                    players[1][1] = anchorX;
                    changeScreen(27);
                }
                
                // The first four zero bytes form the same leading int as the 1017 packets. The
                // length argument 2 counts only the two player bytes that follow it. This matches
                // 1017 sending five bytes with length 1.
                byte[] startGameData =
                {
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        (byte)players[0][1],
                        (byte)players[1][1],
                };
                connection.sendPacket(0x1040, connection.localId, 1003, 2, startGameData);
                break;
                
            case 800:
                changeScreen(confirmState);
                break;
                
            case 805:
                changeScreen(803);
                break;
                
            case 801:
                switch(screenState)
                {
                    case 800:
                        // The confirmation screen is only shown once form item 1 holds some text.
                        if(((TextField) form.get(1)).getString().length() == 0)
                        {
                            break;
                        }
                        showScreenFlagged(806, true);
                        break;
                    case 801:
                        showScreenFlagged(802, true);
                        break;
                }
                break;
                
            case 802:
                // Remembers the screen to return to when case 800 runs.
                confirmState = screenState;
                changeScreen(800);
                break;
                
            // Steps through the input sequence 902/903 -> 904 -> 905 -> 906, then returns to the
            // screen saved in pendingKey.
            case 901:
                switch(screenState)
                {
                    case 902:
                        changeScreen(904);
                        break;
                    case 903:
                        changeScreen(904);
                        break;
                    case 904:
                        changeScreen(905);
                        break;
                    case 905:
                        showScreenFlagged(906, true);
                        break;
                    case 906:
                        // Returns to the screen saved when the sequence began.
                        changeScreen(pendingKey);
                        break;
                }
                break;
                
            case 902:
                // Remembers the screen to return to. The ten labels are cleared, input switches to
                // mode 1, and screen 902 opens. Case 903 does the same with mode 2.
                pendingKey = screenState;
                
                for (int i = 0; i < menuLabels.length; i ++)
                {
                    menuLabels[i] = "";
                }
                input.setMode(1);
                changeScreen(902);
                break;
                
            case 903:
                pendingKey = screenState;
                
                for (int i = 0; i < menuLabels.length; i ++)
                {
                    menuLabels[i] = "";
                }
                input.setMode(2);
                changeScreen(902);
                break;
                
            case 904:
                changeScreen(902);
                break;
                
            case 905:
                changeScreen(pendingKey);
                break;
        }
        }
    }
    
    /**
     * Reads a big-endian 16-bit count, then that many big-endian 16-bit values. For example, bytes
     * 0x01 0x2C give 300. The masks stop the sign of tempInt[1] from spreading into the high byte.
     * A count of 0 returns an empty array.
     */
    public short[] readShortArray(InputStream input) throws Exception
    {
        byte[] tempInt = new byte[2];
        
        input.read(tempInt, 0, tempInt.length);
        
        // Masking with 0xff00 and 0xff joins the two bytes without sign extension. Bytes 0xFF 0xFE
        // come out as 0xFFFE, which is -2 as a short.
        short arrLength = (short) (((tempInt[0] << 8) & 0xff00) | (tempInt[1] & 0xff));
        
        short[] array = new short[arrLength];
        
        for(int i = 0; i < arrLength; i ++ )
        {
            input.read(tempInt, 0, tempInt.length);
            array[i] = (short) (((tempInt[0] << 8) & 0xff00) | (tempInt[1] & 0xff));
        }
        
        return array;
    }
    
}
