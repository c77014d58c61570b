import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

public class StackAttack4
extends MIDlet
implements CommandListener, ItemCommandListener
{
    private int screenState;
    public boolean paused;
    public GameView canvas;
    private boolean loaded;
    private int gameState;
    private List menuList;
    BluetoothManager connection;
    int flags2 = 0;
    boolean dirty = false;
    boolean boardChanged = false;
    boolean enemiesFrozen = false;
    boolean muted = false;
    byte filterMode = 0;
    byte difficulty = 1;
    int[][] cells = (int[][])null;
    int[][] grid;
    int[][] boardB;
    boolean encoded = false;
    int columns = 0;
    int gridHeight = 0;
    int goalType = 0;
    long lastTickTime = 0L;
    long score = 0L;
    long elapsedTime = 0L;
    long nextBonusTime = 0L;
    int activePlayer = 0;
    int[][] players = new int[2][20];
    int[][] enemies = new int[12][4];
    int slotCount = 0;
    int[][] scores = new int[2][10];
    int[] shotIds = new int[2];
    int[] enemyIds = new int[8];
    int[] costs = new int[8];
    Renderer renderer = new Renderer(this);
    int bufferWidth = 48;
    int bufferHeight = 30;
    int[] buffer = new int[this.bufferWidth * this.bufferHeight];
    private Random random = new Random();
    int animStep;
    String[] hints;
    int animPhase = 0;
    World emptyWorld = null;
    Graphics3D graphics3D = null;
    int countdown = 0;
    boolean awaitingAck = false;

    private void drawHud() {
        int i = costs[1];
        SpriteNode sprite = this.renderer.sprites[i];
        int spriteWidth = this.renderer.spriteWidth(this.renderer.spriteSets[enemyIds[1]]);

        sprite.x = 0;
        sprite.frame = 0;
        this.renderer.drawSprite(i);
        int itemCount;
        // The loop tiles frame 1 rightwards until the 36 px reserved at the right are reached.
        // With 24 px tiles, itemCount runs 204, 180 ... 12, which draws 9 tiles, and the last one
        // ends at x = 240.
        for (itemCount = 240 - sprite.x - 12 * 3; itemCount >= 0; itemCount -= spriteWidth) {
            sprite.x += spriteWidth;
            sprite.frame = 1;
            this.renderer.drawSprite(i);
        }

        int j = costs[2];
        SpriteNode sprite2 = this.renderer.sprites[j];
        int k = this.renderer.spriteWidth(this.renderer.spriteSets[enemyIds[2]]);
        sprite2.frame = 2;
        sprite2.x = 240 - k;
        this.renderer.drawSprite(j);

        itemCount -= k;
        int l = 0;
        int m = 3;
        // Ten columns use two middle tiles instead of three, and a larger shift below, so the
        // buffer fits the narrower board.
        if (this.columns == 10) {
            m = 2;
        }
        while (l < m) {
            sprite2.frame = 1;
            sprite2.x -= k;
            this.renderer.drawSprite(j);
            l++;
        }

        if (this.columns == 10) {
            sprite2.x += 10;
        } else {
            sprite2.x += 3;
        }
        sprite2.frame = 0;
        sprite2.x -= k;
        this.renderer.drawSprite(j);

        if (this.columns == 10) {
            // Shift binds looser than minus, so this is ((16 - columns) >> 1) * 3 + 1. With 10
            // columns that is 3 * 3 + 1 = 10, and the buffer lands at sprite2.x - 4.
            this.renderer.screen.drawRGB(this.buffer, 0, this.bufferWidth, sprite2.x - ((16 - this.columns >> 1) * 3 + 1) + 6, sprite2.y + 13, this.bufferWidth, this.bufferHeight, true);
        } else {
            this.renderer.screen.drawRGB(this.buffer, 0, this.bufferWidth, sprite2.x + 6, sprite2.y + 13, this.bufferWidth, this.bufferHeight, true);
        }

        int piece = this.players[this.activePlayer][4];
        if (piece != 0) {
            boolean blink = true;
            // While the timer is positive, the icon is hidden on ticks where it is 1 mod 5, which
            // makes it blink.
            if (this.players[this.activePlayer][5] > 0 && this.players[this.activePlayer][5] % 5 == 1) {
                blink = false;
            }
            if (blink) {
                int k2 = costs[5];
                SpriteNode sprite3 = this.renderer.sprites[k2];
                sprite3.sheet = this.bonusTable[piece][0];
                sprite3.row = this.bonusTable[piece][1];
                sprite3.frame = this.bonusTable[piece][2];
                this.renderer.drawSprite(k2);
            }
        }

        // Seven digits are always drawn, and places above the value show frame 0. For 4321 the
        // frames are 0 0 0 4 3 2 1. Values of 10,000,000 or more keep only their low seven digits.
        if (this.difficulty != 2) {
            int k2 = costs[7];
            SpriteNode digits = this.renderer.sprites[k2];
            m = this.renderer.spriteWidth(this.renderer.spriteSets[digits.setIndex]);
            int n = this.players[0][3];
            int o = 0;
            if (n >= 1000000) {
                o = n / 1000000 % 10;
            }
            digits.x = 50;
            digits.frame = o;
            this.renderer.drawSprite(k2);
            o = 0;

            if (n >= 100000) {
                o = n / 100000 % 10;
            }
            digits.x += m;
            digits.frame = o;
            this.renderer.drawSprite(k2);
            o = 0;

            if (n >= 10000) {
                o = n / 10000 % 10;
            }
            digits.x += m;
            digits.frame = o;
            this.renderer.drawSprite(k2);
            o = 0;

            if (n >= 1000) {
                o = n / 1000 % 10;
            }
            digits.x += m;
            digits.frame = o;
            this.renderer.drawSprite(k2);
            o = 0;

            if (n >= 100) {
                o = n / 100 % 10;
            }
            digits.x += m;
            digits.frame = o;
            this.renderer.drawSprite(k2);
            o = 0;

            if (n >= 10) {
                o = n / 10 % 10;
            }
            digits.x += m;
            digits.frame = o;
            this.renderer.drawSprite(k2);
            o = n % 10;
            digits.x += m;
            digits.frame = o;
            this.renderer.drawSprite(k2);
        }

        int k2 = costs[3];
        SpriteNode bar = this.renderer.sprites[k2];
        // One sprite is drawn per unit of players[activePlayer][2], 20 px apart. This is the same
        // count that is decremented when a player cell reaches 27.
        for (int n = 0; n < this.players[this.activePlayer][2]; n++) {
            bar.x = 50 + n * 20;
            bar.y = 32;
            this.renderer.drawSprite(k2);
        }

        boolean showTimer = false;
        if (this.goalType == 6) {
            showTimer = true;
        } else if (this.difficulty == 2) {
            showTimer = true;
        }
        if (showTimer) {
            k2 = costs[0];
            SpriteNode timer = this.renderer.sprites[k2];
            timer.x = 44;
            timer.y = 38;
            m = this.renderer.spriteWidth(this.renderer.spriteSets[enemyIds[0]]) + 1;

            // (elapsedTime - score) / 1000 is the remaining time in seconds. 135 s gives secTens 1
            // and secOnes 5. Frame 10 of the set must be the separator glyph.
            long secs = (elapsedTime - score) / 1000L;
            int sec = (int)(secs % 60L);
            int secTens = sec / 10;
            int secOnes = (int)(secs % 10L);

            long mins = (secs - sec) % 59L;
            int minTens = (int)(mins / 10L);
            int minOnes = (int)(mins % 10L);

            timer.frame = minTens;
            this.renderer.drawSprite(k2);
            timer.x += m;
            timer.frame = minOnes;
            this.renderer.drawSprite(k2);
            timer.x += m;
            timer.frame = 10;
            this.renderer.drawSprite(k2);
            timer.x += 5;
            timer.frame = secTens;
            this.renderer.drawSprite(k2);
            timer.x += m;
            timer.frame = secOnes;
            this.renderer.drawSprite(k2);
        }
    }

    /**
     * muted stops nested paints. It is set for the whole switch and cleared at the end.
     */
    public synchronized void paint(Graphics graphics) {
        if (this.muted) {
            return;
        }
        this.muted = true;
        switch (this.screenState) {
            case 3:
                try {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on a 240x320 screen.
                    // Load failures are swallowed and leave whatever was already drawn.
                    graphics.drawImage(Image.createImage("/s.jpg"), 120, 160, 3);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillTriangle(230, 312, 236, 312, 233, 317);
                } catch (Exception exception) {}
                break;
            case 1:
                try {
                    graphics.drawImage(Image.createImage("/s.jpg"), 120, 160, 3);
                    Image image = loadImage("/", "i.p", 16);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(image, 120, 160, 3);
                    graphics.setColor(0);
                    graphics.fillTriangle(230, 312, 236, 312, 233, 317);
                } catch (Exception exception) {}
                break;
            case 2:
                try {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(loadImage("/", "i.p", 10), 120, 160, 3);
                    graphics.setColor(0);
                    graphics.fillTriangle(230, 312, 236, 312, 233, 317);
                } catch (Exception exception) {}
                break;
            case 13:
            case 20:
            case 22:
            case 25:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    ((Object3D)this.emptyWorld).animate(this.animPhase);
                    // The phase steps by 120 and is fed 0 to 3840, 33 values, before it wraps to
                    // 0.
                    this.animPhase += 120;
                    if (this.animPhase > 3840) {
                        this.animPhase = 0;
                    }
                    // bindTarget and releaseTarget must pair up around render, or the Graphics
                    // stays bound to the 3D context.
                    this.graphics3D.bindTarget(graphics);
                    this.graphics3D.render(this.emptyWorld);
                    this.graphics3D.releaseTarget();
                    String str = getString2(148);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(str, 120 - Font.getDefaultFont().stringWidth(str) / 2, 0 + Font.getDefaultFont().getHeight(), 0);
                    break;
                }
            case 802:
            case 806:
                {
                    String str = getString2(148);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    // Anchor 20 is TOP | LEFT. The text is centred on the point (160, 120).
                    graphics.drawString(str, 160 - Font.getDefaultFont().stringWidth(str) / 2, 120 - Font.getDefaultFont().getHeight() / 2, 20);
                    break;
                }
            case 906:
                {
                    String str = getString2(148);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawString(str, 160 - Font.getDefaultFont().stringWidth(str) / 2, 120 - Font.getDefaultFont().getHeight() / 2, 20);
                    break;
                }
            case 16:
            case 38:
            case 48:
            case 51:
            case 74:
            case 81:
            case 82:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    this.paint2(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 40);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(this.hints[this.animStep], 5, 10, 0);
                    int height = Font.getDefaultFont().getHeight();
                    // animStep must be a valid index into hints. The second line wraps to hints[0]
                    // after the last entry.
                    graphics.drawString(this.hints[(this.animStep + 1) % this.hints.length], 5, 10 + height, 0);
                    break;
                }
            default:
                break;
        }
        this.muted = false;
    }

    private void updateGame()
    {
        if (this.gameState == 5) {
            return;
        }

        if ((this.gameState == 3) && ((this.flags2 & 65536) == 0)) {
            this.countdown -= 1;
            if (this.countdown <= 0) {
                openScreen(10);

                if ((this.flags2 & 1048576) != 0) {
                    // payload starts at offset 4
                    byte[] packet = new byte[45];

                    packet[4] = (byte)(this.awaitingAck ? 1 : 0);
                    int k = 1;
                    for (int n = 0; n < 10; n++) {
                        packet[(4 + k + 0)] = ((byte)(this.scores[0][n] & 0xFF));
                        packet[(4 + k + 1)] = ((byte)(this.scores[0][n] >>> 8 & 0xFF));
                        packet[(4 + k + 2)] = ((byte)(this.scores[0][n] >>> 16 & 0xFF));
                        packet[(4 + k + 3)] = ((byte)(this.scores[0][n] >>> 24 & 0xFF));
                        k += 4;
                    }

                    this.connection.sendPacket(32, this.connection.localId, 1031, 41, packet);
                }
            }
        }

        // Refreshing lastTickTime while paused keeps the paused time out of the next score
        // increment.
        if (this.paused || this.gameState == 5) {
            this.lastTickTime = System.currentTimeMillis();
            return;
        }
        refreshFlags();

        // With bit 0x10000 set, this tick only sends local input, steps animation counters, moves
        // enemies and adds time to score, then returns before any local game rules run.
        if ((this.flags2 & 0x10000) != 0)
        {
            if (this.players[this.activePlayer][17] != 0)
            {
                byte[] packet = new byte[8];

                // players[activePlayer][17] goes out as a little-endian int at offsets 4 to 7 and
                // is cleared afterwards.
                packet[4] = ((byte)(this.players[this.activePlayer][17] & 0xFF));
                packet[5] = ((byte)(this.players[this.activePlayer][17] >>> 8 & 0xFF));
                packet[6] = ((byte)(this.players[this.activePlayer][17] >>> 16 & 0xFF));
                packet[7] = ((byte)(this.players[this.activePlayer][17] >>> 24 & 0xFF));

                this.connection.sendPacket(0, this.connection.localId, 1021, 4, packet);
                this.players[this.activePlayer][18] = 0;
            }
            this.players[this.activePlayer][17] = 0;
            int[][] board = this.cells;
            // The cell table has columns * gridHeight + 2 entries, two more than the grid.
            for (int j = 0; j < this.columns * this.gridHeight + 2; j++) {
                if (board[j][0] != 0)
                {
                    settleCheck(j);
                    if ((board[j][0] >= 19 && board[j][0] < 26) || (board[j][0] >= 27 && board[j][0] < 34)) {
                        // The range stops each counter at 26 or 34, one short of the values 27 and
                        // 35 where the local branch below fires its events. So in this branch
                        // those events never happen.
                        board[j][0] += 1;
                    }
                }
            }
            if (!this.enemiesFrozen) {
                for (int n = 0; n < this.slotCount; n++) {
                    // Field 1 gives the direction: 1 moves left by 2 and 2 moves right by 2. Other
                    // values leave the enemy still.
                    if (this.enemies[n][1] == 1) {
                        this.enemies[n][0] -= 2;
                    }
                    else if (this.enemies[n][1] == 2) {
                        this.enemies[n][0] += 2;
                    }
                }
            }

            if (!this.paused) {
                this.score += System.currentTimeMillis() - this.lastTickTime;
            }
            this.lastTickTime = System.currentTimeMillis();
            return;
        }

        clearMarks(0);
        this.players[0][17] = 0;

        if ((this.flags2 & 1048576) != 0)
        {
            clearMarks(1);
            this.players[1][17] = 0;
            int j = 0;
            int k = 0;

            for (k = 0; k < this.columns * this.gridHeight + 2; k++) {
                if (this.cells[k][9] == 1) {
                    j++;
                }
            }

            if ((j > 0) || (this.players[0][19] == 1) || (this.players[1][19] == 1)) {
                // The payload is 4 player bytes, then 4 score bytes when difficulty is 2, then a
                // count byte and 6 bytes per changed cell. With j = 2 at difficulty 1 that is 4 +
                // 1 + 12 = 17 bytes in a 21-byte packet. When j is 0 the count byte is still
                // counted and stays 0.
                int n = j * 6 + (this.difficulty == 2 ? 9 : 5);
                int m = 0;
                byte[] packet = new byte[n + 4];

                m++;
                packet[4] = ((byte)this.players[0][10]);
                m++;
                packet[5] = ((byte)this.players[0][15]);
                m++;
                packet[6] = ((byte)this.players[1][10]);
                m++;
                packet[7] = ((byte)this.players[1][15]);
                this.players[0][19] = 0;
                this.players[1][19] = 0;

                if (this.difficulty == 2) {
                    // The score is cast to int here, so only its low 32 bits are sent.
                    k = (int)this.score;
                    packet[8] = ((byte)(k & 0xFF));
                    packet[9] = ((byte)(k >>> 8 & 0xFF));
                    packet[10] = ((byte)(k >>> 16 & 0xFF));
                    packet[11] = ((byte)(k >>> 24 & 0xFF));
                    m += 4;
                }
                int[][] board = this.cells;

                if (j > 0) {
                    // The cell index, count and cell fields go out as single bytes, so only their
                    // low 8 bits survive.
                    packet[(m++ + 4 + 0)] = ((byte)j);
                    for (k = 0; k < this.columns * this.gridHeight + 2; k++) {
                        if (this.cells[k][9] == 1) {
                            packet[(m + 0 + 4 + 0)] = ((byte)k);
                            packet[(m + 1 + 4 + 0)] = ((byte)board[k][0]);
                            packet[(m + 2 + 4 + 0)] = ((byte)board[k][1]);
                            packet[(m + 3 + 4 + 0)] = ((byte)board[k][2]);
                            packet[(m + 4 + 4 + 0)] = ((byte)board[k][3]);
                            packet[(m + 5 + 4 + 0)] = ((byte)board[k][4]);
                            // Clearing the flag after copying means each changed cell is sent
                            // once, not on every tick.
                            this.cells[k][9] = 0;
                            m += 6;
                        }
                    }
                }

                this.connection.sendPacket(32, this.connection.localId, 1022, n, packet);
            }

            if (this.dirty)
            {
                // The 10-byte payload holds players[0][3] as 4 little-endian bytes and the low 16
                // bits of players[0][15], then four single-byte fields.
                byte[] packet = new byte[10 + 4];
                packet[4] = ((byte)(this.players[0][3] & 0xFF));
                packet[5] = ((byte)(this.players[0][3] >>> 8 & 0xFF));
                packet[6] = ((byte)(this.players[0][3] >>> 16 & 0xFF));
                packet[7] = ((byte)(this.players[0][3] >>> 24 & 0xFF));
                packet[8] = ((byte)(this.players[0][15] & 0xFF));

                packet[9] = ((byte)(this.players[0][15] >>> 8 & 0xFF));
                packet[10] = ((byte)this.players[0][4]);
                packet[11] = ((byte)this.players[1][2]);
                packet[12] = ((byte)this.players[1][4]);
                packet[13] = ((byte)this.players[1][5]);

                this.connection.sendPacket(32, this.connection.localId, 1023, 10, packet);
                this.dirty = false;
            }

            if (this.boardChanged) {
                int offset = 0;
                int[][] enemyList = this.enemies;
                int frozen = 0;
                // The layout is a count byte, a frozen flag, then per enemy a 16-bit little-endian
                // position, field 1 and field 2. With 12 slots that is 50 bytes. slotCount must
                // not exceed 12, the size of enemies.
                int n = 4 * this.slotCount + 2;
                byte[] packet = new byte[n + 4];
                // The flag is 1 if either player holds piece 15 with a positive timer.
                if ((this.players[0][4] == 15) && (this.players[0][5] > 0)) {
                    frozen = 1;
                }
                if ((this.players[1][4] == 15) && (this.players[1][5] > 0)) {
                    frozen = 1;
                }
                packet[4] = ((byte)this.slotCount);
                packet[5] = ((byte)frozen);
                int base = 2;
                for (int m = 0; m < this.slotCount; m++)
                {
                    packet[(base + offset + 0 + 4 + 0)] = ((byte)(enemyList[m][0] & 0xFF));
                    packet[(base + offset + 1 + 4 + 0)] = ((byte)(enemyList[m][0] >>> 8 & 0xFF));
                    offset += 2;
                    packet[(base + offset + 0 + 4 + 0)] = ((byte)enemyList[m][1]);
                    offset++;
                    packet[(base + offset + 0 + 4 + 0)] = ((byte)enemyList[m][2]);
                    offset++;
                }

                this.connection.sendPacket(32, this.connection.localId, 1024, n, packet);
                this.boardChanged = false;
            }
        }
        else {
            this.players[this.activePlayer][17] = 0;
        }

        int[][] board = this.cells;
        if (this.filterMode >= 0) {
            int k = 0;
            switch (this.gameState) {
            case 2:
                checkGoal();
                if (!this.paused) {
                    this.score += System.currentTimeMillis() - this.lastTickTime;
                }
                this.lastTickTime = System.currentTimeMillis();

                // A bonus is handed out only when player 0 holds no piece, and dirty makes the
                // 1023 packet carry it.
                if ((this.difficulty == 2) && (this.score > this.nextBonusTime) && (this.players[0][4] == 0)) {
                    this.players[0][4] = randomPieceType();

                    // The wait shrinks as score nears elapsedTime. With elapsedTime 120000 the
                    // quarter is 30000. A score of 45000 gives 4 - 1 = 3, so the next bonus comes
                    // 12000 later. At the first quarter the gap is 16000. At score == elapsedTime
                    // it is 0. elapsedTime must be at least 4, or the long division throws
                    // ArithmeticException.
                    this.nextBonusTime = (this.score + 4000L * (4L - this.score / (this.elapsedTime / 4L)));
                    this.dirty = true;
                }

                finishMoves();

                updateUnit(0);
                // The second unit is updated when either link bit is set.
                if (((this.flags2 & 65536) != 0) || ((this.flags2 & 1048576) != 0)) {
                    updateUnit(1);
                }

                for (k = 0; k < board.length; k++) {
                    int state = board[k][0];
                    // States 0 to 2 are idle. 3 to 18 are live pieces. 19 to 26 count up to 27,
                    // and 27 to 34 count up to 35. The event at 35 restarts the cell at 19, so a
                    // cell goes 27 -> 35 -> 19 -> 27 before it is removed.
                    if ((state != 0) && (state != 2) && (state != 1)) {
                        if ((state >= 3) && (state <= 18)) {
                            int m = 0;
                            if ((board[k][3] != 0) || (board[k][4] != 0)) {
                                m = 1;
                            }
                            // Because of short-circuiting, isPathClear runs only when settleCheck
                            // returns true. encoded is set only if field 3 or field 4 of the cell
                            // is non-zero.
                            if (settleCheck(k) && isPathClear(k) && m != 0)
                            {
                                this.encoded = true;
                            }

                            checkCollisions(k);
                        } else if ((state >= 27) && (state < 35)) {
                            board[k][0] += 1;

                            if (board[k][0] == 35) {
                                board[k][8] = createSprite(k);
                                board[k][0] = 19;
                                // Setting the flag makes the next tick include this cell in the
                                // 1022 packet.
                                board[k][9] = 1;
                            }
                        } else if ((state >= 19) && (state < 27)) {
                            board[k][0] += 1;
                            if (board[k][0] == 27) {
                                // A cell whose field 7 is 1 is a player piece. It costs that
                                // player one from players[m][2]. At zero the grid slot is cleared
                                // to -1 and screen 3 opens.
                                if (board[k][7] == 1) {
                                    int m = playerIndexOf(k);
                                    if (m != -1) {
                                        this.players[m][2] -= 1;
                                        if (this.players[m][2] > 0) {
                                            resetPlayer(k, m);
                                        } else {
                                            if (m == 0) {
                                                this.grid[board[k][1]][board[k][2]] = -1;
                                                removeSprite(k, false);
                                            } else {
                                                this.boardB[board[k][1]][board[k][2]] = -1;
                                                removeSprite(k, true);
                                            }
                                            openScreen(3);
                                        }
                                    }
                                } else {
                                    this.grid[board[k][1]][board[k][2]] = -1;
                                    this.renderer.deleteSprite(board[k][8]);
                                    removeSprite(k, false);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }

            // Every pass marks before removeMarked deletes, so cells matched by more than one pass
            // are removed together at the end.
            if (this.encoded) {
                clearMarks2();
                clearGroups(4);
                clearGroups(5);
                clearGroups(6);
                clearGroups(7);
                checkLineFull();
                removeMarked();
            }

            updateEnemies();
        }
        // encoded is cleared every tick, so the clear passes run only on ticks where a piece
        // qualified.
        this.encoded = false;
    }

    /**
     * Sets the frame range of the player's shot sprite. Mode 1 selects frames 6 to 12 instead of 0
     * to 6. markChanged sets players[player][19], which forces a 1022 packet on the next tick.
     */
    private void setSpriteFrames(int player, int state, int mode, boolean markChanged) {
        int[][] playerData = this.players;
        SpriteNode sprite = this.renderer.sprites[this.shotIds[player]];

        if (markChanged) {
            playerData[player][19] = 1;
        }
        switch (state) {
        case 1:
        case 4:
            sprite.row = 3;
            sprite.frame = 0;
            sprite.lastFrame = 6;
            if (mode == 1) {
                sprite.frame = 6;
                sprite.lastFrame = 12;
            }
            break;
        case 2:
        case 3:
            sprite.row = 1;
            sprite.frame = 0;
            sprite.lastFrame = 3;
            if (playerData[player][10] == 3) {
                sprite.frame = 3;
                sprite.lastFrame = 6;
            }
            break;
        case 5:
        case 6:
            sprite.row = 3;
            sprite.frame = 0;
            sprite.lastFrame = 6;
            if (playerData[player][10] == 6) {
                sprite.frame = 6;
                sprite.lastFrame = 12;
            }
            break;
        case 7:
            sprite.row = 3;
            sprite.frame = 0;
            sprite.lastFrame = 6;
            if (mode == 1) {
                sprite.frame = 6;
                sprite.lastFrame = 12;
            }
            break;
        case 8:
        case 9:
            sprite.row = 2;
            sprite.frame = 0;
            sprite.lastFrame = 3;
            if (playerData[player][10] == 9) {
                sprite.frame = 3;
                sprite.lastFrame = 6;
            }
            break;
        case 0:
            // Pieces 13 and 14 show a single still frame (lastFrame = frame + 1): frame 0 when
            // field 15 is 3, otherwise frame 3.
            if ((this.players[player][4] == 13) || (this.players[player][4] == 14)) {
                sprite.row = 1;
                if (playerData[player][15] == 3)
                    sprite.frame = 0;
                else {
                    sprite.frame = 3;
                }
                sprite.lastFrame = (sprite.frame + 1);
                return;
            }

            int roll = this.random.nextInt();
            if (roll < 0) {
                roll *= -1;
            }
            sprite.row = 0;
            // The idle animation starts at a random frame from 0 to 6 and runs up to 21.
            sprite.frame = (0 + roll % 7);

            sprite.lastFrame = 21;
            break;
        default:
            break;
        }
    }

    /**
     * Clears all 48 * 30 = 1440 pixels to 0.
     */
    private void clearBuffer() {
        int[] pixels = this.buffer;
        int i = pixels.length;
        for (int j = 0; j < i; j++)
            pixels[j] = 0;
    }

    private void fillBuffer() {
        int[] pixels = this.buffer;
        // 16777215 is 0x00FFFFFF, which is white RGB with a zero alpha byte. drawHud draws the
        // buffer with alpha processing on.
        for (int i = pixels.length - 1; i >= 0; i--)
            pixels[i] = 16777215;
    }
}
