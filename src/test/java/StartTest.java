import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheSplashScreensToTheMainMenu() throws Exception {
        Phone.start();
        List menu = (List) Phone.waitScreen(4);
        assertEquals("Stack Attack", menu.getTitle());
        String[] entries = {"Single player", "Bluetooth", "High score", "Extras", "Pictures", "Settings", "Help", "About", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], menu.getString(i));
    }
}
