/**
 * Lays out a board in the running game for a test: rows are given top first, one character per
 * column: '.' empty, 'P' player 0, 'h' heavy crate, 'r' 'g' 'b' 'y' colour crates, 'x' fixed block,
 * a digit d the item of type 8 + d, '+' a heart. Flyers are switched off.
 */
class Board {
    static final String TYPES = ".Pxhrgby0123456789+";

    static void set(String[] rows) {
        StackAttack4 game = Phone.game;
        synchronized (game) {
            for (int i = 0; i < game.cells.length; i++)
                for (int k = 0; k < game.cells[i].length; k++)
                    game.cells[i][k] = 0;
            for (int c = 0; c < game.columns; c++)
                for (int r = 0; r < game.gridHeight; r++)
                    game.grid[c][r] = -1;
            game.slotCount = 0;
            for (int i = 0; i < game.enemies.length; i++)
                game.enemies[i][1] = 0;
            int slot = 0;
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length(); c++) {
                    char ch = rows[r].charAt(c);
                    if (ch == '.')
                        continue;
                    game.cells[slot][0] = TYPES.indexOf(ch);
                    game.cells[slot][1] = c;
                    game.cells[slot][2] = rows.length - 1 - r;
                    game.grid[c][rows.length - 1 - r] = slot;
                    if (ch == 'P') {
                        // Moves, held item and keys are dropped; the worker faces left.
                        for (int k = 4; k < 20; k++)
                            game.players[0][k] = 0;
                        game.players[0][0] = slot;
                        game.players[0][15] = 3;
                    }
                    slot++;
                }
            }
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to 20 s for the game to get there. */
    static void until(String what, Check check) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (check.ok())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError(what + ", game state " + Phone.field("gameState") + "\n" + get());
    }

    /** Back to the main menu and into a single-player mode. */
    static void singlePlayer(String mode) throws Exception {
        Phone.game.handleCommand(1028, false);
        Phone.waitScreen(4);
        Phone.choose("Single player");
        Phone.waitScreen(49);
        Phone.choose(mode);
    }

    /** From the main menu into a classic game at the given speed. */
    static void playClassic(String speed) throws Exception {
        singlePlayer("Classic");
        if (Phone.screen() == 65) {
            Phone.choose("New game");
        }
        Phone.waitScreen(16);
        Phone.key(-5);
        Phone.waitScreen(17);
        Phone.choose(speed);
        playing();
    }

    /** Waits for the game screen with the game running. */
    static void playing() throws Exception {
        Phone.waitScreen(11);
        until("game running", () -> ((Integer) Phone.field("gameState")).intValue() == 2);
    }

    /** The board as rows, top first, in the same characters. */
    static String get() {
        StackAttack4 game = Phone.game;
        StringBuffer text = new StringBuffer();
        synchronized (game) {
            for (int r = game.gridHeight - 1; r >= 0; r--) {
                for (int c = 0; c < game.columns; c++) {
                    int id = game.grid[c][r];
                    int type = id == -1 ? 0 : game.cells[id][0];
                    text.append(type == 0 ? '.' : type == 1 ? 'P' : type >= 19 ? '*' : TYPES.charAt(type));
                }
                text.append('\n');
            }
        }
        return text.toString();
    }
}
