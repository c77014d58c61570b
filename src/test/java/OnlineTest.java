/*
 * Runs the score upload against a local ScoreServer. start launches the server before the phone,
 * so the phone is set up with its port, and then stores a high score to upload. openUpload reaches
 * the name form from either the main menu or the High score screen, because all tests share one
 * phone and each one begins where the last left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest {
    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port. The port is read back later to restart the
        // server on the same address.
        Phone.server = ScoreServer.start(0);
        // A high score of 1234 in store 2, four bytes little-endian.
        Phone.start().writeStore(new byte[] {(byte) 0xd2, 4, 0, 0}, 2);
    }

    /** High score 5 -> Send -> share 40 -> Upload score -> name form 800. */
    static void openUpload() throws Exception {
        if (Phone.screen() == 4)
            Phone.choose("High score");
        Phone.waitScreen(5);
        Phone.press("Send");
        Phone.waitScreen(40);
        Phone.choose("Upload score");
        Phone.waitScreen(800);
    }

    @Test
    public void aNewNameGetsAnAccountAndUploadsTheScore() throws Exception {
        openUpload();
        Phone.textField().setString("alice");
        Phone.press("OK");
        Phone.waitScreen(801);
        Phone.press("OK");
        Phone.waitScreen(802);
        Phone.press("OK");
        Phone.waitScreen(803);
        // The last screen shows eight uppercase hex digits.
        assertTrue(Phone.text(), Phone.text().matches("[0-9A-F]{8}\n"));
        Phone.press("OK");
        Phone.waitScreen(5);
    }

    @Test
    public void anEmptyNameIsRefusedAndATakenNameOffersAFreeOne() throws Exception {
        openUpload();
        Phone.textField().setString("");
        Phone.press("OK");
        // An empty name is refused without a screen change, so a fixed wait is used instead of
        // waitScreen.
        Thread.sleep(500);
        assertEquals(800, Phone.screen());
        Phone.textField().setString("bob");
        Phone.press("OK");
        Phone.waitScreen(801);
        Phone.press("Back");
        openUpload();
        // The form keeps the name entered on the previous visit.
        assertEquals("bob", Phone.textField().getString());
        Phone.press("OK");
        Phone.waitScreen(805);
        assertEquals("This name is already taken. Please choose another one.\n", Phone.text());
        Phone.press("OK");
        Phone.waitScreen(800);
        // The offered name is the taken one with 1 appended.
        assertEquals("bob1", Phone.textField().getString());
        Phone.press("Back");
    }

    @Test
    public void aStoppedServerShowsTheErrorScreenAndARefusedUploadTheAlert() throws Exception {
        int port = Phone.server.getPort();
        openUpload();
        Phone.textField().setString("carol");
        // The server stops after the name is typed but before OK, so the request itself fails.
        Phone.server.stop();
        Phone.press("OK");
        Phone.waitScreen(804);
        assertEquals("Error\n", Phone.text());
        // A new server on the same address knows no account: it refuses the upload.
        Phone.server = ScoreServer.start(port);
        Phone.press("OK");
        openUpload();
        Phone.press("OK");
        Phone.waitScreen(801);
        Phone.server.stop();
        Phone.server = ScoreServer.start(port);
        Phone.press("OK");
        // Polls up to 100 times at 50 ms, five seconds in all, for the alert.
        for (int i = 0; i < 100 && !(Phone.current() instanceof Alert); i++)
            Thread.sleep(50);
        assertEquals("Upload failed. Please try again later.", ((Alert) Phone.current()).getString());
        assertEquals(40, Phone.screen());
        Phone.press("Back");
    }
}
