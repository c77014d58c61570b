/*
 * Carries out, on a background thread, the work that must finish before the screen held in
 * game.pendingScreen is shown, and then shows that screen. run reads pendingScreen in one switch:
 * 23 and 27 set a connection state, 802 and 806 send a query through game.checksum and read its
 * reply in a fixed order, 906 fills and sends a message through game.controller, and 11 rebuilds
 * every sprite set and node in game.renderer. Every path, including values the switch does not
 * list, ends in one shared tail that resets the loader flags, stops the canvas, shows the pending
 * screen when the canvas is still current and then clears pendingScreen to -1. All state lives on
 * the game object, so pendingScreen and the fields a case reads must be set before start is
 * called.
 */
import javax.microedition.lcdui.Image;

/**
 * A Thread, so each instance can be started once; every job needs a new loader built with the
 * game.
 */
class ResourceLoader extends Thread {

    /**
     * The game whose fields every case reads and writes; the loader keeps no other state of its
     * own.
     */
    private final StackAttack4 game;

     ResourceLoader( StackAttack4 game) {
        this.game = game;
    }

    /**
     * Runs the job chosen by pendingScreen and then the shared tail. Cases that fail or get a
     * rejecting reply show another screen themselves rather than returning any error to the
     * caller.
     */
    public void run() {
        // A case that shows its own screen must not start another loader.
        game.useLoader = false;
        // Values with no case here do no work and go straight to the tail, which shows
        // pendingScreen itself.
        switch (game.pendingScreen) {
            case 23:
                // Only the connection state changes here; the tail then opens screen 23. Case 27
                // works the same way with its own state value.
                game.connection.setState(65794);
                break;
            case 27:
                game.connection.setState(1048833);
                break;
            case 802:
                try {
                    // query must come before readStatus, which reads the reply to it; an exception
                    // from either call lands in the catch below.
                    game.checksum.query(game.highScore);
                    int status = game.checksum.readStatus();
                    // Only a negative status takes this branch and shows serverReturnScreen with
                    // strings 80 and 81 as arguments. A zero or positive status leaves the switch,
                    // and the tail then opens screen 802.
                    if (status != 0 && status < 0) {
                        game.showScreenWithArgs(game.serverReturnScreen, StackAttack4.getString(80), StackAttack4.getString(81));
                        break;
                    }
                } catch (Exception ignored) {
                    // The common tail still runs after this, and keeps the screen shown here.
                    game.changeScreen(game.serverReturnScreen);
                }
                break;
            case 806:
                // entries[0] must not be null, since length is called on it. When it is empty no
                // query is sent, and the tail simply shows screen 806.
                if (game.entries[0].length() != 0) {
                    game.checksum.query(game.entries[0]);
                    // readCode reads the reply to the query just sent, so it must follow query;
                    // the readString calls in the branches below come after it.
                    int result = game.checksum.readCode();
                    // Positive result: read a free name for screen 800 to offer and go to 805.
                    // Zero: read the account key, then the account name, persist the name (800
                    // prefills it), and go to 801. Negative: go to 804. The reads keep this order.
                    if (result > 0) {
                        game.playerName = game.checksum.readString();
                        game.changeScreen(805);
                    } else if (result == 0) {
                        // entries[0], the text that was just queried, is overwritten by the first
                        // string read back.
                        game.entries[0] = game.checksum.readString();
                        game.playerName = game.checksum.readString();
                        // The name's bytes use the platform default encoding and are stored in
                        // record 80.
                        game.writeStore(game.playerName.getBytes(), 80);
                        game.changeScreen(801);
                    } else if (result < 0) {
                        game.changeScreen(804);
                    }
                }
                break;
            case 906:
                // In controller mode 1 messageLines[0] becomes the recipient, in any other mode
                // field 0. It is passed even when empty, whereas entries 1, 3 and 2 are passed
                // only when non-empty.
                if (game.controller.getMode() == 1) {
                    game.controller.setRecipient(game.messageLines[0]);
                } else {
                    game.controller.setField(0, game.messageLines[0]);
                }
                if (game.messageLines[1].length() > 0) {
                    game.controller.setField(2, game.messageLines[1]);
                }
                if (game.messageLines[3].length() > 0) {
                    // addLine is called for entry 3 before entry 2, so the order of these two
                    // blocks decides the order of the calls.
                    game.controller.addLine(game.messageLines[3]);
                }
                if (game.messageLines[2].length() > 0) {
                    game.controller.addLine(game.messageLines[2]);
                }
                // send runs once every field is set, and it still runs when entries 1 to 3 are all
                // empty.
                game.controller.send();
                break;
            case 11: // Load game resources
                // The do-while(false) only gives the reload a block that break can leave. The
                // breaks below exit this block, and since case 11 is the last case, control then
                // reaches the shared tail.
                do {
                    // Stays true for the whole reload; the tail sets it false again on every path.
                    game.useLoader = true;
                    // Column 1 of each player row is saved before initBoard and resetGrids and
                    // written back after them, so each player's mode, which also picks the player
                    // images loaded below, survives those calls.
                    int modeA = game.players[0][1];
                    int modeB = game.players[1][1];
                    game.initBoard();
                    game.resetGrids();
                    game.players[0][1] = modeA;
                    game.players[1][1] = modeB;

                    // Player 0 always starts; only the 0x10000 branch at the very end changes this
                    // to player 1.
                    game.activePlayer = 0;
                    // playTime restarts at 0 on every load, whatever the mode.
                    game.playTime = 0;
                    // Mode 2 keeps lastTick across reloads in this path.
                    if (game.gameMode != 2) {
                        game.lastTick = 0;
                    }

                    // With neither flag bit set, the level comes from the mode: "/m.p" for modes
                    // other than 1, loadLastLevel for mode 1 at level 10, spawnInitialPieces otherwise.
                    // With either bit set, mode 0 loads "/s.p", mode 1 loads a level, and mode 2
                    // resets the round.
                    if ((game.linkState & 0x10000) == 0 && (game.linkState & 0x100000) == 0) {
                        if (game.gameMode != 1) {
                            game.loadData("/m.p", game.levelData, true);
                        } else if (game.resumeSaved == 10) {
                            game.loadLastLevel();
                        } else {
                            game.spawnInitialPieces();
                        }
                    } else if (game.gameMode == 0) {
                        game.loadData("/s.p", game.levelData, true);
                    } else if (game.gameMode == 1) {
                        game.spawnInitialPieces();
                    } else if (game.gameMode == 2) {
                        game.players[0][0] = -1;
                        game.spawnEdgePiece();
                        game.slotCount = 0;
                        game.players[1][2] = 1;
                        // Unlike mode 2 without flag bits, which keeps lastTick, this path clears
                        // it after the round reset.
                        game.lastTick = 0;

                    }

                    // Releasing the old sets and nodes is bracketed by two System.gc calls, which
                    // ask the VM to reclaim the released images before any new ones are loaded.
                    System.gc();
                    // Each set or node from the previous load is released and its id then set to
                    // -1, marking the slot empty. Set ids go to releaseSet and node ids to
                    // releaseNode; mixing them up would release the wrong object.
                    game.renderer.releaseSet(game.actorIds[0]);
                    game.actorIds[0] = -1;
                    game.renderer.releaseNode(game.playerNodeIds[0]);
                    game.playerNodeIds[0] = -1;
                    game.renderer.releaseSet(game.actorIds[5]);
                    game.actorIds[5] = -1;
                    game.renderer.releaseNode(game.flyerNodeId);
                    game.flyerNodeId = -1;
                    game.renderer.releaseSet(game.actorIds[1]);
                    game.actorIds[1] = -1;
                    game.renderer.releaseNode(game.itemNodeId);
                    game.itemNodeId = -1;
                    // The spare item node is released on its own; its set, actorIds[1], was
                    // already released above together with the item node.
                    game.renderer.releaseNode(game.spareItemNodeId);
                    game.spareItemNodeId = -1;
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
                    game.renderer.releaseSet(game.overlaySetIds[0]);
                    game.overlaySetIds[0] = -1;
                    game.renderer.releaseNode(game.overlayNodeIds[0]);
                    game.overlayNodeIds[0] = -1;
                    game.renderer.releaseSet(game.overlaySetIds[1]);
                    game.overlaySetIds[1] = -1;
                    game.renderer.releaseNode(game.overlayNodeIds[1]);
                    game.overlayNodeIds[1] = -1;
                    game.renderer.releaseSet(game.overlaySetIds[2]);
                    game.overlaySetIds[2] = -1;
                    game.renderer.releaseNode(game.overlayNodeIds[2]);
                    game.overlayNodeIds[2] = -1;
                    game.renderer.releaseSet(game.overlaySetIds[3]);
                    game.overlaySetIds[3] = -1;
                    game.renderer.releaseNode(game.overlayNodeIds[3]);
                    game.overlayNodeIds[3] = -1;
                    game.renderer.releaseSet(game.overlaySetIds[5]);
                    game.overlaySetIds[5] = -1;
                    // overlaySetIds[5] belongs to overlay node 4, and overlay node 5 draws from
                    // the item set, so no set release follows the release of node 5.
                    game.renderer.releaseNode(game.overlayNodeIds[4]);
                    game.overlayNodeIds[4] = -1;
                    game.renderer.releaseNode(game.overlayNodeIds[5]);
                    game.overlayNodeIds[5] = -1;
                    game.renderer.releaseSet(game.overlaySetIds[6]);
                    game.renderer.releaseNode(game.overlayNodeIds[6]);
                    game.overlayNodeIds[6] = -1;
                    game.renderer.releaseSet(game.overlaySetIds[7]);
                    game.overlaySetIds[7] = -1;
                    game.renderer.releaseNode(game.overlayNodeIds[7]);
                    game.overlayNodeIds[7] = -1;
                    System.gc();

                    // Every set below is built in the same order: initSet with the number of frame
                    // slots, addFrame for each image, setAnimations, buildSet, then addSet. The id
                    // addSet returns is stored in a game array and copied into node.setId of each
                    // node drawn from that set.
                    SpriteSet playerSet = new SpriteSet();
                    // Three frame slots, one for each player mode 0, 1 and 2.
                    game.renderer.initSet(playerSet, 0, 3);
                    // Only the images for modes actually used by a player are loaded. The frame
                    // index equals the mode value, which the player nodes below use as node.action.
                    if (game.players[0][1] == 0 || game.players[1][1] == 0) {
                        // For example, with player modes 0 and 2 only images 14 and 13 are loaded,
                        // and slot 1 stays empty.
                        game.renderer.addFrame(playerSet, 0, 0, 1,
                                game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 14));
                    }
                    if (game.players[0][1] == 1 || game.players[1][1] == 1) {
                        game.renderer.addFrame(playerSet, 1, 1, 0,
                                game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 12));
                    }
                    if (game.players[0][1] == 2 || game.players[1][1] == 2) {
                        game.renderer.addFrame(playerSet, 2, 2, 0,
                                game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 13));
                    }

