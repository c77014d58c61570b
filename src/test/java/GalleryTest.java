/*
 * Takes two screenshots during a classic game, leaves the game, then pages through them in the
 * Pictures form and deletes both. After each step it checks that the form title and the number of
 * files in the game's picture folder agree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import org.junit.Test;

public class GalleryTest {
    static String[] pictures() {
        return Phone.file("fs/MyStuff/Pictures/SuperStackAttack").list();
    }

    @Test
    public void screenshotsTakenInTheGameAreBrowsedAndDeleted() throws Exception {
        Phone.start();
        Board.playClassic("Easy");
        // '*' names the picture after the time to the second.
        Phone.key('*');
        // The one-second pause gives the second shot a different name, so two separate files
        // result.
        Thread.sleep(1000);
        Phone.key('*');
        Phone.key(-7);
        Phone.waitScreen(12);
        Phone.press("Yes");
        Phone.waitScreen(4);
        assertEquals(2, pictures().length);

        Phone.choose("Pictures");
        Form form = (Form) Phone.waitScreen(41);
        assertEquals("Picture 1 / 2", form.getTitle());
        assertTrue(form.get(0) instanceof ImageItem);
        Phone.press("Next");
        assertEquals("Picture 2 / 2", Phone.waitScreen(41).getTitle());
        Phone.press("Delete");
        Phone.waitScreen(68);
        Phone.press("Yes");
        assertEquals("Picture 1 / 1", Phone.waitScreen(41).getTitle());
        assertEquals(1, pictures().length);
        Phone.press("Delete");
        Phone.waitScreen(68);
        Phone.press("Yes");
        // With no pictures left the title reads 0 / 0 with a trailing space.
        assertEquals("Picture 0 / 0 ", Phone.waitScreen(41).getTitle());
        assertEquals(0, pictures().length);
        Phone.press("OK");
        Phone.waitScreen(4);
    }
}
