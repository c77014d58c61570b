/*
 * Sends the stored high score as an MMS through the High score share menu. start stores a score of
 * 1234 and saves a screenshot named after it. send types the message and the number, confirms, and
 * returns the result screen's text. Each sent message lands in a numbered folder of the outbox
 * under the phone's home, and the first test reads that folder back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

public class SendTest {
    static StackAttack4 game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.start();
        // A high score of 1234 in store 2 (four bytes little-endian) and its screenshot.
        game.writeStore(new byte[] {(byte) 0xd2, 4, 0, 0}, 2);
        game.renderer.saveScreenshot(game, "1234");
    }

    /** High score 5 -> Send -> share 40 -> Tell a friend 902 -> 904 -> 905 -> Yes; the text of 906. */
    static String send(String text, String number) throws Exception {
        if (Phone.screen() == 4)
            Phone.choose("High score");
        Phone.waitScreen(5);
        Phone.press("Send");
        Phone.waitScreen(40);
        Phone.choose("Tell a friend");
        Phone.waitScreen(902);
        Phone.textField().setString(text);
        Phone.press("OK");
        Phone.waitScreen(904);
        Phone.textField().setString(number);
        Phone.press("OK");
        Phone.waitScreen(905);
        Phone.press("Yes");
        Phone.waitScreen(906);
        String result = Phone.text();
        Phone.press("OK");
        return result;
    }

    @Test
    public void sendsTheScoreAndItsScreenshot() throws Exception {
        // The message gives the number as an mms address and lists a text part and the screenshot
        // as 1234.png. It puts the fixed score line before the typed text.
        assertEquals("OK\n", send("Beat that!", "+15551234"));
        File sent = new File(Phone.home, "outbox/0001");
        assertEquals("address: mms://+15551234\npart: text.txt text/plain\npart: 1234.png image/png\n"
                + "text:\nStack Attack High score: 1234\nBeat that!\n",
                new String(Files.readAllBytes(new File(sent, "message.txt").toPath()), "UTF-8"));
        File shot = new File(Phone.home, ".microemulator/filesystem/fs/MyStuff/Pictures/SuperStackAttack/1234.png");
        // The attachment must equal the saved screenshot byte for byte.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(new File(sent, "1234.png").toPath()));
    }

    @Test
    public void aMalformedNumberShowsTheFailure() throws Exception {
        // A two-digit number is refused at sending, and the result screen shows the error with
        // result code 3.
        assertEquals("Error\nResult : 3 msg: malformed mms address: mms://12\n", send("", "12"));
    }
}
