import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * cells[id] holds the type in [0], the column in [1] and the row in [2]. grid and boardB map
 * [column][row] to a cell id, or to -1 when empty. Rows grow upward.
 */
public class StackAttack4 extends MIDlet implements CommandListener, ItemCommandListener {
    public GameCanvas gameView;

    /* Flags: 0x10000 and 0x100000 mark the two-board modes */
    int flags2 = 0;

    boolean dirty = false;
    boolean boardChanged = false;

    byte difficulty = 1;
    int[][] cells = null;
    int[][] grid;
    int[][] boardB;
    int columns = 0;
    int gridHeight = 0;
    int activePlayer = 0;

    /* players[player][attribute]
     * 0 - cell index of the player
     * 4 - mega item
     * 5 - mega item timer
     * 6 - fire pressed
     * 7 - queued key
     * 9 - previous move
     * 10 - current move
     * 11-14 - queued follow-up moves
     * 15 - facing direction
     * 19 - attacking
     */
    int[][] players = new int[2][20];

    private void planMove(int player, int direction) {
        int playerID = players[player][0];
        // row + 2 is the cell above the two rows a player occupies (see resetPlayer). A type 2
        // cell there blocks every sideways move.
        int dirAbove = grid[cells[playerID][1]][cells[playerID][2] + 2];
        if (dirAbove != -1 && cells[dirAbove][0] == 2) {
            return;
        }
        int[] pixels;
        // Any direction other than Canvas.RIGHT is treated as left. Facing in [15] uses 1 for
        // right and 3 for left, the same codes as neighbourAt.
        if (direction == Canvas.RIGHT) {
            players[player][15] = 1;
            if (cells[playerID][1] == (columns - 1)) {
                return;
            }
            pixels = findNeighbors(cells[playerID][1], cells[playerID][2], 1, 2, false);
        } else {
            players[player][15] = 3;
            if (cells[playerID][1] == 0) {
                return;
            }
            pixels = findNeighbors(cells[playerID][1], cells[playerID][2], 3, 2, false);
        }
        // The side cell at the player's level counts as blocking only when it is not type 2 and
        // its [4] is negative.
        if (pixels[0] != -1) {
            if (cells[pixels[0]][0] == 2) {
                pixels[0] = -1;
            } else if (cells[pixels[0]][4] >= 0) {
                pixels[0] = -1;
            }
        }


        int freeSlots = countLiveTargets(pixels);
        if (freeSlots == 0) {
            // A move happens only at row 5 (7 - 2) or lower. The two-row climbs further down need
            // a row below 5, since they rise one row more.
            if (cells[players[player][0]][2] <= (7 - 2)) {
                moveObject(playerID, direction);
                // Every move clears the queued follow-ups in [11]-[14] and keeps the old move in
                // [9] before writing the new one.
                players[player][11] = 0;
                players[player][12] = 0;
                players[player][13] = 0;
                players[player][14] = 0;
                if (direction == Canvas.RIGHT) {
                    players[player][9] = players[player][10];
                    players[player][10] = 6;
                    // Only the active player's moves reach notifyStage.
                    if (player == activePlayer) {
                        notifyStage(6);
                    }
                    setSpriteFrames(player, 6, direction, true);
                } else {
                    players[player][9] = players[player][10];
                    players[player][10] = 5;
                    if (player == activePlayer) {
                        notifyStage(5);
                    }
                    setSpriteFrames(player, 5, direction, true);
                }
                players[player][16] = 0;
            }
        } else if (freeSlots == 1) {
            // With only pixels[1] live, the player climbs one row (move 4) and queues the sideways
            // step in [11]: 3 to the right, 2 to the left.
            if (pixels[1] != -1) {
                if (cells[players[player][0]][2] <= (7 - 2)) {
                    moveObject(playerID, 0);
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                    if (direction == Canvas.RIGHT) {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 3;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 1, true);
                    } else {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 2;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 3, true);
                    }
                }
            } else {
                // Attribute 1 equal to 2, or mega item 16 with its timer running, allows a two-row
                // climb: the follow-ups are 4 and then the sideways step.
                if (players[player][1] == 2 || (players[player][4] == 16 && players[player][5] > 0)) {
                    if (cells[players[player][0]][2] < (7 - 2)) {
                        moveObject(playerID, 0);
                        players[player][11] = 0;
                        players[player][12] = 0;
                        players[player][13] = 0;
                        players[player][14] = 0;
                        if (direction == Canvas.RIGHT) {
                            players[player][9] = players[player][10];
                            players[player][10] = 4;
                            players[player][11] = 4;
                            players[player][12] = 3;
                            if (player == activePlayer) {
                                notifyStage(4);
                            }
                            setSpriteFrames(player, 4, 1, true);
                        } else {
                            players[player][9] = players[player][10];
                            players[player][10] = 4;
                            players[player][11] = 4;
                            players[player][12] = 2;
                            if (player == activePlayer) {
                                notifyStage(4);
                            }
                            setSpriteFrames(player, 4, 3, true);
                        }
                    } else {
                        moveObject(playerID, 0);
                        players[player][11] = 0;
                        players[player][12] = 0;
                        players[player][13] = 0;
                        players[player][14] = 0;
                        if (direction == Canvas.RIGHT) {
                            players[player][9] = players[player][10];
                            players[player][10] = 4;
                            players[player][11] = 3;
                            if (player == activePlayer) {
                                notifyStage(4);
                            }
                            setSpriteFrames(player, 4, 1, true);
                        } else {
                            players[player][9] = players[player][10];
                            players[player][10] = 4;
                            players[player][11] = 2;
                            if (player == activePlayer) {
                                notifyStage(4);
                            }
                            setSpriteFrames(player, 4, 3, true);
                        }
                    }
                } else {
                    moveObject(playerID, 0);
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                    if (direction == Canvas.RIGHT) {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 3;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 1, true);
                    } else {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 2;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 3, true);
                    }
                }
            }
        } else if (freeSlots > 1) {
            if (cells[players[player][0]][2] <= (7 - 2)) {
                if (players[player][1] == 2 || (players[player][4] == 16 && players[player][5] > 0)) {
                    moveObject(playerID, 0);
                    // moveCount0 is the queued sideways move code (3 right, 2 left). moveCount1 is
                    // the facing passed to setSpriteFrames (1 right, 3 left).
                    int moveCount0 = 3;
                    int moveCount1 = 1;
                    if (direction != Canvas.RIGHT) {
                        moveCount0 = 2;
                        moveCount1 = 3;
                    }
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                    if (cells[players[player][0]][2] < (7 - 2)) {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 4;
                        players[player][12] = moveCount0;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, moveCount1, true);
                    } else {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = moveCount0;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, moveCount1, true);
                    }
                } else {
                    moveObject(playerID, 0);
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                    if (direction == Canvas.RIGHT) {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 3;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 1, true);
                    } else {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 2;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 3, true);
                    }
                }
            }
        }
    }

    /**
     * Drops candidates from a neighbour array of at least four entries and leaves pixels[1] alone.
     * Mode 1, used for the cells beyond a pushed cell, always discards pixels[3]. Any other mode
     * keeps pixels[3] only when it is not type 2 and its [4] is non-negative. In both modes,
     * pixels[0] survives only when it is not type 2 and its [4] is negative.
     */
    private void pruneTargets(int[] pixels, int direction) {
        if (direction == 1) {
            pixels[3] = -1;
            if (pixels[0] != -1) {
                if (cells[pixels[0]][0] == 2) {
                    pixels[0] = -1;
                } else if (cells[pixels[0]][4] >= 0) {
                    pixels[0] = -1;
                }
            }
            // In mode 1, pixels[2] survives only when it is not type 2 and its [4] is
            // non-negative.
            if (pixels[2] != -1) {
                if (cells[pixels[2]][0] == 2) {
                    pixels[2] = -1;
                } else if (cells[pixels[2]][4] < 0) {
                    pixels[2] = -1;
                }
            }
        } else {
            if (pixels[3] != -1) {
                if (cells[pixels[3]][0] == 2) {
                    pixels[3] = -1;
                } else if (cells[pixels[3]][4] < 0) {
                    pixels[3] = -1;
                }
            }
            if (pixels[0] != -1) {
                if (cells[pixels[0]][0] == 2) {
                    pixels[0] = -1;
                } else if (cells[pixels[0]][4] >= 0) {
                    pixels[0] = -1;
                }
            }
        }
    }

    /**
     * Removes player 0's cell, and player 1's cell in the two-board modes, so no player counts as
     * a target.
     */
    private void filterOwnTargets(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == players[0][0]) {
                pixels[i] = -1;
            }
            if (((flags2 & 0x10000) != 0) || ((flags2 & 0x100000) != 0)) {
                if (pixels[i] == players[1][0]) {
                    pixels[i] = -1;
                }
            }
        }
    }

    /**
     * Here direction is 1 for right and 3 for left. Facing and the attacking flag are set before
     * the edge check, so an attack at the edge still turns the player.
     */
    private void planAttack(int player, int direction) {
        // This local grid is cells, not the grid field.
        int[][] grid = this.cells;
        int playerID = players[player][0];
        players[player][15] = direction;
        players[player][19] = 1;
        if (direction == 1) {
            if (grid[playerID][1] == (columns - 1)) {
                return;
            }
        } else if (grid[playerID][1] == 0) {
            return;
        }
        int[] pixels = findNeighbors(grid[playerID][1], grid[playerID][2], direction, 2, true);
        pruneTargets(pixels, 2);
        filterOwnTargets(pixels);

        switch (countLiveTargets(pixels)) {
            case 0:
                moveObject(playerID, direction);
                players[player][11] = 0;
                players[player][12] = 0;
                players[player][13] = 0;
                players[player][14] = 0;
                if (direction == 1) {
                    players[player][9] = players[player][10];
                    players[player][10] = 3;
                    if (player == activePlayer) {
                        notifyStage(3);
                    }
                    setSpriteFrames(player, 3, direction, true);
                } else {
                    players[player][9] = players[player][10];
                    players[player][10] = 2;
                    if (player == activePlayer) {
                        notifyStage(2);
                    }
                    setSpriteFrames(player, 2, direction, true);
                }
                break;
            case 1: {
                int obstr = nthValid(pixels, 1);
                int obstrType = cells[obstr][0];

                // The 18..18 range lies inside 8..18. A pickup is taken only when tryHit accepts
                // it, and the player then steps into its square.
                if ((obstrType >= 18 && obstrType <= 18 || obstrType >= 8 && obstrType <= 18) && tryHit(player, obstr)) {
                    moveObject(playerID, direction);
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                    if (direction == 1) {
                        players[player][9] = players[player][10];
                        players[player][10] = 3;
                        if (player == activePlayer) {
                            notifyStage(3);
                        }
                        setSpriteFrames(player, 3, direction, true);
                    } else {
                        players[player][9] = players[player][10];
                        players[player][10] = 2;
                        if (player == activePlayer) {
                            notifyStage(2);
                        }
                        setSpriteFrames(player, 2, direction, true);
                    }
                    break;
                }

                // A type 4-17 cell is pushed only when it is not at the edge in the push direction
                // and its [4] is non-negative.
                if (obstrType >= 4 && obstrType <= 17
                        && (direction != 3 || cells[obstr][1] > 0)
                        && (direction != 1 || cells[obstr][1] < (columns - 1))
                        && cells[obstr][4] >= 0) {
                    pixels = findNeighbors(cells[obstr][1], cells[obstr][2], direction, 1, true);
                    pruneTargets(pixels, 1);
                    int freeCount = countLiveTargets(pixels);
                    if (freeCount == 0) {
                        // The pushed cell moves before the player, into the square checked free
                        // just above.
                        moveObject(obstr, direction);
                        moveObject(playerID, direction);
                        players[player][11] = 0;
                        players[player][12] = 0;
                        players[player][13] = 0;
                        players[player][14] = 0;
                        if (direction == 1) {
                            players[player][9] = players[player][10];
                            players[player][10] = 9;
                            if (player == activePlayer) {
                                notifyStage(9);
                            }
                            setSpriteFrames(player, 9, direction, true);
                        } else {
                            players[player][9] = players[player][10];
                            players[player][10] = 8;
                            if (player == activePlayer) {
                                notifyStage(8);
                            }
                            setSpriteFrames(player, 8, direction, true);
                        }

                    } else if (freeCount == 1) {
                        // Pushing two cells needs attribute 1 equal to 1, or mega item 17 with its
                        // timer running. A type 1 cell, an edge or a type outside 4-17 ends the
                        // attempt with no move.
                        if (players[player][1] == 1 || (players[player][4] == 17 && players[player][5] > 0)) {
                            int crate2 = nthValid(pixels, 1);
                            if (cells[crate2][0] == 1) {
                                break;
                            }
                            if (direction == 3 && cells[crate2][1] <= 0) {
                                break;
                            }
                            if (direction == 1 && cells[crate2][1] >= (columns - 1)) {
                                break;
                            }
                            if (cells[crate2][0] < 4 || cells[crate2][0] > 17) {
                                break;
                            }
                            pixels = findNeighbors(cells[crate2][1], cells[crate2][2], direction, 1, true);
                            pruneTargets(pixels, 1);
                            freeCount = countLiveTargets(pixels);
                            if (freeCount == 0) {
                                // Same order for a chain of two: the far cell, then the near cell,
                                // then the player.
                                moveObject(crate2, direction);
                                moveObject(obstr, direction);
                                moveObject(playerID, direction);
                                players[player][11] = 0;
                                players[player][12] = 0;
                                players[player][13] = 0;
                                players[player][14] = 0;
                                if (direction == 1) {
                                    players[player][9] = players[player][10];
                                    players[player][10] = 9;
                                    if (player == activePlayer) {
                                        notifyStage(9);
                                    }
                                    setSpriteFrames(player, 9, direction, true);
                                } else {
                                    players[player][9] = players[player][10];
                                    players[player][10] = 8;
                                    if (player == activePlayer) {
                                        notifyStage(8);
                                    }
                                    setSpriteFrames(player, 8, direction, true);
                                }
                            }

                        }

                    }

                }
                break;
            }

            // With two targets, obstr2 is the first live entry and obstr1 the second. Both must be
            // pushable, and each needs free space beyond it.
            case 2: {
                int obstr1 = nthValid(pixels, 1);
                int obstr2 = obstr1;
                obstr1 = nthValid(pixels, 2);
                if (direction == 3 && cells[obstr2][1] <= 0) {
                    break;
                }
                if (direction == 1 && cells[obstr2][1] >= (columns - 1)) {
                    break;
                }
                if (players[player][1] == 1 || (players[player][4] == 17 && players[player][5] > 0)) {
                    if (cells[obstr2][0] >= 4 && cells[obstr2][0] <= 17 && cells[obstr1][0] >= 4 && cells[obstr1][0] <= 17) {
                        pixels = findNeighbors(cells[obstr2][1], cells[obstr2][2], direction, 1, true);
                        pruneTargets(pixels, 1);
                        boolean o1Open = (0 == countLiveTargets(pixels));
                        pixels = findNeighbors(cells[obstr1][1], cells[obstr1][2], direction, 1, true);
                        pruneTargets(pixels, 1);
                        boolean o2Open = (0 == countLiveTargets(pixels));

                        if (o1Open && o2Open) {
                            // The far end moves first, then the nearer cell, then the player. The
                            // squares beyond both cells were checked free, and each later move
                            // goes into the square the one ahead of it has just left.
                            moveObject(obstr2, direction);
                            moveObject(obstr1, direction);
                            moveObject(playerID, direction);
                            players[player][11] = 0;
                            players[player][12] = 0;
                            players[player][13] = 0;
                            players[player][14] = 0;
                            if (direction == 1) {
                                players[player][9] = players[player][10];
                                players[player][10] = 9;
                                if (player == activePlayer) {
                                    notifyStage(9);
                                }
                                setSpriteFrames(player, 9, direction, true);
                            } else {
                                players[player][9] = players[player][10];
                                players[player][10] = 8;
                                if (player == activePlayer) {
                                    notifyStage(8);
                                }
                                setSpriteFrames(player, 8, direction, true);
                            }
                        }
                    }
                }
                break;
            }
            // Three or more targets: no move.
            default:
                break;
        }
    }


    /**
     * player is a cell id, and direction is used as the index into players. The scan starts one
     * row above the cell and looks for two free cells stacked in the same column.
     */
    private void resetPlayer(int player, int direction) {
        int[][] grid = this.grid;
        int x = cells[player][1];
        int y = cells[player][2];
        y++;
        removeSprite(player, direction == 1);

        // find the first free pair of cells above
        while (y < (gridHeight - 1)) {
            if (grid[x][y] == -1 && grid[x][y + 1] == -1) {
                break;
            }
            y++;
        }
        // If no pair is free below the top, y ends at gridHeight - 1. Stepping back one row gives
        // the top two rows, whose occupants are removed. Example: with gridHeight 8 the player
        // goes to rows 6 and 7.
        if (y >= (gridHeight - 1)) {
            y--;
            if (grid[x][y] != -1) {
                removeSprite(grid[x][y], false);
            }
            if (grid[x][y + 1] != -1) {
                removeSprite(grid[x][y + 1], false);
            }
        }
        placeSprite(1, x, y, direction);
        // Respawn clears the current move, the mega item and its timer.
        players[direction][10] = 0;
        players[direction][4] = 0;
        players[direction][5] = 0;
        dirty = true;
    }


    /**
     * dirID 0 is the row above (lin + 1), 1 is right, 2 is below, 3 is left. Off-board positions
     * and unknown codes give -1, the same as an empty cell. With backg set it reads boardB, and
     * only in the two-board modes; otherwise it gives -1.
     */
    private int neighbourAt(boolean backg, int col, int lin, int dirID) {
        int neighb = -1;
        int[][] grid = this.grid;
        if (backg == true) {
            if (((flags2 & 0x10000) == 0) && ((flags2 & 0x100000) == 0)) {
                return -1;
            } else {
                grid = this.boardB;
            }
        }
        switch (dirID) {
            case 0:
                if (lin + 1 < gridHeight) {
                    neighb = grid[col][lin + 1];
                }
                break;
            case 1:
                if (col + 1 < columns) {
                    neighb = grid[col + 1][lin];
                }
                break;
            case 2:
                if (lin - 1 >= 0) {
                    neighb = grid[col][lin - 1];
                }
                break;
            case 3:
                if (col - 1 >= 0) {
                    neighb = grid[col - 1][lin];
                }
                break;
            default:
                break;
        }
        return neighb;
    }

    private int countLiveTargets(int[] pixels) {
        int liveCount = 0;
        for (int i : pixels) {
            if (i != -1) {
                liveCount++;
            }
        }
        return liveCount;
    }

    /**
     * Skips a player whose attribute 1 is 3. Gives -1 when no player matches, so callers that
     * index players with the result rely on the cell being a matched player's.
     */
    private int playerIndexOf(int property) {
        if (players[0][1] != 3 && players[0][0] == property) {
            return 0;
        }
        if (players[1][1] != 3 && players[1][0] == property) {
            return 1;
        }
        return -1;
    }

    private boolean resolveCollision(int self, int other) {
        boolean feature = false;
        int[] obstrParams = cells[other];
        int[] actorParams = cells[self];
        int obstrType = obstrParams[0];
        int actorType = actorParams[0];
        // Types 19-34 or 3-7 as the obstruction, or 19-34 as the actor, return true before any
        // player rule runs. Cells turned into 19 or 27 below fall into these ranges, so they are
        // never converted twice.
        if (obstrType >= 19 && obstrType < 27 || obstrType >= 27 && obstrType < 35 || obstrType >= 3 && obstrType <= 7) {
            return true;
        }
        if (actorType >= 19 && actorType < 27 || actorType >= 27 && actorType < 35) {
            return true;
        }
        // Determine if there are players
        if (obstrType != 1 && actorType != 1) {
            return true;
        }

        if (obstrType == 1 && actorType == 1) {
            return true;
        } else if ((actorType >= 18 && actorType <= 18) ||
                (actorType >= 8 && actorType <= 18)) {
            // Here the actor is the pickup, so other is the type 1 cell and its player collects
            // it.
            if (tryHit(playerIndexOf(other), self)) {
                return true;
            }
        } else if ((obstrType >= 18 && obstrType <= 18) ||
                (obstrType >= 8 && obstrType <= 18)) {
            if (tryHit(playerIndexOf(self), other)) {
                int obstrPlayer = playerIndexOf(self);
                players[obstrPlayer][9] = players[obstrPlayer][10];
                players[obstrPlayer][10] = 1;
                if (obstrPlayer == activePlayer) {
                    notifyStage(1);
                }
                setSpriteFrames(obstrPlayer, 1, players[obstrPlayer][15], true);
                return true;
            }
        }
        // A player whose [4] is positive turns an actor of type 4-18 into type 19, keeping the old
        // type in [7] and a new sprite in [8]. The player cell is then moved and its [4] raised by
        // 2.
        if (obstrParams[4] > 0) {
            if (obstrType == 1) {

                if (actorType >= 4 && actorType <= 18) {
                    actorParams[7] = actorParams[0];
                    actorParams[8] = createSprite(self);
                    actorParams[0] = 19;
                    actorParams[9] = 1;
                }

                moveObject(other, 2);
                obstrParams[4] += 2;
                players[playerIndexOf(other)][9] = players[playerIndexOf(other)][10];
                players[playerIndexOf(other)][10] = 1;
                players[playerIndexOf(other)][11] = 0;
                if (playerIndexOf(other) == activePlayer) {
                    notifyStage(1);
                }
            }
        } else {
            // With [4] at or below zero, the player cell becomes type 27 and its old type is kept
            // in [7]. The move 12 set here makes queueInput drop all keys.
            if (obstrType == 1) {
                obstrParams[7] = obstrParams[0];
                obstrParams[0] = 27;
                obstrParams[9] = 1;
                startEffect(other);
                players[playerIndexOf(other)][9] = players[playerIndexOf(other)][10];
                players[playerIndexOf(other)][10] = 12;
                players[playerIndexOf(other)][11] = 0;
                players[playerIndexOf(other)][12] = 0;
                if (playerIndexOf(other) == activePlayer) {
                    notifyStage(12);
                }
            }

            // The result is false only when the obstruction's [4] is positive and no earlier rule
            // returned.
            feature = true;
        }
        return feature;
    }

    /**
     * Type 18 raises [2] up to 3; once [2] is 3, each further one adds 100 points instead. Types
     * 8-17 are taken only when no mega item is held; otherwise the result is false and the cell
     * stays. A taken cell gets [9] = 1 and loses its sprite.
     */
    private boolean tryHit(int player, int bullet) {
        boolean hit = false;
        if (cells[bullet][0] >= 18 && cells[bullet][0] <= 18) {
            if (players[player][2] == 3) {
                addScore(player, 100);
            } else {
                players[player][2]++;
            }
            cells[bullet][9] = 1;
            removeSprite(bullet, false);
            hit = true;
            dirty = true;
        } else if (cells[bullet][0] >= 8 && cells[bullet][0] <= 18) {
            if (players[player][4] == 0) {
                players[player][4] = cells[bullet][0];
                setSpriteFrames(player, players[player][10], players[player][15], true);
                cells[bullet][9] = 1;
                removeSprite(bullet, false);
                dirty = true;
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Always returns true. Keys are dropped while the move is 12. Key 10 sets the fire flag; any
     * other key overwrites [7], so only the last one is kept.
     */
    private boolean queueInput(int player, int keyID) {
        if (players[player][10] == 12) {
            return true;
        }

        if (keyID == 10) {
            players[player][6] = 1;
        } else {
            players[player][7] = keyID;
        }

        return true;
    }


    /**
     * Uses the held mega item. Nothing happens, and dirty is left alone, while the timer in [5] is
     * running. Items 8, 13 and 14 stay held until their action succeeds, so they retry on the next
     * call. Items 9-12 are used at once.
     */
    private void updatePlayer(int player) {
        players[player][6] = 0;
        if (players[player][5] > 0) {
            return;
        }
        gameView.lastKey = 0;
        switch (players[player][4]) {
            case 8:
                if (spawnAround(player)) {
                    players[player][4] = 0;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                destroyMatching(player);
                players[player][4] = 0;
                break;

            case 13:
                if (tryPushSide(player)) {
                    players[player][4] = 0;
                }
                break;
            case 14:
                if (trySlideSide(player)) {
                    players[player][4] = 0;
                }
                break;
            // Item 15 flags a board change in the 0x100000 mode, then starts the same 50-step
            // timer as 16 and 17. These items are not cleared here.
            case 15:
                if ((flags2 & 0x100000) != 0) {
                    boardChanged = true;
                }
                // falls through
            case 16:
            case 17:
                if (players[player][5] == 0) {
                    players[player][5] = 50;
                }
                break;
            default:
                break;
        }
        dirty = true;
    }

    /**
     * Fails when the cell below is empty, or when [3] or [4] of the player's cell is non-zero.
     * Otherwise it turns every cell in the area except types 1 and 2 into type 19, keeping the old
     * type in [7]. It fills supported empty cells with new type 19 cells and returns true.
     */
    private boolean spawnAround(int player) {
        int x, y, maxX, maxY, minX, minY;
        int val = -1;
        int playerID = players[player][0];
        if (cells[playerID][2] > 0) {
            val = neighbourAt(false, cells[playerID][1], cells[playerID][2], 2);
            if ((val >= 19 && val < 27) || val <= 0) {
                return false;
            }
        }
        if (cells[playerID][3] != 0 || cells[playerID][4] != 0) {
            return false;
        }
        // The area is one column on each side, from one row below to two rows above, clamped to
        // the board. Example: column 0, row 0 on a 6-column, 8-row board covers columns 0-1 and
        // rows 0-2.
        minX = cells[playerID][1] - 1;
        maxX = cells[playerID][1] + 1;
        if (minX < 0) {
            minX = 0;
        }
        if (maxX >= columns) {
            maxX = columns - 1;
        }
        minY = cells[playerID][2] - 1;
        maxY = cells[playerID][2] + 2;
        if (minY < 0) {
            minY = 0;
        }
        if (maxY >= gridHeight) {
            maxY = gridHeight - 1;
        }
        // last value seen on the second board; only read in the two-board modes
        int backVal = -1;
        int[][] cards = this.cells;
        for (x = minX; x <= maxX; x++) {
            for (y = minY; y <= maxY; y++) {
                val = grid[x][y];
                if ((((flags2 & 0x10000) != 0) || ((flags2 & 0x100000) != 0))) {
                    backVal = boardB[x][y];
                }
                if (val != -1) {
                    if (cards[val][0] != 1 && cards[val][0] != 2) {
                        cards[val][7] = cards[val][0];
                        cards[val][8] = createSprite(val);
                        cards[val][0] = 19;
                        cards[val][9] = 1;
                    }
                } else if (backVal == -1) {
                    boolean fall = true;
                    if (y > 0) {
                        // Nothing spawns right above player 0's cell unless difficulty is 2, nor
                        // above a filled boardB cell.
                        if (difficulty != 2 && grid[x][y - 1] == players[0][0]) {
                            fall = false;
                        }
                        if ((((flags2 & 0x10000) != 0) || ((flags2 & 0x100000) != 0))) {
                            if (boardB[x][y - 1] != -1) {
                                fall = false;
                            }
                        }
                    }
                    if (fall) {
                        int spawned = tryPlaceSprite(19, x, y);
                        cards[spawned][8] = createSprite(spawned);
                        cards[spawned][9] = 1;
                    }
                }
            }
        }
        return true;
    }

}
