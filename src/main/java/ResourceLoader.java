import javax.microedition.lcdui.Image;

/**
 * Background thread that runs the work for the game's pending state. It then resets the loader
 * flags and switches the game to that pending state.
 */
class ResourceLoader extends Thread {

    private final StackAttack4 game;

     ResourceLoader( StackAttack4 game) {
        this.game = game;
    }

    public void run() {
        // A case that shows its own screen must not start another loader.
        game.loaded = false;
        // Pending states without a case here go straight to the common tail below.
        switch (game.flagScreen) {
            case 23:
                game.connection.setState(65794);
                break;
            case 27:
                game.connection.setState(1048833);
                break;
            case 802:
                try {
                    // The status must be read on the same connection right after the query.
                    game.checksum.query(game.configValue);
                    int dataVersion = game.checksum.readStatus();
                    // Only a negative status shows the message built from texts 80 and 81. Zero
                    // and positive values fall through.
                    if (dataVersion != 0 && dataVersion < 0) {
                        game.showScreenWithArgs(game.entryCount, StackAttack4.getString2(80), StackAttack4.getString2(81));
                        break;
                    }
                } catch (Exception ignored) {
                    // The common tail still runs after this, and keeps the screen shown here.
                    game.changeScreen(game.entryCount);
                }
                break;
            case 806:
                // An empty account field skips the query, and the state does not change here.
                if (game.entries[0].length() != 0) {
                    game.checksum.query(game.entries[0]);
                    int result = game.checksum.readCode();
                    // Positive result: read a free name for screen 800 to offer and go to 805.
                    // Zero: read the account key, then the account name, persist the name (800
                    // prefills it), and go to 801. Negative: go to 804. The reads keep this order.
                    if (result > 0) {
                        game.inputText = game.checksum.readString();
                        game.changeScreen(805);
                    } else if (result == 0) {
                        game.entries[0] = game.checksum.readString();
                        game.inputText = game.checksum.readString();
                        // The name's bytes use the platform default encoding and are stored in
                        // record 80.
                        game.writeStore(game.inputText.getBytes(), 80);
                        game.changeScreen(801);
                    } else if (result < 0) {
                        game.changeScreen(804);
                    }
                }
                break;
            case 906:
                // Mode 1 takes field 0 as the recipient. Any other mode writes it to composer
                // field 0.
                if (game.controller.getMode() == 1) {
                    game.controller.setRecipient(game.messageLines[0]);
                } else {
                    game.controller.setField(0, game.messageLines[0]);
                }
                if (game.messageLines[1].length() > 0) {
                    game.controller.setField(2, game.messageLines[1]);
                }
                // Field 3 text is added before field 2 text. Empty fields are skipped.
                if (game.messageLines[3].length() > 0) {
                    game.controller.addLine(game.messageLines[3]);
                }
                if (game.messageLines[2].length() > 0) {
                    game.controller.addLine(game.messageLines[2]);
                }
                game.controller.send();
                break;
            case 11: // Load game resources
                // The do/while(false) only lets break leave the loading block early.
                do {
                    game.loaded = true;
                    // Both players' column 1 values are saved and restored around the resets. The
                    // sprite frames and nodes below depend on them.
                    int modeA = game.players[0][1];
                    int modeB = game.players[1][1];
                    game.initBoard();
                    game.resetGrids();
                    game.players[0][1] = modeA;
                    game.players[1][1] = modeB;

                    game.activePlayer = 0;
                    game.score = 0;
                    // Mode 2 keeps lastTick across reloads in this path.
                    if (game.difficulty != 2) {
                        game.lastTick = 0;
                    }

                    // With neither flag bit set, the level comes from the mode: "/m.p" for modes
                    // other than 1, loadLastLevel for mode 1 at level 10, spawnInitialPieces otherwise.
                    // With either bit set, mode 0 loads "/s.p", mode 1 loads a level, and mode 2
                    // resets the round.
                    if ((game.flags2 & 0x10000) == 0 && (game.flags2 & 0x100000) == 0) {
                        if (game.difficulty != 1) {
                            game.loadData("/m.p", game.levelData, true);
                        } else if (game.bonusTimer == 10) {
                            game.loadLastLevel();
                        } else {
                            game.spawnInitialPieces();
                        }
                    } else if (game.difficulty == 0) {
                        game.loadData("/s.p", game.levelData, true);
                    } else if (game.difficulty == 1) {
                        game.spawnInitialPieces();
                    } else if (game.difficulty == 2) {
                        game.players[0][0] = -1;
                        game.spawnEdgePiece();
                        game.slotCount = 0;
                        game.players[1][2] = 1;
                        game.lastTick = 0;

                    }

                    // All previous sets and nodes are released, and their ids set to -1, before
                    // any new image loads, so old and new graphics are never held at once.
                    System.gc();
                    game.renderer.releaseSet(game.actorIds[0]);
                    game.actorIds[0] = -1;
                    game.renderer.releaseNode(game.shotIds[0]);
                    game.shotIds[0] = -1;
                    game.renderer.releaseSet(game.actorIds[5]);
                    game.actorIds[5] = -1;
                    game.renderer.releaseNode(game.lastUnit);
                    game.lastUnit = -1;
                    game.renderer.releaseSet(game.actorIds[1]);
                    game.actorIds[1] = -1;
                    game.renderer.releaseNode(game.hitCount);
                    game.hitCount = -1;
                    game.renderer.releaseNode(game.helperId);
                    game.helperId = -1;
                    game.renderer.releaseSet(game.actorIds[2]);
                    game.actorIds[2] = -1;
                    game.renderer.releaseSet(game.actorIds[3]);
                    game.actorIds[3] = -1;
                    game.renderer.releaseNode(game.hudIds[0]);
                    game.hudIds[0] = -1;
                    game.renderer.releaseNode(game.hudIds[1]);
                    game.hudIds[1] = -1;
                    game.renderer.releaseNode(game.hudIds[2]);
                    game.hudIds[2] = -1;
                    game.renderer.releaseNode(game.hudIds[3]);
                    game.hudIds[3] = -1;
                    game.renderer.releaseSet(game.actorIds[7]);
                    game.actorIds[7] = -1;
                    game.renderer.releaseNode(game.hudIds[4]);
                    game.hudIds[4] = -1;
                    game.renderer.releaseNode(game.hudIds[5]);
                    game.hudIds[5] = -1;
                    game.renderer.releaseSet(game.actorIds[4]);
                    game.actorIds[4] = -1;
                    game.renderer.releaseNode(game.hudIds[6]);
                    game.hudIds[6] = -1;
                    game.renderer.releaseSet(game.actorIds[9]);
                    game.actorIds[9] = -1;
                    game.renderer.releaseNode(game.hudIds[8]);
                    game.hudIds[8] = -1;
                    game.renderer.releaseSet(game.enemyIds[0]);
                    game.enemyIds[0] = -1;
                    game.renderer.releaseNode(game.costs[0]);
                    game.costs[0] = -1;
                    game.renderer.releaseSet(game.enemyIds[1]);
                    game.enemyIds[1] = -1;
                    game.renderer.releaseNode(game.costs[1]);
                    game.costs[1] = -1;
                    game.renderer.releaseSet(game.enemyIds[2]);
                    game.enemyIds[2] = -1;
                    game.renderer.releaseNode(game.costs[2]);
                    game.costs[2] = -1;
                    game.renderer.releaseSet(game.enemyIds[3]);
                    game.enemyIds[3] = -1;
                    game.renderer.releaseNode(game.costs[3]);
                    game.costs[3] = -1;
                    game.renderer.releaseSet(game.enemyIds[5]);
                    game.enemyIds[5] = -1;
                    game.renderer.releaseNode(game.costs[4]);
                    game.costs[4] = -1;
                    game.renderer.releaseNode(game.costs[5]);
                    game.costs[5] = -1;
                    game.renderer.releaseSet(game.enemyIds[6]);
                    game.renderer.releaseNode(game.costs[6]);
                    game.costs[6] = -1;
                    game.renderer.releaseSet(game.enemyIds[7]);
                    game.enemyIds[7] = -1;
                    game.renderer.releaseNode(game.costs[7]);
                    game.costs[7] = -1;
                    System.gc();

                    // Assigned null and never read.
                    int[][] spriteRef = (int[][]) null;
                    SpriteSet spriteDef = new SpriteSet();
                    game.renderer.initSet(spriteDef, 0, 3);
                    // Only the images for modes actually used by a player are loaded. The frame
                    // index equals the mode value, which the player nodes below use as node.action.
                    if (game.players[0][1] == 0 || game.players[1][1] == 0) {
                        game.renderer.addFrame(spriteDef, 0, 0, 1,
                                game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 14));
                    }
                    if (game.players[0][1] == 1 || game.players[1][1] == 1) {
                        game.renderer.addFrame(spriteDef, 1, 1, 0,
                                game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 12));
                    }
                    if (game.players[0][1] == 2 || game.players[1][1] == 2) {
                        game.renderer.addFrame(spriteDef, 2, 2, 0,
                                game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 13));
                    }

