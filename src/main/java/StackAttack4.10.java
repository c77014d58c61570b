import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

public class StackAttack4
	extends MIDlet
	implements CommandListener, ItemCommandListener
{
	/** Canvas for rendering */
	public GameView canvas;

	/** Game mode flags */
	int flags2 = 0;

	/** Is game dirty? */
	boolean dirty = false;

	/** Did the game board change? */
	boolean boardChanged = false;

	/** Game mode, checked for scoring and for the second player */
	byte difficulty = 1;

	/** Piece slots: type, column, row and state */
	int[][] cells = null;

	/** Slot index of each board square, -1 when empty */
	int[][] grid;

	/** Second player's board in split mode */
	int[][] boardB;

	/** Temporary matrix used for flood fill */
	byte[][] marks;

	/** Size of a grid square in pixels */
	int cellSize = 24;

	/** Columns in the game grid */
	int columns = 0;

	/** Rows in the game grid */
	int gridHeight = 0;

	/** Board bottom */
	int boardBottom = 0;

	/** Board right */
	int boardRight = 0;

	/** Board offset */
	int boardOffset = 12;

	/** Index of the local player */
	int activePlayer = 0;

	/** Stored player state data, 2 players */
	int[][] players = new int[2][20];

	/** Enemies */
	int[][] enemies = new int[12][4];

	/** Number of enemy slots in use */
	int slotCount = 0;

	/** Score statistics per player */
	int[][] scores = new int[2][10];

	/** Actor ids used for sprites */
	int[] actorIds = new int[10];

	/** Sprite renderer */
	Renderer renderer = new Renderer(this);

	/** Random source */
	private Random random = new Random();

	/** Selected help page */
	int helpPage;

	/** Help scene */
	World world;

	/** Mesh shown in the help scene */
	Node charMesh;

	/** Two texture frames per help page */
	Texture2D[][] textures = new Texture2D[3][2];

	/** Current texture frame */
	int textureFrame = 0;

	/** Length of the help animation */
	int animDuration = 0;

	/** Current time in the help animation */
	int animTime = 0;

	/** Current help line */
	int animStep;

	/** Time the help line last changed */
	long lastFrame;

	/** Help text lines */
	String[] hints;

	/** 3D rendering */
	Graphics3D graphics3D = null;

	/** How many in this group */
	int groupSize = 0;

	/**
	 * Mark every piece of the type given by the player's state for removal.
	 *
	 * @param player player
	 */
	private boolean destroyMatching(int player)
	{
		// Piece types here sit five below the value held in the player's state at 4.
		int targetType = players[player][4] - 5;

		int[][] cells = this.cells;
		int[][] grid = this.grid;

		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				int cellIndex = grid[column][row];

				if(cellIndex != -1 && cells[cellIndex][0] == targetType)
				{
					// The piece keeps its old type at 7 and a removal sprite at 8, becomes type 19
					// and is flagged at 9.
					cells[cellIndex][7] = cells[cellIndex][0];
					cells[cellIndex][8] = createSprite(cellIndex);
					cells[cellIndex][0] = 19;
					cells[cellIndex][9] = 1;
				}
			}
		}

		return true;
	}

	/**
	 * Try destroying the piece next to
	 * the player, in the direction it faces.
	 * @param player player
	 */
	private boolean tryPushSide(int player)
	{
		boolean moved = false;

		int cellIndex = players[player][0];
		int column = cells[cellIndex][1];
		int row = cells[cellIndex][2];

		int neighbourColumn;
		// Facing value 3 means left, any other value means right.
		if(players[player][15] == 3)
		{
			neighbourColumn = column - 1;
		}
		else
		{
			neighbourColumn = column + 1;
		}

		if(neighbourColumn < 0 || neighbourColumn >= this.columns)
		{
			return false;
		}

		int target = this.grid[neighbourColumn][row];

		if(target != -1)
		{
			int[] cell = this.cells[target];

			if(cell[0] >= 4 && cell[0] <= 17)
			{
				cell[7] = cell[0];
				cell[8] = createSprite(target);
				cell[0] = 19;
				cell[9] = 1;
				moved = true;
			}
			else if(cell[0] == 1)
			{
				moved = true;
			}
		}

		return moved;
	}

	/**
	 * Try sliding a block out
	 * of your player's side.
	 * @param player player
	 */
	private boolean trySlideSide(int player)
	{
		boolean moved = false;

		int cellIndex = players[player][0];
		int column = cells[cellIndex][1];
		int row = cells[cellIndex][2];

		int neighbourColumn;
		if(players[player][15] == 3)
		{
			neighbourColumn = column - 1;
		}
		else
		{
			neighbourColumn = column + 1;
		}

		if(neighbourColumn < 0 || neighbourColumn >= this.columns)
		{
			return false;
		}

		int target = this.grid[neighbourColumn][row];

		if(target != -1)
		{
			int targetType = this.cells[target][0];

			if((targetType >= 4 && targetType <= 17) || (targetType >= 18 && targetType <= 18))
			{
				int side;
				int nextSide;

				if(players[player][15] == 3)
				{
					if(column >= this.columns-1)
					{
						return false;
					}

					side = 1;
					nextSide = 2;
				}
				else
				{
					if(column == 0)
					{
						return false;
					}

					side = 3;
					nextSide = 3;
				}

				// The player moves before the neighbour, and only when no live targets remain.
				int[] targets = findNeighbors(column, row, side, 2, false);

				this.pruneTargets(targets, 1);

				int liveCount = this.countLiveTargets(targets);

				if(targets != null && liveCount == 0)
				{
					moveObject(cellIndex, side);

					players[player][11] = 0;
					players[player][12] = 0;
					players[player][13] = 0;
					players[player][14] = 0;

					// The old value at 10 moves to 9 before the new side is stored.
					players[player][9] = players[player][10];
					players[player][10] = nextSide;

					if(player == this.activePlayer)
					{
						notifyStage(nextSide);
					}

					this.setSpriteFrames(player, nextSide, players[player][15], true);

					moveObject(target, side);

					moved = true;
				}
			}
		}

		return moved;
	}

	/**
	 * Find and clear groups of pieces.
	 *
	 * @param type grouped squares
	 */
	private void clearGroups(int type)
	{
		int[][] cells = this.cells;
		int[][] grid = this.grid;

		int count = 0;

		for(int column = 0; column < columns; column++)
		{
			for(int row = 0; row < gridHeight; row++)
			{
				// Only settled pieces of the type join a group, those whose values at 3 and 4 are
				// both zero; they are marked 1.
				if(grid[column][row] != -1 && cells[grid[column][row]][0] == type &&
					cells[grid[column][row]][3] == 0 && cells[grid[column][row]][4] == 0)
				{
					marks[column][row] = 1;
					count++;
				}
			}
		}

		if(count == 0)
		{
			return;
		}

		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				if(marks[column][row] != 0)
				{
					// fillGroup turns 1 into 2 and counts the group, so each square is counted
					// once, and later starts on a 2 do nothing.
					groupSize = 0;
					fillGroup(column, row);

					// Groups of three or more score ten points a piece, 40 for a group of four,
					// and are counted in scores[0] by group size.
					if(groupSize >= 3)
					{
						markGroup(column, row);
						addScore(0, groupSize * 10);
						scores[0][groupSize]++;
					}
				}
			}
		}

		// Cleared groups become 99 and earlier 99 marks stay, while every other mark drops to 0 so
		// the next call starts clean.
		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				if(marks[column][row] == 3)
				{
					marks[column][row] = 99;
				}
				else if(marks[column][row] != 99)
				{
					marks[column][row] = 0;
				}
			}
		}
	}

	/**
	 * Find squares that are connected.
	 *
	 * @param column column
	 * @param row row
	 */
	private void fillGroup(int column, int row)
	{
		// Recursion only follows squares still marked 1, so its depth is bounded by the number of
		// squares, at most 160.
		if(marks[column][row] == 1)
		{
			marks[column][row] = 2;
			groupSize++;

			if(column - 1 >= 0)
			{
				fillGroup(column - 1, row);
			}

			if(row + 1 < gridHeight)
			{
				fillGroup(column, row + 1);
			}

			if(column + 1 < columns)
			{
				fillGroup(column + 1, row);
			}

			if(row - 1 >= 0)
			{
				fillGroup(column, row - 1);
			}
		}
	}

	/**
	 * Mark a group found by fillGroup for removal.
	 *
	 * @param column column
	 * @param row row
	 */
	void markGroup(int column, int row)
	{
		// Only squares fillGroup left at 2 are followed, so this must run right after fillGroup on
		// the same start square.
		if(marks[column][row] == 2)
		{
			marks[column][row] = 3;

			if(column - 1 >= 0)
			{
				markGroup(column - 1, row);
			}

			if(row + 1 < gridHeight)
			{
				markGroup(column, row + 1);
			}

			if(column + 1 < columns)
			{
				markGroup(column + 1, row);
			}

			if(row - 1 >= 0)
			{
				markGroup(column, row - 1);
			}
		}
	}

	/**
	 * Wipe all marks.
	 */
	private void clearMarks()
	{
		byte[][] marks = this.marks;
		int[][] grid = this.grid;

		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				marks[column][row] = 0;
			}
		}
	}

	/**
	 * Mark the first row for removal when every column
	 * holds a settled piece there.
	 */
	private void checkLineFull()
	{
		int[][] cells = this.cells;
		int[][] grid = this.grid;

		int count = 0;

		// grid is indexed [column][row], so this walks the columns of row 0 and stops at the first
		// empty, unsettled or out-of-range square.
		for(int row = 0; row < grid.length; row++)
		{
			int cellIndex = grid[row][0];

			if(cellIndex == -1)
			{
				break;
			}

			int type = cells[cellIndex][0];

			if(type < 3 || type > 18)
			{
				break;
			}

			if(cells[cellIndex][3] == 0 &&
				cells[cellIndex][4] == 0)
			{
				count++;
			}
			else
			{
				break;
			}
		}

		// Only a complete row 0 scores, 20 points; the 99 marks are taken by removeMarked along
		// with cleared groups.
		if(count == columns)
		{
			for(int row = 0; row < grid.length; row++)
			{
				marks[row][0] = 99;
			}
			
			addScore(0, 20);
			scores[0][1]++;

			// More enemy slots open per full row, up to the 12 rows of enemies, but only once at
			// least one is in use.
			if(this.slotCount != 0)
			{
				slotCount++;

				if(slotCount > 12)
				{
					slotCount = 12;
				}
			}
			
		}
	}

	/**
	 * Add score to the first player.
	 *
	 * @param player player
	 * @param points how many points
	 */
	private void addScore(int player, int points)
	{
		// Points go to players[0][3] in modes 0 and 1 only, whatever player is passed.
		if(this.difficulty == 0 || this.difficulty == 1)
		{
			this.players[0][3] += points;
			this.dirty = true;
		}
	}

	/**
	 * Remove marked groups from board, and create sprite
	 * objects for them.
	 */
	private void removeMarked()
	{
		int[][] cells = this.cells;
		int[][] grid = this.grid;

		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				if(marks[column][row] == 99)
				{
					int cellIndex = grid[column][row];

					cells[cellIndex][7] = cells[cellIndex][0];
					cells[cellIndex][8] = createSprite(cellIndex);
					cells[cellIndex][0] = 19;
					cells[cellIndex][9] = 1;
				}
			}
		}
	}

	/**
	 * Move enemies along their flight path, let them drop
	 * their pieces and send out new ones.
	 */
	private void updateEnemies()
	{
		// Enemies freeze while a player's state holds 15 at 4 with time left at 5; player 1 only
		// counts in the two split modes.
		if(players[0][4] == 15 && players[0][5] > 0)
		{
			return;
		}
		else
		{
			if((flags2 & 0x10000) != 0 || (flags2 & 0x100000) != 0)
			{
				if(players[1][4] == 15 && players[1][5] > 0)
				{
					return;
				}
			}
		}

		int[][] enemies = this.enemies;
		int[][] grid = this.grid;

		int[] enemy;

		int count = 0;

		for(int e = 0; e < slotCount; e++)
		{
			if(enemies[e][1] != 0)
			{
				enemy = enemies[e];

				count++;

				if(enemy[1] == 1)
				{
					// Enemies with state 1 move two pixels toward 0 per tick and leave past -18;
					// the others move the other way and leave past boardBottom.
					enemy[0] -= 2;

					if(enemy[0] < -18)
					{
						enemy[1] = 0;
						enemy[2] = 0;
						boardChanged = true;
					}
				}
				else
				{
					enemy[0] += 2;

					if(enemy[0] > boardBottom)
					{
						enemy[1] = 0;
						enemy[2] = 0;
						boardChanged = true;
					}
				}

				if(enemy[0] + this.boardOffset > 0)
				{
					// Pixel position to column at 24 pixels per square, for example 100 / 24 gives
					// column 4.
					int column = enemy[0] / 24;

					if(column < columns)
					{
						// A drop happens over the chosen column only when the position leaves 4
						// modulo 8, so about once every four ticks while over it.
						if(enemy[2] != 0 && enemy[3] == column &&
							(enemy[0] % 8) == 4)
						{
							int target = -1;

							// The drop needs rows 6 and up empty in that column, and the piece
							// enters at row 7 with -14 at 4.
							for(int r = 6; r < gridHeight; r++)
							{
								if(grid[column][r] != -1)
								{
									target = grid[column][r];
									break;
								}
							}

							if(target == -1)
							{
								int cellIndex = tryPlaceSprite(enemy[2], column, 7);
								enemy[2] = 0;

								this.cells[cellIndex][4] = -14;

								addScore(0, 1);

								boardChanged = true;
								scores[0][0]++;
							}
						}
					}
				}
			}
		}

		if(count < slotCount)
		{
			int roll = random.nextInt();

			if(roll < 0)
			{
				roll *= -1;
			}

			// With a free slot, a new enemy is sent with a chance of about 1 in 25 per tick.
			if((roll % 25) == 1)
			{
				int column = random.nextInt() % this.columns;

				if(column < 0)
				{
					column *= -1;
				}

				int pieceType = randomPieceType();

				if(pieceType != -1)
				{

					int side = random.nextInt();

					if(side < 0)
					{
						side *= -1;
					}

					// Direction 0 gives state 1, starting at boardBottom - 2; direction 1 gives
					// state 2, starting at -16.
					int direction = side % 2;

					for(int s = 0; s < slotCount; s++)
					{
						if(enemies[s][1] == 0)
						{
							enemies[s][2] = pieceType;
							enemies[s][3] = column;
							enemies[s][1] = 1+direction;

							if(enemies[s][1] == 1)
							{
								enemies[s][0] = boardBottom - 2;
							}
							else
							{
								enemies[s][0] = -16;
							}

							boardChanged = true;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Pick a random piece type, weighted by
	 * a roll from 0 to 100.
	 */
	public int randomPieceType()
	{
		int pieceType = -1;

		int roll = random.nextInt();
		
		if(roll < 0)
		{
			roll *= -1;
		}

		// Roll 0 to 100: 0 to 75 gives types 4 to 7, 76 to 84 type 3, 85 to 90 types 8 to 12, 91
		// to 96 types 13 to 15, 97 to 99 types 16 to 18 by mode and player state, and 100 type 18.
		roll %= 101;

		if(roll <= 75)
		{
			int offset = random.nextInt();

			if(offset < 0)
			{
				offset *= -1;
			}

			pieceType = 4 + (offset % 4);
		}
		else if(roll <= 84)
		{
			pieceType = 3;
		}
		else if(roll <= 90)
		{
			int offset = random.nextInt();

			if(offset < 0)
			{
				offset *= -1;
			}

			pieceType = 8 + (offset % 5);
		}
		else if(roll <= 96)
		{
			int offset = random.nextInt();

			if(offset < 0)
			{
				offset *= -1;
			}

			pieceType = 13 + (offset % 3);
		}

		else if(roll <= 99)
		{
			if((flags2 & 0x100000) != 0)
			{
				int offset = random.nextInt();

				if(offset < 0)
				{
					offset *= -1;
				}

				pieceType = 16 + (offset % 3);
			}
			else if(this.players[0][1] == 0)
			{
				int offset = random.nextInt();

				if(offset < 0)
				{
					offset *= -1;
				}

				pieceType = 16 + (offset % 2);
			}
			else if(this.players[0][1] == 1)
			{
				pieceType = 16;
			}
			else
			{
				pieceType = 17;
			}
		}
		else if(roll <= 100)
		{
			pieceType = 18;

		}

		return pieceType;
	}

	/**
	 * Initialize board matrices for game
	 */
	public void initBoard()
	{
		this.columns = 10;
		this.gridHeight = 10;

		if((flags2 & 0x10000) != 0 || (flags2 & 0x100000) != 0)
		{
			this.columns = 16;
			this.gridHeight = 10;
	
		}

		// initBoard must run before resetGrids, which fills these arrays.
		grid = new int[columns][gridHeight];
		marks = new byte[columns][gridHeight];

		if((flags2 & 0x10000) != 0 || (flags2 & 0x100000) != 0)
		{
			boardB = new int[columns][gridHeight];
		}

		// 24 + columns * 24 pixels, for example 264 for 10 columns and 408 for 16.
		boardBottom = 24 + columns * this.cellSize;
		boardRight = 80 + gridHeight * this.cellSize;
		// One slot per board square plus two more, so 102 slots on a 10x10 board; slot type 0
		// means free.
		cells = new int[columns * gridHeight + 2][10];
	}
	
	/**
	 * Reset all matrices for a new game
	 */
	public void resetGrids()
	{
		// Reset scores
		for(int index = 0; index < scores[0].length; index++)
		{
			scores[0][index] = 0;
			scores[1][index] = 0;
		}
	
		for(int index = 0; index < players[0].length; index++)
		{
			players[0][index] = 0;
			players[1][index] = 0;
		}

		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				// -1 marks an empty square.
				grid[column][row] = -1;
			}
		}
		
		if(this.boardB != null)
		{
			for(int column = 0; column < boardB.length; column++)
			{
				for(int row = 0; row < boardB[column].length; row++)
				{
					boardB[column][row] = -1;
				}
			}
		}

		for(int index = 0; index < cells.length; index++)
		{
			for(int k = 0; k < cells[index].length; k++)
			{
				cells[index][k] = 0;
			}
		}

		for(int index = 0; index < enemies.length; index++)
		{
			for(int k = 0; k < enemies[index].length; k++)
			{
				enemies[index][k] = 0;
			}
		}
	}
		
	/**
	 * Populate the board with random pieces
	 * and place the players.
	 */
	public void spawnInitialPieces()
	{
		for(int c = 0; c < columns; c++)
		{
			int roll = random.nextInt();

			if(roll < 0)
			{
				roll *= -1;
			}

			// Columns may be drawn more than once; each piece stacks on the lowest empty row.
			int column = roll % columns;

			for(int row = 0; row < gridHeight; row++)
			{
				if(grid[column][row] == -1)
				{
					this.tryPlaceSprite(randomPieceType(), column, row);
					break;
				}
			}
		}

		int firstColumn = 0;

		int roll = random.nextInt();
		
		if(roll < 0)
		{
			roll *= -1;
		}

		int column = roll % this.columns;

		for(int row = 0; row < gridHeight; row++)
		{
			if(grid[column][row] == -1)
			{
				// The row is searched in grid, but player 1 is written to boardB.
				this.placeSprite(1, column, row, 0);
				firstColumn = column;
				players[0][2] = 1;
				break;
			}
		}

		if(((flags2 & 0x10000) != 0 || (flags2 & 0x100000) != 0) && difficulty == 1)
		{
			// A different column is drawn for the second player; on the 16-column board this
			// always ends.
			do
			{
				roll = random.nextInt();

				if(roll < 0)
				{
					roll *= -1;
				}

				column = roll % this.columns;
			}
			while(column == firstColumn);

			for(int row = 0; row < gridHeight; row++)
			{
				if(grid[column][row] == -1)
				{
					this.placeSprite(1, column, row, 1);
					players[1][2] = 1;
					break;
				}
			}
		}
	}

	/**
	 * Place the second player in a random column.
	 */
	private void spawnEdgePiece()
	{

		int roll = random.nextInt();

		if(roll < 0)
		{
			roll *= -1;
		}

		int column = roll % this.columns;

		this.placeSprite(1, column, 0, 1);
		players[1][2] = 1;
	}

	/**
	 * Create the sprite shown while a piece is removed.
	 */
	private int createSprite(int cellIndex)
	{
		Sprite sprite = renderer.newSprite();
		sprite.actorId = actorIds[2];
		sprite.flags |= 1;
		sprite.flags |= 4;
		return renderer.addSprite(sprite);
	}

	/**
	 * Place a player's piece
	 */
	private int placeSprite(int type, int column, int row, int player)
	{
		int cellIndex = allocSlot(type);

		if(player == 0)
		{
			this.grid[column][row] = cellIndex;
		}
		else
		{
			this.boardB[column][row] = cellIndex;
		}

		this.cells[cellIndex][1] = column;
		this.cells[cellIndex][2] = row;

		players[player][0] = cellIndex;
		// Every placed player starts facing left.
		players[player][15] = 3;
		
		return cellIndex;
	}

	/**
	 * Place sprite, returns -1 if failed.
	 */
	private int tryPlaceSprite(int type, int column, int row)
	{
		// The slot is claimed first and freed again on an occupied square, so a failed placement
		// leaves no slot used.
		int cellIndex = allocSlot(type);

		if(grid[column][row] != -1)
		{
			freeSlot(cellIndex);
			cellIndex = -1;
		}
		else
		{
			grid[column][row] = cellIndex;
			cells[cellIndex][1] = column;
			cells[cellIndex][2] = row;
			cells[cellIndex][9] = 1;
		}

		return cellIndex;
	}

	/**
	 * Remove a piece from its board and free its slot.
	 */
	private void removeSprite(int cellIndex, boolean onBoardB)
	{
		// freeSlot zeroes the coordinates, so they are read before it runs.
		int column = cells[cellIndex][1];
		int row = cells[cellIndex][2];

		freeSlot(cellIndex);

		cells[cellIndex][9] = 1;

		if(onBoardB)
		{
			boardB[column][row] = -1;
		}
		else
		{
			grid[column][row] = -1;
		}
	}

	/**
	 * Claim the first free slot for a piece, -1 if none is free.
	 */
	private int allocSlot(int type)
	{
		int slot = 0;

		int[][] cells = this.cells;

		while(slot < cells.length)
		{
			// A type of 0 would leave the slot looking free, so callers must pass a nonzero type.
			if(cells[slot][0] == 0)
			{
				cells[slot][0] = type;
				break;
			}

			slot++;
		}

		if(slot == cells.length)
		{
			slot = -1;
		}

		return slot;
	}

	/**
	 * Free slot, remove all data.
	 */
	private void freeSlot(int slot)
	{
		int[][] cells = this.cells;

		for(int k = 0; k < cells[slot].length; k++)
		{
			cells[slot][k] = 0;
		}
	}
	
	/**
	 * Helper for getting the index of an item.
	 */
	public int indexOfItem(List list, String text)
	{
		int index = -1;

		for(int i = 0; i < list.size(); i++)
		{
			if(list.getString(i).compareTo(text) == 0)
			{
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Split the text of the selected help page into lines.
	 */
	public void prepareMessage(int i)
	{
		renderer.graphics.fillRect(0, 0, 240, 320);
		Font.getDefaultFont();

		String s = "";

		if(helpPage == 0)
		{
			s = wrapText(getString2(30), 230);
		}
		else if(helpPage == 1)
		{
			s = wrapText(getString2(28), 230);
		}
		else if(helpPage == 2)
		{
			s = wrapText(getString2(32), 230);
		}

		int last = 0, count = 0;

		// Lines are counted in a first pass to size hints, then cut in a second; text after the
		// last newline makes one more line.
		for(int q = s.indexOf('\n', 0); q >= 0; q = s.indexOf('\n', last))
		{
			count++;
			last = q + 1;
		}
		
		if(last < s.length())
		{
			count++;
		}
		
		hints = new String[count];

		last = 0;
		count = 0;

		for(int q = s.indexOf('\n', 0); q >= 0; q = s.indexOf('\n', last))
		{
			hints[count] = s.substring(last, q);
			count++;
			last = q + 1;
		}

		if(last < s.length())
		{
			hints[count] = s.substring(last);
		}

		animStep = 0;
		lastFrame = System.currentTimeMillis();
	}

	/**
	 * Paint the animated help scene.
	 */
	public synchronized void paint2(Graphics g)
	{
		animTime += 60;

		if(animTime >= animDuration)
		{
			animTime = 0;
		}

		graphics3D.bindTarget(g);

		((Object3D) world).animate(animTime);

		Appearance app = ((Mesh)charMesh).getAppearance(0);
		CompositingMode cm = app.getCompositingMode();

		if(cm == null)
		{
			cm = new CompositingMode();
		}

		cm.setAlphaWriteEnable(true);
		cm.setBlending(CompositingMode.ALPHA);
		app.setCompositingMode(cm);

		// The texture is picked before the frame advances, so a change shows on the next paint.
		Texture2D texture = textures[helpPage][textureFrame];
	
		// Every 240 units of animation time, four paints at 60 each, the texture frame flips
		// between 0 and 1.
		if(animTime % 240 == 0)
		{
			textureFrame++;
		}

		// Show the next help line once a second
		if(lastFrame + 1000L < System.currentTimeMillis() && hints.length > 2)
		{
			animStep++;
			animStep = animStep % hints.length;
			lastFrame = System.currentTimeMillis();
		}
		textureFrame %= 2;
		texture.setBlending(228);
		app.setTexture(0, texture);	
		graphics3D.render(world);
		graphics3D.releaseTarget();
	}


	/**
	 * The user has pressed a key, in game help.
	 */
	public synchronized void handleKey(int keyCode)
	{
		switch(keyCode)
		{
			/** Right */
			case -4: case 54:
				helpPage++;

				if(helpPage >= 3)
				{
					helpPage = 0;
				}

				animTime = 0;
				break;

			/** Left */
			case -3: case 52: 
				helpPage--;

				if(helpPage < 0)
				{
					helpPage = 2;
				}

				animTime = 0;
				break;
		}
	}


	/**
	 * Make sure the given directory exists.
	 *
	 * @param path path
	 * @return returns true if directory exists OR was just created
	 */
	static boolean ensureDirectory(String path)
	{
		boolean result = false;

		try
		{
			FileConnection fc = (FileConnection) Connector.open(path);

			/*
			 * Create if
			 * does not exist
			 */
			if(!fc.exists())
			{
				fc.mkdir();
			}

			fc.close();

			/** Resolved */
			result = true;
		}
		catch(Exception ex)
		{
		}

		return result;
	}

	/**
	 * Extract resource if it doesn't exist yet.
	 *
	 * @param root app data root directory
	 * @param dir path of the file below root
	 * @param rroot resource directory
	 * @param name resource name
	 */
	private boolean extractResource(String root, String dir, String rroot, String name)
	{
		try
		{
			InputStream is;
			
			is = getClass().getResourceAsStream(rroot + name);

			if(is == null)
			{
				return false;
			}

			int length = 0;

			// The first pass only counts bytes; reset must bring the stream back to its start for
			// the second read.
			while(is.read() != -1)
			{
				length++;
			}

			byte[] buffer = new byte[length];

			is.reset();
			is.read(buffer);
			is.close();
		
			try
			{
				/*
				 * Unpack resources to phone
				 */
				ensureDirectory("file:///" + root + "");

				FileConnection fc = (FileConnection) Connector.open("file:///" + root + dir);

				// An existing file is never overwritten, and this still returns true.
				if(!fc.exists())
				{
					fc.create();

					OutputStream os = fc.openOutputStream();
					os.write(buffer);
					os.close();
				}

				/** Close */
				fc.close();
				
				/** Success */
				return true;
			}
			catch(Exception e)
			{
			}
		}
		catch(Exception ex)
		{
		}

		return false;
	}

}
