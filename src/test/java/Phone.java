import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.TextField;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator without a window and works its screens as a player does: picks
 * list entries, presses commands and keys. One phone per JVM; each test class gets its own JVM.
 */
class Phone {
    static StackAttack4 game;
    /** The phone's home: its JSR-75 file system root and the messaging outbox live below it. */
    static File home;
    /** A score server a test starts before start(): the phone's JAD points the game at it. */
    static ScoreServer server;

    static StackAttack4 start() throws Exception {
        if (game != null)
            return game;
        home = new File("target/phone-" + System.currentTimeMillis()).getAbsoluteFile();
        new File(home, ".microemulator/filesystem/fs").mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("wma.outbox", new File(home, "outbox").getPath());
        String jad = new String(Files.readAllBytes(new File("StackAttack4.jad").toPath()), "UTF-8");
        if (server != null)
            jad = jad.replaceAll("Score-Server-URL: .*", "Score-Server-URL: http://127.0.0.1:" + server.getPort() + "/");
        final File jadFile = new File(home, "StackAttack4.jad");
        Files.write(jadFile.toPath(), jad.getBytes("UTF-8"));
        new Thread() {
            public void run() {
                Headless.main(new String[] {"--device", "emulator/device.xml", "--rms", "memory", "--appclassloader", "system",
                        "--propertiesjad", jadFile.getPath(), "--impl", "org.microemu.cldc.file.FileSystem", "StackAttack4"});
            }
        }.start();
        for (int i = 0; i < 400 && (game = (StackAttack4) MIDletBridge.getCurrentMIDlet()) == null; i++)
            Thread.sleep(50);
        // A key on a splash screen goes straight to the main menu.
        for (int i = 0; i < 200 && screen() != 4; i++) {
            if (game.canvas != null)
                game.canvas.keyReleased(-5);
            Thread.sleep(50);
        }
        // screenState turns 4 before the menu is built.
        for (int i = 0; i < 200 && !(game.current instanceof List); i++)
            Thread.sleep(50);
        waitScreen(4);
        // The splash thread ends with the switch to the menu.
        while (game.canvas.thread.isAlive())
            Thread.sleep(50);
        return game;
    }

    /**
     * Another phone in this JVM for two-player tests: its own MIDlet, started on its own thread and
     * past the splash screens. The helpers below work on {@link #game}; point it at the phone to use.
     */
    static StackAttack4 another() throws Exception {
        final StackAttack4[] made = new StackAttack4[1];
        Thread thread = new Thread() {
            public void run() {
                made[0] = new StackAttack4();
                made[0].startApp();
            }
        };
        thread.start();
        thread.join();
        StackAttack4 first = game;
        game = made[0];
        for (int i = 0; i < 200 && screen() != 4; i++) {
            game.canvas.keyReleased(-5);
            Thread.sleep(50);
        }
        waitScreen(4);
        game = first;
        return made[0];
    }

    /** The screen id the game shows (StackAttack4.screenState). */
    static int screen() throws Exception {
        return ((Integer) field("screenState")).intValue();
    }

    static Object field(String name) throws Exception {
        Field f = StackAttack4.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    /** Waits until the game shows screen id and the display has switched to it. */
    static Displayable waitScreen(int id) throws Exception {
        Displayable seen = null;
        for (int i = 0; i < 400; i++) {
            Displayable shown = game.current;
            // The same screen on two looks in a row, of the screen's kind, no loading under way (a
            // screen that follows a canvas is built while the canvas is still shown).
            boolean there = screen() == id && !game.useLoader && shown != null && current() == shown
                    && shown instanceof GameView == isCanvas(id);
            if (there && shown == seen)
                return shown;
            seen = there ? shown : null;
            Thread.sleep(50);
        }
        throw new AssertionError("screen " + id + " not shown, screen is " + screen());
    }

    /** Whether the screen table makes screen id a canvas. */
    static boolean isCanvas(int id) throws Exception {
        int[] table = (int[]) field("dataTable");
        for (int i = 0; i < table.length; i += 2)
            if ((table[i + 1] & 0x3ff) == id)
                return (table[i] & 0xf) == 0;
        return false;
    }

    static Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    /** Picks a list entry by its text. */
    static void choose(String entry) {
        List list = (List) game.current;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                game.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Presses a command of the shown screen by its label. */
    static void press(String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(game.current);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                game.commandAction(c, game.current);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on screen " + screen());
    }

    /** Presses and releases a key on the game canvas. */
    static void key(int code) throws Exception {
        game.canvas.keyPressed(code);
        Thread.sleep(200);
        game.canvas.keyReleased(code);
    }

    /** A file of the phone (path below the JSR-75 root, e.g. "fs/MyStuff/Pictures/a.png"). */
    static File file(String path) {
        return new File(home, ".microemulator/filesystem/" + path);
    }

    /** Record 1 of a record store, as the game left it. */
    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** The first text field of the shown form. */
    static TextField textField() {
        Form form = (Form) game.current;
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof TextField)
                return (TextField) form.get(i);
        throw new AssertionError("no text field on screen " + game.current);
    }

    /** Texts of the shown form, one per line. */
    static String text() {
        Form form = (Form) game.current;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                String label = ((StringItem) form.get(i)).getLabel();
                text.append(label == null ? "" : label).append(((StringItem) form.get(i)).getText()).append('\n');
            }
        }
        return text.toString();
    }
}
