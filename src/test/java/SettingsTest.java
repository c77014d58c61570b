/*
 * Checks that Settings changes reach record store ByteStorage1 only when confirmed, and that quick
 * messages can be edited, added and deleted. soundIcon reads one pixel of the first list entry's
 * image to tell the sound-on and sound-off icons apart. entries joins a list's texts, each
 * followed by a bar.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

public class SettingsTest {
    static int soundIcon() {
        int[] rgb = new int[1];
        Image icon = ((List) Phone.game.current).getImage(0);
        // The pixel at (8, 8) is the sample the test relies on to differ between the two icons.
        icon.getRGB(rgb, 0, 1, 8, 8, 1, 1);
        return rgb[0];
    }

    @Test
    public void soundAndVolumeAreSavedAndCancelKeepsTheSavedOnes() throws Exception {
        Phone.start();
        Phone.choose("Settings");
        Phone.waitScreen(6);
        int on = soundIcon();
        Phone.choose("Sound");
        // Choosing Sound turns it off at once: configCopy[1] becomes 0 before anything is saved.
        assertEquals(0, StackAttack4.configCopy[1]);
        assertNotEquals(on, soundIcon());
        Phone.choose("Volume");
        Gauge gauge = (Gauge) ((Form) Phone.waitScreen(47)).get(1);
        // The gauge shows the setting being edited: sound is off now.
        assertEquals(0, gauge.getValue());
        // A gauge value of 7 is stored as a volume of 70 in byte 1 of the record, and it turns
        // sound back on.
        gauge.setValue(7);
        Phone.press("OK");
        Phone.waitScreen(6);
        assertEquals(on, soundIcon());
        Phone.press("OK");
        Phone.waitScreen(4);
        assertArrayEquals(new byte[] {20, 70, 1, 1}, Phone.record("ByteStorage1"));

        Phone.choose("Settings");
        Phone.waitScreen(6);
        Phone.choose("Sound");
        // Back discards the toggle: configCopy[1] returns to 70 and the record stays as it was.
        Phone.press("Back");
        Phone.waitScreen(4);
        assertEquals(70, StackAttack4.configCopy[1]);
        assertArrayEquals(new byte[] {20, 70, 1, 1}, Phone.record("ByteStorage1"));
    }

    static String entries() {
        List list = (List) Phone.game.current;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
            text.append(list.getString(i)).append('|');
        return text.toString();
    }

    @Test
    public void quickMessageIsEditedAddedAndDeleted() throws Exception {
        Phone.start();
        Phone.choose("Settings");
        Phone.waitScreen(6);
        Phone.choose("Quick messages");
        Phone.waitScreen(35);
        Phone.choose("Hello!");
        Phone.waitScreen(36);
        Phone.choose("Edit message");
        TextField field = (TextField) ((Form) Phone.waitScreen(37)).get(0);
        assertEquals("Hello!", field.getString());
        field.setString("Hi!");
        Phone.press("OK");
        Phone.waitScreen(35);
        // The (...) entry adds a new message and starts with an empty field.
        Phone.choose("(...)");
        field = (TextField) ((Form) Phone.waitScreen(37)).get(0);
        assertEquals("", field.getString());
        field.setString("Lunch?");
        Phone.press("OK");
        Phone.waitScreen(35);
        Phone.choose("Good luck!");
        Phone.waitScreen(36);
        Phone.choose("Delete");
        Phone.waitScreen(35);
        // The edited message stays first, Good luck! is gone, and the new message sits just before
        // (...).
        assertEquals("Hi!|Well played!|Hurry up!|Bye!|Lunch?|(...)|", entries());
        Phone.press("Back");
        Phone.waitScreen(6);
        Phone.press("Back");
        Phone.waitScreen(4);
    }
}
