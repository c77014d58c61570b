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
        // Pending states without a case here go straight to the common tail below.
        switch (StackAttack4.getPendingState(game)) {
            case 23:
                game.ui.handle(65794);
                break;
            case 27:
                game.ui.handle(1048833);
                break;
            case 802:
                try {
                    // The status must be read on the same connection right after the query.
                    StackAttack4.getConnection(game).query(game.requestData);
                    int dataVersion = StackAttack4.getConnection(game).readStatus();
                    // Only a negative status shows the message built from texts 80 and 81. Zero
                    // and positive values fall through.
                    if (dataVersion != 0 && dataVersion < 0) {
                        game.showMessage(StackAttack4.getReturnState(game), StackAttack4.getText(80), StackAttack4.getText(81));
                        break;
                    }
                } catch (Exception ignored) {
                    // The common tail still runs after this and sets the pending state.
                    game.setState(StackAttack4.getReturnState(game));
                }
                break;
            case 806:
                // An empty account field skips the query, and the state does not change here.
                if (game.accountFields[0].length() != 0) {
                    StackAttack4.getConnection(game).query(game.accountFields[0]);
                    int result = StackAttack4.getConnection(game).readCode();
                    // Positive result: read the session key and go to 805. Zero: read the account
                    // field, then the session key, persist the key, and go to 801. Negative: go to
                    // 804. The reads must keep this order.
                    if (result > 0) {
                        game.sessionKey = StackAttack4.getConnection(game).readString();
                        game.setState(805);
                    } else if (result == 0) {
                        game.accountFields[0] = StackAttack4.getConnection(game).readString();
                        game.sessionKey = StackAttack4.getConnection(game).readString();
                        // The key's bytes use the platform default encoding and are stored in
                        // record 80.
                        StackAttack4.storeRecord(game, game.sessionKey.getBytes(), 80);
                        game.setState(801);
                    } else if (result < 0) {
                        game.setState(804);
                    }
                }
                break;
            case 906:
                // Mode 1 takes field 0 as the recipient. Any other mode writes it to composer
                // field 0.
                if (game.composer.getMode() == 1) {
                    game.composer.setRecipient(game.messageFields[0]);
                } else {
                    game.composer.setField(0, game.messageFields[0]);
                }
                if (game.messageFields[1].length() > 0) {
                    game.composer.setField(2, game.messageFields[1]);
                }
                // Field 3 text is added before field 2 text. Empty fields are skipped.
                if (game.messageFields[3].length() > 0) {
                    game.composer.addText(game.messageFields[3]);
                }
                if (game.messageFields[2].length() > 0) {
                    game.composer.addText(game.messageFields[2]);
                }
                game.composer.send();
                break;
            case 11: // Load game resources
                // The do/while(false) only lets break leave the loading block early.
                do {
                    game.loadingResources = true;
                    // Both players' column 1 values are saved and restored around the resets. The
                    // sprite frames and nodes below depend on them.
                    int modeA = game.playerState[0][1];
                    int modeB = game.playerState[1][1];
                    game.resetPlayers();
                    game.resetBoard();
                    game.playerState[0][1] = modeA;
                    game.playerState[1][1] = modeB;

                    game.phase = 0;
                    game.elapsedTime = 0;
                    // Mode 2 keeps totalTime across reloads in this path.
                    if (game.gameMode != 2) {
                        game.totalTime = 0;
                    }

                    // With neither flag bit set, the level comes from the mode: "/m.p" for modes
                    // other than 1, loadLastLevel for mode 1 at level 10, loadLevel otherwise.
                    // With either bit set, mode 0 loads "/s.p", mode 1 loads a level, and mode 2
                    // resets the round.
                    if ((game.flags & 0x10000) == 0 && (game.flags & 0x100000) == 0) {
                        if (game.gameMode != 1) {
                            game.loadData("/m.p", game.levelData, true);
                        } else if (game.level == 10) {
                            game.loadLastLevel();
                        } else {
                            game.loadLevel();
                        }
                    } else if (game.gameMode == 0) {
                        game.loadData("/s.p", game.levelData, true);
                    } else if (game.gameMode == 1) {
                        game.loadLevel();
                    } else if (game.gameMode == 2) {
                        game.playerState[0][0] = -1;
                        StackAttack4.resetRound(game);
                        game.moveCount = 0;
                        game.playerState[1][2] = 1;
                        game.totalTime = 0;

                    }

                    // All previous sets and nodes are released, and their ids set to -1, before
                    // any new image loads, so old and new graphics are never held at once.
                    System.gc();
                    game.sprites.releaseSet(game.setIds[0]);
                    game.setIds[0] = -1;
                    game.sprites.releaseNode(game.playerNodeIds[0]);
                    game.playerNodeIds[0] = -1;
                    game.sprites.releaseSet(game.setIds[5]);
                    game.setIds[5] = -1;
                    game.sprites.releaseNode(game.bannerNodeId);
                    game.bannerNodeId = -1;
                    game.sprites.releaseSet(game.setIds[1]);
                    game.setIds[1] = -1;
                    game.sprites.releaseNode(game.counterNodeId);
                    game.counterNodeId = -1;
                    game.sprites.releaseNode(game.spareCounterNodeId);
                    game.spareCounterNodeId = -1;
                    game.sprites.releaseSet(game.setIds[2]);
                    game.setIds[2] = -1;
                    game.sprites.releaseSet(game.setIds[3]);
                    game.setIds[3] = -1;
                    game.sprites.releaseNode(game.hudNodeIds[0]);
                    game.hudNodeIds[0] = -1;
                    game.sprites.releaseNode(game.hudNodeIds[1]);
                    game.hudNodeIds[1] = -1;
                    game.sprites.releaseNode(game.hudNodeIds[2]);
                    game.hudNodeIds[2] = -1;
                    game.sprites.releaseNode(game.hudNodeIds[3]);
                    game.hudNodeIds[3] = -1;
                    game.sprites.releaseSet(game.setIds[7]);
                    game.setIds[7] = -1;
                    game.sprites.releaseNode(game.hudNodeIds[4]);
                    game.hudNodeIds[4] = -1;
                    game.sprites.releaseNode(game.hudNodeIds[5]);
                    game.hudNodeIds[5] = -1;
                    game.sprites.releaseSet(game.setIds[4]);
                    game.setIds[4] = -1;
                    game.sprites.releaseNode(game.hudNodeIds[6]);
                    game.hudNodeIds[6] = -1;
                    game.sprites.releaseSet(game.setIds[9]);
                    game.setIds[9] = -1;
                    game.sprites.releaseNode(game.hudNodeIds[8]);
                    game.hudNodeIds[8] = -1;
                    game.sprites.releaseSet(game.overlaySetIds[0]);
                    game.overlaySetIds[0] = -1;
                    game.sprites.releaseNode(game.overlayNodeIds[0]);
                    game.overlayNodeIds[0] = -1;
                    game.sprites.releaseSet(game.overlaySetIds[1]);
                    game.overlaySetIds[1] = -1;
                    game.sprites.releaseNode(game.overlayNodeIds[1]);
                    game.overlayNodeIds[1] = -1;
                    game.sprites.releaseSet(game.overlaySetIds[2]);
                    game.overlaySetIds[2] = -1;
                    game.sprites.releaseNode(game.overlayNodeIds[2]);
                    game.overlayNodeIds[2] = -1;
                    game.sprites.releaseSet(game.overlaySetIds[3]);
                    game.overlaySetIds[3] = -1;
                    game.sprites.releaseNode(game.overlayNodeIds[3]);
                    game.overlayNodeIds[3] = -1;
                    game.sprites.releaseSet(game.overlaySetIds[5]);
                    game.overlaySetIds[5] = -1;
                    game.sprites.releaseNode(game.overlayNodeIds[4]);
                    game.overlayNodeIds[4] = -1;
                    game.sprites.releaseNode(game.overlayNodeIds[5]);
                    game.overlayNodeIds[5] = -1;
                    game.sprites.releaseSet(game.overlaySetIds[6]);
                    game.sprites.releaseNode(game.overlayNodeIds[6]);
                    game.overlayNodeIds[6] = -1;
                    game.sprites.releaseSet(game.overlaySetIds[7]);
                    game.overlaySetIds[7] = -1;
                    game.sprites.releaseNode(game.overlayNodeIds[7]);
                    game.overlayNodeIds[7] = -1;
                    System.gc();

                    // Assigned null and never read.
                    int[][] spriteRef = (int[][]) null;
                    SpriteSet spriteDef = new SpriteSet();
                    game.sprites.initSet(spriteDef, 0, 3);
                    // Only the images for modes actually used by a player are loaded. The frame
                    // index equals the mode value, which the player nodes below use as node.frame.
                    if (game.playerState[0][1] == 0 || game.playerState[1][1] == 0) {
                        game.sprites.addFrame(spriteDef, 0, 0, 1,
                                game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 14));
                    }
                    if (game.playerState[0][1] == 1 || game.playerState[1][1] == 1) {
                        game.sprites.addFrame(spriteDef, 1, 1, 0,
                                game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 12));
                    }
                    if (game.playerState[0][1] == 2 || game.playerState[1][1] == 2) {
                        game.sprites.addFrame(spriteDef, 2, 2, 0,
                                game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 13));
                    }

                    int[][] spriteRef1 = new int[][]{{0, 7, 1, 3}, {0, 3, 2, 1}, {0, 3, 2, 1}, {0, 3, 2, 2}, {0, 7, 1, 1}};
                    game.sprites.setAnimations(spriteDef, spriteRef1);
                    game.sprites.buildSet(spriteDef);
                    // Both player nodes share set 0 and pick their frame from their own mode.
                    game.setIds[0] = game.sprites.addSet(spriteDef);
                    SpriteNode node = game.sprites.createNode();
                    node.setId = game.setIds[0];
                    node.frame = game.playerState[0][1];
                    node.flags |= 1;
                    node.flags |= 4;
                    game.playerNodeIds[0] = game.sprites.addNode(node);
                    node = game.sprites.createNode();
                    node.setId = game.setIds[0];
                    node.frame = game.playerState[1][1];
                    node.flags |= 1;
                    node.flags |= 4;
                    game.playerNodeIds[1] = game.sprites.addNode(node);
                    SpriteSet spriteDef1 = new SpriteSet();
                    game.sprites.initSet(spriteDef1, 0, 1);
                    game.sprites.addFrame(spriteDef1, 0, 5, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 15));
                    int[][] spriteRef2 = new int[][]{{0, 2, 1, 1}};
                    game.sprites.setAnimations(spriteDef1, spriteRef2);
                    game.sprites.buildSet(spriteDef1);
                    game.setIds[5] = game.sprites.addSet(spriteDef1);
                    node = game.sprites.createNode();
                    node.setId = game.setIds[5];
                    node.y = 49;
                    node.flags |= 1;
                    node.flags |= 4;
                    game.bannerNodeId = game.sprites.addNode(node);
                    // The counter set holds 17 frames, indexed 0 to 16.
                    SpriteSet spriteDef2 = new SpriteSet();
                    game.sprites.initSet(spriteDef2, 0, 17);
                    game.sprites.addFrame(spriteDef2, 0, 0, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 34));
                    game.sprites.addFrame(spriteDef2, 1, 1, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 16));
                    game.sprites.addFrame(spriteDef2, 2, 2, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 17));
                    game.sprites.addFrame(spriteDef2, 3, 3, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 18));
                    game.sprites.addFrame(spriteDef2, 4, 4, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 19));
                    game.sprites.addFrame(spriteDef2, 5, 5, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 20));
                    game.sprites.addFrame(spriteDef2, 6, 6, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 2));
                    game.sprites.addFrame(spriteDef2, 7, 7, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 3));
                    game.sprites.addFrame(spriteDef2, 8, 8, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 4));
                    game.sprites.addFrame(spriteDef2, 9, 9, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 5));
                    game.sprites.addFrame(spriteDef2, 10, 10, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 6));
                    game.sprites.addFrame(spriteDef2, 11, 11, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 36));
                    game.sprites.addFrame(spriteDef2, 12, 12, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 37));
                    game.sprites.addFrame(spriteDef2, 13, 13, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 38));
                    game.sprites.addFrame(spriteDef2, 14, 14, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 39));
                    game.sprites.addFrame(spriteDef2, 15, 15, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 40));
                    game.sprites.addFrame(spriteDef2, 16, 16, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 41));
                    int[][] spriteRef3 = new int[][]{{0, 1, 1, 1}};
                    game.sprites.setAnimations(spriteDef2, spriteRef3);
                    game.sprites.buildSet(spriteDef2);
                    game.setIds[1] = game.sprites.addSet(spriteDef2);
                    node = game.sprites.createNode();
                    node.setId = game.setIds[1];
                    // The counter node and the spare counter node share setIds[1]. The spare node
                    // gets no flags.
                    node.y = 80;
                    node.flags |= 1;
                    node.flags |= 4;
                    game.counterNodeId = game.sprites.addNode(node);
                    node = game.sprites.createNode();
                    node.setId = game.setIds[1];
                    game.spareCounterNodeId = game.sprites.addNode(node);
                    SpriteSet spriteDef3 = new SpriteSet();
                    game.sprites.initSet(spriteDef3, 0, 5);
                    game.sprites.addFrame(spriteDef3, 0, 51, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 22));
                    game.sprites.addFrame(spriteDef3, 1, 52, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 23));
                    game.sprites.addFrame(spriteDef3, 2, 53, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 24));
                    game.sprites.addFrame(spriteDef3, 3, 54, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 25));
                    game.sprites.addFrame(spriteDef3, 4, 55, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(), "i.p", 26));
                    int[][] spriteRef4 = new int[][]{{0, 4, 1, 2}};
                    game.sprites.setAnimations(spriteDef3, spriteRef4);
                    game.sprites.buildSet(spriteDef3);
                    // No node is created for setIds[2] here.
                    game.setIds[2]=game.sprites.addSet(spriteDef3);
                    SpriteSet spriteDef4=new SpriteSet();
                    game.sprites.initSet(spriteDef4,0,4);
                    Image img =game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(),"i.p",1);
                    game.sprites.addFrame(spriteDef4,0,1,0,img);
                    int[][]spriteRef5=new int[][]{{0,1,1,1}};
                    game.sprites.setAnimations(spriteDef4,spriteRef5);
                    game.sprites.buildSet(spriteDef4);
                    game.setIds[3]=game.sprites.addSet(spriteDef4);
                    node=game.sprites.createNode();
                    node.setId=game.setIds[3];
                    node.x=0;
                    node.y=game.hudTop;
                    node.flags|=1;
                    game.hudNodeIds[0]=game.sprites.addNode(node);
                    SpriteSet spriteDef5=new SpriteSet();
                    game.sprites.initSet(spriteDef5,0,2);
                    game.sprites.addFrame(spriteDef5,0,14,0,game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(),"i.p",43));
                    game.sprites.addFrame(spriteDef5,1,15,0,game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(),"i.p",44));
                    int[][] spriteRef6=new int[][]{{0,1,1,1}};
                    game.sprites.setAnimations(spriteDef5,spriteRef6);
                    game.sprites.buildSet(spriteDef5);
                    game.setIds[7]=game.sprites.addSet(spriteDef5);
                    node=game.sprites.createNode();
                    node.setId=game.setIds[7];
                    node.frame=0;
                    // Bottom-aligned: y = screenHeight - set height, for example 320 - 20 = 300.
                    node.y=game.screenHeight-game.sprites.getHeight(spriteDef5);
                    node.flags|=1;
                    node.flags|=4;
                    game.hudNodeIds[4]=game.sprites.addNode(node);
                    node=game.sprites.createNode();
                    node.setId=game.setIds[7];
                    // The second node is also right-aligned: x = screenWidth - set width.
                    node.x=game.screenWidth-game.sprites.getWidth(spriteDef5);
                    node.y=game.screenHeight-game.sprites.getHeight(spriteDef5);
                    node.frame=1;
                    node.flags|=1;
                    node.flags|=4;
                    game.hudNodeIds[5]=game.sprites.addNode(node);
                    SpriteSet spriteDef6=new SpriteSet();
                    game.sprites.initSet(spriteDef6,0,1);
                    game.sprites.addFrame(spriteDef6,0,12,0,game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(),"i.p",35));
                    int[][] spriteRef7=new int[][]{{0,1,1,1}};
                    game.sprites.setAnimations(spriteDef6,spriteRef7);
                    game.sprites.buildSet(spriteDef6);
                    game.setIds[4]=game.sprites.addSet(spriteDef6);
                    node=game.sprites.createNode();
                    node.setId=game.setIds[4];
                    node.x=0;
                    node.y=41;
                    node.flags|=1;
                    node.flags|=4;
                    game.hudNodeIds[6]=game.sprites.addNode(node);
                    SpriteSet spriteDef7=new SpriteSet();
                    game.sprites.initSet(spriteDef7,0,1);
                    game.sprites.addFrame(spriteDef7,0,17,0,game.loadImage(new StringBuffer().append("/").append(game.themeDir).toString(),"i.p",0));
                    int[][] spriteRef8=new int[][]{{0,1,1,1}};
                    game.sprites.setAnimations(spriteDef7,spriteRef8);
                    game.sprites.buildSet(spriteDef7);
                    game.setIds[9]=game.sprites.addSet(spriteDef7);
                    node=game.sprites.createNode();
                    node.setId=game.setIds[9];
                    node.flags|=1;
                    node.flags|=4;
                    game.hudNodeIds[8]=game.sprites.addNode(node);
                    SpriteSet spriteDef8=new SpriteSet();
                    game.sprites.initSet(spriteDef8,0,1);
                    // The overlay sets load from the root folder, not themeDir, so they look the
                    // same in every theme.
                    game.sprites.addFrame(spriteDef8,0,8,0,game.loadImage("/","i.p",9));
                    int[][] spriteRef9=new int[][]{{0,11,1,1}};
                    game.sprites.setAnimations(spriteDef8,spriteRef9);
                    game.sprites.buildSet(spriteDef8);
                    game.overlaySetIds[0]=game.sprites.addSet(spriteDef8);
                    node=game.sprites.createNode();
                    node.setId=game.overlaySetIds[0];
                    node.y=11;
                    game.overlayNodeIds[0]=game.sprites.addNode(node);
                    SpriteSet spriteDef9=new SpriteSet();
                    game.sprites.initSet(spriteDef9,0,1);
                    game.sprites.addFrame(spriteDef9,0,10,0,game.loadImage("/","i.p",12));
                    int[][] spriteRef10=new int[][]{{0,2,1,1}};
                    game.sprites.setAnimations(spriteDef9,spriteRef10);
                    game.sprites.buildSet(spriteDef9);
                    game.overlaySetIds[1]=game.sprites.addSet(spriteDef9);
                    node=game.sprites.createNode();
                    node.setId=game.overlaySetIds[1];
                    node.y=0;
                    game.overlayNodeIds[1]=game.sprites.addNode(node);
                    SpriteSet spriteDef10=new SpriteSet();
                    game.sprites.initSet(spriteDef10,0,1);
                    game.sprites.addFrame(spriteDef10,0,11,0,game.loadImage("/","i.p",14));
                    int[][] spriteRef11=new int[][]{{0,3,1,1}};
                    game.sprites.setAnimations(spriteDef10,spriteRef11);
                    game.sprites.buildSet(spriteDef10);
                    game.overlaySetIds[2]=game.sprites.addSet(spriteDef10);
                    node=game.sprites.createNode();
                    node.setId=game.overlaySetIds[2];
                    node.y=0;
                    game.overlayNodeIds[2]=game.sprites.addNode(node);
                    SpriteSet spriteDef11=new SpriteSet();
                    game.sprites.initSet(spriteDef11,0,1);
                    game.sprites.addFrame(spriteDef11,0,9,0,game.loadImage("/","i.p",13));
                    int[][] spriteRef12=new int[][]{{0,1,1,1}};
                    game.sprites.setAnimations(spriteDef11,spriteRef12);
                    game.sprites.buildSet(spriteDef11);
                    game.overlaySetIds[3]=game.sprites.addSet(spriteDef11);
                    node=game.sprites.createNode();
                    node.setId=game.overlaySetIds[3];
                    game.overlayNodeIds[3]=game.sprites.addNode(node);
                    SpriteSet spriteDef12=new SpriteSet();
                    game.sprites.initSet(spriteDef12,0,1);
                    game.sprites.addFrame(spriteDef12,0,15,0,game.loadImage("/","i.p",11));
                    int[][] spriteRef13=new int[][]{{0,5,1,3}};
                    game.sprites.setAnimations(spriteDef12,spriteRef13);
                    game.sprites.buildSet(spriteDef12);
                    game.overlaySetIds[5]=game.sprites.addSet(spriteDef12);
                    node=game.sprites.createNode();
                    node.setId=game.overlaySetIds[5];
                    // Centred on the fixed point (120,160), not on screenWidth/screenHeight. For
                    // example, width 40 and height 30 give x 100 and y 145.
                    node.x=120-game.sprites.getWidth(game.sprites.sets[game.overlaySetIds[5]])/2;
                    node.y=160-game.sprites.getHeight(game.sprites.sets[game.overlaySetIds[5]])/2;
                    node.layer=15;
                    game.overlayNodeIds[4]=game.sprites.addNode(node);
                    // Overlay node 5 reuses the counter set, so only its node is released
                    // separately on the next load.
                    int fuelSpriteIdx=game.setIds[1];
                    node=game.sprites.createNode();
                    node.setId=fuelSpriteIdx;
                    node.x=8;
                    node.y=17;
                    game.overlayNodeIds[5]=game.sprites.addNode(node);
                    SpriteSet spriteDef13=new SpriteSet();
                    game.sprites.initSet(spriteDef13,0,1);
                    game.sprites.addFrame(spriteDef13,0,17,0,game.loadImage("/","i.p",8));
                    int[][] spriteRef14=new int[][]{{0,4,1,2}};
                    game.sprites.setAnimations(spriteDef13,spriteRef14);
                    game.sprites.buildSet(spriteDef13);
                    game.overlaySetIds[6]=game.sprites.addSet(spriteDef13);
                    node=game.sprites.createNode();
                    node.setId=game.overlaySetIds[6];
                    // Centred horizontally on x 120 at a fixed y of 30.
                    node.x=120-game.sprites.getWidth(game.sprites.sets[game.overlaySetIds[6]])/2;
                    node.y=30;
                    node.layer=8;
                    game.overlayNodeIds[6]=game.sprites.addNode(node);
                    SpriteSet spriteDef14=new SpriteSet();
                    game.sprites.initSet(spriteDef14,0,1);
                    game.sprites.addFrame(spriteDef14,0,16,0,game.loadImage("/","i.p",15));
                    int[][] spriteRef15=new int[][]{{0,10,1,1}};
                    game.sprites.setAnimations(spriteDef14,spriteRef15);
                    game.sprites.buildSet(spriteDef14);
                    game.overlaySetIds[7]=game.sprites.addSet(spriteDef14);
                    node=game.sprites.createNode();
                    node.setId=game.overlaySetIds[7];
                    node.y=11;
                    game.overlayNodeIds[7]=game.sprites.addNode(node);
                    game.layoutHud();
                    game.sprites.setFrameDelay(25);
                    System.gc();
                    // Runs before ready is set, so the game never sees ready while loading is
                    // still unfinished.
                    StackAttack4.finishLoading(game);
                    if (game.gameMode==2){
                        // Mode 2 gets a fresh time limit of 4000 on every load.
                        game.timeLimit=4000;
                        game.timeLeft=game.timeLimit;
                    }
                    game.ready=true;
                    // Without either flag bit set, loading ends here. Otherwise the UI is opened
                    // and the screen changes to 5.
                    if ((game.flags & 0x100000)==0 && (game.flags & 0x10000)==0){
                        break;
                    }
                    game.ui.open(0,game.ui.current,1012,0,null);
                    game.changeScreen(5);
                    // Only the 0x10000 bit starts at phase 1.
                    if ((game.flags & 0x10000)!=0){
                        game.phase=1;
                    }
                    break;



                }
                while (false);

        }

        // Common tail for every case. It marks the loader done, clears the busy flag, and stops
        // the view's redraw loop.
        game.loaderState=2;
        StackAttack4.setLoaderBusy(game,false);
        ((GameView) StackAttack4.getView(game)).redraw=false;
        ((GameView) StackAttack4.getView(game)).running=false;
        // The pending state is read before it is cleared to -1, so the switch uses the value this
        // run handled.
        game.setState(StackAttack4.getPendingState(game));
        StackAttack4.getPendingState(game);
        StackAttack4.setPendingState(game,-1);
    }
}