                    int[][] playerRows = new int[][]{{0, 7, 1, 3}, {0, 3, 2, 1}, {0, 3, 2, 1}, {0, 3, 2, 2}, {0, 7, 1, 1}};
                    game.renderer.setAnimations(playerSet, playerRows);
                    game.renderer.buildSet(playerSet);
                    game.actorIds[0] = game.renderer.addSet(playerSet);
                    // Both player nodes draw from the same set and differ only in action, which is
                    // the mode of player 0 or player 1.
                    SpriteNode node = game.renderer.createNode();
                    node.setId = game.actorIds[0];
                    node.action = game.players[0][1];
                    node.flags |= 1;
                    node.flags |= 4;
                    game.playerNodeIds[0] = game.renderer.addNode(node);
                    node = game.renderer.createNode();
                    node.setId = game.actorIds[0];
                    node.action = game.players[1][1];
                    node.flags |= 1;
                    node.flags |= 4;
                    game.playerNodeIds[1] = game.renderer.addNode(node);
                    SpriteSet flyerSet = new SpriteSet();
                    // A single frame slot: the flyer set holds image 15 alone.
                    game.renderer.initSet(flyerSet, 0, 1);
                    game.renderer.addFrame(flyerSet, 0, 5, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 15));
                    int[][] flyerRows = new int[][]{{0, 2, 1, 1}};
                    game.renderer.setAnimations(flyerSet, flyerRows);
                    game.renderer.buildSet(flyerSet);
                    game.actorIds[5] = game.renderer.addSet(flyerSet);
                    node = game.renderer.createNode();
                    node.setId = game.actorIds[5];
                    // The flyer node sits at the fixed height 49; its x is not set here.
                    node.y = 49;
                    node.flags |= 1;
                    node.flags |= 4;
                    game.flyerNodeId = game.renderer.addNode(node);
                    // The item set holds 17 frames, indexed 0 to 16.
                    SpriteSet itemSet = new SpriteSet();
                    game.renderer.initSet(itemSet, 0, 17);
                    // Item slots map to images as follows: slot 0 to image 34, slots 1 to 5 to
                    // images 16 to 20, slots 6 to 10 to images 2 to 6, and slots 11 to 16 to
                    // images 36 to 41.
                    game.renderer.addFrame(itemSet, 0, 0, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 34));
                    game.renderer.addFrame(itemSet, 1, 1, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 16));
                    game.renderer.addFrame(itemSet, 2, 2, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 17));
                    game.renderer.addFrame(itemSet, 3, 3, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 18));
                    game.renderer.addFrame(itemSet, 4, 4, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 19));
                    game.renderer.addFrame(itemSet, 5, 5, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 20));
                    game.renderer.addFrame(itemSet, 6, 6, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 2));
                    game.renderer.addFrame(itemSet, 7, 7, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 3));
                    game.renderer.addFrame(itemSet, 8, 8, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 4));
                    game.renderer.addFrame(itemSet, 9, 9, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 5));
                    game.renderer.addFrame(itemSet, 10, 10, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 6));
                    game.renderer.addFrame(itemSet, 11, 11, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 36));
                    game.renderer.addFrame(itemSet, 12, 12, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 37));
                    game.renderer.addFrame(itemSet, 13, 13, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 38));
                    game.renderer.addFrame(itemSet, 14, 14, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 39));
                    game.renderer.addFrame(itemSet, 15, 15, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 40));
                    game.renderer.addFrame(itemSet, 16, 16, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 41));
                    int[][] itemRows = new int[][]{{0, 1, 1, 1}};
                    game.renderer.setAnimations(itemSet, itemRows);
                    game.renderer.buildSet(itemSet);
                    game.actorIds[1] = game.renderer.addSet(itemSet);
                    node = game.renderer.createNode();
                    node.setId = game.actorIds[1];
                    // The item node and the spare item node share actorIds[1]. The spare node
                    // gets no flags.
                    node.y = 80;
                    node.flags |= 1;
                    node.flags |= 4;
                    // The item node is placed at y 80 with no x set; the spare node below gets no
                    // position at all.
                    game.itemNodeId = game.renderer.addNode(node);
                    node = game.renderer.createNode();
                    node.setId = game.actorIds[1];
                    game.spareItemNodeId = game.renderer.addNode(node);
                    SpriteSet iconSet = new SpriteSet();
                    // Five frame slots, filled in order with images 22 to 26.
                    game.renderer.initSet(iconSet, 0, 5);
                    game.renderer.addFrame(iconSet, 0, 51, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 22));
                    game.renderer.addFrame(iconSet, 1, 52, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 23));
                    game.renderer.addFrame(iconSet, 2, 53, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 24));
                    game.renderer.addFrame(iconSet, 3, 54, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 25));
                    game.renderer.addFrame(iconSet, 4, 55, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(), "i.p", 26));
                    int[][] iconRows = new int[][]{{0, 4, 1, 2}};
                    game.renderer.setAnimations(iconSet, iconRows);
                    game.renderer.buildSet(iconSet);
                    // No node is created for actorIds[2] here, except for the cells of a continued
                    // game that were being removed: their nodes went with the quit game.
                    game.actorIds[2]=game.renderer.addSet(iconSet);
                    // Cells whose column 0 lies from 19 to 26 get a new sprite from createSprite,
                    // stored in column 8; a cell holding 18 or 27 is skipped. The loop runs only
                    // after actorIds[2] has been set just above.
                    for (int i = 0; i < game.cells.length; i++)
                        if (game.cells[i][0] >= 19 && game.cells[i][0] < 27)
                            game.cells[i][8] = game.createSprite(i);
                    SpriteSet backgroundSet=new SpriteSet();
                    game.renderer.initSet(backgroundSet,0,4);
                    Image img =game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(),"i.p",1);
                    game.renderer.addFrame(backgroundSet,0,1,0,img);
                    int[][]backgroundRows=new int[][]{{0,1,1,1}};
                    game.renderer.setAnimations(backgroundSet,backgroundRows);
                    game.renderer.buildSet(backgroundSet);
                    game.actorIds[3]=game.renderer.addSet(backgroundSet);
                    node=game.renderer.createNode();
                    node.setId=game.actorIds[3];
                    node.x=0;
                    // The background node starts at the left edge and at height hudTop.
                    node.y=game.hudTop;
                    // Unlike the other actor and HUD nodes, the background node sets only flag 1
                    // and not flag 4.
                    node.flags|=1;
                    game.hudIds[0]=game.renderer.addNode(node);
                    SpriteSet edgeSet=new SpriteSet();
                    game.renderer.initSet(edgeSet,0,2);
                    // Two frame slots, images 43 and 44; the left node shows action 0 and the
                    // right node shows action 1.
                    game.renderer.addFrame(edgeSet,0,14,0,game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(),"i.p",43));
                    game.renderer.addFrame(edgeSet,1,15,0,game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(),"i.p",44));
                    int[][] edgeRows=new int[][]{{0,1,1,1}};
                    game.renderer.setAnimations(edgeSet,edgeRows);
                    game.renderer.buildSet(edgeSet);
                    game.actorIds[7]=game.renderer.addSet(edgeSet);
                    node=game.renderer.createNode();
                    node.setId=game.actorIds[7];
                    node.action=0;
                    // Bottom-aligned: y = boardHeight - set height, for example 320 - 8 = 312.
                    node.y=game.boardHeight-game.renderer.getHeight(edgeSet);
                    node.flags|=1;
                    node.flags|=4;
                    game.hudIds[4]=game.renderer.addNode(node);
                    node=game.renderer.createNode();
                    node.setId=game.actorIds[7];
                    // The second node is also right-aligned: x = boardWidth (the level width) - set width.
                    node.x=game.boardWidth-game.renderer.getWidth(edgeSet);
                    node.y=game.boardHeight-game.renderer.getHeight(edgeSet);
                    node.action=1;
                    node.flags|=1;
                    node.flags|=4;
                    game.hudIds[5]=game.renderer.addNode(node);
                    SpriteSet topSet=new SpriteSet();
                    game.renderer.initSet(topSet,0,1);
                    game.renderer.addFrame(topSet,0,12,0,game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(),"i.p",35));
                    int[][] topRows=new int[][]{{0,1,1,1}};
                    game.renderer.setAnimations(topSet,topRows);
                    game.renderer.buildSet(topSet);
                    game.actorIds[4]=game.renderer.addSet(topSet);
                    node=game.renderer.createNode();
                    node.setId=game.actorIds[4];
                    node.x=0;
                    // The top strip node is fixed at x 0 and y 41.
                    node.y=41;
                    node.flags|=1;
                    node.flags|=4;
                    game.hudIds[6]=game.renderer.addNode(node);
                    SpriteSet cursorSet=new SpriteSet();
                    game.renderer.initSet(cursorSet,0,1);
                    game.renderer.addFrame(cursorSet,0,17,0,game.loadImage(new StringBuffer().append("/").append(game.currentTheme).toString(),"i.p",0));
                    int[][] cursorRows=new int[][]{{0,1,1,1}};
                    game.renderer.setAnimations(cursorSet,cursorRows);
                    game.renderer.buildSet(cursorSet);
                    game.actorIds[9]=game.renderer.addSet(cursorSet);
                    // The cursor node, built from image 0 alone, gets no position here.
                    node=game.renderer.createNode();
                    node.setId=game.actorIds[9];
                    node.flags|=1;
                    node.flags|=4;
                    game.hudIds[8]=game.renderer.addNode(node);
                    SpriteSet timerSet=new SpriteSet();
                    game.renderer.initSet(timerSet,0,1);
                    // The overlay sets load from the root folder, not currentTheme, so they look the
                    // same in every theme.
                    game.renderer.addFrame(timerSet,0,8,0,game.loadImage("/","i.p",9));
                    int[][] timerRows=new int[][]{{0,11,1,1}};
                    game.renderer.setAnimations(timerSet,timerRows);
                    game.renderer.buildSet(timerSet);
                    game.overlaySetIds[0]=game.renderer.addSet(timerSet);
                    // The overlay nodes below set no flags, unlike the actor and HUD nodes above.
                    node=game.renderer.createNode();
                    node.setId=game.overlaySetIds[0];
                    node.y=11;
                    game.overlayNodeIds[0]=game.renderer.addNode(node);
                    SpriteSet hudSet=new SpriteSet();
                    game.renderer.initSet(hudSet,0,1);
                    game.renderer.addFrame(hudSet,0,10,0,game.loadImage("/","i.p",12));
                    int[][] hudRows=new int[][]{{0,2,1,1}};
                    game.renderer.setAnimations(hudSet,hudRows);
                    game.renderer.buildSet(hudSet);
                    game.overlaySetIds[1]=game.renderer.addSet(hudSet);
                    node=game.renderer.createNode();
                    node.setId=game.overlaySetIds[1];
                    node.y=0;
                    game.overlayNodeIds[1]=game.renderer.addNode(node);
                    SpriteSet mapFrameSet=new SpriteSet();
                    game.renderer.initSet(mapFrameSet,0,1);
                    game.renderer.addFrame(mapFrameSet,0,11,0,game.loadImage("/","i.p",14));
                    int[][] mapFrameRows=new int[][]{{0,3,1,1}};
                    game.renderer.setAnimations(mapFrameSet,mapFrameRows);
                    game.renderer.buildSet(mapFrameSet);
                    game.overlaySetIds[2]=game.renderer.addSet(mapFrameSet);
                    node=game.renderer.createNode();
                    node.setId=game.overlaySetIds[2];
                    node.y=0;
                    game.overlayNodeIds[2]=game.renderer.addNode(node);
                    SpriteSet lifeSet=new SpriteSet();
                    game.renderer.initSet(lifeSet,0,1);
                    game.renderer.addFrame(lifeSet,0,9,0,game.loadImage("/","i.p",13));
                    int[][] lifeRows=new int[][]{{0,1,1,1}};
                    game.renderer.setAnimations(lifeSet,lifeRows);
                    game.renderer.buildSet(lifeSet);
                    game.overlaySetIds[3]=game.renderer.addSet(lifeSet);
                    node=game.renderer.createNode();
                    node.setId=game.overlaySetIds[3];
                    // The life node gets no position here.
                    game.overlayNodeIds[3]=game.renderer.addNode(node);
                    SpriteSet effectSet=new SpriteSet();
                    game.renderer.initSet(effectSet,0,1);
                    game.renderer.addFrame(effectSet,0,15,0,game.loadImage("/","i.p",11));
                    int[][] effectRows=new int[][]{{0,5,1,3}};
                    game.renderer.setAnimations(effectSet,effectRows);
                    game.renderer.buildSet(effectSet);
                    game.overlaySetIds[5]=game.renderer.addSet(effectSet);
                    node=game.renderer.createNode();
                    node.setId=game.overlaySetIds[5];
                    // Centred on the fixed point (120,160) of the screen. For
                    // example, width 40 and height 30 give x 100 and y 145.
                    node.x=120-game.renderer.getWidth(game.renderer.sets[game.overlaySetIds[5]])/2;
                    node.y=160-game.renderer.getHeight(game.renderer.sets[game.overlaySetIds[5]])/2;
                    // Only this node and the final effect node below set a layer: 15 here, 8
                    // there.
                    node.layer=15;
                    game.overlayNodeIds[4]=game.renderer.addNode(node);
                    // Overlay node 5 reuses the item set, so only its node is released
                    // separately on the next load.
                    int itemSetId=game.actorIds[1];
                    node=game.renderer.createNode();
                    node.setId=itemSetId;
                    node.x=8;
                    node.y=17;
                    game.overlayNodeIds[5]=game.renderer.addNode(node);
                    SpriteSet finalEffectSet=new SpriteSet();
                    game.renderer.initSet(finalEffectSet,0,1);
                    game.renderer.addFrame(finalEffectSet,0,17,0,game.loadImage("/","i.p",8));
                    int[][] finalEffectRows=new int[][]{{0,4,1,2}};
                    game.renderer.setAnimations(finalEffectSet,finalEffectRows);
                    game.renderer.buildSet(finalEffectSet);
                    game.overlaySetIds[6]=game.renderer.addSet(finalEffectSet);
                    node=game.renderer.createNode();
                    node.setId=game.overlaySetIds[6];
                    // Centred horizontally on x 120 only, at the fixed height 30; a set width of
                    // 60 gives x 90.
                    node.x=120-game.renderer.getWidth(game.renderer.sets[game.overlaySetIds[6]])/2;
                    node.y=30;
                    node.layer=8;
                    game.overlayNodeIds[6]=game.renderer.addNode(node);
                    SpriteSet scoreDigitSet=new SpriteSet();
                    game.renderer.initSet(scoreDigitSet,0,1);
                    game.renderer.addFrame(scoreDigitSet,0,16,0,game.loadImage("/","i.p",15));
                    int[][] scoreDigitRows=new int[][]{{0,10,1,1}};
                    game.renderer.setAnimations(scoreDigitSet,scoreDigitRows);
                    game.renderer.buildSet(scoreDigitSet);
                    game.overlaySetIds[7]=game.renderer.addSet(scoreDigitSet);
                    node=game.renderer.createNode();
                    node.setId=game.overlaySetIds[7];
                    node.y=11;
                    game.overlayNodeIds[7]=game.renderer.addNode(node);
                    // layoutHud runs only once every set and node above has been added.
                    game.layoutHud();
                    // The frame delay is set again to 25 on every load.
                    game.renderer.setFrameDelay(25);
                    System.gc();
                    // Runs before active is set, so the game never draws while loading is
                    // still unfinished.
                    game.clearBuffer();
                    if (game.gameMode==2){
                        // Mode 2 waits 4000 ms for its first piece on every load.
                        game.timeLimit=4000;
                        // nextBonusTime starts equal to timeLimit, so both hold 4000 when a mode 2
                        // round begins.
                        game.nextBonusTime=game.timeLimit;
                    }
                    // active is set only after clearBuffer and the mode 2 timers, as the last step
                    // of a load with neither flag bit set.
                    game.active=true;
                    // Without either flag bit set, loading ends here. Otherwise the host is told
                    // and the game state changes to 5.
                    if ((game.linkState & 0x100000)==0 && (game.linkState & 0x10000)==0){
                        break;
                    }
                    // The packet carries code 1012 and localId, and it is sent before
                    // openScreen(5) runs.
                    game.connection.sendPacket(0,game.connection.localId,1012,0,null);
                    game.openScreen(5);
                    // Only the 0x10000 bit (a joined phone) plays player 1.
                    if ((game.linkState & 0x10000)!=0){
                        game.activePlayer=1;
                    }
                    break;



                }
                while (false);

        }

        // loaderState becomes 2 on every path, including the reload and rejected server replies.
        game.loaderState=2;
        game.useLoader=false;
        // Both canvas flags are cleared on every path, before any screen change below.
        game.canvas.redraw=false;
        game.canvas.running=false;
        // The pending state is read before it is cleared to -1, so the switch uses the value this
        // run handled. A case that already showed its own screen (806, a failed 802) keeps it.
        if (game.current == game.canvas)
            game.changeScreen(game.pendingScreen);
        game.pendingScreen=-1;
    }
}
