/*
 * Drives the Extras menu through two forced game endings and checks what each score unlocks.
 * gameOver starts a single-player game and leaves it, then writes the score into the player record
 * and opens screen 3. assertSaved compares a saved phone file byte for byte with the bundled
 * resource. After a score of 1000 the green worker still shows its 1500-point price, while the
 * splash picture saves. After 4000 the ringtone and MMS animation save and the green worker opens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class ExtrasTest {
    /** A classic game ends with this score: the step the board takes when the last life is lost. */
    static void gameOver(StackAttack4 game, int score) throws Exception {
        Phone.choose("Single player");
        Phone.waitScreen(49);
        Phone.press("Back");
        Phone.waitScreen(4);
        // The score is set after the return to screen 4 and before screen 3 opens, so the ending
        // reads this value.
        game.players[0][3] = score;
        game.openScreen(3);
    }

    static void assertSaved(String resource, String file) throws Exception {
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources" + resource)), Files.readAllBytes(Phone.file(file).toPath()));
    }

    @Test
    public void extrasUnlockedByTheHighScoreAreSavedToThePhone() throws Exception {
        StackAttack4 game = Phone.start();
        gameOver(game, 1000);
        // A score of 1000 leaves a picture named after it in the game's picture folder.
        assertTrue(Phone.file("fs/MyStuff/Pictures/SuperStackAttack/1000.png").exists());
        Phone.choose("Extras");
        Phone.waitScreen(39);
        Phone.choose("Green worker");
        Phone.waitScreen(52);
        assertEquals("Reach a high score to unlock extras.\nPrice:\n1500 points\n", Phone.text());
        Phone.press("OK");
        Phone.waitScreen(39);
        Phone.choose("Splash picture");
        Phone.waitScreen(53);
        Phone.press("Save to phone");
        Phone.waitScreen(39);
        assertSaved("/s.jpg", "fs/MyStuff/Pictures/SuperStackAttackSplash.jpg");
        Phone.press("Back");
        Phone.waitScreen(4);

        gameOver(game, 4000);
        Phone.choose("Extras");
        Phone.waitScreen(39);
        Phone.choose("Ringtone");
        Phone.waitScreen(53);
        Phone.press("Save to phone");
        Phone.waitScreen(39);
        Phone.choose("MMS animation");
        Phone.waitScreen(53);
        Phone.press("Save to phone");
        Phone.waitScreen(39);
        assertSaved("/s/0.mid", "fs/MyStuff/Ringtones/SuperStackAttackTheme.mid");
        assertSaved("/m.gif", "fs/MyStuff/Pictures/MMS/SuperStackAttackMMS.gif");
        // 4000 is above the 1500 price shown earlier, so this entry now leads to screen 38 instead
        // of the price screen 52.
        Phone.choose("Green worker");
        Phone.waitScreen(38);
        Phone.key(-5);
        Phone.waitScreen(39);
    }
}
