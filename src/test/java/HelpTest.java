/*
 * Walks the Help menu. It counts the icon legend's images, steps through the character pages with
 * keys -4 and -3, leaves with -5, and checks the About text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import org.junit.Test;

public class HelpTest {
    static String page() throws Exception {
        // Only the first line of the private lines field is read, so pages are recognised by how
        // their text begins.
        return ((String[]) Phone.field("lines"))[0];
    }

    @Test
    public void helpShowsTheIconsAndPagesThroughTheCharactersAboutShowsTheVersion() throws Exception {
        Phone.start();
        Phone.choose("Help");
        Phone.waitScreen(7);
        Phone.choose("Icons");
        Form legend = (Form) Phone.waitScreen(44);
        int icons = 0;
        for (int i = 0; i < legend.size(); i++)
            if (legend.get(i) instanceof ImageItem && ((ImageItem) legend.get(i)).getImage() != null)
                icons++;
        assertEquals(11, icons);
        Phone.press("Back");
        Phone.waitScreen(7);
        Phone.choose("Characters");
        Phone.waitScreen(48);
        assertTrue(page().startsWith("Red"));
        Phone.key(-4);
        assertTrue(page().startsWith("Blue"));
        Phone.key(-3);
        Phone.key(-3);
        assertTrue(page().startsWith("Green"));
        Phone.key(-5);
        Phone.waitScreen(7);
        Phone.press("Back");
        Phone.waitScreen(4);
        Phone.choose("About");
        Phone.waitScreen(8);
        assertTrue(Phone.text().contains("Stack Attack\nVersion 1.0.0 "));
    }
}
