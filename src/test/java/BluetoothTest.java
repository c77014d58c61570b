/*
 * Three phones share one session: phones() gives each a Bluetooth stack and starts it, use() makes
 * one phone the one Phone drives, and join(), type() and list() work its screens. The tests share
 * the static phones and pass the session along: each test ends on the screen the next one starts
 * from, so no test runs alone. Checks read fields across phones, such as the connection's names
 * and slots and the board cells, to show that one phone's action reached another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Three phones in one JVM on BlueCove's in-process radio, each with its own Bluetooth stack: Ann
 * (the phone MicroEmulator runs) hosts, Bob and Cid join. The tests run in name order, one session.
 * A phone's stack is bound when its BluetoothManager starts and when it opens its connection, so
 * the default stack is switched with the phone being worked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    /**
     * Ann is started by Phone.start and the other two by Phone.another; all three last for the
     * whole class.
     */
    static StackAttack4 ann, bob, cid;
    /**
     * Stack IDs by phone: 0 Ann, 1 Bob, 2 Cid.
     */
    static Object[] stacks = new Object[3];

    @BeforeClass
    public static void phones() throws Exception {
        // Each pass runs a Runnable on a fresh emulator stack and keeps that thread's stack ID;
        // join() waits, so all three IDs are set before any phone starts.
        for (int i = 0; i < 3; i++) {
            final int n = i;
            EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
                public void run() {
                    try {
                        stacks[n] = BlueCoveImpl.getThreadBluetoothStackID();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }).join();
        }
        // Bob and Cid are made only after Ann shows screen 4, the screen Board.singlePlayer treats
        // as the main menu.
        ann = Phone.start();
        Thread.sleep(1000);
        Phone.waitScreen(4);
        bob = Phone.another();
        cid = Phone.another();
    }

    /**
     * Must come before driving a phone, so that Phone and the thread's default stack match; any
     * phone that is neither Ann nor Bob gets Cid's stack.
     */
    static void use(StackAttack4 phone) {
        Phone.game = phone;
        BlueCoveImpl.setDefaultThreadBluetoothStackID(stacks[phone == ann ? 0 : phone == bob ? 1 : 2]);
    }

    /**
     * The current screen must be a Form whose first item is a TextField, or the casts throw.
     */
    static void type(String text) {
        ((TextField) ((Form) Phone.game.current).get(0)).setString(text);
    }

    /**
     * Each entry is followed by ';', so Ann and Bob give "Ann;Bob;" and an empty list gives "".
     */
    static String list(StackAttack4 phone) {
        List list = (List) phone.current;
        String entries = "";
        for (int i = 0; i < list.size(); i++)
            entries += list.getString(i) + ";";
        return entries;
    }

    /** Where a player's worker stands on a phone's board: "column,row". */
    static String at(StackAttack4 phone, int player) {
        // players[player][0] is the worker's slot in cells; as in Board.set, cell[1] is the column
        // and cell[2] the row counted from the bottom, e.g. "2,0".
        int[] cell = phone.cells[phone.players[player][0]];
        return cell[1] + "," + cell[2];
    }

    /**
     * Starts from screen 4 and ends on screen 27; on screen 24 it picks the first entry the list
     * shows.
     */
    static void join(StackAttack4 phone, String name) throws Exception {
        use(phone);
        Phone.choose("Bluetooth");
        Phone.waitScreen(18);
        Phone.choose("Join game");
        Phone.waitScreen(21);
        type(name);
        Phone.press("OK");
        Phone.waitScreen(24);
        Phone.choose(((List) phone.current).getString(0));
        Phone.waitScreen(88);
        Phone.press("OK");
        Phone.waitScreen(27);
    }

    @Test
    public void a0_aJoinWithAnEmptyNameLeavesHostGameOpen() throws Exception {
        use(ann);
        Phone.choose("Bluetooth");
        Phone.waitScreen(18);
        Phone.choose("Join game");
        Phone.waitScreen(21);
        // An empty name leads to screen 26, and "No" goes back to screen 4.
        type("");
        Phone.press("OK");
        Phone.waitScreen(26);
        Phone.press("No");
        Phone.waitScreen(4);
        Phone.choose("Bluetooth");
        Phone.waitScreen(18);
        // Hosting must still open screen 19 after the failed join.
        Phone.choose("Host game");
        Phone.waitScreen(19);
        Phone.press("Back");
        Phone.waitScreen(18);
        Phone.press("Back");
        Phone.waitScreen(4);
    }

    @Test
    public void a_hostAndJoinMeetInTheLobby() throws Exception {
        use(ann);
        Phone.choose("Bluetooth");
        Phone.waitScreen(18);
        Phone.choose("Host game");
        Phone.waitScreen(19);
        type("Ann");
        Phone.press("OK");
        Phone.waitScreen(85);
        Phone.choose("Classic");
        Phone.waitScreen(81);
        // Classic opens screen 81, and key -11 goes back to 85 so that Team missions can be chosen
        // instead.
        Phone.key(-11);
        Phone.waitScreen(85);
        Phone.choose("Team missions");
        Phone.waitScreen(69);
        Phone.press("OK");
        Phone.waitScreen(70);
        // Level 4 has no flyers, so no crate falls on a worker while the tests play.
        Phone.choose("Level 4");
        Phone.waitScreen(73);
        Phone.press("OK");
        Phone.waitScreen(27);
        // Before anyone joins, the host lists only itself.
        assertEquals("Ann;", list(ann));

        join(bob, "Bob");
        Thread.sleep(500);
        assertEquals("Ann;Bob;", list(bob));
        use(ann);
        Phone.waitScreen(27);
        assertEquals("Ann;Bob;", list(ann));
    }

    @Test
    public void b_aNewcomerGetsAFreeSlotAndEveryName() throws Exception {
        join(cid, "Cid");
        // Slots 0 and 1 are held by Ann and Bob, so Cid gets slot 2.
        assertEquals(2, cid.connection.localId);
        assertEquals("Ann;Bob;Cid;", list(cid));
        Thread.sleep(500);
        assertEquals("Ann;Bob;Cid;", list(bob));
    }

    /** The host sends Bob the name packet (23) of slot 2, as it sends one to every phone. */
    static void nameCid(String name) throws Exception {
        // writeUTF adds a 2-byte length, so "Cid" gives 5 bytes, a 17-byte packet and a length of
        // 13 passed to sendPacket.
        java.io.ByteArrayOutputStream utf = new java.io.ByteArrayOutputStream();
        new java.io.DataOutputStream(utf).writeUTF(name);
        byte[] packet = new byte[12 + utf.size()];
        // Byte 4 is the slot, bytes 5 to 7 the first three bytes of that slot's device ID, byte 8
        // the UTF size, and the string starts at byte 12; bytes 0 to 3 stay zero.
        packet[4] = 2;
        System.arraycopy(ann.connection.deviceIds[2], 0, packet, 5, 3);
        packet[8] = (byte) utf.size();
        System.arraycopy(utf.toByteArray(), 0, packet, 12, utf.size());
        ann.connection.sendPacket(1, 0, 23, packet.length - 4, packet);
    }

    @Test
    public void b_bTwoThreadsSendingOnOneLinkMixNoPackets() throws Exception {
        // Two threads send 300 renames each on the same link; a final "Cid" must leave Bob's list
        // as before, which holds only if no packet was mixed with another.
        Thread[] senders = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final String renamed = i == 0 ? "Dan" : "Eve";
            senders[i] = new Thread() {
                public void run() {
                    try {
                        for (int n = 0; n < 300; n++)
                            nameCid(renamed);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            senders[i].start();
        }
        for (Thread sender : senders)
            sender.join();
        nameCid("Cid");
        Thread.sleep(1000);
        assertEquals("Ann;Bob;Cid;", list(bob));
    }

    @Test
    public void c_theHostRelaysBetweenJoinedPhones() throws Exception {
        // The session still drives Cid, as set by the join in b_a.
        Phone.press("Chat");
        Phone.waitScreen(29);
        Phone.choose("Quick message");
        Phone.waitScreen(30);
        Phone.choose("Good luck!");
        Phone.waitScreen(34);
        // The list offers "All" and the other phones, not the sender.
        assertEquals("All;Ann;Bob;", list(cid));
        Phone.choose("Bob");
        Phone.press("Send");
        Phone.waitScreen(27);
        use(bob);
        Form shown = (Form) Phone.waitScreen(32);
        assertEquals("Cid", shown.getTitle());
        assertEquals("Good luck!", ((StringItem) shown.get(0)).getText());
        Phone.press("Back");
        Phone.waitScreen(27);
    }

    @Test
    public void d_aLeavingPhoneIsDroppedEverywhere() throws Exception {
        use(cid);
        Phone.press("Back");
        Phone.waitScreen(4);
        Thread.sleep(1000);
        // Cid's slot 2 must be empty on the host and on the other joined phone.
        assertNull(ann.connection.deviceNames[2]);
        assertNull(bob.connection.deviceNames[2]);
    }

    @Test
    public void d_bAChatWhoseOnlyOtherPlayerLeftListsNoOne() throws Exception {
        use(ann);
        Phone.press("Chat");
        Phone.waitScreen(29);
        Phone.choose("Quick message");
        Phone.waitScreen(30);
        use(bob);
        Phone.press("Back");
        Phone.waitScreen(4);
        // The message is only chosen once the host has dropped Bob, so the recipient list is built
        // with no one else left.
        Board.until("Bob gone", () -> ann.connection.deviceNames[1] == null);
        use(ann);
        Phone.choose("Good luck!");
        Phone.waitScreen(34);
        assertEquals("", list(ann));
        Phone.press("Back");
        Phone.waitScreen(30);
        Phone.press("Back");
        Phone.waitScreen(29);
        Phone.press("Back");
        Phone.waitScreen(27);
        // Bob joins again so that the game in e has two players.
        join(bob, "Bob");
        Thread.sleep(500);
        use(ann);
        assertEquals("Ann;Bob;", list(ann));
    }

    @Test
    public void e_theStartedGameRunsOnBothBoards() throws Exception {
        use(ann);
        Phone.press("Start");
        Phone.waitScreen(11);
        use(bob);
        Phone.waitScreen(11);
        Thread.sleep(3000);
        // Phone.field reads Bob's phone here; state 2 is the one Board.playing waits for as
        // running.
        assertEquals(2, ((Integer) Phone.field("gameState")).intValue());
        String before = at(ann, 1);
        // Bob's key must move worker 1 on the host, and both boards must then agree on its cell.
        Phone.key('3');
        Thread.sleep(1500);
        assertNotEquals(before, at(ann, 1));
        assertEquals(at(ann, 1), at(bob, 1));
        use(ann);
        before = at(ann, 0);
        Phone.key('6');
        Thread.sleep(1500);
        assertNotEquals(before, at(ann, 0));
        assertEquals(at(ann, 0), at(bob, 0));
    }

    @Test
    public void f_aChatMessageReachesTheHostInGame() throws Exception {
        use(bob);
        // Key -6 opens the chat screen 29 during the game.
        Phone.key(-6);
        Phone.waitScreen(29);
        Phone.choose("New message");
        Phone.waitScreen(31);
        type("Hi Ann");
        Phone.press("Send");
        Phone.waitScreen(33);
        Phone.choose("Ann");
        Phone.press("Send");
        Phone.waitScreen(11);
        use(ann);
        Form shown = (Form) Phone.waitScreen(32);
        assertEquals("Bob", shown.getTitle());
        assertEquals("Hi Ann", ((StringItem) shown.get(0)).getText());
        Phone.press("Back");
        Phone.waitScreen(11);
    }

    @Test
    public void g_quittingEndsTheGameWithResults() throws Exception {
        use(bob);
        // Key -7 asks to quit on screen 12; after "Yes" Bob gets screen 83 and the host screen 79.
        Phone.key(-7);
        Phone.waitScreen(12);
        Phone.press("Yes");
        Phone.waitScreen(83);
        Phone.press("Back");
        Phone.waitScreen(4);
        use(ann);
        Phone.waitScreen(79);
    }
}
