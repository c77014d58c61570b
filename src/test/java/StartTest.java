import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.List;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void startsThroughTheSplashScreensToTheMainMenuAndExitsAfterAsking() throws Exception {
        Phone.start();
        List menu = (List) Phone.waitScreen(4);
        assertEquals("Stack Attack", menu.getTitle());
        String[] entries = {"Single player", "Bluetooth", "High score", "Extras", "Pictures", "Settings", "Help", "About", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], menu.getString(i));
        Phone.choose("Exit");
        Phone.waitScreen(91);
        Phone.press("No");
        Phone.waitScreen(4);
        Phone.choose("Exit");
        Phone.waitScreen(91);
        Phone.press("Yes");
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Phone.game; i++)
            Thread.sleep(50);
        assertNotSame(Phone.game, MIDletBridge.getCurrentMIDlet());
    }
}
