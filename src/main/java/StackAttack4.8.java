import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public class StackAttack4
extends MIDlet
implements CommandListener, ItemCommandListener
{
    int flags2 = 0;
    boolean dirty = false;
    boolean boardChanged = false;
    int[][] cells = null;
    int[][] grid;
    int[][] boardB;
    int columns = 0;
    int gridHeight = 0;
    int boardBottom = 0;
    boolean animating = false;
    int activePlayer = 0;
    int[][] players = new int[2][20];
    int[] shotIds = new int[2];
    int[] costs = new int[8];
    Renderer renderer = new Renderer(this);
    int bufferWidth = 48;
    int bufferHeight = 30;
    /**
     * The buffer holds 16 by 10 blocks of 3 pixels each.
     */
    int[] buffer = new int[bufferWidth * bufferHeight];
    int cellCursor = 0;

    // Paints a 3x3 block for the cell into the pixel buffer
    private void drawCell(int n, int column, int row)
    {
        int[] buf = buffer;
        int height = bufferHeight;
        int width = bufferWidth;
        int type = cells[n][0];
        // Centres the board in the 16-block-wide buffer. With 10 columns xc is 3, so column 0
        // starts at pixel 9.
        int xc = (16 - columns) / 2;

        row++;

        int color = 0;
        int xpx = 0;
        int ypx = 0;

        if (cells[n][3] != 0)
        {
            // The offset is subtracted, so a cell that just moved right (offset +8) is drawn back
            // toward its old column. cellCursor divides here and must be non-zero whenever an
            // offset is. With offset 8 and cellCursor 4, the block sits 2 pixels left.
            xpx = (cells[n][3] / cellCursor) * -1;
        }

        if (cells[n][4] != 0)
        {
            ypx = (cells[n][4] / cellCursor) * -1;
        }

        switch (type)
        {
            case 1:

                int whichPlayer = playerIndexOf(n);

                switch (players[whichPlayer][1])
                {
                    case 0:
                        color = 0xffff0000; // red
                        break;
                    case 1:
                        color = 0xff0000ff; // blue
                        break;
                    case 2:
                        color = 0xff00ff00; // green
                        break;
                    // Any other colour index leaves color 0 for both blocks.
                    default:
                        break;
                }

                {
                    // Type 1 units are two cells tall. This paints the block one cell above; the
                    // shared code below paints the lower block in the same colour.
                    int coffs = (column+xc) * 3 + xpx;
                    int roffs = (row + 1) * 3 + ypx;
                    buf[ ( height - roffs)     * width + coffs] =   color;
                    buf[ ( height - (roffs -  1)) * width + coffs] =   color;
                    buf[ ( height - roffs)     * width + (coffs + 1)] =   color;
                    buf[ ( height - (roffs -  1)) * width + (coffs + 1)] =   color;
                    buf[ ( height - (roffs -  2)) * width + coffs] =   color;
                    buf[ ( height - (roffs -  2)) * width + (coffs + 1)] =   color;
                    buf[ ( height - roffs)     * width + (coffs + 2)] =   color;
                    buf[ ( height - (roffs -  1)) * width + (coffs + 2)] =   color;
                    buf[ ( height - (roffs -  2)) * width + (coffs + 2)] =   color;
                }
                break;

            default:
                color = 0xff000000; // black bg
                break;
        }
        int coffs = (column+xc) * 3 + xpx;
        // Rows count up from the bottom. After the increment, row 0 gives roffs 3 and fills buffer
        // rows 27 to 29 of 30.
        int roffs = row * 3 + ypx;
        buf[ ( height - roffs)     * width + coffs] =   color;
        buf[ ( height - (roffs -  1)) * width + coffs] =   color;
        buf[ ( height - roffs)     * width + (coffs + 1)] =   color;
        buf[ ( height - (roffs -  1)) * width + (coffs + 1)] =   color;
        buf[ ( height - (roffs -  2)) * width + coffs] =   color;
        buf[ ( height - (roffs -  2)) * width + (coffs + 1)] =   color;
        buf[ ( height - roffs)     * width + (coffs + 2)] =   color;
        buf[ ( height - (roffs -  1)) * width + (coffs + 2)] =   color;
        buf[ ( height - (roffs -  2)) * width + (coffs + 2)] =   color;
    }

    private void advanceEffect()
    {
        SpriteNode spr;
        spr = renderer.sprites[costs[4]];
        renderer.resetSprite(costs[4]);
        spr.frame++;
        
        // Loops the frame endlessly.
        if (spr.frame >= spr.frameCount)
        {
            spr.frame = 0;
        }
    }

    private void advanceFinalEffect()
    {
        SpriteNode spr;
        spr = renderer.sprites[costs[6]];
        renderer.resetSprite(costs[6]);
        spr.frame++;
        // Plays once: wrapping back to frame 0 also ends the animation.
        if (spr.frame >= spr.frameCount)
        {
            spr.frame = 0;
            animating = false;
        }
    }

    private void startEffect(int n)
    {
        int wp = playerIndexOf(n);
        SpriteNode spr;
        spr = renderer.sprites[shotIds[wp]];

        spr.anim = 4;
        spr.frame = 0;
    }

    private void updateUnit(int player)
    {
        // idle is read before the state is cleared below. State 12 freezes the unit completely.
        boolean idle = players[player][10] == 0;
        if (players[player][10] == 12) return;

        // Type 3 skips settling offsets
        if (players[player][1] != 3)
        {
            if (settleOffsets(players[player][0]))
            {
                // Offset settling is complete
                if (idle)
                {
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                }
                else
                {
                    setSpriteFrames(player, 0, players[player][15], true);
                }

                // The old state is kept in slot 9 before returning to 0; later checks of slot 9
                // see it.
                players[player][9] = players[player][10];
                players[player][10] = 0;

                if (player == activePlayer)
                {
                    notifyStage(0);
                }

                tickUnit(player);
            }
            else
            {
                // Input that arrives while the unit is still sliding is discarded.
                players[player][7] = 0;
            }
        }
        else
        {
            tickUnit(player);
        }
    }

    private void tickUnit(int player)
    {
        int[][] players = this.players;

        if (players[player][5] != 0)
        {
            players[player][5]--;
            if (players[player][5] <= 0)
            {
                // When a timed item runs out, its slot is cleared. Item 15 expiring with flag bit
                // 20 set also marks the board changed.
                if ((flags2 & (1 << 20)) != 0 && players[player][4] == 15)
                {
                    boardChanged = true;
                }
                players[player][5] = 0;
                players[player][4] = 0;
            }
            dirty = true;
        }

        if (players[player][10] == 0)
        {
            if (players[player][11] != 0) // a move is queued
            {
                // Actions 5 and 6 are not applied while a move is queued. The queued move is
                // committed only if the action left the state at 0.
                if (players[player][7] != 0 &&
                    players[player][7] != 5 &&
                    players[player][7] != 6)
                {
                    applyAction(player);
                }
                if (players[player][10] == 0)
                {
                    commitQueuedAction(player);
                }
            }
            else
            {
                if (players[player][7] != 0)
                {
                    applyAction(player);
                }

                // Nothing underneath: start falling
                if (players[player][10] == 0 && players[player][0] != -1 && cells[players[player][0]][2] > 0
                        && !isPathClear(players[player][0]))
                {
                    this.players[player][9] = this.players[player][10];
                    this.players[player][10] = 1;
                    if (player == activePlayer)
                    {
                        notifyStage(1);
                    }
                    setSpriteFrames(player, 1, players[player][15], true);
                }
            }
        }
        else if (players[player][7] != 2 && players[player][7] == 3)
        {
        }
    }

    private void applyAction(int player)
    {
        int[][] players = this.players;
        // A frozen unit drops its pending action.
        if (players[player][10] == 12)
        {
            players[player][7] = 0;
            return;
        }

        int action = players[player][7];
        if (action != 0)
        {
            switch (action)
            {
                case 2:
                    if (players[player][10] == 0)
                    {
                        // After a previous state of 2 or 3, a sideways step first checks support.
                        // Starting a fall makes the state non-zero, which blocks the step.
                        if ((players[player][9] == 3 || players[player][9] == 2) && !isPathClear(players[player][0]))
                        {
                            this.players[player][9] = this.players[player][10];
                            this.players[player][10] = 1;
                            if (player == activePlayer)
                            {
                                notifyStage(1);
                            }
                            setSpriteFrames(player, 1, players[player][15], true);
                        }
                        if (players[player][10] == 0)
                        {
                            // Action 2 steps left (direction 3) and action 3 steps right
                            // (direction 1).
                            dispatchAction(player, 3);
                        }
                    }
                    break;

                case 3:
                    if (players[player][10] == 0)
                    {
                        if ((players[player][9] == 3 || players[player][9] == 2) && !isPathClear(players[player][0]))
                        {
                            this.players[player][9] = this.players[player][10];
                            this.players[player][10] = 1;
                            if (player == activePlayer)
                            {
                                notifyStage(1);
                            }
                            setSpriteFrames(player, 1, players[player][15], true);
                        }
                        if (players[player][10] == 0)
                        {
                            dispatchAction(player, 1);
                        }
                    }
                    break;

                case 4:
                    // Climbs (actions 4 to 6, mapped to directions 0, 4 and 5) are allowed only up
                    // to row 5.
                    if (players[player][10] == 0 && cells[this.players[player][0]][2] <= 5)
                    {
                        dispatchAction(player, 0);
                    }
                    break;

                case 5:
                    if (players[player][10] == 0 && cells[this.players[player][0]][2] <= 5)
                    {
                        dispatchAction(player, 4);
                    }
                    break;

                case 6:
                    if (players[player][10] == 0 && cells[this.players[player][0]][2] <= 5)
                    {
                        dispatchAction(player, 5);
                    }
                    break;

                case 21:
                    // Cursor moves are blocked while player 1 holds item 15 with time left.
                    if (this.players[1][4] == 15 && this.players[1][5] > 0)
                    {
                        break;
                    }

                    // The cursor in slot 15 moves in steps of 8 and stays between 8 and
                    // boardBottom - 26.
                    players[player][15] -= 8;
                    if (players[player][15] < 8)
                    {
                        players[player][15] = 8;
                    }

                    dirty = true;
                    break;

                case 22:
                {
                    // Each column spans 24 cursor units, so a cursor of 50 selects column 2.
                    int a = players[player][15] / 24;

                    if (a < columns && players[player][4] != 0)
                    {
                        int k = -1;
                        // Any occupied cell from row 6 up blocks the drop.
                        for (int row = 6; row < gridHeight; row++)
                        {
                            if (grid[a][row] != -1)
                            {
                                k = grid[a][row];
                                break;
                            }
                        }

                        // Column is free: drop the held piece into it
                        if (k == -1)
                        {
                            int placed = tryPlaceSprite(players[player][4], a, 7);
                            players[player][4] = 0;
                            // The piece starts 14 units off its cell so it slides into place;
                            // settleOffsets closes that gap in seven steps.
                            cells[placed][4] = -14;
                        }
                    }
                    dirty = true;
                    break;
                }

                case 23:
                    if (this.players[1][4] == 15 && this.players[1][5] > 0)
                    {
                        break;
                    }

                    players[player][15] += 8;
                    if (players[player][15] > (boardBottom - 8 - 18))
                    {
                        players[player][15] = (boardBottom - 8 - 18);
                    }
                    dirty = true;
                    break;

                default:
                    break;
            }

            // The action is consumed whatever the case did.
            players[player][7] = 0;
        }
    }

    private void commitQueuedAction(int n)
    {
        int[][] players = this.players;
        players[n][9] = players[n][10];
        
        switch (players[n][11])
        {
            case 2:
                planMove(n, 3);
                break;

            case 3:
                planMove(n, 1);
                break;

            case 4:
            {
                if (cells[this.players[n][0]][2] > 5)
                {
                    // Breaking here still shifts the queue below, so a refused climb is dropped,
                    // not retried.
                    break;
                }
                // The climb is blocked when the cell two rows up is type 2.
                int a = grid[cells[players[n][0]][1]][cells[players[n][0]][2] + 2];
                if (a != -1 && cells[a][0] == 2)
                {
                    break;
                }
                moveObject(players[n][0], 0);
                this.players[n][9] = this.players[n][10];
                this.players[n][10] = 4;
                if (n == activePlayer)
                {
                    notifyStage(4);
                }
                setSpriteFrames(n, 4, players[n][15], true);
                break;
            }

            default:
                break;
        }

        // Shift the move queue
        players[n][11] = players[n][12];
        players[n][12] = players[n][13];
        players[n][13] = players[n][14];
        players[n][14] = 0;
    }

    private void finishMoves()
    {
        // A non-zero slot 6 marks a pending update for that player, and each update forces a
        // redraw.
        if (players[0][6] != 0)
        {
            updatePlayer(0);
            dirty = true;
        }
        if (players[1][6] != 0)
        {
            updatePlayer(1);
            dirty = true;
        }
    }

    private boolean settleOffsets(int n)
    {
        int[][] cells = this.cells;

        if (cells[n][0] < 19)
        {
            if (cells[n][3] != 0)
            {
                if (cells[n][3] > 0)
                {
                    cells[n][3] += -2;
                }
                else
                {
                    cells[n][3] += 2;
                }
            }

            if (cells[n][4] != 0)
            {
                if (cells[n][4] > 0)
                {
                    cells[n][4] += -2;
                }
                else
                {
                    cells[n][4] += 2;
                }
            }

        }
        // Offsets move 2 per call, so they must stay even: an odd offset such as 3 goes to 1, then
        // -1, then 1, and never reaches zero. Cells of type 19 and above are never stepped, so for
        // them this is true only if both offsets are already zero.
        return cells[n][3] == 0 && cells[n][4] == 0;
    }
        
    private boolean checkCollisions(int n)
    {
        int[][] cells = this.cells;
        boolean b = false;
        int[] a = cells[n];
        // Entities on row 0 are never tested.
        if (a[2] != 0)
        {
            int x1 = a[1] - 1; // one column left of the entity
            int x2 = x1 + 2;   // to one column right of it

            if (x1 < 0)
            {
                x1 = 0;
            }

            if (x2 >= columns)
            {
                x2 = columns - 1;
            }

            // Find top and bottom rows.
            int y2 = a[2] - 1;
            int y1 = y2 - 1;
            
            if (y1 < 0)
            {
                y1 = 0;
            }
            
            if (y2 >= gridHeight)
            {
                y2 = gridHeight - 1;
            }

            int id2 = -1;
            int[][] grid = this.grid;
            for (int i = x1; i <= x2; i++)
            {
                for (int j = y1; j <= y2; j++)
                {
                    int id = grid[i][j];
                    if ((flags2 & (1 << 20)) != 0)
                    {
                        id2 = boardB[i][j];
                    }
                    
                    if (id != -1 && id != n)
                    {
                        int[] a2 = cells[id];
                        // break leaves only the row loop. It skips the rest of this column when
                        // the neighbour is to the right with no positive x offset, or to the left
                        // with no negative one.
                        if ( (a[1] < i && a2[3] <= 0 ) || (a[1] > i && a2[3] >= 0) ) break;

                        int y = a[2] * 8;
                        int y3 = a2[2] * 8;
                        // Compares drawn heights. With no offsets, rows 3 and 2 give dy = 8, a hit
                        // for any target. The limit is 16 when the other cell is type 1, which is
                        // drawn two cells tall.
                        int dy = y - (8 + a[4]) - (y3 - (8 + a2[4]));
                        if (dy < 0)
                        {
                            dy *= -1;
                        }
                        if (a2[0] == 1) b = dy <= 16;
                        else b = dy <= 8;

                        if (b)
                        {
                            resolveCollision(n, id);
                        }
                    }

                    if ((flags2 & (1 << 20)) != 0 && id2 != -1 && id2 != n)
                    {
                        int[] a3 = cells[id2];

                        if ( (a[1] < i && a3[3] <= 0) || (a[1] > i && a3[3] >= 0) )
                        {
                            break;
                        }

                        int y = a[2] * 8;
                        int y3 = a3[2] * 8;
                        int dy = y - (8 + a[4]) - (y3 - (8 + a3[4]));
                        if (dy < 0)
                        {
                            dy *= -1;
                        }
                        if (a3[0] == 1) b = dy <= 16;
                        else b = dy <= 8;

                        if (b)
                        {
                            resolveCollision(n, id2);
                        }
                    }
                }
            }
        }

        // Reports only the last pair tested, not whether any collision was resolved.
        return b;
    }

    private boolean isPathClear(int n)
    {
        int[][] cells = this.cells;
        int[] a;
        boolean b3 = false;

        if (n == -1)
        {
            return false;
        }

        int x = cells[n][1];
        int y = cells[n][2];

        if (y == 0) // resting on row 0
        {
            return true;
        }
        
        a = findAdjacent(x, y);

        if (cells[n][0] == 1)
        {
            filterOwnTargets(a);
        }
        
        int count = countLiveTargets(a);
        
        if (count == 0)
        {
            // Nothing underneath: move down one row
            moveObject(n, 2);
            return false;
        }
        else
        {
            b3 = true;
            if (cells[n][0] == 1)
            {
                for (int j = 0; j < count; j++)
                {
                    b3 = resolveCollision(n, nthValid(a, (j + 1)));
                }
            }
            return b3;
        }

    }

    private void moveObject(int n, int dir)
    {
        int[][] cells = this.cells;
        int[][] grid = this.grid;
        
        // Player 1's cell lives on boardB when flag bit 16 or 20 is set, so its moves must update
        // that board.
        if (((flags2 & (1 << 16)) != 0 || (flags2 & (1 << 20)) != 0) && players[1][0] == n)
        {
            grid = this.boardB;
        }

        // There is no bounds check: callers must make sure the target cell exists, and its grid
        // slot is overwritten. Directions are 0 up, 1 right, 2 down, 3 left, 4 up-left and 5
        // up-right, with row 0 at the bottom. Each move leaves an offset of 8 pointing back to the
        // old position, which settleOffsets clears in four steps.
        cells[n][9] = 1;

        switch (dir)
        {
            case 0:
            grid[cells[n][1]][cells[n][2] + 1] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][2]++;
            cells[n][4] += 8;
            break;
            case 1:
            grid[cells[n][1] + 1][cells[n][2]] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][1]++;
            cells[n][3] += 8;
            break;
            case 2:
            grid[cells[n][1]][cells[n][2] - 1] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][2]--;
            cells[n][4] += -8;
            break;
            case 3:
            grid[cells[n][1] - 1][cells[n][2]] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][1]--;
            cells[n][3] -= 8;
            break;
            case 4:
            grid[cells[n][1] - 1][cells[n][2] + 1] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][1]--;
            cells[n][2]++;
            cells[n][3] -= 8;
            cells[n][4] += 8;
            break;
            case 5:
            grid[cells[n][1] + 1][cells[n][2] + 1] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][1]++;
            cells[n][2]++;
            cells[n][3] += 8;
            cells[n][4] += 8;
            break;
            default:
            break;
        }
    }

    private void dispatchAction(int n, int dir)
    {
        int[][] cells = this.cells;
        int[][] players = this.players;

        // Ignored while falling (state 1) or when the queue head is 1.
        if (players[n][10] != 1 && players[n][11] != 1)
        {
            int a = players[n][0];
            switch (dir)
            {
                case 0:
                // When this is false, isPathClear may already have dropped the cell a row; the
                // code after this block only sets the falling state.
                if (isPathClear(a))
                {
                    if (cells[a][2] >= 5)
                    {
                        return;
                    }

                    int x = grid[this.cells[players[n][0]][1]][this.cells[players[n][0]][2] + 1];
                    // A type 4 to 18 cell directly above is not climbed into. It becomes type 19,
                    // with its old type kept in slot 7.
                    if (x != -1 && this.cells[x][0] >= 4 && this.cells[x][0] <= 18)
                    {
                        this.cells[x][7] = this.cells[x][0];
                        this.cells[x][0] = 19;
                        return;
                    }

                    int temp2 = grid[this.cells[players[n][0]][1]][this.cells[players[n][0]][2] + 2];
                    if (temp2 != -1 && this.cells[temp2][0] == 2)
                    {
                        return;
                    }

                    moveObject(a, dir);
                    this.players[n][11] = 0;
                    this.players[n][12] = 0;
                    this.players[n][13] = 0;
                    this.players[n][14] = 0;

                    if (this.cells[this.players[n][0]][2] > 5)
                    {
                        return;
                    }

                    // Type 2 units, and units holding item 16 with time left, also queue a second
                    // climb while below row 5.
                    if (this.players[n][1] != 2 && (this.players[n][4] != 16 || this.players[n][5] <= 0)
                            || this.cells[this.players[n][0]][2] >= 5)
                    {
                        this.players[n][9] = this.players[n][10];
                        this.players[n][10] = 4;
                        if (n == activePlayer)
                        {
                            notifyStage(4);
                        }
                        setSpriteFrames(n, 4, players[n][15], true);
                        break;
                    }

                    this.players[n][9] = this.players[n][10];
                    this.players[n][10] = 4;
                    this.players[n][11] = 4;
                    if (n == activePlayer)
                    {
                        notifyStage(4);
                    }
                    setSpriteFrames(n, 4, players[n][15], true);
                    break;
                }

                this.players[n][9] = this.players[n][10];
                this.players[n][10] = 1;
                if (n == activePlayer)
                {
                    notifyStage(1);
                }
                setSpriteFrames(n, 1, players[n][15], true);
                break;

                case 1:
                case 3:
                // Sideways moves are not planned right after a fall.
                if (players[n][9] != 1)
                {
                    planMove(n, dir);
                }
                break;

                case 2:
                // Moving down only starts a fall when nothing is underneath, and it clears the
                // queue.
                if (countLiveTargets(findAdjacent(cells[a][1], cells[a][2])) == 0)
                {
                    this.players[n][11] = 0;
                    this.players[n][12] = 0;
                    this.players[n][13] = 0;
                    this.players[n][14] = 0;
                    this.players[n][9] = this.players[n][10];
                    this.players[n][10] = 1;
                    if (n == activePlayer)
                    {
                        notifyStage(1);
                    }
                    setSpriteFrames(n, 1, players[n][15], true);
                }
                break;

                case 4:
                case 5:
                if (isPathClear(a))
                {
                    if (players[n][9] != 1)
                    {
                        planDiagonalClimb(n, dir);
                    }
                    break;
                }

                this.players[n][9] = this.players[n][10];
                this.players[n][10] = 1;
                if (n == activePlayer)
                {
                    notifyStage(1);
                }
                setSpriteFrames(n, 1, players[n][15], true);
                break;

                default:
                break;
            }
            return;
        }
    }

    private int[] findNeighbors(
    final int x,
    final int y,
    final int size,
    final int radius,
    final boolean canGoThroughEnemies)
    {
        int i = 0;
        int movenbrs = 8;

        int[] neighbors = null;
        
        neighbors = new int[movenbrs];

        // Unfilled slots stay -1. Slots 0 to 3 use neighbourAt with false for rows y-1 to y+2, and
        // slots 4 to 7 use the same rows with true. Row y-1 is read only above row 0, and row y+2
        // only with radius 2 or more.
        for (i = 0; i < neighbors.length; i++)
        {
            neighbors[i] = -1;
        }

        neighbors[0] = -1;
        if (y > 0)
        {
            neighbors[0] = neighbourAt(false, x, y - 1, size);
        }

        neighbors[4] = -1;
        if (y > 0)
        {
            neighbors[4] = neighbourAt(true, x, y - 1, size);
        }

        neighbors[1] = neighbourAt(false, x, y, size);
        neighbors[5] = neighbourAt(true, x, y, size);

        neighbors[2] = neighbourAt(false, x, y + 1, size);
        neighbors[6] = neighbourAt(true, x, y + 1, size);

        if (radius >= 2)
        {
            neighbors[3] = neighbourAt(false, x, y + 2, size);
            
        }

        if (radius >= 2)
        {
            neighbors[7] = neighbourAt(true, x, y + 2, size);
        }

        // Drop the players' own cells from the result
        if (canGoThroughEnemies == false)
        {
            for (i = 0; i < neighbors.length; i++)
            {
                if (neighbors[i] == -1)
                {
                    continue;
                }
                else
                {
                    // Player 1's cell is removed only when flag bit 16 or 20 is set.
                    if (neighbors[i] == players[0][0])
                    {
                        neighbors[i] = -1;
                    }

                    if (((flags2 & (1 << 16)) != 0 ||
                            (flags2 & (1 << 20)) != 0) && neighbors[i] == players[1][0]
                    )
                    {
                        neighbors[i] = -1;
                    }
                }
            }
        }

        return neighbors;
    }

    // Returns the k-th (1-based) entry that is not -1, or -1
    private int nthValid(int[] a, int k)
    {
        // For {-1, 5, -1, 7}, k 2 gives 7 and k 3 gives -1.
        int b = -1;
        int j = 0;

        for (int i = 0; i < a.length; i++)
        {
            if (a[i] == -1)
            {
                continue;
            }
            else
            {
                j++;
            }

            if (j == k)
            {
                b = a[i];
                break;
            }
        }
        return b;
    }

    private int[] findAdjacent(final int x, final int y)
    {
        int b0 = -1;
        int b1 = -1;
        int b2 = -1;
        int b3 = -1;
        int b4 = -1;
        int b5 = -1;

        final int[][] cells = this.cells;
        // The array is built from the initial -1 values, so results are copied in at the end. On
        // row 0 all six stay -1.
        final int[] a = { b0, b1, b2, b3, b4, b5 };

        if (y > 0)
        {
            b0 = neighbourAt(false, x, y, 2);
            if (x > 0)
            {
                b1 = neighbourAt(false, x, y - 1, 3);
                // The left neighbour counts only while its x offset is negative, and the right one
                // only while it is positive. The flag bit 20 pair uses the limits 4 and -4
                // instead.
                if (b1 != -1 && cells[b1][3] >= 0)
                {
                    b1 = -1;
                }
            }
            
            if (x < columns - 1)
            {
                b2 = neighbourAt(false, x, y - 1, 1);
                if (b2 != -1 && cells[b2][3] <= 0)
                {
                    b2 = -1;
                }
            }

            if ((flags2 & (1 << 20)) != 0)
            {
                b3 = neighbourAt(true, x, y, 2);
                if (x > 0)
                {
                    b4 = neighbourAt(true, x, y - 1, 3);
                    if (b4 != -1 && cells[b4][3] <= 4)
                    {
                        b4 = -1;
                    }
                }

                if (x < columns - 1)
                {
                    b5 = neighbourAt(true, x, y - 1, 1);
                    if (b5 != -1 && cells[b5][3] >= -4)
                    {
                        b5 = -1;
                    }
                }
            }

            a[0] = b0;
            a[1] = b1;
            a[2] = b2;
            a[3] = b3;
            a[4] = b4;
            a[5] = b5;
        }
        return a;
    }
}