                    int[][] spriteRef1 = new int[][]{{0, 7, 1, 3}, {0, 3, 2, 1}, {0, 3, 2, 1}, {0, 3, 2, 2}, {0, 7, 1, 1}};
                    game.renderer.setAnimations(spriteDef, spriteRef1);
                    game.renderer.buildSet(spriteDef);
                    // Both player nodes share set 0 and pick their frame from their own mode.
                    game.actorIds[0] = game.renderer.addSet(spriteDef);
                    SpriteNode node = game.renderer.createNode();
                    node.setId = game.actorIds[0];
                    node.action = game.players[0][1];
                    node.flags |= 1;
                    node.flags |= 4;
                    game.shotIds[0] = game.renderer.addNode(node);
                    node = game.renderer.createNode();
                    node.setId = game.actorIds[0];
                    node.action = game.players[1][1];
                    node.flags |= 1;
                    node.flags |= 4;
                    game.shotIds[1] = game.renderer.addNode(node);
                    SpriteSet spriteDef1 = new SpriteSet();
                    game.renderer.initSet(spriteDef1, 0, 1);
                    game.renderer.addFrame(spriteDef1, 0, 5, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 15));
                    int[][] spriteRef2 = new int[][]{{0, 2, 1, 1}};
                    game.renderer.setAnimations(spriteDef1, spriteRef2);
                    game.renderer.buildSet(spriteDef1);
                    game.actorIds[5] = game.renderer.addSet(spriteDef1);
                    node = game.renderer.createNode();
                    node.setId = game.actorIds[5];
                    node.y = 49;
                    node.flags |= 1;
                    node.flags |= 4;
                    game.lastUnit = game.renderer.addNode(node);
                    // The counter set holds 17 frames, indexed 0 to 16.
                    SpriteSet spriteDef2 = new SpriteSet();
                    game.renderer.initSet(spriteDef2, 0, 17);
                    game.renderer.addFrame(spriteDef2, 0, 0, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 34));
                    game.renderer.addFrame(spriteDef2, 1, 1, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 16));
                    game.renderer.addFrame(spriteDef2, 2, 2, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 17));
                    game.renderer.addFrame(spriteDef2, 3, 3, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 18));
                    game.renderer.addFrame(spriteDef2, 4, 4, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 19));
                    game.renderer.addFrame(spriteDef2, 5, 5, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 20));
                    game.renderer.addFrame(spriteDef2, 6, 6, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 2));
                    game.renderer.addFrame(spriteDef2, 7, 7, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 3));
                    game.renderer.addFrame(spriteDef2, 8, 8, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 4));
                    game.renderer.addFrame(spriteDef2, 9, 9, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 5));
                    game.renderer.addFrame(spriteDef2, 10, 10, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 6));
                    game.renderer.addFrame(spriteDef2, 11, 11, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 36));
                    game.renderer.addFrame(spriteDef2, 12, 12, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 37));
                    game.renderer.addFrame(spriteDef2, 13, 13, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 38));
                    game.renderer.addFrame(spriteDef2, 14, 14, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 39));
                    game.renderer.addFrame(spriteDef2, 15, 15, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 40));
                    game.renderer.addFrame(spriteDef2, 16, 16, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 41));
                    int[][] spriteRef3 = new int[][]{{0, 1, 1, 1}};
                    game.renderer.setAnimations(spriteDef2, spriteRef3);
                    game.renderer.buildSet(spriteDef2);
                    game.actorIds[1] = game.renderer.addSet(spriteDef2);
                    node = game.renderer.createNode();
                    node.setId = game.actorIds[1];
                    // The counter node and the spare counter node share actorIds[1]. The spare node
                    // gets no flags.
                    node.y = 80;
                    node.flags |= 1;
                    node.flags |= 4;
                    game.hitCount = game.renderer.addNode(node);
                    node = game.renderer.createNode();
                    node.setId = game.actorIds[1];
                    game.helperId = game.renderer.addNode(node);
                    SpriteSet spriteDef3 = new SpriteSet();
                    game.renderer.initSet(spriteDef3, 0, 5);
                    game.renderer.addFrame(spriteDef3, 0, 51, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 22));
                    game.renderer.addFrame(spriteDef3, 1, 52, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 23));
                    game.renderer.addFrame(spriteDef3, 2, 53, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 24));
                    game.renderer.addFrame(spriteDef3, 3, 54, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 25));
                    game.renderer.addFrame(spriteDef3, 4, 55, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 26));
                    int[][] spriteRef4 = new int[][]{{0, 4, 1, 2}};
                    game.renderer.setAnimations(spriteDef3, spriteRef4);
                    game.renderer.buildSet(spriteDef3);
                    // No node is created for actorIds[2] here, except for the cells of a continued
                    // game that were being removed: their nodes went with the quit game.
                    game.actorIds[2]=game.renderer.addSet(spriteDef3);
                    for (int i = 0; i < game.cells.length; i++)
                        if (game.cells[i][0] >= 19 && game.cells[i][0] < 27)
                            game.cells[i][8] = game.createSprite(i);
                    SpriteSet spriteDef4=new SpriteSet();
                    game.renderer.initSet(spriteDef4,0,4);
                    Image img =game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(),"i.p",1);
                    game.renderer.addFrame(spriteDef4,0,1,0,img);
                    int[][]spriteRef5=new int[][]{{0,1,1,1}};
                    game.renderer.setAnimations(spriteDef4,spriteRef5);
                    game.renderer.buildSet(spriteDef4);
                    game.actorIds[3]=game.renderer.addSet(spriteDef4);
                    node=game.renderer.createNode();
                    node.setId=game.actorIds[3];
                    node.x=0;
                    node.y=game.hudTop;
                    node.flags|=1;
                    game.hudIds[0]=game.renderer.addNode(node);
                    SpriteSet spriteDef5=new SpriteSet();
                    game.renderer.initSet(spriteDef5,0,2);
                    game.renderer.addFrame(spriteDef5,0,14,0,game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(),"i.p",43));
                    game.renderer.addFrame(spriteDef5,1,15,0,game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(),"i.p",44));
                    int[][] spriteRef6=new int[][]{{0,1,1,1}};
                    game.renderer.setAnimations(spriteDef5,spriteRef6);
                    game.renderer.buildSet(spriteDef5);
                    game.actorIds[7]=game.renderer.addSet(spriteDef5);
                    node=game.renderer.createNode();
                    node.setId=game.actorIds[7];
                    node.action=0;
                    // Bottom-aligned: y = boardRight - set height, for example 320 - 8 = 312.
                    node.y=game.boardRight-game.renderer.getHeight(spriteDef5);
                    node.flags|=1;
                    node.flags|=4;
                    game.hudIds[4]=game.renderer.addNode(node);
                    node=game.renderer.createNode();
                    node.setId=game.actorIds[7];
                    // The second node is also right-aligned: x = boardBottom (the level width) - set width.
                    node.x=game.boardBottom-game.renderer.getWidth(spriteDef5);
                    node.y=game.boardRight-game.renderer.getHeight(spriteDef5);
                    node.action=1;
                    node.flags|=1;
                    node.flags|=4;
                    game.hudIds[5]=game.renderer.addNode(node);
                    SpriteSet spriteDef6=new SpriteSet();
                    game.renderer.initSet(spriteDef6,0,1);
                    game.renderer.addFrame(spriteDef6,0,12,0,game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(),"i.p",35));
                    int[][] spriteRef7=new int[][]{{0,1,1,1}};
                    game.renderer.setAnimations(spriteDef6,spriteRef7);
                    game.renderer.buildSet(spriteDef6);
                    game.actorIds[4]=game.renderer.addSet(spriteDef6);
                    node=game.renderer.createNode();
                    node.setId=game.actorIds[4];
                    node.x=0;
                    node.y=41;
                    node.flags|=1;
                    node.flags|=4;
                    game.hudIds[6]=game.renderer.addNode(node);
                    SpriteSet spriteDef7=new SpriteSet();
                    game.renderer.initSet(spriteDef7,0,1);
                    game.renderer.addFrame(spriteDef7,0,17,0,game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(),"i.p",0));
                    int[][] spriteRef8=new int[][]{{0,1,1,1}};
                    game.renderer.setAnimations(spriteDef7,spriteRef8);
                    game.renderer.buildSet(spriteDef7);
                    game.actorIds[9]=game.renderer.addSet(spriteDef7);
                    node=game.renderer.createNode();
                    node.setId=game.actorIds[9];
                    node.flags|=1;
                    node.flags|=4;
                    game.hudIds[8]=game.renderer.addNode(node);
                    SpriteSet spriteDef8=new SpriteSet();
                    game.renderer.initSet(spriteDef8,0,1);
                    // The overlay sets load from the root folder, not currentTheme, so they look the
                    // same in every theme.
                    game.renderer.addFrame(spriteDef8,0,8,0,game.loadImage("/","i.p",9));
                    int[][] spriteRef9=new int[][]{{0,11,1,1}};
                    game.renderer.setAnimations(spriteDef8,spriteRef9);
                    game.renderer.buildSet(spriteDef8);
                    game.enemyIds[0]=game.renderer.addSet(spriteDef8);
                    node=game.renderer.createNode();
                    node.setId=game.enemyIds[0];
                    node.y=11;
                    game.costs[0]=game.renderer.addNode(node);
                    SpriteSet spriteDef9=new SpriteSet();
                    game.renderer.initSet(spriteDef9,0,1);
                    game.renderer.addFrame(spriteDef9,0,10,0,game.loadImage("/","i.p",12));
                    int[][] spriteRef10=new int[][]{{0,2,1,1}};
                    game.renderer.setAnimations(spriteDef9,spriteRef10);
                    game.renderer.buildSet(spriteDef9);
                    game.enemyIds[1]=game.renderer.addSet(spriteDef9);
                    node=game.renderer.createNode();
                    node.setId=game.enemyIds[1];
                    node.y=0;
                    game.costs[1]=game.renderer.addNode(node);
                    SpriteSet spriteDef10=new SpriteSet();
                    game.renderer.initSet(spriteDef10,0,1);
                    game.renderer.addFrame(spriteDef10,0,11,0,game.loadImage("/","i.p",14));
                    int[][] spriteRef11=new int[][]{{0,3,1,1}};
                    game.renderer.setAnimations(spriteDef10,spriteRef11);
                    game.renderer.buildSet(spriteDef10);
                    game.enemyIds[2]=game.renderer.addSet(spriteDef10);
                    node=game.renderer.createNode();
                    node.setId=game.enemyIds[2];
                    node.y=0;
                    game.costs[2]=game.renderer.addNode(node);
                    SpriteSet spriteDef11=new SpriteSet();
                    game.renderer.initSet(spriteDef11,0,1);
                    game.renderer.addFrame(spriteDef11,0,9,0,game.loadImage("/","i.p",13));
                    int[][] spriteRef12=new int[][]{{0,1,1,1}};
                    game.renderer.setAnimations(spriteDef11,spriteRef12);
                    game.renderer.buildSet(spriteDef11);
                    game.enemyIds[3]=game.renderer.addSet(spriteDef11);
                    node=game.renderer.createNode();
                    node.setId=game.enemyIds[3];
                    game.costs[3]=game.renderer.addNode(node);
                    SpriteSet spriteDef12=new SpriteSet();
                    game.renderer.initSet(spriteDef12,0,1);
                    game.renderer.addFrame(spriteDef12,0,15,0,game.loadImage("/","i.p",11));
                    int[][] spriteRef13=new int[][]{{0,5,1,3}};
                    game.renderer.setAnimations(spriteDef12,spriteRef13);
                    game.renderer.buildSet(spriteDef12);
                    game.enemyIds[5]=game.renderer.addSet(spriteDef12);
                    node=game.renderer.createNode();
                    node.setId=game.enemyIds[5];
                    // Centred on the fixed point (120,160) of the screen. For
                    // example, width 40 and height 30 give x 100 and y 145.
                    node.x=120-game.renderer.getWidth(game.renderer.sets[game.enemyIds[5]])/2;
                    node.y=160-game.renderer.getHeight(game.renderer.sets[game.enemyIds[5]])/2;
                    node.layer=15;
                    game.costs[4]=game.renderer.addNode(node);
                    // Overlay node 5 reuses the counter set, so only its node is released
                    // separately on the next load.
                    int fuelSpriteIdx=game.actorIds[1];
                    node=game.renderer.createNode();
                    node.setId=fuelSpriteIdx;
                    node.x=8;
                    node.y=17;
                    game.costs[5]=game.renderer.addNode(node);
                    SpriteSet spriteDef13=new SpriteSet();
                    game.renderer.initSet(spriteDef13,0,1);
                    game.renderer.addFrame(spriteDef13,0,17,0,game.loadImage("/","i.p",8));
                    int[][] spriteRef14=new int[][]{{0,4,1,2}};
                    game.renderer.setAnimations(spriteDef13,spriteRef14);
                    game.renderer.buildSet(spriteDef13);
                    game.enemyIds[6]=game.renderer.addSet(spriteDef13);
                    node=game.renderer.createNode();
                    node.setId=game.enemyIds[6];
                    // Centred horizontally on x 120 at a fixed y of 30.
                    node.x=120-game.renderer.getWidth(game.renderer.sets[game.enemyIds[6]])/2;
                    node.y=30;
                    node.layer=8;
                    game.costs[6]=game.renderer.addNode(node);
                    SpriteSet spriteDef14=new SpriteSet();
                    game.renderer.initSet(spriteDef14,0,1);
                    game.renderer.addFrame(spriteDef14,0,16,0,game.loadImage("/","i.p",15));
                    int[][] spriteRef15=new int[][]{{0,10,1,1}};
                    game.renderer.setAnimations(spriteDef14,spriteRef15);
                    game.renderer.buildSet(spriteDef14);
                    game.enemyIds[7]=game.renderer.addSet(spriteDef14);
                    node=game.renderer.createNode();
                    node.setId=game.enemyIds[7];
                    node.y=11;
                    game.costs[7]=game.renderer.addNode(node);
                    game.layoutHud();
                    game.renderer.setFrameDelay(25);
                    System.gc();
                    // Runs before active is set, so the game never draws while loading is
                    // still unfinished.
                    game.clearBuffer();
                    if (game.difficulty==2){
                        // Mode 2 waits 4000 ms for its first piece on every load.
                        game.timeLimit=4000;
                        game.nextBonusTime=game.timeLimit;
                    }
                    game.active=true;
                    // Without either flag bit set, loading ends here. Otherwise the host is told
                    // and the game state changes to 5.
                    if ((game.flags2 & 0x100000)==0 && (game.flags2 & 0x10000)==0){
                        break;
                    }
                    game.connection.sendPacket(0,game.connection.localId,1012,0,null);
                    game.openScreen(5);
                    // Only the 0x10000 bit (a joined phone) plays player 1.
                    if ((game.flags2 & 0x10000)!=0){
                        game.activePlayer=1;
                    }
                    break;



                }
                while (false);

        }

        // Common tail for every case. It marks the loader done, clears the busy flag, and stops
        // the view's redraw loop.
        game.loaderState=2;
        game.loaded=false;
        game.canvas.redraw=false;
        game.canvas.running=false;
        // The pending state is read before it is cleared to -1, so the switch uses the value this
        // run handled. A case that already showed its own screen (806, a failed 802) keeps it.
        if (game.current == game.canvas)
            game.changeScreen(game.flagScreen);
        game.flagScreen=-1;
    }
}
