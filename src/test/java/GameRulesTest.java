/*
 * Checks the classic game's rules on one running easy game, started once in start. Each test lays
 * out a board with Board.set, presses keys through Phone, then waits with expect until the board
 * text matches and the worker is at rest. rows pads the given bottom rows to ten, and board joins
 * them into the newline-separated text that Board.get is compared with. Tests that change player
 * fields, enemy slots or private boards put them back for the tests that follow.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a classic game rests on, played with the keys on laid-out boards. */
public class GameRulesTest {
    static final String EMPTY = "..........";

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Board.playClassic("Easy");
    }

    /**
     * Rows not given are empty and the given rows fill the bottom in order: rows("r.........")
     * yields nine EMPTY rows, then "r........." as row 9. With more than ten rows given, only the
     * last ten are kept.
     */
    static String[] rows(String... bottom) {
        String[] rows = new String[10];
        for (int i = 0; i < 10; i++)
            rows[i] = i < 10 - bottom.length ? EMPTY : bottom[i - 10 + bottom.length];
        return rows;
    }

    static String board(String... bottom) {
        StringBuffer board = new StringBuffer();
        for (int i = 0; i < 10; i++)
            board.append(rows(bottom)[i]).append('\n');
        return board.toString();
    }

    /** Waits for the board, with the worker standing still on it. */
    static void expect(String... bottom) throws Exception {
        int[] worker = Phone.game.players[0];
        // All four conditions must hold on the same check. The expected board text goes in as the
        // label.
        Board.until("board\n" + board(bottom), () -> Board.get().equals(board(bottom)) && worker[10] == 0
                && Phone.game.cells[worker[0]][3] == 0 && Phone.game.cells[worker[0]][4] == 0);
    }

    @Test
    public void aFallingCrateMakingThreeOfAColourClearsThemAndTwoStay() throws Exception {
        int points = Phone.game.players[0][3];
        // The red crate in row 6 falls into the gap at column 1 of the bottom row, next to the red
        // crates at columns 0, 2 and 3. The expected board keeps only gg and h, and the score must
        // rise by exactly 40.
        Board.set(rows(".r........", "..........", "........P.", "r.rr.gg.h."));
        expect("........P.", ".....gg.h.");
        assertEquals(points + 40, Phone.game.players[0][3]);
        assertEquals(1, Phone.game.scores[0][4]);
    }

    @Test
    public void aFullBottomRowClearsAndWhatStandsOnItFalls() throws Exception {
        int points = Phone.game.players[0][3];
        // The red crate drops into the one empty cell of the bottom row. The row clears, the
        // worker above falls to the bottom, and the score goes up by 20.
        Board.set(rows(".........r", "P.........", "rgbyhrgbh."));
        expect("P.........");
        assertEquals(points + 20, Phone.game.players[0][3]);
        assertEquals(1, Phone.game.scores[0][1]);
    }

    @Test
    public void theWorkerPushesOneCrateButNotTwoNorAHeavyOneUnlessBlue() throws Exception {
        Board.set(rows("Pr.rb...h."));
        // Key -4 moves the worker one column right, as the boards before and after show.
        Phone.key(-4);
        expect(".Prrb...h.");
        Phone.key(-4);
        // Two crates now stand in the way and the board must not change. expect cannot tell a
        // board that stays from one not yet moved, so a fixed wait is used.
        Thread.sleep(500);
        assertEquals(board(".Prrb...h."), Board.get());
        Board.set(rows("......Ph.."));
        Phone.key(-4);
        Thread.sleep(500);
        assertEquals(board("......Ph.."), Board.get());
        // With players[0][1] set to 1 the worker pushes r and b together. The field is reset to 0
        // afterwards for later tests.
        Phone.game.players[0][1] = 1;
        Board.set(rows("Prb......."));
        Phone.key(-4);
        expect(".Prb......");
        Phone.game.players[0][1] = 0;
    }

    @Test
    public void theWorkerJumpsOnACrateAndFallsOffItsEdge() throws Exception {
        Board.set(rows("P.r......."));
        Phone.key(-4);
        expect(".Pr.......");
        // Key '3' lifts the worker onto the crate to its right.
        Phone.key('3');
        expect("..P.......", "..r.......");
        Phone.key(-4);
        expect("..rP......");
    }

    @Test
    public void aColourBombTakenRemovesEveryCrateOfItsColour() throws Exception {
        Board.set(rows("....g.....", "P1r.rg.b.."));
        Phone.key(-4);
        // players[0][4] turning 9 marks the bomb as picked up. Key '5' then sets it off, and the
        // green crate above falls into the freed column 4.
        Board.until("bomb taken", () -> Phone.game.players[0][4] == 9);
        Phone.key('5');
        expect(".P..gg.b..");
    }

    @Test
    public void aCrushedWorkerWithASecondLifeComesBackAboveAndGoesOn() throws Exception {
        // Two lives, so the crush costs one and the worker comes back instead of the game ending.
        Phone.game.players[0][2] = 2;
        Board.set(rows("...r......", "..........", "..........", "...P......"));
        Board.until("life lost", () -> Phone.game.players[0][2] == 1);
        Board.until("worker back", () -> Board.get().indexOf('P') >= 0);
        assertEquals(2, ((Integer) Phone.field("gameState")).intValue());
    }

    @Test
    public void aFlyerDropsItsCrateOverItsColumnForAPoint() throws Exception {
        int points = Phone.game.players[0][3];
        Board.set(rows("P........."));
        synchronized (Phone.game) {
            // Both writes happen while the test holds the game's monitor, so a frame cannot see
            // the enemy slot filled but not yet counted.
            Phone.game.enemies[0] = new int[] {20, 2, 5, 3};
            Phone.game.slotCount = 1;
        }
        expect("P..g......");
        // Cleared again so later tests run with no enemy slots in use.
        Phone.game.slotCount = 0;
        assertEquals(points + 1, Phone.game.players[0][3]);
    }

    @Test
    public void hashPausesAndResumesTheClock() throws Exception {
        Phone.key('#');
        long time = Phone.game.playTime;
        Thread.sleep(500);
        assertEquals(time, Phone.game.playTime);
        Phone.key('#');
        Board.until("clock running", () -> Phone.game.playTime > time);
    }

    @Test
    public void aWorkerOnTheTopTwoRowsStepsAside() throws Exception {
        // The worker stands in row 1, one of the top two, above a column of crates. After one step
        // right it falls to the bottom of the empty column 1.
        Board.set(rows("..........", "P.........", "x.........", "x.........", "x.........", "x.........",
                "x.........", "x.........", "x.........", "x........."));
        Phone.key(-4);
        expect("x.........", "x.........", "x.........", "x.........", "x.........", "x.........",
                "x.........", "xP........");
    }

    @Test
    public void theMegaItemWorksOnTheFirstCrateOfTheBoard() throws Exception {
        Board.set(rows("..r.......", "..........", "P0........"));
        Phone.key(-4);
        expect(".Pr.......");
        // 8 shows the mega item was picked up on entering column 1.
        assertEquals(8, Phone.game.players[0][4]);
        Phone.key('3');
        expect("..P.......", "..r.......");
        assertEquals(0, Phone.game.grid[2][0]);
        Phone.key('5');
        Board.until("mega item used", () -> Phone.game.players[0][4] == 0);
    }

    /** On the second board a crate sliding away from under a cell holds it; one coming does not. */
    @Test
    public void theSecondBoardHoldsWhatASlidingCrateStillCarries() throws Exception {
        Method adjacent = StackAttack4.class.getDeclaredMethod("findAdjacent", int.class, int.class);
        adjacent.setAccessible(true);
        StackAttack4 game = Phone.game;
        synchronized (game) {
            // The flags, board and cell 99 are saved and put back before the assertions, so a
            // failing check cannot leave the shared game on the test board.
            int flags = game.linkState;
            int[][] boardB = game.boardB;
            int[] cell = game.cells[99].clone();
            game.boardB = new int[10][10];
            for (int[] column : game.boardB)
                Arrays.fill(column, -1);
            // Crate 99 moved right from column 0 to column 1 a frame ago.
            game.boardB[1][0] = 99;
            game.cells[99][3] = 8;
            game.linkState = 1 << 20;
            // Column 0 is the side the crate left and is read at index 5. Column 2 is the side it
            // moves toward and is read at index 4.
            int[] underColumn0 = (int[]) adjacent.invoke(game, 0, 1);
            int[] underColumn2 = (int[]) adjacent.invoke(game, 2, 1);
            game.linkState = flags;
            game.boardB = boardB;
            game.cells[99] = cell;
            assertEquals(99, underColumn0[5]);
            assertEquals(-1, underColumn2[4]);
        }
    }

    /**
     * Counts every GameView.run frame in every live thread's stack. A thread counts once unless
     * run appears on its stack more than once.
     */
    static int gameLoops() {
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("GameView") && frame.getMethodName().equals("run"))
                    loops++;
        return loops;
    }

    @Test
    public void aLoopStartedWhileAFrameWaitsLeavesOneLoop() throws Exception {
        // Holding the game's monitor keeps the running loop blocked in its next frame while
        // startLoop is called.
        synchronized (Phone.game) {
            // The loop finishes its sleep and waits for the game in its next frame.
            Thread.sleep(300);
            Phone.game.canvas.startLoop(true, true);
        }
        Thread.sleep(500);
        assertEquals(1, gameLoops());
    }
}
