import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener, ItemCommandListener {
    private int screen;
    private String[][] screenTexts;
    private int screenType;
    public boolean paused;
    public GameCanvas canvas;
    public static byte[] storeBuffer;
    private Displayable current;
    private List list;
    private Vector listActions;
    private Form form;
    Network network;
    int flags = 0;
    boolean specialMode = false;
    byte gameMode = 0;
    byte playMode = 1;
    int[][] cells = null;
    int[][] grid;
    int gridWidth = 0;
    int gridHeight = 0;
    int level = 0;
    long startTime = 0L;
    long duration = 0L;
    long seed = 0L;
    int[][] players = new int[2][20];
    int[][] items = new int[12][4];
    int itemCount = 0;
    Effects effects = new Effects(this);
    int rounds;
    String[] inputs = new String[10];
    private Session session = new Session("05969D8D", -1720134317);
    public String[] names = new String[10];
    int[] scores = new int[10];
    boolean scoreUpdated = false;

    // Takes over what the user entered on the screen being left.
    private void closeScreen() {
        switch (screen) {
            case 6:
                save(storeBuffer, 1);
                break;
            case 16:
            case 20:
            case 22:
            case 25:
            case 38:
            case 48:
            case 51:
            case 74:
            case 81:
            case 82:
                ((GameCanvas) current).keyHeld = false;
                ((GameCanvas) current).keyPressed = false;
                break;
            case 33:
                list.getSelectedIndex();
                break;
            case 800:
                session.reset();
                names[0] = ((TextField) form.get(form.size() - 1)).getString();
                setName(names[0]);
                break;
            case 902:
                inputs[0] = ((TextField) form.get(form.size() - 1)).getString();
                break;
            case 904:
                inputs[3] = ((TextField) form.get(1)).getString();
                if (form.size() > 2) {
                    inputs[2] = ((TextField) form.get(3)).getString();
                }
                break;
            default:
                break;
        }
        // The low nibble of screenType picks the kind of screen: 1 for a form, 2 for a list. For
        // lists, a high nibble of 1 means the selection is applied on leaving.
        switch (screenType & 0xf) {
            case 1:
                try {
                    int field = 0;
                    if (form != null) {
                        for (int i = 0; i < form.size(); i++) {
                            // Only fields whose class is exactly TextField are collected. They go
                            // into screenTexts[screen] in form order.
                            if (form.get(i).getClass() == new TextField("", "", 1, 0).getClass()) {
                                screenTexts[screen][field] = ((TextField) form.get(i)).getString();
                                field++;
                            }
                        }
                    }
                    form = null;
                } catch (Exception e) {
                }
                break;
            case 2:
                if ((screenType >> 4 & 0xf) == 1) {
                    try {
                        selectListItem(screen, list.getSelectedIndex());
                    } catch (Exception e) {
                    }
                }
                // The list and its actions are dropped even when applying the selection failed.
                list = null;
                listActions = null;
                break;
            default:
                break;
        }
    }

    public void onEvent(int event, int peer, Object data, String text) {
        switch (event) {
            case 1:
                openScreen(26);
                break;
            case 3:
                // The list screen is opened only once, so entries already added stay. Each entry
                // gets action 207 at the same index in listActions.
                if (screen != 24) {
                    openScreen(24);
                }
                list.append(text, null);
                listActions.addElement(new Integer(207));
                break;
            case 5:
            case 6:
                if (screen != 4) {
                    setGameState(10);
                    openScreen(4);
                }
                break;
            case 8:
                if (screen == 27) {
                    openScreen(27);
                }
                break;
            case 9:
                if ((flags & 0x100000) != 0 && screen == 11) {
                    setGameState(3);
                }
                break;
            case 10: {
                // The peer's first state goes back to 0 until a 1004 message sets it to 1.
                network.peerStates[peer][0] = 0;
                // Payload bytes start at index 4, so the length argument 15 covers indices 4..18.
                // The receiving side (type 1002) reads the same layout.
                byte[] message = new byte[19];
                message[4] = gameMode;
                message[5] = playMode;
                message[6] = (byte) rounds;
                message[7] = (byte) itemCount;
                message[8] = (byte) level;
                // seed, little endian
                message[9] = (byte) (int) (seed & 0xffL);
                message[10] = (byte) (int) (seed >>> 8 & 0xffL);
                message[11] = (byte) (int) (seed >>> 16 & 0xffL);
                message[12] = (byte) (int) (seed >>> 24 & 0xffL);
                message[13] = (byte) (int) (seed >>> 32 & 0xffL);
                message[14] = (byte) (int) (seed >>> 40 & 0xffL);
                message[15] = (byte) (int) (seed >>> 48 & 0xffL);
                message[16] = (byte) (int) (seed >>> 56 & 0xffL);
                message[17] = (byte) players[0][1];
                message[18] = (byte) players[1][1];
                network.send(peer, network.localId, 1002, 15, message);
                break;
            }
            case 14:
                showMessage(4, getText(6), data.toString());
                break;
            default:
                break;
        }
    }

    public synchronized void onMessage(int type, int peer, int length, byte[] data) {
        switch (type) {
            case 500: {
                String text = "";
                byte sender = data[4];
                try {
                    // Each (b + 256) % 256 turns a signed byte into 0..255, so -1 becomes 255; the
                    // four bytes are assembled little endian into the payload size.
                    int size = (data[5] + 256) % 256 | (data[6] + 256) % 256 << 8 | (data[7] + 256) % 256 << 16
                            | (data[8] + 256) % 256 << 24;
                    // The UTF text starts at index 9, right after the size field. If reading
                    // fails, the text stays empty and the screen still opens.
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 9, size));
                    text = stream.readUTF();
                    stream.close();
                } catch (Exception e) {
                }
                openScreen(32);
                // The sender byte is checked against peerNames before use; an out-of-range sender
                // leaves the title unchanged.
                if (sender >= 0 && sender < network.peerNames.length) {
                    form.setTitle(network.peerNames[sender]);
                }
                form.append(text);
                break;
            }
            case 1002:
                gameMode = data[4];
                playMode = data[5];
                rounds = data[6];
                itemCount = data[7];
                level = data[8];
                // This reads the seed as written in the event 10 message, least significant byte
                // first at index 9. Each byte is masked to 0..255 before shifting so sign bits do
                // not spread into higher bytes.
                seed = (data[9] + 256) % 256 | (long) ((data[10] + 256) % 256) << 8
                        | (long) ((data[11] + 256) % 256) << 16 | (long) ((data[12] + 256) % 256) << 24
                        | (long) ((data[13] + 256) % 256) << 32 | (long) ((data[14] + 256) % 256) << 40
                        | (long) ((data[15] + 256) % 256) << 48 | (long) ((data[16] + 256) % 256) << 56;
                players[0][1] = data[17];
                players[1][1] = data[18];
                if (playMode == 0) {
                    openScreen(88);
                } else if (playMode == 1) {
                    openScreen(89);
                } else if (playMode == 2) {
                    openScreen(90);
                }
                break;
            case 1003:
                players[0][1] = data[4];
                players[1][1] = data[5];
                if (screen == 27) {
                    openScreen(27);
                }
                break;
            case 1004:
                network.peerStates[peer][0] = 1;
                // Reopening screen 27 while it is shown rebuilds it with the updated peer state.
                if (screen == 27) {
                    openScreen(27);
                }
                break;
            case 1011:
                changeState(11, true);
                break;
            case 1012:
            case 1014: {
                network.peerStates[peer][1] = 1;
                // Acts as a barrier. Nothing happens until every named peer among the 8 slots has
                // set its ready mark.
                boolean allReady = true;
                for (int i = 0; i < 8; i++) {
                    if (network.peerNames[i] != null && network.peerStates[i][1] == 0) {
                        allReady = false;
                        break;
                    }
                }
                if (allReady) {
                    // The marks are cleared once all peers are ready, so the next round waits on
                    // fresh replies.
                    for (int i = 0; i < 8; i++) {
                        network.peerStates[i][1] = 0;
                    }
                    if (type == 1012) {
                        showNotice(311, false);
                    } else if (type == 1014) {
                        network.send(64, network.localId, 1015, 0, null);
                    }
                }
                break;
            }
            case 1013:
                if ((flags & 0x10000) != 0) {
                    try {
                        // readInt skips the four bytes that come before the payload.
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                        stream.readInt();
                        // The grid and all cell types are cleared first, so any cell missing from
                        // the list ends up empty.
                        for (int y = 0; y < gridHeight; y++) {
                            for (int x = 0; x < gridWidth; x++) {
                                grid[x][y] = -1;
                            }
                        }
                        for (int i = 0; i < gridWidth * gridHeight + 2; i++) {
                            cells[i][0] = 0;
                        }
                        // list of cells, ended by -1
                        for (byte cell = stream.readByte(); cell != -1; cell = stream.readByte()) {
                            // Each record is six bytes: an id and five values. An id outside cells
                            // still has its five bytes skipped so later records stay aligned.
                            if (cell < 0 || cell >= cells.length) {
                                stream.skipBytes(5);
                                continue;
                            }
                            cells[cell][0] = stream.readByte();
                            cells[cell][1] = stream.readByte();
                            cells[cell][2] = stream.readByte();
                            cells[cell][3] = stream.readByte();
                            cells[cell][4] = stream.readByte();
                        }
                    } catch (Exception e) {
                    }
                }
                // The 1014 reply is sent even if the flag is clear or parsing stopped early on an
                // exception.
                network.send(0, network.localId, 1014, 0, null);
                break;
            case 1015:
                startTime = System.currentTimeMillis();
                paused = false;
                setGameState(2);
                break;
            case 1017: {
                network.peerStates[peer][2] = data[4];
                int count = 0;
                int i = 8;
                while (--i >= 0) {
                    if (network.peerNames[i] != null && network.peerStates[i][2] == 1) {
                        count++;
                    }
                }
                int time = (int) duration;
                // Payload length 5: the ready count at index 4, then the duration as a
                // little-endian int at 5..8.
                byte[] message = new byte[9];
                message[4] = (byte) count;
                message[5] = (byte) (time & 0xff);
                message[6] = (byte) (time >>> 8 & 0xff);
                message[7] = (byte) (time >>> 16 & 0xff);
                message[8] = (byte) (time >>> 24 & 0xff);
                network.send(64, network.localId, 1018, 5, message);
                break;
            }
            case 1018:
                startTime = System.currentTimeMillis();
                duration = (data[5] + 256) % 256 | (data[6] + 256) % 256 << 8 | (data[7] + 256) % 256 << 16
                        | (data[8] + 256) % 256 << 24;
                // A nonzero count from the 1017 tally moves to state 5 instead of resuming play.
                if (data[4] != 0) {
                    setGameState(5);
                    break;
                }
                setGameState(2);
                paused = false;
                break;
            case 1019:
                paused = data[4] == 1;
                // The duration is read only when the payload holds more than the pause byte.
                if ((flags & 0x10000) != 0 && length > 1) {
                    duration = (data[5] + 256) % 256 | (data[6] + 256) % 256 << 8 | (data[7] + 256) % 256 << 16
                            | (data[8] + 256) % 256 << 24;
                }
                break;
            case 1021:
                players[1][17] = (data[4] + 256) % 256 | (data[5] + 256) % 256 << 8 | (data[6] + 256) % 256 << 16
                        | (data[7] + 256) % 256 << 24;
                break;
            case 1022: {
                // The offset is counted from payload start, which is why every read adds 4. Player
                // 0's two bytes are skipped, not read, in play mode 2.
                int offset = 0;
                if (playMode != 2) {
                    players[0][10] = data[4];
                    players[0][15] = data[5];
                    updatePlayer(0, players[0][10], players[0][15], false);
                }
                offset += 2;
                players[1][10] = data[6];
                players[1][15] = data[7];
                offset += 2;
                updatePlayer(1, players[1][10], players[1][15], false);
                scrollTo(players[1][10]);
                if (playMode == 2) {
                    duration = (data[8] + 256) % 256 | (data[9] + 256) % 256 << 8 | (data[10] + 256) % 256 << 16
                            | (data[11] + 256) % 256 << 24;
                    offset += 4;
                }
                // The cell count sits at index 8, or at index 12 when play mode 2 adds the four
                // duration bytes.
                byte count = data[offset++ + 4];
                int[][] cells = this.cells;
                // Each record needs six bytes, and the loop stops early once fewer remain,
                // whatever the count says.
                for (int i = 0; i < count && offset + 4 + 6 <= data.length; i++) {
                    byte cell = data[offset++ + 4];
                    if (cell < 0 || cell >= cells.length) {
                        offset += 5;
                        continue;
                    }
                    // Slot 7 keeps the cell's type from before this update.
                    cells[cell][7] = cells[cell][0];
                    cells[cell][0] = data[offset++ + 4];
                    cells[cell][1] = data[offset++ + 4];
                    cells[cell][2] = data[offset++ + 4];
                    cells[cell][3] = data[offset++ + 4];
                    cells[cell][4] = data[offset++ + 4];
                    switch (cells[cell][0]) {
                        case 0:
                            // A cell that became empty gives back the effect stored in slot 8, if
                            // it has one.
                            if (cells[cell][8] != 0) {
                                effects.release(cells[cell][8]);
                            }
                            break;
                        case 19:
                        case 20:
                            // Types 19 and 20 are both stored as 19, and 27 and 28 both as 27.
                            cells[cell][0] = 19;
                            cells[cell][8] = createEffect(cell);
                            break;
                        case 27:
                        case 28:
                            cells[cell][0] = 27;
                            animateCell(cell);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 1023:
                players[0][3] = (data[4] + 256) % 256 | (data[5] + 256) % 256 << 8 | (data[6] + 256) % 256 << 16
                        | (data[7] + 256) % 256 << 24;
                // Casting to short makes this 16-bit value signed.
                players[0][15] = (short) ((data[8] + 256) % 256 | (data[9] + 256) % 256 << 8);
                players[0][4] = data[10];
                players[1][2] = data[11];
                players[1][4] = data[12];
                players[1][5] = data[13];
                break;
            case 1024: {
                int[][] items = this.items;
                int offset = 2;
                // The count is clamped to 0..12 and to the number of 4-byte items that fit after
                // index 6. For example, 18 bytes of data allow at most 3 items.
                itemCount = Math.max(0, Math.min(data[4], Math.min(items.length, (data.length - 6) / 4)));
                specialMode = data[5] == 1;
                for (int i = 0; i < itemCount; i++) {
                    // The 16-bit little-endian value is cast to short, so it ranges from -32768 to
                    // 32767.
                    items[i][0] = (short) ((data[offset + 4] + 256) % 256 | (data[offset + 4 + 1] + 256) % 256 << 8);
                    offset += 2;
                    items[i][1] = data[offset + 4];
                    offset++;
                    items[i][2] = data[offset + 4];
                    offset++;
                }
                break;
            }
            case 1030:
                setGameState(3);
                break;
            case 1031: {
                scoreUpdated = data[4] != 0;
                int offset = 1;
                for (int i = 0; i < 10; i++) {
                    // Ten little-endian ints follow the flag byte, at indices 5..44.
                    scores[i] = (data[offset + 4] + 256) % 256 | (data[offset + 4 + 1] + 256) % 256 << 8
                            | (data[offset + 4 + 2] + 256) % 256 << 16 | (data[offset + 4 + 3] + 256) % 256 << 24;
                    offset += 4;
                }
                setGameState(10);
                break;
            }
            default:
                break;
        }
    }
}
