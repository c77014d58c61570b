import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

public class SinglePlayerTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void classicGameEndsOnTheResultsWithANewHighScoreAndItsScreenshot() throws Exception {
        Board.playClassic("Easy");
        Board.set(new String[] {"...Pr.rr.."});
        Phone.key(-4);
        Board.until("a group of three cleared", () -> Phone.game.players[0][3] == 30);
        // A crate falls on the worker, who has one life.
        Board.set(new String[] {"....r.....", "..........", "..........", "..........", "..........",
                "..........", "..........", "..........", "..........", "....P....."});
        Phone.waitScreen(79);
        assertTrue(Phone.text(), Phone.text().startsWith("Your score30\n"));
        byte[] stored = RecordStore.openRecordStore("ByteStorage2", false).getRecord(1);
        assertEquals(30, stored[0]);
        assertTrue(new File(Phone.home, ".microemulator/filesystem/fs/MyStuff/Pictures/SuperStackAttack/30.png").isFile());
    }

    @Test
    public void finishedMissionUnlocksTheNextLevel() throws Exception {
        Board.singlePlayer("Missions");
        Phone.waitScreen(78);
        Phone.press("OK");
        Phone.waitScreen(50);
        Phone.choose("Level 1");
        Phone.waitScreen(62);
        Phone.press("OK");
        Board.playing();
        // Level 1 is "Pr.rr.g.gg": pushing right twice makes two groups, 60 of the 50 points.
        for (int i = 0; i < 12 && Phone.screen() == 11; i++) {
            Phone.key(-4);
            Thread.sleep(400);
        }
        Phone.waitScreen(79);
        Phone.press("Back");
        Phone.waitScreen(83);
        assertEquals("Mission accomplished!\n", Phone.text());
        assertEquals(2, RecordStore.openRecordStore("ByteStorage11", false).getRecord(1)[0]);
    }

    @Test
    public void quitGameIsContinuedWithItsBoard() throws Exception {
        Board.playClassic("Expert");
        // Quit and saved while the pushed group of three is being cleared.
        Board.set(new String[] {".g..Pr.rr.", "bhrgbyxxx."});
        Phone.key(-4);
        Board.until("a group being cleared", () -> Board.get().contains("*"));
        Phone.key(-7);
        Phone.waitScreen(12);
        String board = Board.get();
        assertTrue(board, board.contains("***"));
        Phone.press("Yes");
        Phone.waitScreen(4);
        Board.singlePlayer("Classic");
        Phone.waitScreen(65);
        Phone.choose("Continue");
        Board.playing();
        assertEquals(board, Board.get());
        assertEquals(45, Phone.game.frameTime);
        long clock = Phone.game.playTime;
        Board.until("the group cleared", () -> !Board.get().contains("*") && Phone.game.playTime > clock);
        Phone.key(-7);
        Phone.waitScreen(12);
        Phone.press("Yes");
        Phone.waitScreen(4);
    }
}
