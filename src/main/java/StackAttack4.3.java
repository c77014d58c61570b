import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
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
    BluetoothManager connection;
    int flags2 = 0;
    int selectedIndex = -1;
    byte filterMode = 0;
    byte difficulty = 1;
    String currentTheme = new String("");
    int goalType = 0;
    long elapsedTime = 0L;
    long elapsedTime2 = 0L;
    int[] levelIcons = {
            0xcd, 0xce, 0xcf, 0xd0, 0x7f, 0x7f, 0x7f, 0x7f, 0x7f, 0x7f,
            0x7f, 0x7f, 0x7f, 0x7f
    };
    int[] statLabelIds = {
            0, 0, 0x78, 0x79, 0x7a, 0x7b, 0x7c
    };
    int[][] players = new int[2][20];
    int[][] scores = new int[2][10];
    Renderer renderer = new Renderer(this);
    private int gaugeId = -1;
    int anchorX;
    int anchorY;
    int chosenSlot;
    int configValue;
    int gold = 0;
    int fileIndex = 0;
    int currentLevel;
    public boolean[] achievements;
    private Vector files;
    int animTime = 0;
    int animPhase = 0;
    Node cameraNode = null;
    Node playerNode = null;
    Node blueNode = null;
    private boolean initialized = false;
    int backCount = 0;
    public InputHandler input = new InputHandler(this);
    String[] menuLabels = new String[10];
    private Checksum checksum = new Checksum("05969D8D", -1720134317);
    public String playerName = "";
    public String[] dialogLines = new String[10];
    boolean bluetoothAvailable;
    int lastScore;
    int[] bestScores = new int[10];
    boolean awaitingAck = false;

    private void refreshScreen() {
        Displayable screen = null;
        Thread worker = null;

        // After loading, the three meshes get fresh appearances and the state is forced to 13. No
        // case below handles 13, so only the loading screen is shown.
        if (loaded) {
            renderer.graphics.fillRect(0, 0, 240, 320);
            animPhase = 0;

            Appearance app;
            CompositingMode cm;

            // cameraNode, playerNode and blueNode must be Mesh instances with an appearance at
            // index 0, or the cast or the call throws.
            app = ((Mesh) cameraNode).getAppearance(0);
            app.getCompositingMode();
            // A new CompositingMode replaces the existing one. 64 is CompositingMode.ALPHA.
            cm = new CompositingMode();
            cm.setAlphaWriteEnable(true);
            cm.setBlending(64);
            app.setCompositingMode(cm);
            try {
                // Loader.load returns an Object3D array whose first element must be an Image2D.
                // Any failure is swallowed, and the mesh keeps the new compositing mode with its
                // previous texture.
                Texture2D tex = new Texture2D((Image2D) Loader.load("/" + currentTheme + "yellow.png")[0]);
                // 228 is Texture2D.FUNC_REPLACE.
                tex.setBlending(228);
                app.setTexture(0, tex);
            } catch (Exception e) {
            }

            app = ((Mesh) playerNode).getAppearance(0);
            app.getCompositingMode();
            cm = new CompositingMode();
            cm.setAlphaWriteEnable(true);
            cm.setBlending(64);
            app.setCompositingMode(cm);
            try {
                Texture2D tex = new Texture2D((Image2D) Loader.load("/" + currentTheme + "red.png")[0]);
                tex.setBlending(228);
                app.setTexture(0, tex);
            } catch (Exception e) {
            }

            app = ((Mesh) blueNode).getAppearance(0);
            app.getCompositingMode();
            cm = new CompositingMode();
            cm.setAlphaWriteEnable(true);
            cm.setBlending(64);
            app.setCompositingMode(cm);
            try {
                Texture2D tex = new Texture2D((Image2D) Loader.load("/" + currentTheme + "blue.png")[0]);
                tex.setBlending(228);
                app.setTexture(0, tex);
            } catch (Exception e) {
            }

            worker = new ResourceLoader(this);
            screenState = 13;
            screen = buildScreen(screenState);
            ((GameView) screen).startLoop(true, true);
        } else if (screenState != 11) {
            screen = buildScreen(screenState);
        }

        switch (screenState) {
            case 1:
                ((GameView) screen).startLoop(true, true);
                break;
            case 2:
                ((GameView) screen).startLoop(true, true);
                break;
            case 3:
                audio.playSound(0);
                ((GameView) screen).startLoop(true, true);
                break;
            case 4:
                loadAssets();
                elapsedTime2 = 90;
                if (connection != null) {
                    try {
                        connection.resetConnections();
                        connection = null;
                    } catch (Exception e) {
                    }
                }
                backCount = 0;
                if (items != null) {
                    items.removeAllElements();
                }

                gold = readStore(11)[0];
                // A stored 0 is raised to 1, so at least one level is listed in state 50.
                if (gold == 0) {
                    gold = 1;
                }

                if (!bluetoothAvailable) {
                    // menuList and commands are parallel: list entry i runs command element i.
                    // Both must drop the same index, or every later entry triggers the wrong
                    // command.
                    menuList.delete(1);
                    commands.removeElementAt(1);
                }
                break;
            case 5: {
                initialized = true;
                byte[] scoreData = readStore(2);
                // A zero first byte leaves configValue at whatever it held before. Any stored
                // value whose low byte is 0 (256, for example) is ignored.
                if (scoreData[0] != 0) {
                    // little-endian 32-bit value from the stored bytes
                    configValue = ((scoreData[3] + 256) % 256) << 24 |
                            ((scoreData[2] + 256) % 256) << 16 |
                            ((scoreData[1] + 256) % 256) << 8 |
                            (scoreData[0] + 256) % 256;
                }

                input.reset();
                input.start();
                Item labelItem = new StringItem("", getString2(162));
                labelItem.setLayout(3);
                form.append(labelItem);

                StringItem scoreItem = new StringItem("", "" + configValue);
                scoreItem.setLayout(3);
                form.append(scoreItem);

                try {
                    input.addLine(getString2(6) + " " + getString2(0x50) + ": " + configValue);

                    input.setMode(1);
                    if (configValue != 0) {
                        // The image path is built from configValue, and backslashes are normalised
                        // to forward slashes for the file URL.
                        String imgUrl = "file:///" + "fs/MyStuff/Pictures/" + "SuperStackAttack" + "/" + configValue + "." + "png";
                        imgUrl = imgUrl.replace('\\', '/');
                        Image loadedImg = loadFileImage(imgUrl);
                        // If there is no saved image, a 106-pixel spacer and a text placeholder
                        // take its place.
                        if (loadedImg != null) {
                            form.append(new ImageItem("", loadedImg, 19, ""));
                            input.setMedia(2, imgUrl);
                        } else {
                            form.append(new Spacer(240, 106));
                            StringItem placeholder = new StringItem("", "");
                            placeholder.setLayout(3);
                            placeholder.setText(getString2(0x13));
                            form.append(placeholder);
                        }
                    }
                } catch (Exception e) {
                }

                // Commands depend on the sign. Only a positive value gets the two item commands,
                // while a negative value still tries to load an image above.
                if (configValue > 0) {
                    form.addCommand(new Command(getString2(0xaa), 1, 48));
                    form.addCommand(new Command(getString2(0x34), 1, 59));
                } else {
                    form.addCommand(new Command(getString2(0x8c), 1, 1028));
                }
                break;
            }
            case 6: {
                Image imgYes = loadImage("/", "i.p", 1);
                Image imgNo = loadImage("/", "i.p", 0);
                if (imgYes == null || imgNo == null) {
                    // If either icon cannot be loaded, the method returns here. Nothing is shown,
                    // current is not updated, and no loader is started.
                    return;
                }
                // A positive configCopy[1] selects the first icon.
                Image selectedImg = configCopy[1] > 0 ? imgYes : imgNo;
                int idx = indexOfItem(menuList, getString2(0xb9));
                if (idx != -1) {
                    menuList.set(idx, getString2(0xb9), selectedImg);
                }
                break;
            }
            case 7:
                anchorX = 0;
                break;
            case 8: {
                StringBuffer aboutText = new StringBuffer(getString2(0xd1));
                // The three deleteCharAt calls at the same position remove the three-character
                // placeholder before the text is inserted.
                int pos1 = aboutText.toString().indexOf("%1%");
                if (pos1 != -1) {
                    aboutText.deleteCharAt(pos1);
                    aboutText.deleteCharAt(pos1);
                    aboutText.deleteCharAt(pos1);
                    aboutText.insert(pos1, ((MIDlet) this).getAppProperty("MIDlet-Version") + " " + "LG91");
                }
                // The second placeholder is handled the same way as the first.
                int pos2 = aboutText.toString().indexOf("%2%");
                if (pos2 != -1) {
                    aboutText.deleteCharAt(pos2);
                    aboutText.deleteCharAt(pos2);
                    aboutText.deleteCharAt(pos2);
                }
                aboutText.insert(pos2, "20" + "05" + " - " + "10" + " - " + "17");
                form.append(aboutText.toString());
                break;
            }
            case 9:
                showScreenFlagged(11, true);
                break;
            case 11:
                // gameState 5 opens screen 1 and then screen 5, in that order. Every other state
                // opens only screen 1.
                canvas = (GameView) buildScreen(screenState);
                canvas.startLoop(true, true);
                paused = false;
                screen = canvas;
                if (gameState == 5) {
                    openScreen(1);
                    openScreen(5);
                } else {
                    openScreen(1);
                }
                break;
            case 12:
                // connection is used only when bit 0x10000 or 0x100000 of flags2 is set.
                if ((flags2 & 0x10000) != 0 || (flags2 & 0x100000) != 0) {
                    byte[] header = new byte[5];
                    // Only byte 4 of the header is set, and the rest stay 0.
                    header[4] = 1;
                    connection.sendPacket(0, connection.localId, 1017, 1, header);
                }
                break;
            case 17:
                menuList.append(getString2(56), null);
                commands.addElement(new Integer(14));
                menuList.append(getString2(128), null);
                commands.addElement(new Integer(14));
                menuList.append(getString2(54), null);
                commands.addElement(new Integer(14));
                // The fourth entry appears only at difficulty 1.
                if (difficulty == 1) {
                    menuList.append(getString2(63), null);
                    commands.addElement(new Integer(14));
                }
                break;
            case 18:
                if (connection == null) {
                    try {
                        connection = new BluetoothManager(this, this);
                    } catch (Exception e) {
                    }
                }
                break;
            case 19: {
                TextField field = (TextField) form.get(0);
                field.setString(texts[19][0]);
                break;
            }
            case 21: {
                TextField field = (TextField) form.get(0);
                field.setString(texts[21][0]);
                break;
            }
            case 31: {
                TextField field = (TextField) form.get(0);
                field.setString(texts[31][0]);
                break;
            }
            case 33:
            case 34: {
                if (connection == null) {
                    break;
                }
                Image imgYes = loadImage("/", "i.p", 1);
                Image imgNo = loadImage("/", "i.p", 0);
                int deviceCount = countNonNull(connection.deviceNames);
                int listIdx;
                // The first row index is pre-positioned. Exactly two devices start writing at 0.
                // More than two reserve row 0 for an extra entry with id 0x40 and write the
                // devices from row 1. With three names including the local one, row 0 is that
                // entry and rows 1 and 2 are the two remote devices, giving 3 rows.
                if (deviceCount == 2) {
                    listIdx = -1;
                } else if (deviceCount > 2) {
                    listIdx = 0;
                    connection.deviceInfo[0][0] = getString2(0xc9);
                    connection.deviceInfo[0][1] = Integer.toString(0x40);
                } else {
                    listIdx = deviceCount;
                }
                // Eight slots are scanned and the local device is skipped. deviceNames is read up
                // to index 7, and deviceInfo must hold every row written here.
                for (int i = 0; i < 8; i++) {
                    if (connection.deviceNames != null && connection.deviceNames[i] != null && i != connection.localId) {
                        listIdx++;
                        connection.deviceInfo[listIdx][0] = connection.deviceNames[i];
                        connection.deviceInfo[listIdx][1] = Integer.toString(i);
                    }
                }

                // listIdx is the last written row, so listIdx + 1 rows are shown, each with a
                // connected or not-connected icon.
                for (int i = 0; i < listIdx + 1; i++) {
                    menuList.append(connection.deviceInfo[i][0], connection.connected[i] ? imgYes : imgNo);
                    commands.addElement(new Integer(0xea));
                }
                break;
            }
            case 27: {
                menuList.deleteAll();
                for (int i = 0; i < 8; i++) {
                    if (connection.deviceNames[i] != null) {
                        // Device slot 0 uses players[0], every other slot uses players[1].
                        int playerIdx = i == 0 ? 0 : 1;
                        menuList.append(connection.deviceNames[i], setState(connection.ready[i], players[playerIdx][1]));
                        commands.addElement(new Integer(0));
                    }
                }

                // Under bit 0x100000 the local device is marked ready, and the start command
                // appears only once at least two listed devices are ready.
                if ((flags2 & 0x100000) != 0) {
                    connection.deviceIds[connection.localId][0] = 1;
                    int readyCount = 0;
                    for (int i = 0; i < 8; i++) {
                        if (connection.deviceNames[i] != null && connection.deviceIds[i][0] == 1) {
                            readyCount++;
                        }
                    }
                    if (readyCount >= 2) {
                        menuList.addCommand(new Command(getString2(0xc4), 1, 204));
                    }
                } else if ((flags2 & 0x10000) != 0 && connection.deviceIds[connection.localId][0] == 0) {
                    connection.deviceIds[connection.localId][0] = 1;
                    connection.sendPacket(0, connection.localId, 1004, 0, null);
                }
                break;
            }
            case 30: {
                Vector labels = getMenuLabels();
                for (int i = 0; i < labels.size(); i++) {
                    menuList.append((String) labels.elementAt(i), null);
                    commands.addElement(new Integer(231));
                }
                break;
            }
            case 41: {
                // The file list is rebuilt on every visit, so changes on disk show up.
                if (files != null) {
                    files.removeAllElements();
                    files = null;
                }
                String dirPath = "file:///" + "fs/MyStuff/Pictures/" + "SuperStackAttack" + "/";
                files = new Vector();
                try {
                    // 1 is Connector.READ. fc.list("*", true) includes hidden files.
                    FileConnection fc = (FileConnection) Connector.open(dirPath, 1);
                    if (fc.exists()) {
                        Enumeration entries = fc.list("*", true);
                        while (entries.hasMoreElements()) {
                            Object entry = entries.nextElement();
                            files.addElement(entry);
                        }
                        fc.close();
                    }
                } catch (Exception e) {
                }

                if (files != null) {
                    if (files.size() == 0) {
                        form.setTitle(getString2(0xa3) + " 0 / 0 ");
                    } else {
                        // fileIndex must be below files.size(). It is not clamped here.
                        form.setTitle(getString2(0xa3) + " " + (fileIndex + 1) + " / " + files.size());

                        Object fileObj = files.elementAt(fileIndex);
                        if (fileObj != null) {
                            String imgUrl = "file:///" + "fs/MyStuff/Pictures/" + "SuperStackAttack" + "/" + fileObj;
                            try {
                                try {
                                    Image loadedImg = loadFileImage(imgUrl);
                                    if (loadedImg != null) {
                                        form.append(new ImageItem("", loadedImg, 51, ""));
                                    }
                                } catch (Exception e) {
                                }
                            } catch (Exception e2) {
                            }
                            // Requests collection right after decoding a full image, to release
                            // memory.
                            System.gc();
                        }
                    }
                } else {
                    form.setTitle(getString2(0xa3) + " list == null ");
                }

                if (files.size() > 0) {
                    // The next-file command appears only when there is more than one file.
                    if (files.size() > 1) {
                        form.addCommand(new Command(getString2(0x86), getString2(0x86), 1, 49));
                    }
                    form.addCommand(new Command(getString2(52), 1, 50));
                    break;
                }

                form.addCommand(new Command(getString2(0x8c), getString2(0x8c), 2, 42));
                break;
            }
            case 44:
                try {
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 2), 16, ""));
                    form.append(getString2(0xbc));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 7), 16, ""));
                    form.append(getString2(0xbd));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 36), 16, ""));
                    form.append(getString2(0xc0));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 37), 16, ""));
                    form.append(getString2(0xc2));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 38), 16, ""));
                    form.append(getString2(0xbf));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 39), 16, ""));
                    form.append(getString2(0xbe));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 40), 16, ""));
                    form.append(getString2(0xc3));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 41), 16, ""));
                    form.append(getString2(0xc1));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 34), 16, ""));
                    form.append(getString2(0x8f));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 16), 16, ""));
                    form.append(getString2(0xb));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 21), 16, ""));
                    form.append(getString2(0x2a));
                } catch (Exception e) {
                }
                break;
            case 35: {
                Vector labels = getMenuLabels();
                for (int i = 0; i < labels.size(); i++) {
                    menuList.append((String) labels.elementAt(i), null);
                    commands.addElement(new Integer(240));
                }
                menuList.append("(...)", null);
                commands.addElement(new Integer(241));
                break;
            }
            case 49:
            case 63:
                filterMode = 0;
                difficulty = 1;
                break;
            case 47: {
                String title;
                if (anchorY == 17) {
                    title = getString2(0xba);
                } else {
                    title = getString2(10);
                }
                form.setTitle(title);

                Spacer s = new Spacer(240, 106);
                form.append(s);
                Gauge g;
                if (anchorY == 17) {
                    // The gauge runs 0..10 from a stored 0..100 value, so 75 shows as 7.
                    g = new Gauge("", true, 10, config[1] / 10);
                } else {
                    g = new Gauge("", true, 10, config[0] / 10);
                }
                g.setLayout(48);
                // The index returned by append is kept to find the gauge again.
                gaugeId = form.append(g);
                break;
            }
            case 50:
                goalType = 0;
                elapsedTime = 0L;
                // One entry per unlocked level, 1..gold, and the newest level is preselected.
                for (int i = 1; i <= gold; i++) {
                    menuList.append(getString2(0x77) + " " + i, null);
                    commands.addElement(new Integer(0x1d));
                }
                menuList.setSelectedIndex(menuList.size() - 1, true);
                break;
            case 62: {
                form.setTitle(getString2(0x77) + " " + (currentLevel + 1));
                form.append(getString2(levelIcons[currentLevel]));
                if (levelIcons[currentLevel] == 0x7f) {
                    // Only levels whose levelIcons entry is 0x7f show stats. currentLevel must be
                    // below 14, and stats[0] must index statLabelIds (0..6).
                    int[] stats = readHeader("/m.p", currentLevel);

                    if (stats[0] == 5) {
                        form.append(getString2(statLabelIds[stats[0]]));
                    } else if (stats[0] == 6) {
                        // stats[1] is milliseconds. 75000 gives totalSec 75, sec 15 (digits 1 and
                        // 5), remainder (75 - 15) % 59 = 1, and the text "01:15".
                        long totalSec = stats[1] / 1000L;
                        int sec = (int) (totalSec % 60L);
                        int sec1 = sec / 10;
                        int sec0 = (int) (totalSec % 10L);
                        long remainder = (totalSec - sec) % 59L;
                        int min1 = (int) (remainder / 10L);
                        int min0 = (int) remainder % 10;
                        String timeStr = getString2(statLabelIds[stats[0]]) + ": " + min1 + "" + min0 + ":" + sec1 + "" + sec0;
                        form.append(timeStr);
                    } else {
                        form.append(getString2(statLabelIds[stats[0]]) + ": " + stats[1]);
                    }
                }
                break;
            }
            case 65:
                if (difficulty == 1) {
                    menuList.setTitle(getString2(0x4c));
                }
                if (difficulty == 0) {
                    menuList.setTitle(getString2(0x4b));
                }
                break;
            case 70:
                for (int i = 0; i <= 5; i++) {
                    menuList.append(getString2(0x77) + " " + (i + 1), null);
                    commands.addElement(new Integer(300));
                }
                break;
            case 79: {
                Item spacer1 = new Spacer(0, 3);
                form.append(new StringItem(getString2(162), "" + lastScore));

                Item space1 = new Spacer(0, 0);
                space1.setLayout(256);
                form.append(space1);
                form.append(new StringItem(getString2(20) + ":", "" + bestScores[0]));

                Item space2 = new Spacer(0, 0);
                space2.setLayout(256);
                form.append(space2);
                form.append(new StringItem(getString2(0x72) + ":", "" + bestScores[1]));

                Item space3 = new Spacer(0, 0);
                space3.setLayout(256);
                form.append(space3);
                form.append(new StringItem(getString2(0x2b), null));

                for (int i = 3; i <= 9; i++) {
                    if (scores[0][i] == 0) {
                        continue;
                    }
                    Item sp = new Spacer(0, 0);
                    sp.setLayout(256);
                    form.append(sp);
                    form.append(new StringItem("" + i + ": " + bestScores[i], null));
                }
                break;
            }
            case 51:
            case 74:
            case 48:
            case 82:
            case 81:
            case 16:
            case 38: {
                animTime = 0;
                // animTime is reset before prepareMessage, so the message animation starts from
                // the beginning.
                prepareMessage(screenState);
                ((GameView) screen).startLoop(true, true);
                break;
            }
            case 53: {
                String title = "";
                switch (chosenSlot) {
                    case 0:
                        title = getString2(14);
                        break;
                    case 1:
                        title = getString2(15);
                        break;
                    // Only slots 2..4 show a preview and register it with input. Slots 0 and 1 get
                    // a title only.
                    case 2: {
                        title = getString2(16);
                        try {
                            form.append(new ImageItem("", Image.createImage("/s.jpg"), 51, ""));
                        } catch (Exception e) {
                        }
                        input.start();
                        input.setMode(2);
                        input.setMedia(3, "/s.jpg");
                        input.addLine(getString2(16));
                        break;
                    }
                    case 3: {
                        title = getString2(17);
                        try {
                            form.append(new ImageItem("", Image.createImage("/r.png"), 51, ""));
                        } catch (Exception e) {
                        }
                        input.start();
                        input.setMode(2);
                        input.setMedia(3, "/s/0.mid");
                        input.addLine(getString2(17));
                        break;
                    }
                    case 4: {
                        title = getString2(18);
                        Image playImg = null;
                        try {
                            playImg = Image.createImage("/m.gif");
                        } catch (Exception e) {
                        }
                        if (playImg != null) {
                            form.append(new ImageItem("", playImg, 51, ""));
                        }
                        input.start();
                        input.setMode(2);
                        input.setMedia(3, "/m.gif");
                        input.addLine(getString2(18));
                        break;
                    }
                }
                form.addCommand(new Command(getString2(0xa1), 1, 21));
                form.setTitle(title);
                break;
            }
            case 52: {
                String title = "";
                switch (chosenSlot) {
                    case 0:
                        title = getString2(14);
                        break;
                    case 1:
                        title = getString2(15);
                        break;
                    case 2:
                        title = getString2(16);
                        break;
                    case 3:
                        title = getString2(17);
                        break;
                    case 4:
                        title = getString2(18);
                        break;
                }
                form.setTitle(title);

                String price = "";
                // Prices are fixed per slot. A slot outside 0..4 shows an empty price.
                switch (chosenSlot) {
                    case 0:
                        price = "500";
                        break;
                    case 1:
                        price = "1500";
                        break;
                    case 2:
                        price = "1000";
                        break;
                    case 3:
                        price = "2000";
                        break;
                    case 4:
                        price = "4000";
                        break;
                }

                Spacer s1 = new Spacer(240, 10);
                form.append(s1);
                StringItem descItem = new StringItem("", getString2(19));
                descItem.setLayout(515);
                form.append(descItem);

                Spacer s2 = new Spacer(240, 10);
                form.append(s2);
                StringItem priceLabel = new StringItem("", getString2(8));
                priceLabel.setLayout(515);
                form.append(priceLabel);

                StringItem priceItem = new StringItem("", "" + price + " " + getString2(0x95));
                priceItem.setLayout(515);
                form.append(priceItem);
                break;
            }
            case 57: {
                try {
                    form.append(new Spacer(240, 5));
                    form.append(getString2(51));

                    // up to two keys for each of the three zones, -1 meaning unused
                    int[][] zoneKeys = new int[3][2];
                    for (int z = 0; z < zoneKeys.length; z++) {
                        for (int s = 0; s < zoneKeys[z].length; s++) {
                            zoneKeys[z][s] = -1;
                        }
                    }

                    for (int i = 0; i < keyBindingsExtra.length; i++) {
                        switch (keyBindingsExtra[i][1]) {
                            case 0x15: {
                                // Each key fills the first free slot of its zone, and setting s to
                                // the length ends the loop. A third key for the same zone is
                                // dropped.
                                for (int s = 0; s < zoneKeys[0].length; s++) {
                                    if (zoneKeys[0][s] == -1) {
                                        zoneKeys[0][s] = keyBindingsExtra[i][0];
                                        s = zoneKeys[0].length;
                                    }
                                }
                                break;
                            }
                            // Action 0x16 fills zone 2 and action 0x17 fills zone 1. The zone
                            // labels below follow this order, so swapping one without the other
                            // mismatches names.
                            case 0x16: {
                                for (int s = 0; s < zoneKeys[2].length; s++) {
                                    if (zoneKeys[2][s] == -1) {
                                        zoneKeys[2][s] = keyBindingsExtra[i][0];
                                        s = zoneKeys[2].length;
                                    }
                                }
                                break;
                            }
                            case 0x17: {
                                for (int s = 0; s < zoneKeys[1].length; s++) {
                                    if (zoneKeys[1][s] == -1) {
                                        zoneKeys[1][s] = keyBindingsExtra[i][0];
                                        s = zoneKeys[1].length;
                                    }
                                }
                                break;
                            }
                        }
                    }

                    for (int z = 0; z < zoneKeys.length; z++) {
                        int[] actionTextIds = new int[2];
                        int keyTextId = 0;

                        switch (z) {
                            case 0:
                                keyTextId = 0x30;
                                break;
                            case 1:
                                keyTextId = 0x31;
                                break;
                            case 2:
                                keyTextId = 0x2f;
                                break;
                        }

                        for (int s = 0; s < zoneKeys[z].length; s++) {
                            int actionId = zoneKeys[z][s];
                            switch (actionId) {
                                case -5:
                                    actionTextIds[s] = 0x5d;
                                    break;
                                case -4:
                                    actionTextIds[s] = 0x60;
                                    break;
                                case -3:
                                    actionTextIds[s] = 0x5f;
                                    break;
                                case 52:
                                    actionTextIds[s] = 0x66;
                                    break;
                                case 53:
                                    actionTextIds[s] = 0x67;
                                    break;
                                case 54:
                                    actionTextIds[s] = 0x68;
                                    break;
                                default:
                                    // Keys without a name here are marked -1.
                                    actionTextIds[s] = -1;
                                    break;
                            }
                        }

                        String display;
                        // A second slot of -1 means only one key is named for the zone.
                        if (actionTextIds[1] == -1) {
                            display = getString2(actionTextIds[0]);
                        } else {
                            display = getString2(actionTextIds[0]) + ", " + getString2(actionTextIds[1]);
                        }

                        form.append(new StringItem(display + " :", getString2(keyTextId)));
                        Item spacer2 = new Spacer(0, 0);
                        spacer2.setLayout(256);
                        form.append(spacer2);
                    }
                } catch (Exception e) {
                }
                break;
            }
            case 46:
                try {
                    for (int i = 0; i < keyBindings.length; i++) {
                        // Rows with a non-zero action show the key and its action name. Keys not
                        // listed keep label id 0.
                        if (keyBindings[i][1] != 0) {
                            int keyLabelId = 0;
                            int valueLabelId = 0;

                            switch (keyBindings[i][0]) {
                                case -11:
                                    keyLabelId = 0x6e;
                                    break;
                                case -7:
                                    keyLabelId = 0xb8;
                                    break;
                                case -6:
                                    keyLabelId = 0xb7;
                                    break;
                                case -5:
                                    keyLabelId = 0x5d;
                                    break;
                                case -4:
                                    keyLabelId = 0x60;
                                    break;
                                case -3:
                                    keyLabelId = 0x5f;
                                    break;
                                case -2:
                                    keyLabelId = 0x5e;
                                    break;
                                case -1:
                                    keyLabelId = 0x61;
                                    break;
                                case 35:
                                    keyLabelId = 0x6c;
                                    break;
                                case 48:
                                    keyLabelId = 0x62;
                                    break;
                                case 49:
                                    keyLabelId = 0x63;
                                    break;
                                case 50:
                                    keyLabelId = 0x64;
                                    break;
                                case 51:
                                    keyLabelId = 0x65;
                                    break;
                                case 52:
                                    keyLabelId = 0x66;
                                    break;
                                case 53:
                                    keyLabelId = 0x67;
                                    break;
                                case 54:
                                    keyLabelId = 0x68;
                                    break;
                                case 55:
                                    keyLabelId = 0x69;
                                    break;
                                case 56:
                                    keyLabelId = 0x6a;
                                    break;
                                case 57:
                                    keyLabelId = 0x6b;
                                    break;
                            }

                            switch (keyBindings[i][1]) {
                                case 2:
                                    valueLabelId = 129;
                                    break;
                                case 3:
                                    valueLabelId = 130;
                                    break;
                                case 4:
                                    valueLabelId = 0x59;
                                    break;
                                case 5:
                                    valueLabelId = 0x5a;
                                    break;
                                case 6:
                                    valueLabelId = 0x5b;
                                    break;
                                case 10:
                                    valueLabelId = 1;
                                    break;
                            }

                            String keyName = getString2(keyLabelId);
                            form.append(new StringItem(keyName + " :", getString2(valueLabelId)));
                            Item spacerItem = new Spacer(0, 0);
                            spacerItem.setLayout(256);
                            form.append(spacerItem);
                        } else {
                            int keyLabelId = 0;
                            int valueLabelId = 0;

                            // Rows with a zero action are shown only for keys -11 and 35, with
                            // fixed texts. All others are skipped.
                            switch (keyBindings[i][0]) {
                                case -11:
                                    keyLabelId = 0x6e;
                                    valueLabelId = 0x3e;
                                    break;
                                case 35:
                                    keyLabelId = 0x6c;
                                    valueLabelId = 0x8e;
                                    break;
                            }

                            if (valueLabelId != 0) {
                                String keyName = getString2(keyLabelId);
                                form.append(new StringItem(keyName + " :", getString2(valueLabelId)));
                                Item spacerItem = new Spacer(0, 0);
                                spacerItem.setLayout(256);
                                form.append(spacerItem);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                break;
            case 64:
            case 76: {
                Image icon = loadImage("/" + currentTheme, "i.p", 0x2a);
                // The icon is centred vertically: a 300-pixel form and a 100-pixel icon give a
                // 100-pixel spacer.
                int topSpacing = (form.getHeight() - icon.getHeight()) / 2;
                Spacer spacer = new Spacer(form.getWidth(), topSpacing);
                form.append(spacer);
                form.append(new ImageItem("", icon, 19, ""));

                if (screenState == 64) {
                    form.addCommand(new Command(getString2(57), 2, 43));
                } else if (screenState == 76) {
                } else {
                    menuList.addCommand(new Command(getString2(57), 2, 310));
                }
                break;
            }
            case 72:
                players[0][1] = 3;
                difficulty = 2;
                goalType = 6;
                currentLevel = 100;
                break;
            case 71:
                difficulty = 1;
                currentLevel = 0x63;
                break;
            case 69:
                difficulty = 0;
                break;
            case 78:
                difficulty = 0;
                break;
            case 37: {
                // -99 means no entry is chosen, and the name field is left as built.
                if (selectedIndex == -99) {
                    break;
                }
                Vector labels = getMenuLabels();
                TextField nameField = (TextField) form.get(0);
                nameField.setString((String) labels.elementAt(selectedIndex));
                break;
            }
            case 39: {
                initialized = false;
                loadImage("/", "i.p", 0);
                Image[] checkedIcons = new Image[5];
                Image[] uncheckedIcons = new Image[5];
                checkedIcons[0] = loadImage("/" + currentTheme, "i.p", 8);
                checkedIcons[1] = loadImage("/" + currentTheme, "i.p", 10);
                checkedIcons[2] = loadImage("/", "i.p", 2);
                checkedIcons[3] = loadImage("/", "i.p", 4);
                checkedIcons[4] = loadImage("/", "i.p", 6);
                uncheckedIcons[0] = loadImage("/" + currentTheme, "i.p", 9);
                uncheckedIcons[1] = loadImage("/" + currentTheme, "i.p", 11);
                uncheckedIcons[2] = loadImage("/", "i.p", 3);
                uncheckedIcons[3] = loadImage("/", "i.p", 5);
                uncheckedIcons[4] = loadImage("/", "i.p", 7);
                for (int i = 0; i < menuList.size(); i++) {
                    if (achievements[i]) {
                        menuList.set(i, menuList.getString(i), checkedIcons[i]);
                    } else {
                        menuList.set(i, menuList.getString(i), uncheckedIcons[i]);
                    }
                }
                // setSelectedFlags needs an array at least as long as the list, so achievements
                // must cover every entry. The two icon arrays hold 5, which bounds the list to 5
                // entries.
                menuList.setSelectedFlags(achievements);
                break;
            }
            case 87: {
                String title;
                // anchorX is 1-based here, so 1 and 2 map to slots 0 and 1. Anything else gets an
                // empty title and price.
                switch (anchorX - 1) {
                    case 0:
                        title = getString2(14);
                        break;
                    case 1:
                        title = getString2(15);
                        break;
                    default:
                        title = "";
                        break;
                }
                form.setTitle(title);

                String price;
                switch (anchorX - 1) {
                    case 0:
                        price = "500";
                        break;
                    case 1:
                        price = "1500";
                        break;
                    default:
                        price = "";
                        break;
                }

                Spacer spacer = new Spacer(240, 10);
                form.append(spacer);

                StringItem item = new StringItem("", getString2(19));
                item.setLayout(515);
                form.append(item);

                spacer = new Spacer(240, 10);
                form.append(spacer);

                item = new StringItem("", getString2(8));
                item.setLayout(515);
                form.append(item);

                item = new StringItem("", "" + price + " " + getString2(0x95));
                item.setLayout(515);
                form.append(item);
                break;
            }
            case 73:
                form.setTitle(getString2(0x77) + " " + (currentLevel + 1));
                // falls through to show the level's stats
            case 88: {
                form.append(getString2(0x7f));
                int[] stats = readHeader("/s.p", currentLevel);

                if (stats[0] == 5) {
                    form.append(getString2(statLabelIds[stats[0]]));
                } else if (stats[0] == 6) {
                    long totalSec = stats[1] / 1000L;
                    int sec = (int) (totalSec % 60L);
                    int sec1 = sec / 10;
                    int sec0 = (int) (totalSec % 10L);
                    long remainder = (totalSec - sec) % 59L;
                    int min1 = (int) (remainder / 10L);
                    int min0 = (int) remainder % 10;
                    String timeStr = getString2(statLabelIds[stats[0]]) + ": " + min1 + "" + min0 + ":" + sec1 + "" + sec0;
                    form.append(timeStr);
                } else {
                    form.append(getString2(statLabelIds[stats[0]]) + ": " + stats[1]);
                }

                players[0][1] = stats[2];
                // -1 means no second-player value, and players[1][1] keeps its previous value.
                if (stats[3] != -1) {
                    players[1][1] = stats[3];
                }
                break;
            }
            case 83:
                if (awaitingAck) {
                    form.append(new String(getString2(159)));
                    // A level is unlocked only when neither connection bit is set, the stored
                    // count has not passed currentLevel + 1, and a next level exists (currentLevel
                    // + 1 < 14).
                    if ((flags2 & 0x100000) == 0 && (flags2 & 0x10000) == 0 &&
                            readStore(11)[0] <= currentLevel + 1 &&
                            currentLevel + 1 < levelIcons.length) {
                        gold++;
                        byte[] goldData = new byte[1];
                        // The count is stored as a single byte. It stays within range because the
                        // guard keeps it at most 14.
                        goldData[0] = (byte) gold;
                        writeStore(goldData, 11);
                    }
                    // Clearing the flag means a later visit shows the other message and never
                    // unlocks twice.
                    awaitingAck = false;
                } else {
                    form.append(new String(getString2(158)));
                }
                break;
            case 20:
            case 22:
            case 25:
                ((GameView) screen).startLoop(true, true);
                break;
            case 800: {
                String oldPlayerName = playerName;
                // The checksum is reset before the name is read, so state 803 computes it fresh.
                checksum.reset();
                try {
                    byte[] nameData = readStore(80);
                    if (nameData.length < 1 || nameData[0] == 0) {
                        playerName = "";
                    } else {
                        playerName = new String(nameData);
                    }
                } catch (Exception e) {
                }
                playerName = oldPlayerName;
                if (playerName.equals("")) {
                    playerName = loadSavedText();
                }

                dialogLines[0] = playerName;
                dialogLines[1] = "";
                dialogLines[2] = "";

                Item spacerItem = new Spacer(240, 5);
                spacerItem.setLayout(512);
                form.append(spacerItem);

                // The name field accepts at most 12 characters with no input constraint.
                TextField nameField = new TextField(getString2(135), dialogLines[0], 12, 0);
                nameField.setLayout(3);
                form.append(nameField);
                break;
            }
            case 801: {
                Item sp = new Spacer(240, 5);
                sp.setLayout(512);
                form.append(sp);

                StringItem item = new StringItem("", getString2(156));
                item.setLayout(3);
                form.append(item);
                break;
            }
            case 802: {
                Item sp = new Spacer(240, 5);
                sp.setLayout(512);
                form.append(sp);

                StringItem item = new StringItem("", getString2(0x52));
                item.setLayout(3);
                form.append(item);
                break;
            }
            case 803:
                // State 803 shows the value computed from the checksum's current state.
                form.append(new StringItem("", checksum.format(checksum.compute())));
                break;
            case 900:
                menuLabels[0] = "";
                menuLabels[1] = "";
                menuLabels[2] = "";
                if (input.isAvailable(1)) {
                    menuList.insert(0, getString2(178), null);
                    // The entry goes in at position 0 of both the list and commands, so they stay
                    // index-aligned.
                    commands.insertElementAt(new Integer(902), 0);
                }
                break;
            case 902: {
                Item sp = new Spacer(240, 3);
                sp.setLayout(512);
                form.append(sp);
                form.append(new StringItem("", input.getPrompt()));

                Item sp2 = new Spacer(240, 3);
                sp2.setLayout(512);
                form.append(sp2);
                form.append(new TextField(getString2(3), null, 50, 0));
                break;
            }
            case 904:
                if (input.getMode() == 1) {
                    form.append(new Spacer(240, 5));
                    // Constraint 3 is TextField.PHONENUMBER.
                    form.append(new TextField(getString2(169), null, 254, 3));
                    break;
                }
                if (input.getMode() == 2) {
                    form.append(new Spacer(240, 5));
                    form.append(new TextField(getString2(176), null, 254, 3));
                    form.append(new Spacer(240, 5));
                    // Constraint 1 is TextField.EMAILADDR.
                    form.append(new TextField(getString2(172), null, 254, 1));
                }
                break;
            case 905: {
                form.append(new Spacer(240, 5));
                Item item = new StringItem("", getString2(166));
                item.setLayout(3);
                form.append(item);
                break;
            }
            case 906: {
                int result = input.getResult();
                StringItem item = new StringItem("", "");
                item.setLayout(3);
                // A result of 0 shows one success text. Any other result adds a second item with
                // the code and message.
                if (result == 0) {
                    item.setText(getString2(140));
                } else {
                    item.setText(getString2(44));
                    form.append(item);
                    item = new StringItem("", "");
                    item.setLayout(3);
                    item.setText("Result : " + result + " msg: " + input.getMessage());
                }
                form.append(item);
                break;
            }
        }

        if (screen != null) {
            // The last selection is restored only when bits 4..7 of flags equal 1 (flags 0x13
            // gives 1), the list is not empty, and the state is not 50. State 50 sets its own
            // selection.
            if (screen instanceof List &&
                    ((flags >> 4) & 0xf) == 1 &&
                    ((List) screen).size() > 0 &&
                    screenState != 50) {
                int idx = getState(screenState);
                // A remembered index past the end is clamped to the last entry. A failing
                // setSelectedIndex is swallowed, so the list keeps its default selection.
                if (idx >= ((List) screen).size()) {
                    idx = ((List) screen).size() - 1;
                }
                try {
                    ((List) screen).setSelectedIndex(idx, true);
                } catch (Exception e) {
                }
            }

            if (alertTitle != null && alertBody != null) {
                Alert alert = new Alert(alertTitle);
                alert.setString(alertBody);
                // -2 is Alert.FOREVER. The screen appears only after the alert is dismissed.
                alert.setTimeout(-2);
                Display.getDisplay(this).setCurrent(alert, screen);
            } else {
                Display.getDisplay(this).setCurrent(screen);
            }

            // current changes only when a screen was shown.
            current = screen;
        }

        // The loader thread is started only here, after the loading screen has been made current,
        // so its work never races ahead of the screen that shows it.
        if (worker != null) {
            worker.start();
        }
    }
}
