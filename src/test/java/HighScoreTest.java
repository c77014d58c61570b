/*
 * Puts a high score into store 2 along with its screenshot, and checks that the High score form
 * shows both. It then deletes the score through confirmation screen 10 and checks that the form
 * and record store ByteStorage2 both show zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import org.junit.Test;

public class HighScoreTest {
    @Test
    public void highScoreShowsItsPictureAndIsReset() throws Exception {
        StackAttack4 game = Phone.start();
        // 1280 as a game over stores it, low byte first, with the picture named after it.
        game.writeStore(new byte[] {0, 5, 0, 0}, 2);
        game.renderer.saveScreenshot(game, "1280");
        Phone.choose("High score");
        Form form = (Form) Phone.waitScreen(5);
        assertEquals("Your score\n1280\n", Phone.text());
        assertTrue(form.get(2) instanceof ImageItem);
        Phone.press("Delete");
        Phone.waitScreen(10);
        Phone.press("Yes");
        Phone.waitScreen(5);
        assertEquals("Your score\n0\n", Phone.text());
        // Record 1 still exists after the delete and holds four zero bytes.
        assertArrayEquals(new byte[4], Phone.record("ByteStorage2"));
    }
}
