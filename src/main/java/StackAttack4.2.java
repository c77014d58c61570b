import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener, ItemCommandListener {
    private int screenState;
    private String[][] texts;
    private Vector history;
    private Vector items;

    private int flags;
    public static byte[] langData;

    public boolean paused;
    public GameView canvas;
    private String alertTitle;
    private String alertBody;
    private boolean loaded;
    private int flagScreen;
    private int gameState;

    public static byte[] config;
    public static byte[] configCopy;
    public static SoundBank audio;

    private Displayable current;
    private List menuList;
    private Vector commands;

    private Form form;
    private Vector formItems;

    int lastState = 0;
    BluetoothManager connection;

    Vector messages = new Vector();
    String currentTheme = new String("");
    int[][] players = new int[2][20];
    int[] actorIds = new int[10];
    int[] hudIds = new int[9];
    int[] shotIds = new int[2];
    int[] enemyIds = new int[8];
    int[] costs = new int[8];
    int lastUnit = 0;
    int hitCount = 0;
    int helperId = 0;
    Renderer renderer = new Renderer(this);
    int cellCursor = 0;
    int anchorX;
    int configValue;
    public boolean[] cellFlags;
    World world;
    Node charMesh;
    Texture2D[][] textures = new Texture2D[3][2];
    int animDuration = 0;
    World emptyWorld = null;
    Node cameraNode = null;
    Node playerNode = null;
    Node blueNode = null;
    Graphics3D graphics3D = null;

    boolean bluetoothAvailable;

    // Looks up a string in the language table; byte 0 selects Latin-1, UTF-16LE or UTF-8 storage
    public static String getString2(int index) {
        // Entry offsets skip byte 0 (the encoding flag), so after the increment index 0 reads
        // offset 2: start from bytes 3–4 and end from bytes 5–6. Each string's end is the next
        // one's start.
        index++;
        int offset = index * 2;
        if (offset >= 0 && offset < langData.length) {
            // Both bounds are 16-bit little-endian. (b + 256) % 256 turns a signed byte into
            // 0..255, so the table can only address the first 64 KB.
            int end = (langData[offset + 4] + 256) % 256 << 8 | (langData[offset + 3] + 256) % 256;
            int start = (langData[offset + 2] + 256) % 256 << 8 | (langData[offset + 1] + 256) % 256;
            byte[] bytes = new byte[end - start];
            System.arraycopy(langData, start, bytes, 0, bytes.length);
            switch (langData[0]) {
            case 0:
                String text = new String();
                for (int n = 0; n < bytes.length; n++) {
                    // Each byte becomes one char in 0..255, so this branch holds Latin-1 text
                    // only.
                    text = new StringBuffer().append(text).append((char) (bytes[n] < 0 ? 256 + bytes[n] : (int) bytes[n])).toString();
                }
                return text.replace('\r', '\n');
            case 1:
                StringBuffer buffer = new StringBuffer(bytes.length / 2);
                // Pairs are little-endian UTF-16 units; an odd trailing byte is dropped.
                for (int n = 0; n < bytes.length - 1; n += 2) {
                    buffer.append((char) ((bytes[n + 1] + 256) % 256 << 8 | (bytes[n] + 256) % 256));
                }
                return buffer.toString().replace('\r', '\n');
            case 2:
                // readUTF expects a 2-byte big-endian length prefix, so one is prepended. This
                // limits a string to 65535 bytes of modified UTF-8.
                byte[] withLength = new byte[bytes.length + 2];
                withLength[0] = (byte) (bytes.length >>> 8);
                withLength[1] = (byte) bytes.length;
                System.arraycopy(bytes, 0, withLength, 2, bytes.length);
                try {
                    return new DataInputStream(new ByteArrayInputStream(withLength)).readUTF().replace('\r', '\n');
                } catch (Exception ee) {
                }
                break;
            default:
                break;
            }
            return null;
        }
        // Indexes past the table give an empty string. Unknown encodings and undecodable UTF-8
        // give null instead.
        return "";
    }

    /**
     * History entries pack the id above bit 8 and the value in the low 8 bits.
     */
    private int findStateIndex(int id) {
        for (int i = 0; i < history.size(); i++)
            if (((Integer) history.elementAt(i)).intValue() >>> 8 == id)
                return i;
        return -1;
    }

    private void setState(int id, int value) {
        // Values must fit in 0..255, or they spill into the id bits and corrupt the lookup.
        int packed = value | id << 8;
        int i = findStateIndex(id);
        if (i == -1)
            history.addElement(new Integer(packed));
        else
            history.setElementAt(new Integer(packed), i);
    }

    private int getState(int id) {
        int i = findStateIndex(id);
        // An id never set reads as 0.
        if (i == -1)
            return 0;
        return ((Integer) history.elementAt(i)).intValue() & 0xff;
    }

    public void pushScreen(int screen) {
        items.addElement(new Integer(screen));
    }

    private int popScreen() {
        // The stack must not be empty: Vector.lastElement throws on an empty vector.
        int screen = ((Integer) items.lastElement()).intValue();
        items.removeElement(items.lastElement());
        return screen;
    }

    public void changeScreen(int screen) {
        // screenState still names the outgoing screen here. The connection is switched on when
        // leaving screen 27 and off when leaving screen 11.
        lastState = screenState;
        if (connection != null) {
            connection.timeoutLimit = screenState;
            if (connection.timeoutLimit == 27)
                connection.active = true;
            else if (connection.timeoutLimit == 11)
                connection.active = false;
        }
        // This runs before screenState changes, so it still sees the outgoing screen.
        handleFormSubmit();

        screenState = screen;
        refreshScreen();
    }

    public void showScreenWithArgs(int screen, String title, String body) {
        handleFormSubmit();
        alertTitle = title;
        alertBody = body;
        screenState = screen;
        refreshScreen();
        // Title and body apply only to the one refreshScreen call above; they are cleared so later
        // screens do not inherit them.
        alertTitle = null;
        alertBody = null;
    }

    public void showScreenFlagged(int screen, boolean flag) {
        handleFormSubmit();
        loaded = flag;
        flagScreen = screen;
        screenState = screen;
        refreshScreen();
    }

    public void openScreen(int state) {
        // updatePhase runs while gameState still holds the previous state.
        updatePhase();
        gameState = state;
        init();
    }

    String cleanText(String text, int minLength) {
        StringBuffer buffer = new StringBuffer(text.trim());
        for (int index = 0; index < buffer.length(); index++) {
            if (buffer.charAt(index) == '\n' || buffer.charAt(index) == '\r') {
                // Stepping index back rechecks the char that shifted into the deleted slot, so
                // runs like "\r\n" are fully removed.
                buffer.deleteCharAt(index--);
            }
        }
        String cleaned = new String(buffer);
        // Length is measured after trimming and removing line breaks. For example, " ab\ncd "
        // becomes "abcd" (4 chars), which returns null for minLength 5.
        if (cleaned.length() < minLength) {
            return null;
        }
        return cleaned;
    }

    public int countNonNull(String[] array) {
        int count = 0;
        // Exactly the first 8 slots are always scanned, so the array needs at least 8 elements. A
        // null array counts 0.
        for (int index = 0; index < 8; index++) {
            if (array != null && array[index] != null) {
                count++;
            }
        }
        return count;
    }

    public Vector getMenuLabels() {
        Vector stored = readStringList(7);
        // When the store is missing or empty it is seeded with strings 34–38 and written back, so
        // later calls read the stored list.
        if (stored == null || stored.size() == 0) {
            stored = new Vector();
            stored.addElement(getString2(34));
            stored.addElement(getString2(35));
            stored.addElement(getString2(36));
            stored.addElement(getString2(37));
            stored.addElement(getString2(38));
            writeStringList(7, stored);
        }
        return stored;
    }

    public Image getIcon(boolean unused, int index) {
        // Each index picks a fixed frame of the theme's "i.p" resource; any other index yields
        // null.
        switch (index) {
        case 0:
            return loadImage(new StringBuffer().append("/").append(currentTheme).toString(), "i.p", 32);
        case 1:
            return loadImage(new StringBuffer().append("/").append(currentTheme).toString(), "i.p", 27);
        case 2:
            return loadImage(new StringBuffer().append("/").append(currentTheme).toString(), "i.p", 30);
        case 3:
            return loadImage(new StringBuffer().append("/").append(currentTheme).toString(), "i.p", 29);
        default:
            return null;
        }
    }

    // Maps a full locale name to the language code of its resource file
    private String mapLocale(String locale) {
        // The table is flat pairs: the even slot holds the full name, the odd slot the code to
        // use.
        String[] locales = {"ar-AR", "ar", "pt-BR", "pt-br", "bg-BG", "bg", "ca-CA", "ca", "hr-HR", "hr", "cs-CS", "cs",
                "da-DA", "da", "nl-NL", "nl", "en-US", "en", "et-ET", "et", "fa-FA", "fa", "fi-FI", "fi", "fr-FR", "fr",
                "de-DE", "de", "el-EL", "el", "he-HE", "he", "hi-HI", "hi", "hu-HU", "hu", "id-ID", "id", "it-IT", "it",
                "lv-LV", "lv", "lt-LT", "lt", "ms-MS", "ms", "no-NO", "no", "pl-PL", "pl", "pt-PT", "pt", "ro-RO", "ro",
                "ru-RU", "ru", "sr-SR", "sr", "zh-CN", "zh", "sk-SK", "sk", "sl-SL", "sl", "es-ES", "es", "sv-SV", "sv",
                "tl-TL", "tl", "th-TH", "th", "zh-TW", "zh-tw", "tr-TR", "tr", "uk-UK", "uk", "ur-UR", "ur", "vi-VI",
                "vi"};
        for (int i = 0; i < locales.length; i += 2) {
            if (locale.equals(locales[i])) {
                return locales[i + 1];
            }
        }
        // Names not in the table pass through unchanged.
        return locale;
    }

    public StackAttack4() {
        bluetoothAvailable = false;
        try {
            // This only probes whether the Bluetooth API class exists on the device; nothing is
            // created.
            Class.forName("javax.bluetooth.LocalDevice");
            bluetoothAvailable = true;
        }
        catch (Exception ee) { }
        loadLanguage(mapLocale(System.getProperty("microedition.locale")));
        // Fallback order is device locale, then "en", then "en-us". With no language data at all
        // the MIDlet asks to be destroyed.
        if (langData == null) {
            loadLanguage("en");
            if (langData == null) {
                loadLanguage("en-us");
                if (langData == null) {
                    destroyApp(true);
                }
            }
        }

        // -1 marks "never shown", which startApp uses to tell a first launch from a resume.
        screenState = -1;
        gameState = 200;

        items = new Vector();
        history = new Vector();
        texts = new String[93][1];

        audio = new SoundBank();
        renderer.setup();

        players[1][0] = -1;

        anchorX = 0;

        // The first theme is "default/". Resource paths become "/default/..." unless another theme
        // is chosen.
        messages.addElement(new String("default/"));

        if (currentTheme.length() == 0) {
            currentTheme = (String) messages.firstElement();
        }

        config = readStore(1);
        // A single zero byte is treated as "no saved config" and replaced by 4 default bytes.
        if (config.length == 1 && config[0] == 0) {
            config = new byte[4];
            config[0] = 20;
            config[1] = 20;
            config[2] = 1;
            config[3] = 1;
        }

        // A separate snapshot of the loaded config, taken before any change.
        configCopy = new byte[config.length];
        System.arraycopy(config, 0, configCopy, 0, config.length);

        audio.releaseSound(config[1]);

        cellFlags = readFlags(3, 5, false);
        cellCursor = 3;

        byte[] savedValue = readStore(2);
        // Four bytes are read as a little-endian int; a zero first byte leaves configValue at 0.
        if (savedValue[0] != 0)
            configValue = (savedValue[3] + 256) % 256 << 24 | (savedValue[2] + 256) % 256 << 16 | (savedValue[1] + 256) % 256 << 8 | (savedValue[0] + 256) % 256;

            // -1 marks every id slot as empty.
            for(int i=0; i<actorIds.length; i++)
                    actorIds[i] = -1;
            for(int i=0; i<hudIds.length; i++)
                    hudIds[i] = -1;
            for(int i=0; i<shotIds.length; i++)
                    shotIds[i] = -1;
            for(int i=0; i<enemyIds.length; i++)
                    enemyIds[i] = -1;
            for(int i=0; i < costs.length; i++)
                    costs[i] = -1;
            helperId = -1;
            hitCount = -1;
            lastUnit = -1;
    }

    protected void startApp() {
        if (screenState == -1) {
            changeScreen(1);
        } else {
            // Slots 17 and 18 of both players are cleared on resume.
            players[0][17] = 0; players[0][18] = 0; players[1][17] = 0; players[1][18] = 0;

            paused = false;
            canvas.redraw = true;
            // The game loop restarts only if its thread has ended; a live thread is reused.
            if (!canvas.thread.isAlive()) {

                canvas.startLoop(true, true);
                Display.getDisplay(this).setCurrent(canvas);
            }
            if (gameState == 2) {
            }
        }
    }

    protected void pauseApp() {
        paused = true;
        canvas.redraw = false;
        players[0][17] = 0; players[0][18] = 0; players[1][17] = 0; players[1][18] = 0;
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    int backCount = 0;
    public void handleBack() {
        // Pending back presses are absorbed first; only when none are left does back pause the
        // game.
        if (backCount > 0) {
            backCount--;
        } else {
            paused = true;
        }
    }

    public void resume() {
        paused = false;
    }

    public void commandAction(Command command, Displayable widget) {
        // Events from a screen that is no longer shown are ignored.
        if (widget != current)
            return;

        // SELECT and priority 500 both mean "activate the highlighted list entry". Its action id
        // comes from commands, which parallels the list indices.
        if (command == List.SELECT_COMMAND || command.getPriority() == 500) {
            if (menuList.getSelectedIndex() > -1)
                handleCommand(((Integer) commands.elementAt(menuList.getSelectedIndex())).intValue() & 0x3fff, false);
        } else
            handleCommand(command.getPriority() & 0x3fff, command.getCommandType() == 2);
    }

    private Displayable buildScreen(int id) {
        Displayable widget = null;
        int field = 0;
        Item item = null;

        // levelCodes holds (code, mask) pairs. The low 10 bits of mask are the screen id and the
        // low 4 bits of code are the element kind.
        for (int i = 0; i < levelCodes.length; i+=2) {
            int code = levelCodes[i];
            int mask = levelCodes[i+1];

            if (id == (mask & 0x3ff)) {
                switch (code & 0xf) {
                case 0:
                    if (canvas == null) {
                        // The canvas is created once and then only retuned: wait time from code
                        // bits 14 and up, mode from mask bits 10–13 plus code bits 4–13.
                        canvas = new GameView(this, code >>> 14, mask & 0x3c00 | code >> 4 & 0x3ff);
                    } else {
                        canvas.waitMillis = code >>> 14;
                        canvas.mode = mask & 0x3c00 | code >> 4 & 0x3ff;
                    }
                    widget = canvas;
                    widget.setCommandListener(this);
                    flags = code;
                    break;
                case 1:
                    form = new Form(getString2(code >> 4 & 0x3ff));
                    widget = form;
                    widget.setCommandListener(this);
                    formItems = new Vector();
                    flags = code;
                    break;
                case 2:
                    int type;
                    switch (code >> 4 & 0xf) {
                    case 1:
                        type = List.IMPLICIT;
                        break;
                    case 2:
                        type = List.EXCLUSIVE;
                        break;
                    case 3:
                        type = List.MULTIPLE;
                        break;
                    default:
                        type = 0;
                        break;
                    }
                    try {
                        // The list type comes from code bits 4–7 and the title index from bits
                        // 8–17. If construction throws, widget stays as it was.
                        menuList = new List(getString2(code >> 8 & 0x3ff), type);
                        commands = new Vector();
                        widget = menuList;
                        widget.setCommandListener(this);
                        flags = code;
                    } catch (Exception ee) {
                    }

                    break;
                case 3:
                    int level;
                    switch (mask >>> 20) {
                    case 1:
                        level = Command.BACK;
                        break;
                    default:
                        level = Command.SCREEN;
                        break;
                    }
                    // A command entry needs an earlier canvas, form or list entry for the same
                    // screen, or widget is null here.
                    widget.addCommand(new Command(getString2(code >> 4 & 0x3ff), level, (code >>> 24) << 13 | mask & 0x3c00 | code >> 14 & 0x3ff));
                    break;
                case 4:
                    int constraints;
                    switch (code >>> 22) {
                    case 0:
                        constraints = TextField.ANY;
                        break;
                    case 1:
                        constraints = TextField.EMAILADDR;
                        break;
                    case 2:
                        constraints = TextField.NUMERIC;
                        break;
                    case 3:
                        constraints = TextField.PASSWORD;
                        break;
                    case 4:
                        constraints = TextField.PHONENUMBER;
                        break;
                    case 5:
                        constraints = TextField.URL;
                        break;
                    default:
                        constraints = TextField.ANY;
                        break;
                    }
                    // The low 8 bits store the item's position in the form; the mask bits from 10
                    // up are stored above them.
                    formItems.addElement(new Integer(form.size() | mask >>> 10 << 8));
                    // field indexes texts[id], counting only consecutive text fields of this
                    // screen. It resets whenever an entry for another screen intervenes.
                    form.append(new TextField(getString2(code >> 4 & 0x3ff), texts[id][field], code >> 14 & 0xff, constraints));
                    field = field + 1;
                    break;
                case 5:
                    if (form != null) {
                        form.append(getString2(code >> 4 & 0x3ff));
                    } else if (menuList != null) {
                        menuList.append(getString2(code >> 4 & 0x3ff), null);
                        commands.addElement(new Integer(code >> 14 & 0x3ff | mask & 0x3c00));
                    }
                    break;
                case 6:
                    Alert alert = new Alert(getString2(code >> 4 & 0x3ff));
                    // Screen 8 additionally shows the MIDlet-Version attribute from the
                    // descriptor.
                    if (id == 8)
                    {
                    	char yys[] = {'1','0','/','1','7','/','0','5',' ','1','1',':','4','8',':','0','1'};
                    	alert.setString("(c) 20" + yys[6] + yys[7] + " " + getString2(code >> 14 & 0x3ff) + "\n" + getAppProperty("MIDlet-Version"));
                    }
                    else
                    {
                    alert.setString(getString2(code >> 14 & 0x3ff));
                    }
                    // The timeout is counted in 50 ms steps; 40 gives 2000 ms, and 0 means the
                    // alert waits for dismissal.
                    int timeout = (code >>> 24) * 50;
                    alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
                    widget = alert;
                    break;
                case 7:
                    if (form != null)
                        switch (code >> 14 & 0x3ff) {
                        default:
                            item = new ImageItem(getString2(code >> 4 & 0x3ff), null, 0, getString2(mask >> 14 & 0x3ff));
                            form.append(item);
                            break;
                        }
                    break;
                case 8:
                    if (form != null) {
                        item = new StringItem(getString2(code >> 4 & 0x3ff), getString2(mask >> 14 & 0x3ff), 0);
                        form.append(item);
                    }
                    break;
                }

                if (item != null) {
                    item.setItemCommandListener(this);
                }
            } else {
                field = 0;
            }
        }
        return widget;
    }

    private void showScreen(int id) {
        Display.getDisplay(this).setCurrent(buildScreen(id));
    }

    public void commandAction(Command command, Item item) {
        // Item commands are handled only while a form is shown. The check is by class name so a
        // device-specific Form subclass also passes.
        if (!current.getClass().getName().equals("javax.microedition.lcdui.Form") &&
                !current.getClass().getName().equals("com.siemens.mp.lcdui.Form"))
            return;

        handleCommand(command.getPriority() & 0x3fff, false);
    }

    void loadAssets() {
        // Assets load once; graphics3D doubles as the "already loaded" flag.
        if (graphics3D == null) {
            graphics3D = Graphics3D.getInstance();
            try {
                Object3D[] res = Loader.load("/charsel.m3g");
                world = (World) res[0];
                charMesh = (Mesh)res[0].find(18);
                // With the default theme this loads "/default/0portrait_red.png"; the leading
                // digit selects one of two variants per colour.
                textures[0][0] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "0" + "portrait_red.png")[0]);
                textures[0][1] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "1" +"portrait_red.png")[0]);
                textures[1][0] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "0" +"portrait_blue.png")[0]);
                textures[1][1] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "1" +"portrait_blue.png")[0]);
                textures[2][0] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "0" +"portrait_grn.png")[0]);
                textures[2][1] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "1" +"portrait_grn.png")[0]);
                int c = charMesh.getAnimationTrackCount();
                for(int i = 0; i < c; i++) {
                	AnimationTrack track = charMesh.getAnimationTrack(i);
                	// Only the last track's duration survives the loop.
                	animDuration = track.getKeyframeSequence().getDuration();
                	track.getController();
                }
            }
            catch(Exception e) {}
            try {
                Object3D[] res = Loader.load("/wait.m3g");
    	        emptyWorld = (World) res[0];
    	        cameraNode = (Mesh)res[0].find(13);
    	        playerNode = (Mesh)res[0].find(14);
    	        blueNode = (Mesh)res[0].find(15);
            }
            catch(Exception e) {}
        }
    }

}
