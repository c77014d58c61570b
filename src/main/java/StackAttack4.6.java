import java.io.InputStream;
import java.util.Date;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener, ItemCommandListener {

    private int screen;
    public boolean paused;
    public GameView canvas;
    private int gameState;
    public static SoundBank sound;
    private List menuList;
    NetSession session;
    int flags2 = 0;
    boolean resultSent = false;
    boolean rendering = false;
    byte gameMode = (byte) 0x0;
    byte gameVariant = (byte) 0x1;

    int[][] board = null;
    int[][] rowData;
    int[][] rowSprites;
    byte[][] effectData;

    int levelWidth = 0;
    int levelHeight = 0;
    int boardOffsetX = 12;
    int boardOffsetY = 0x138;
    int cameraX = 0;
    int cameraY = 0;
    int frameCount = 0;
    boolean captureRequested = false;
    long startTime = 0;
    long score = 0l;
    long lastTick = 0;

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    int currentPlayer = 0;
    int[][] players = new int[2][20];
    int[][] markers = new int[12][4];
    int markerCount = 0;
    int[][] playerStats = new int[2][10];
    int[] animationIds = new int[10];
    int[] spriteIds = new int[9];
    int[] playerSprites = new int[2];
    int[] bonusAnimationIds = new int[8];
    int[] bonusSpriteIds = new int[8];
    int playerSprite = 0;
    int itemSprite = 0;
    int extraSprite = 0;
    Renderer renderer = new Renderer(this);

    int highScore;
    public boolean[] achievements; // Erfolge
    boolean renderEnabled = true;
    InputStream resourceStream;
    String resourceName = "";
    short[] recordLengths; // Längen der Datensätze der geöffneten Ressource
    int recordIndex; // nächster zu lesender Datensatz
    int countdown = 0;
    int lastScore;
    int[] lastStats = new int[10];
    boolean gameFinished = false;
    boolean missionSuccess = false;

    // Lädt einen Speicherblock über seinen Indexblock.
    public byte[] readRecord(InputStream inputstream, int recordId) throws Exception {
      short[] lengths = readRecordTable(inputstream);
      int index;
      for (index = 0; index < recordId && index < lengths.length; index++) {
        inputstream.skip(lengths[index]);
      }

      if (index == recordId) {
        short blocklength = lengths[index];
        if (blocklength > 0) {
          byte[] record = new byte[blocklength];
          inputstream.read(record, 0, blocklength);
          return record;
        }
      }
      return null;
    }

    // Lädt einen Speicherblock über seinen Indexblock.
    byte[] loadRecord(String name, String filename, int recordId) {
      // Only the name decides whether the open stream is reused; the filename is used only when a
      // stream is opened.
      final boolean changed = !name.equals(resourceName);
      if (changed || resourceStream == null || recordId < recordIndex) {
        closeResource();
        try {
          resourceStream = getClass().getResourceAsStream(name + filename);

          recordLengths = readRecordTable(resourceStream);
          resourceName = name;
          recordIndex = 0;
        } catch (Exception exception) {
          closeResource();
        }
      }
      try {
        // Moves forward from the current position. With recordIndex 2 and recordId 5, records 2, 3
        // and 4 are skipped.
        while (recordIndex < recordId && recordIndex < recordLengths.length) {
          resourceStream.skip(recordLengths[recordIndex]);
          recordIndex++;
        }
        // recordId is past the end of the table.
        if (recordIndex != recordId)
          return null;
        final short length = recordLengths[recordIndex];
        if (length <= 0)
          return null;

        byte[] record = new byte[length];
        resourceStream.read(record, 0, length);
        // Counts the record just read, so a following request for recordId + 1 needs no skip.
        recordIndex++;
        return record;
      } catch (Exception exception1) {
        closeResource();
        return null;
      }
    }

    // Lädt ein Bild aus einem Speicherblock.
    Image loadImage(String name, String filename, int recordId) {
      final byte[] data = loadRecord(name, filename, recordId);
      if (data == null) {
        return null;
      }

      else {
        return Image.createImage(data, 0, data.length);
      }
    }

    // Schließt die geöffnete Ressource.
    void closeResource() {
      if (resourceStream != null) {
        try {
          resourceStream.close();
        } catch (Exception ioexception) {
        }
      }

      resourceStream = null;
      recordLengths = null;
      // Clearing the name as well as the stream makes the next loadRecord reopen.
      resourceName = "";
      recordIndex = 0;
    }

    private void advanceState() {
        switch (gameState) {
            case 1: // startup
                startTime = System.currentTimeMillis();
                this.gameFinished = false;
                gameState++;

                int count = 0;
                // In either network mode, a game with fewer than two of the eight peer slots
                // filled is left at once.
                if ((flags2 & 0x10000) != 0 || (flags2 & 0x100000) != 0) {

                	for(int i = 0; i < 8; i++) {
                		if(this.session.peers[i] != null) {
                			count++;
                		}
                	}

                	if(count < 2) {
                		if ((flags2 & 0x100000) != 0) {
                			openScreen(3);
                		} else {
                			changeScreen(4);
                		}
                	}
                }
                break;
            case 2: // gameStarted
                this.gameFinished = false;
                paused = false;
                if (this.canvas != null) {
                  this.canvas.cmdPress = 0;
                }
                break;
            case 3: // gameEnded
                this.gameFinished = true;
                paused = true;
                sound.playSound(2);
                // The high score and achievements are kept only for mode 0, variant 1, with
                // neither network flag set.
                if (gameMode == 0 && gameVariant == 1 && (flags2 & 0x100000) == 0 && (flags2 & 0x10000) == 0) {
                    if (players[0][3] > highScore) {
                      renderer.saveScreenshot(this, "" + players[currentPlayer][3]);
                      sound.playSound(1);
                      highScore = players[0][3];
                      // Stored low byte first, so 1234 (0x4D2) becomes D2 04 00 00.
                      byte[] scoreBytes = new byte[4];
                      scoreBytes[0] = (byte) (highScore & 0xFF);
                      scoreBytes[1] = (byte) (highScore >>> 8 & 0xFF);
                      scoreBytes[2] = (byte) (highScore >>> 16 & 0xFF);
                      scoreBytes[3] = (byte) (highScore >>> 24 & 0xFF);
                      writeRecord(scoreBytes, 2);
                      if (highScore >= 500) {
                        achievements[0] = true;
                      }
                      if (highScore >= 1500) {
                        achievements[1] = true;
                      }
                      if (highScore >= 1000) {
                        achievements[2] = true;
                      }
                      if (highScore >= 2000) {
                        achievements[3] = true;
                      }
                      if (highScore >= 4000) {
                        achievements[4] = true;
                      }
                      writeFlags(achievements, 3);
                    }
                    // Runs after every game in this mode, not only after a new high score.
                    saveStats(10);
                }
                if ((flags2 & 0x100000) != 0) {
                  session.send(32, session.localId, 1030, 0, null);
                  resultSent = true;
                }
                this.lastScore = players[0][3];
                // Assigns the same array, not a copy, so later changes to playerStats[0] also
                // appear in lastStats.
                this.lastStats = playerStats[0];
                // A key press during gameState 3 sets this back to 0.
                this.countdown = 75;
                break;
            case 10: // leaveGame
                renderer.clear();
                this.canvas.redraw = false;
                this.canvas.terminate = false;
                rowSprites = null;
                rowData = null;
                effectData = null;
                frameCount = 0;
                lastTick = 0;

                // Each handle is freed, then set to -1 to mark it released.
                renderer.freeAnimation(animationIds[0]);
                animationIds[0] = -1;
                renderer.freeSprite(playerSprites[0]);
                playerSprites[0] = -1;
                renderer.freeAnimation(animationIds[5]);
                animationIds[5] = -1;
                renderer.freeSprite(playerSprite);
                playerSprite = -1;
                renderer.freeAnimation(animationIds[1]);
                animationIds[1] = -1;
                renderer.freeSprite(itemSprite);
                itemSprite = -1;
                renderer.freeSprite(extraSprite);
                extraSprite = -1;
                renderer.freeAnimation(animationIds[2]);
                animationIds[2] = -1;
                renderer.freeAnimation(animationIds[3]);
                animationIds[3] = -1;
                renderer.freeSprite(spriteIds[0]);
                spriteIds[0] = -1;
                renderer.freeSprite(spriteIds[1]);
                spriteIds[1] = -1;
                renderer.freeSprite(spriteIds[2]);
                spriteIds[2] = -1;
                renderer.freeSprite(spriteIds[3]);
                spriteIds[3] = -1;
                renderer.freeAnimation(animationIds[7]);
                animationIds[7] = -1;
                renderer.freeSprite(spriteIds[4]);
                spriteIds[4] = -1;
                renderer.freeSprite(spriteIds[5]);
                spriteIds[5] = -1;
                renderer.freeAnimation(animationIds[4]);
                animationIds[4] = -1;
                renderer.freeSprite(spriteIds[6]);
                spriteIds[6] = -1;
                renderer.freeAnimation(animationIds[9]);
                animationIds[9] = -1;
                renderer.freeSprite(spriteIds[8]);
                spriteIds[8] = -1;

                renderer.freeAnimation(bonusAnimationIds[0]);
                bonusAnimationIds[0] = -1;
                renderer.freeSprite(bonusSpriteIds[0]);
                bonusSpriteIds[0] = -1;
                renderer.freeAnimation(bonusAnimationIds[1]);
                bonusAnimationIds[1] = -1;
                renderer.freeSprite(bonusSpriteIds[1]);
                bonusSpriteIds[1] = -1;
                renderer.freeAnimation(bonusAnimationIds[2]);
                bonusAnimationIds[2] = -1;
                renderer.freeSprite(bonusSpriteIds[2]);
                bonusSpriteIds[2] = -1;
                renderer.freeAnimation(bonusAnimationIds[3]);
                bonusAnimationIds[3] = -1;
                renderer.freeSprite(bonusSpriteIds[3]);
                bonusSpriteIds[3] = -1;
                renderer.freeAnimation(bonusAnimationIds[5]);
                bonusAnimationIds[5] = -1;
                renderer.freeSprite(bonusSpriteIds[4]);
                bonusSpriteIds[4] = -1;
                renderer.freeSprite(bonusSpriteIds[5]);
                bonusSpriteIds[5] = -1;
                renderer.freeAnimation(bonusAnimationIds[6]);
                renderer.freeSprite(bonusSpriteIds[6]);
                bonusSpriteIds[6] = -1;
                renderer.freeAnimation(bonusAnimationIds[7]);
                bonusAnimationIds[7] = -1;
                renderer.freeSprite(bonusSpriteIds[7]);
                bonusSpriteIds[7] = -1;

                // Asks for collection once the level arrays and handles have been dropped.
                System.gc();

                // A finished game goes to screen 79, mode 0 variant 0 goes to 83, and everything
                // else goes to 4.
                if(gameFinished) {
                	changeScreen(79);
                } else if(gameMode == 0 && gameVariant == 0) {
                	changeScreen(83);
                } else {
                	changeScreen(4);
                }

                break;
            default:
                break;
        }
    }

  private void test() {
  }

  /**
   * Synchronized like the key handlers, so a game update never interleaves with input handling.
   */
  public synchronized void tick() {
    switch (screen) {
      case 11:
        updateGame();
        render();
        break;
      case 25:
        changeScreen(13);
        handleCommand(208, false);
        break;
      default:
        break;
    }
  }

  public synchronized void onKeyPressed(int key) {
    switch(screen) {
      case 1:
      case 2:
      case 3:
        changeScreen(4);
        break;

      case 11:
        switch(gameState) {
          case 2: // gameStarted
          case 5: // gameOngoing
        	  switch(key) {
              case -11:
                renderEnabled = false;
                paused = true;
                changeScreen(12);
                break;
              case -7:
                paused = true;
                renderEnabled = false;
                changeScreen(12);
                break;
              case -6:
                if (flags2 != 0) {
                  if (countNonNull(session.peers) > 1) {
                    for(int i = 0; i < 8; i++) {
                      session.connected[i] = false;
                    }
                    // Bytes 0 to 3 stay zero; the payload starts at index 4.
                    byte[] message = new byte[5];
                    message[4] = (byte)1;
                    session.send(0, session.localId, 1017, 1, message);

                    handleCommand(230, false);

                  } else {
                      showScreenWithArgs(11, "", getString(138));
                  }
                }
                break;
              case 35: // Rautetaste als Pausentaste
                {
                  // The toggle happens first, so pausing also works without a network session;
                  // only the message is limited to network modes.
                  paused = !paused;
                  if(((flags2 & 0x10000) == 0) && ((flags2 & 0x100000) == 0)) {
                    break;
                  }
                  // Byte 4 holds the pause flag. Bytes 5 to 8 hold score cut to an int, low byte
                  // first: 70000 (0x11170) becomes 70 11 01 00.
                  byte[] pauseMessage = new byte[9];
                  int time = (int)score;
                  pauseMessage[4] = (byte)(paused ? 1 : 0);
                  pauseMessage[5] = (byte)(time & 0xff);
                  pauseMessage[6] = (byte)(time >>> 8 & 0xff);
                  pauseMessage[7] = (byte)(time >>> 16 & 0xff);
                  pauseMessage[8] = (byte)(time >>> 24 & 0xff);
                  session.send(0x1040, session.localId, 1019, 5, pauseMessage);
                  break;
                }
              case 42:
                {
                  String string;
                  // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy". Characters 4 to 18
                  // give, for example, "Jan 05 13:07:42", which becomes "Jan_05_13_07_42".
                  string = new Date().toString().substring(4, 19).replace(' ', '_').replace(':','_');
                  renderer.saveScreenshot(this, string);
                  captureRequested = true;
                  break;
                }
              default:
                break;
            }
            break;
          case 3:
            this.countdown = 0;
            break;
          default:
            break;
        }
        break;
      case 12:
        paused = false;
        break;
      case 16:
      case 38:
      case 48:
      case 51:
      case 74:
      case 81:
      case 82:
        switch(key) {
          case -11:
            switch(screen) {
              case 16:
                changeScreen(63);
                break;
              case 38:
                changeScreen(39);
                break;
              case 48:
                handleCommand(6, true);
                break;
              case 51:
                handleCommand(13, false);
                break;
              case 74:
              case 81:
              case 82:
                handleCommand(6, true);
                break;
              default:
                break;
            }
            break;
          case -7:
          case -5:
          case 53:
            switch(screen) {
              case 16:
              case 51:
                handleCommand(13, false);
                break;
              case 38:
                handleCommand(41, false);
                break;
              case 48:
                handleCommand(6, true);
                break;
              case 74:
              case 81:
              case 82:
                handleCommand(301, false);
                break;
              default:
                break;
            }
            break;
          case -4:
          case -3:
            switch(screen) {
              case 16:
              case 48:
              case 51:
              case 74:
              case 81:
              case 82:
                handleKey(key);
                prepareMessage(screen);
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  public synchronized void onKeyReleased(int cmd) {
    switch(screen) {
      default:
        return;
    }
  }

  /**
   * players[p][17] is a bit mask of held binding slots, so only slots 0 to 31 can be tracked. Bits
   * held for another key are also set in players[p][18]. Then the first slot bound to cmd is
   * marked as held. Nothing changes while paused.
   */
  public void updateFlags(int cmd) {
    int[][] keyMapIndex = null;
	  // Player 0 in variant 2 uses its own binding table.
	  if ((gameVariant == 2) && (currentPlayer == 0)) {
	    keyMapIndex = this.keyBindingsExtra;
	  } else {
	    keyMapIndex = keyBindings;
	  }
	  if (!paused) { // releaseGlobalGameKeys
	    for (int i = 0; i < 32; i++) {
	      if ((players[currentPlayer][17] & 1 << i) != 0) {
	        if (keyMapIndex[i][0] != cmd) {
	          players[currentPlayer][18] |= 1 << i;
	        }
	      }
	    }
	    for (int i = 0; i < keyMapIndex.length; i++) {
	      if (keyMapIndex[i][0] == cmd) { // getRightKeyMapIndex
	        players[currentPlayer][17] |= 1 << i;
	        return;
	      }
	    }
	    return;
	  }
	}

  private void refreshFlags() {
    updateFlags(canvas.getLastKey());
  }

  /**
   * For each held slot, column 3 works as a delay. At 0 the slot's action is queued on every call;
   * above 0 it counts down one step per call; below 0 the slot never fires.
   */
  public void fireTimers(int player) {
      int[][] keyMapIndex = null;
	  if ((gameVariant == 2) && (player == 0)) {
	    keyMapIndex = this.keyBindingsExtra;
	  } else {
	    keyMapIndex = keyBindings;
	  }

	  if(players[player][17] == 0){
		  return;
	  }

	  for (int i = 0; i < 32; i++) {
	    if ((players[player][17] & 1 << i) != 0) {
	      if (keyMapIndex[i][3] == 0) { // Anzahl der Actions
	        queueInput(player, keyMapIndex[i][1]);
	      } else if (keyMapIndex[i][3] > 0) {
	        // Decrements the binding table itself, so the count is shared by everyone using that
	        // table and is not restored here.
	        keyMapIndex[i][3]--;
	      }
	    }
	  }
	}

  private void render() {
    if(!renderEnabled) {
      return;
    }
    // Stops reentrant drawing. Every return path below clears the flag again.
    if(rendering) {
      return;
    }
    rendering = true;

    switch(screen) {
      case 11:
        switch(gameState) {
          case 2: // gameStarted
          case 5: // gameOngoing
            {
            renderer.clearScreen(40703); // Hintergrundfarbe
            fillBuffer();

            int[] player = players[currentPlayer];
            int cell = player[0];
            if (player[1] != 3) {
              // Board cells are 8 units, less a sub-offset, scaled by 3. With boardOffsetX 12,
              // column 5 and sub-offset 2, this gives 12 + (40 - 2) * 3 = 126. The next two steps
              // then give 14.
              cameraX = boardOffsetX + (board[cell][1] * 8 - board[cell][3]) * 3;
            } else {
              // In player state 3, the pixel position in slot 15 is used directly.
              cameraX = player[15];
            }
            // Puts the vertical middle of the level at y 160.
            cameraY = -(160 - (levelHeight >> 1));
            cameraX = cameraX + 8;
            cameraX = cameraX - 120;

            // Keeps the 240-wide view inside the level.
            if (cameraX < 0) {
              cameraX = 0;
            } else if (cameraX + 240 > levelWidth) {
              cameraX = levelWidth - 240;
            }

            renderer.setViewport(cameraX, cameraY, 0);
            scrollBackground(cameraX, cameraY);
            renderer.drawSprite(spriteIds[4]);
            renderer.drawSprite(spriteIds[5]);
            renderer.drawSprite(spriteIds[6]);

            if(players[0][1] == 3) {
              placePlayer();
            }
            for (int i = 0; i < board.length; i++) {
              // Type 1 is a shot, 19 to 26 an icon, and 27 to 34 a blast. Any other non-zero type
              // is an index into bonusTable.
              int type = board[i][0];
              if (type != 0) {
                if (type == 1) {
                  placeShot(i);
                  markCell(i, board[i][1], board[i][2]);
                } else if (type >= 27 && type < 35) {
                  placeBlast(i);
                  markCell(i, board[i][1], board[i][2]);
                } else if (type >= 19 && type < 27) {
                  placeIcon(i);
                  markCell(i, board[i][1], board[i][2]);
                } else {
                  placeProjectile(i);
                  markCell(i, board[i][1], board[i][2]);
                }
              }
            }

            placeSelector();

            if(players[0][1] != 3) {
              placeMarkers();
            }

            placeBurst();

            if(captureRequested) {
              advanceFinalEffect();
            }

            // Effects advance only while paused or in gameState 5.
            if( (!paused) && (gameState != 5) ) {
              rendering = false;
              return;
            }

            advanceEffect();
            rendering = false;
            return;
            }
          case 3:
            {
            String message;
            if((gameMode == 0) && (gameVariant == 0)) {
              if(missionSuccess) {
                message = "Mission erfolgreich!";
              } else {
                message = "Mission gescheitert!";
              }
            } else {
              message = getString(67);
            }

            String lines[] = wrapText(message, font, 240);

            // For two lines of height 16, this gives 32 + 8 = 40, so the first line starts at y
            // 140.
            int textHeight = lines.length * font.getHeight();

            if(lines.length > 1) {
              textHeight += (lines.length - 1) * (font.getHeight() / 2);
            }

            int lineY = 160 - (textHeight / 2);

            renderer.graphics.setFont(font);
            for(int i = 0; i < lines.length; i++) {
              String line = lines[i];
              // Text mit hellem Schatten
              renderer.graphics.setColor(0xffffff);
              renderer.graphics.drawString(line, 121, lineY + 1, Graphics.HCENTER | Graphics.TOP);
              renderer.graphics.setColor(0x000000);
              renderer.graphics.drawString(line, 120, lineY, Graphics.HCENTER | Graphics.TOP);

              lineY = lineY + font.getHeight();
            }
            rendering = false;
            return;
            }
          default:
            rendering = false;
            return;
        }
      default:
        break;
    }

    rendering = false;
  }

  private void scrollBackground(int x, int y) {
    SpriteNode actor = renderer.sprites[spriteIds[0]];
    Animation anim = renderer.animations[actor.animation];

    renderer.drawSprite(spriteIds[0]);

    // Hintergrund ein zweites Mal anhängen, solange er nicht bis zum Levelende reicht
    if((actor.x + renderer.frameWidth(anim)) < levelWidth) {
        actor.x = actor.x + renderer.frameWidth(anim);
        renderer.drawSprite(spriteIds[0]);
      }
  }

  /**
   * Frame 1 is used without an item and frame 0 with one. The item is drawn first so the player is
   * drawn over it.
   */
  private void placePlayer() {
    SpriteNode actorPlayer = renderer.sprites[playerSprite];
    actorPlayer.y = 49;
    actorPlayer.x = 0 + players[0][15];

    SpriteNode itemActor = renderer.sprites[itemSprite];
    itemActor.y = 80;

    actorPlayer.frame = 1;

    if(players[0][4] != 0) {
      actorPlayer.frame = 0;

      itemActor.x = actorPlayer.x + 3 - 1;
      itemActor.action = bonusTable[players[0][4]][0];
      itemActor.direction = bonusTable[players[0][4]][1];
      itemActor.frame = bonusTable[players[0][4]][2];
      renderer.drawSprite(itemSprite);
    }
    renderer.drawSprite(playerSprite);
  }

  private void placeMarkers() {
    SpriteNode actorPlayer = renderer.sprites[playerSprite];
    actorPlayer.y = 49;

    SpriteNode itemActor = renderer.sprites[itemSprite];
    itemActor.y = 80;

    for (int id = 0; id < markerCount; id++) {
      // Markers with slot 1 at zero are skipped; slot 2 is the bonus index, or 0 for none.
      if(markers[id][1] != 0) {
        int posX = 0 + markers[id][0];
        actorPlayer.x = posX;
        actorPlayer.frame = 1;

        if(markers[id][2] != 0) {
          actorPlayer.frame = 0;

          itemActor.x = posX + 3 - 1;
          int bonus[] = bonusTable[markers[id][2]];
          itemActor.action = bonus[0];
          itemActor.direction = bonus[1];
          itemActor.frame = bonus[2];
          renderer.drawSprite(itemSprite);
        }

        renderer.drawSprite(playerSprite);
      }
    }
  }

  private void placeShot(int id) {
    int cache[] = board[id];

    int x = boardOffsetX + (cache[1] * 8 - cache[3]) * 3;
    // Rows count upward from boardOffsetY. Row 0 with no sub-offset gives 312 - 24 = 288, and the
    // sprite is drawn 24 above that.
    int y = boardOffsetY - ((cache[2] + 1) * 8 - cache[4]) * 3;

    int player = getPlayerBasedOnCacheIndex(id);

    SpriteNode shipActor = renderer.sprites[playerSprites[player]];
    shipActor.x = x;
    shipActor.y = y - 24;

    renderer.drawSprite(playerSprites[player]);

    // When the animation reaches its end, the frames are set up again for the player's current
    // state.
    if(!paused) {
      shipActor.frame++;
      if(shipActor.frame >= shipActor.frameCount) {
        setSpriteFrames(player, players[player][10], players[player][15], false);
      }
    }
  }

  private void placeSelector() {
    // The cursor is drawn only in network modes. It is placed 72 pixels above the cell.
    if(((flags2 & 0x10000) != 0) || ((flags2 & 0x100000) != 0)) {
      if(players[currentPlayer][1] == 3) { return; }

      int cache[] = board[players[currentPlayer][0]];

      int x = boardOffsetX + (cache[1] * 8 - cache[3]) * 3;
      int y = boardOffsetY - ((cache[2] + 1) * 8 - cache[4]) * 3;

      SpriteNode cursor = renderer.sprites[spriteIds[8]];
      cursor.x = x;
      cursor.y = y - 48;
      cursor.y = cursor.y - 24;
      renderer.drawSprite(spriteIds[8]);
    }
  }

  private void placeBlast(int id) {
    int cache[] = board[id];

    int x = boardOffsetX + (cache[1] * 8 - cache[3]) * 3;
    int y = boardOffsetY - ((cache[2] + 1) * 8 - cache[4]) * 3;

    int player = getPlayerBasedOnCacheIndex(id);
    int ship = playerSprites[player];
    SpriteNode shipActor = renderer.sprites[ship];
    shipActor.x = x;
    shipActor.y = y - 24;

    renderer.drawSprite(ship);
    // Unlike placeShot, this advances the frame even while paused.
    shipActor.frame++;
  }

  private void placeProjectile(int id) {
    int cache[] = board[id];

    int x = boardOffsetX + (cache[1] * 8 - cache[3]) * 3;
    int y = boardOffsetY - ((cache[2] + 1) * 8 - cache[4]) * 3;

    int type = cache[0];

    int bonus[] = bonusTable[type];
    SpriteNode coin = renderer.sprites[itemSprite];
    coin.x = x;
    coin.y = y;
    coin.action = bonus[0];
    coin.direction = bonus[1];
    coin.frame = bonus[2];
    // The shared item sprite keeps this draw mode for later draws.
    coin.drawMode = 1;

    renderer.drawSprite(itemSprite);
  }

  private void placeIcon(int id) {
    int cache[] = board[id];

    int x = boardOffsetX + (cache[1] * 8 - cache[3]) * 3;
    int y = boardOffsetY - ((cache[2] + 1) * 8 - cache[4]) * 3;

    int ship = cache[8];
    SpriteNode shipActor = renderer.sprites[ship];
    shipActor.x = x;
    shipActor.y = y;
    int kind = cache[7];

    // Types 19 to 26 map to frames 0 to 7.
    shipActor.frame = cache[0] - 19;

    switch(kind) {
      // Kind 1 takes its action from the owning player's state; the other kinds use fixed actions.
      case 1:
        {
        int player = getPlayerBasedOnCacheIndex(id);

        switch(players[player][1]) {
          case 0:
            shipActor.action = 1;
            renderer.drawSprite(ship);
            return;
          case 1:
            shipActor.action = 3;
            renderer.drawSprite(ship);
            return;
          case 2:
            shipActor.action = 2;
            renderer.drawSprite(ship);
            return;
          default:
            renderer.drawSprite(ship);
            return;
        }
        }
      case 3:
      case 8:
        shipActor.action = 0;
        break;
      case 4:
      case 9:
        shipActor.action = 1;
        break;
      case 5:
      case 10:
        shipActor.action = 2;
        break;
      case 6:
      case 11:
        shipActor.action = 3;
        break;
      case 7:
      case 12:
        shipActor.action = 4;
        break;
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
        shipActor.action = 0;
        break;
      default:
        shipActor.action = 3;
        break;
    }
    renderer.drawSprite(ship);
  }
}
