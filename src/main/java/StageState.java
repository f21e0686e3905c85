/*
 * Drives a scripted story stage: a table of small opcode scripts loaded from a resource, the
 * actors those scripts move and toggle, dialog and two-sided choice panels, a scrolling camera
 * target and a fixed-size save record. reset rebuilds session state, optionally restores record 1,
 * and starts the first script of a map slot. After that, tickActors runs once per frame: it
 * updates actors, resumes every active script whose current opcode is waiting on a condition, and
 * then moves the camera. runScriptOp, advanceScriptPc, endScript and startScript share
 * currentScript and currentOps, so an opcode handler assumes both point at the script being run.
 * saveState writes the same field sequence that reset reads back, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Actor and sprite positions are fixed-point values with 10 fractional bits, so x >> 10 gives
 * pixels and script operands are shifted left by 10 before use. Camera, scroll and target values
 * are plain pixels.
 */
public final class StageState {

    /**
     * stepCost, stepLimit, hintA and hintB are copied from operands 3 to 6 of opcode 0.
     * lastSceneId receives the previous sceneId each time loadSceneAssets runs.
     */
    int stepCost;          short lastSceneId;
    /**
     * saveSlot indexes the per-slot tables: the 512-byte block of actorFlags, the group tables and
     * slotValues. reset sets it to -1, and saveState stores it as the scene id to reload.
     */
    int stepLimit;         short saveSlot;
    /**
     * sceneId and sceneVariant come from operands 1 and 2 of opcode 0. A sceneId of 2 skips the
     * extra image sets in loadSceneAssets and adds groups 6, 18 and 23 to unloadCommonAssets.
     */
    int hintA;             short sceneId;
    int hintB;             short sceneVariant;
    short sceneFlag;

    /**
     * historyIds is a ring of 15 ids. Opcode 5 moves historyIndex backwards, wrapping from 0 to
     * 14, and compares the entry it lands on. Both the ring and the index are stored in the save
     * record.
     */
    int[] historyIds;
    int historyIndex;
    /**
     * branchTaken is set by opcode 29, can be cleared by opcode 5, and is tested by opcodes 6 and
     * 7.
     */
    boolean branchTaken;
    boolean inDialog;
    private String dialogKey;
    int dialogLinesPerStep;
    int dialogLineCount;
    /**
     * dialogPos is the first shown line of dialogText and grows by dialogLinesPerStep on each
     * confirm in advanceDialog. dialogLineCount is the length of element 1 of the wrapped text.
     */
    int dialogPos;
    char[][] dialogText;
    int dialogId;
    Layout dialogSprite;
    Layout leftPanelSprite;
    Layout rightPanelSprite;
    /**
     * choiceMode 0 pages the left panel and any other value pages the right one while opcode 19
     * waits in tickActors.
     */
    private int choiceMode;

    boolean leftPanelActive;
    private String leftPanelKey;
    int leftStep;
    int leftLineCount;
    int leftPos;
    char[][] leftText;
    /**
     * pendingText is fetched by opcode 19 with the text id choiceSide plus a fixed offset,
     * whichever panel is opened.
     */
    String pendingText;

    boolean rightPanelActive;
    private String rightPanelKey;
    int rightStep;
    int rightLineCount;
    int rightPos;
    char[][] rightText;

    GameEngine tileSet;
    GameEngine wallSet;
    GameEngine portraitSet;
    GameEngine iconSet;
    GameEngine fontSet;
    GameEngine[] charImages;
    Layout[] itemSprites;
    Layout[] enemySprites;
    Font2 font;
    /**
     * fxCount goes up by one each time opcode 30 finds its actor.
     */
    private int fxCount;
    byte pendingFlags;
    /**
     * inTransition is set when opcode 20 starts and cleared when its confirm key is read in
     * tickActors.
     */
    boolean inTransition;
    Layout screenOverlay;
    Layout mainSprite;
    int centerX;
    int centerY;
    /**
     * musicId is 71 after reset, is replaced by opcode 44, and is written to the record as
     * savedMusicId.
     */
    short musicId;

    /**
     * The saved* fields mirror the save record: saveState fills them before writing, and reset
     * reads them back from record 1 before the map slot is loaded.
     */
    private short savedSceneId;
    short savedRoom;
    byte savedFlagsByte;
    int savedX;
    int savedY;
    int savedGroupX;
    boolean[] savedSwitches;
    byte[] savedVars;
    byte[] savedSlots;
    boolean savedSolid;
    byte savedSpriteSet;
    /**
     * actorFlags holds 11 blocks of 512 bytes, one block per save slot and one byte per actor
     * index. Bits 0 to 4 hold the state, 32 marks visible and 64 marks alive. resetState fills
     * every byte with -1 to mean no data.
     */
    byte[] actorFlags;
    /**
     * switchValue is set by opcode 35 and tested by opcode 36. variableValue is set by opcode 38
     * and tested by opcode 39. Both are stored in the save record.
     */
    int switchValue;
    private int variableValue;
    byte savedPendingFlags;
    short savedMusicId;
    private byte[] savedExtra;
    /**
     * Each group table has 11 rows indexed by save slot. A size byte of -1 (the reset default) or
     * 0 leaves that row's arrays unallocated when the record is read.
     */
    byte[] groupSizeA;
    short[][] groupXA;
    short[][] groupYA;
    byte[] groupSizeB;
    short[][] groupXB;
    short[][] groupYB;
    byte[] groupSizeC;
    short[][] groupXC;
    short[][] groupYC;
    byte savedAnimA;
    byte savedAnimB;
    /**
     * savedActorX, savedActorY and savedActorGroupX hold currentActor's position in pixels. They
     * keep their old values when currentActor is null at save time.
     */
    int savedActorX;
    int savedActorY;
    int savedActorGroupX;
    /**
     * optionChosen marks which of the up to five targets of opcode 28 are in state 3. chosenTarget
     * keeps its value across frames until opcode 28 picks a new one.
     */
    private boolean[] optionChosen;
    private int chosenTarget;
    int[] menuDefaults = {8, -1, -1, -1, 0};
    /**
     * pendingLoad is true after openDialog shows one specific text id and false after any other
     * dialog. loadRequested only carries that result inside openDialog.
     */
    boolean pendingLoad;
    private boolean loadRequested;
    /**
     * saveVersion is the first operand of opcode 1 as read by skipOperands.
     */
    int saveVersion;
    /**
     * slotValues has 11 entries indexed by saveSlot. It is filled with -1 for a new game, and
     * getSlotValue() != -1 decides whether dialog opcodes set player action 8.
     */
    private short[] slotValues;
    boolean sceneLocked;
    boolean autoSave;

    /**
     * While mode is 1, tickActors skips all script processing. Opcode 17 sets it to 1, and nothing
     * in this class sets it back.
     */
    int mode;
    /**
     * scrollX and scrollY move toward targetX and targetY by at most scrollSpeed pixels per
     * updateCamera call. The targets are clamped to the range from 0 to maxScrollX and maxScrollY.
     */
    int scrollX;
    int scrollY;
    int targetX;
    int targetY;
    int maxScrollX;
    int maxScrollY;
    private boolean snapPending;
    /**
     * followingPlayer makes updateCamera snap straight to the player every call once the camera
     * has caught up with it.
     */
    private boolean followingPlayer;
    private Sprite followTarget;
    private int scrollSpeed;
    Actor player;
    private boolean savedPlayerFlag;
    Actor currentActor;
    Actor[] actorSlots;
    byte actorGroup;
    int actorCount;
    Actor[] npcs;
    int npcCount;
    boolean npcFlag;
    Actor[] enemies;
    /**
     * The script tables below are parallel arrays indexed by script position in the loaded table.
     * scriptOps[i][j] holds the opcode at element 0 followed by its operands. scriptOpcode holds
     * 99 when the next op is ready to run, -1 after the script ran past its last op, and otherwise
     * the opcode it is waiting on.
     */
    boolean scriptReady;
    private int scriptCount;
    private int startIndex;
    private int currentScript;
    short[][][] scriptOps;
    short[] scriptLengths;
    private short[][] currentOps;
    boolean[] scriptActive;
    short[] scriptPc;
    short[] scriptOpcode;
    boolean[] scriptSaved;
    short[][] scriptArgs;
    byte[] scriptArgCount;
    short[] scriptIds;
    /**
     * scriptEntryIds is matched against another script's scriptArgs when that script ends, whereas
     * startScriptByKey matches scriptIds.
     */
    short[] scriptEntryIds;
    short[] scriptWait;
    int[] moveDx;
    int[] moveDy;
    boolean[] flagsArray;
    boolean autoScroll;
    boolean dialogMode;

    Camera camera;

    /**
     * Storing this instance and its camera in static fields of Sprite means sprites reach the most
     * recently constructed StageState.
     */
    public StageState() {
        camera = new Camera();
        Sprite.stage = this;
        Sprite.camera = camera;
    }

    /**
     * Rebuilds per-session state, loads shared sprites and then picks the starting map. With
     * continueGame set it restores record 1; otherwise it starts at map slot 0, or at the startSlot
     * slot when debugEnabled.
     */
    final void reset() {
        // Must run first: it allocates the saved* arrays, actorFlags and the group tables that the
        // record reader below fills in place.
        resetState();
        // Neither -1 names a table row. Per-slot tables such as slotValues are indexed through
        // saveSlot, so it has to be set before they are read.
        lastSceneId = -1;
        saveSlot = -1;
        historyIds = new int[15];
        historyIndex = 0;
        // Base image sets and Layouts are built from groups loaded just before each constructor
        // call (groups 4, 18 and 17).
        tileSet = new GameEngine(GameEngine.loadResourceBytes(33554955));
        inDialog = false;
        GameEngine.loadGroup(4, 0);
        dialogSprite = new Layout(4, 0);
        dialogSprite.setFrame(0);
        itemSprites = new Layout[10];
        enemySprites = new Layout[9];
        GameEngine.loadGroup(18, 0);
        // Item sprites use frames 10 to 19 and enemy sprites use frames 20 to 28, all from group
        // 18.
        for (int i = 0; i < 10; i++) {
            itemSprites[i] = new Layout(18, 0);
            itemSprites[i].setFrame(i + 10);
        }
        for (int i = 0; i < 9; i++) {
            enemySprites[i] = new Layout(18, 0);
            enemySprites[i].setFrame(i + 20);
        }
        GameEngine.loadGroup(17, 0);
        leftPanelSprite = new Layout(17, 0);
        leftPanelSprite.setFrame(0);
        rightPanelSprite = new Layout(17, 0);
        rightPanelSprite.setFrame(1);
        font = GameEngine.bigFont;
        screenOverlay = new Layout(0, 0);
        mainSprite = new Layout(0, 0);
        inTransition = false;
        musicId = 71;
        targetX = 0;
        scrollX = 0;
        targetY = 0;
        scrollY = 0;
        maxScrollY = 0;
        maxScrollX = 0;
        snapPending = false;
        followTarget = null;
        // Sets a scroll speed of 24 pixels per update. setScrollSpeed raises anything below 8 to
        // 8.
        setScrollSpeed(24);
        if (GameEngine.continueGame) {
            // In debug mode a continue request is dropped and play starts at startSlot, ignoring
            // any save record.
            if (GameEngine.debugEnabled) {
                GameEngine.continueGame = false;
                loadMapSlot(GameEngine.startSlot);
            } else {
                boolean success = false;
                // Fields are read in exactly the order saveState writes them. Any IOException,
                // including running out of bytes, deletes record 1 and falls back to a new game.
                if (GameEngine.hasRecord(1)) {
                    ByteArrayInputStream bin = null;
                    DataInputStream din = null;
                    try {
                        byte[] data = GameEngine.readRecord(1, 1);
                        bin = new ByteArrayInputStream(data);
                        din = new DataInputStream(bin);
                        savedSceneId = din.readShort();
                        savedRoom = din.readShort();
                        savedFlagsByte = din.readByte();
                        savedX = din.readInt();
                        savedY = din.readInt();
                        savedGroupX = din.readInt();
                        for (int i = 0; i < 4; i++) {
                            // savedSwitches, savedVars, savedSlots, actorFlags and savedExtra were
                            // sized by resetState (4, 10, 10, 11*512 and 3), and readFully fills
                            // exactly those lengths.
                            savedSwitches[i] = din.readBoolean();
                        }
                        din.readFully(savedVars);
                        din.readFully(savedSlots);
                        savedSolid = din.readBoolean();
                        savedSpriteSet = din.readByte();
                        switchValue = din.readInt();
                        variableValue = din.readInt();
                        din.readFully(actorFlags);
                        savedPendingFlags = din.readByte();
                        savedMusicId = din.readShort();
                        for (int i = 0; i < 3; i++) {
                            savedExtra[i] = din.readByte();
                        }
                        // A size byte of zero or below leaves that row's coordinate arrays as
                        // resetState left them, and no coordinates follow it in the stream.
                        for (int i = 0; i < 11; i++) {
                            groupSizeA[i] = din.readByte();
                            if (groupSizeA[i] > 0) {
                                groupXA[i] = new short[groupSizeA[i]];
                                groupYA[i] = new short[groupSizeA[i]];
                                for (int j = 0; j < groupSizeA[i]; j++) {
                                    groupXA[i][j] = din.readShort();
                                    groupYA[i][j] = din.readShort();
                                }
                            }
                        }
                        for (int i = 0; i < 11; i++) {
                            groupSizeB[i] = din.readByte();
                            if (groupSizeB[i] > 0) {
                                groupXB[i] = new short[groupSizeB[i]];
                                groupYB[i] = new short[groupSizeB[i]];
                                for (int j = 0; j < groupSizeB[i]; j++) {
                                    groupXB[i][j] = din.readShort();
                                    groupYB[i][j] = din.readShort();
                                }
                            }
                        }
                        for (int i = 0; i < 11; i++) {
                            groupSizeC[i] = din.readByte();
                            if (groupSizeC[i] > 0) {
                                groupXC[i] = new short[groupSizeC[i]];
                                groupYC[i] = new short[groupSizeC[i]];
                                for (int j = 0; j < groupSizeC[i]; j++) {
                                    groupXC[i][j] = din.readShort();
                                    groupYC[i][j] = din.readShort();
                                }
                            }
                        }
                        savedAnimA = din.readByte();
                        savedAnimB = din.readByte();
                        for (int i = 0; i < 15; i++) {
                            historyIds[i] = din.readInt();
                        }
                        historyIndex = din.readByte();
                        savedActorX = din.readInt();
                        savedActorY = din.readInt();
                        savedActorGroupX = din.readInt();
                        // slotValues may already exist from an earlier reset, in which case it is
                        // overwritten in place.
                        if (slotValues == null) {
                            slotValues = new short[11];
                        }
                        for (int i = 0; i < 11; i++) {
                            slotValues[i] = din.readShort();
                        }
                        success = true;
                    } catch (IOException e) {
                        GameEngine.deleteRecord(1);
                    } finally {
                        try {
                            if (bin != null) {
                                bin.close();
                            }
                            if (din != null) {
                                din.close();
                            }
                        } catch (IOException ignored) {
                        }
                    }
                }
                // On failure resetState puts savedSceneId back to 0, so the following
                // loadMapSlot(savedSceneId) starts map slot 0 just like a new game.
                if (!success) {
                    GameEngine.continueGame = false;
                    resetState();
                }
                // On success savedSceneId holds the saveSlot written by saveState, which is used
                // here as the map slot index.
                loadMapSlot(savedSceneId);
            }
        } else {
            if (GameEngine.debugEnabled) {
                loadMapSlot(GameEngine.startSlot);
            } else {
                loadMapSlot(0);
            }
        }

        // Only a session that read no record reaches this with a null array. A fresh game
        // therefore starts with every slot value at -1.
        if (slotValues == null) {
            slotValues = new short[11];
            for (int i = 0; i < 11; i++) {
                slotValues[i] = -1;
            }
        }
    }

    /**
     * Looks up the script-table resource for the slot in a shared int array and loads it. It then
     * starts the script whose id equals startIndex, which is the id flagged as the start entry in
     * the table or 0 if none was flagged.
     */
    private void loadMapSlot(int slot) {
        loadScriptTable(GameEngine.getIntArray(622461469)[slot]);
        optionChosen = new boolean[5];
        startScriptByKey(startIndex);
    }

    /**
     * Runs each frame in this order: actor slots, living npcs, living enemies (a fixed 10
     * entries), active scripts unless mode is 1, then the camera. A script started by endScript
     * during the loop is reached in the same frame if its index is higher than the current slot,
     * and otherwise on the next frame.
     */
    final void tickActors(int delta) {
        int i;
        for (i = 0; i < actorCount; i++) {
            if (actorSlots[i] != null) {
                actorSlots[i].update(delta);
            }
        }

        if (npcs != null) {
            for (i = 0; i < npcCount; i++) {
                if (npcs[i] != null && npcs[i].alive) {
                    npcs[i].update(delta);
                }
            }
        }

        if (enemies != null) {
            for (i = 0; i < 10; i++) {
                if (enemies[i] != null && enemies[i].alive) {
                    enemies[i].update(delta);
                }
            }
        }

        if (mode != 1) {
            for (int slot = 0; slot < scriptCount; slot++) {
                if (scriptActive[slot]) {
                    currentScript = slot;
                    currentOps = scriptOps[currentScript];

                    // Runs every op that is ready, since advanceScriptPc leaves 99 after each
                    // instant op. The loop stops at an opcode that waits, or at -1 once the script
                    // has run past its end, so the checks below only see waiting opcodes.
                    while (scriptOpcode[currentScript] == 99) {
                        runScriptOp();
                    }

                    short pc = scriptPc[currentScript];
                    short opcode = scriptOpcode[currentScript];

                    // Opcode 2 waits until the scroll position reaches the camera target. Targets
                    // are clamped first, so an out-of-range target still completes at the edge of
                    // the map.
                    if (opcode == 2) {
                        if (atTarget()) {
                            advanceScriptPc();
                        }
                    } else if (opcode == 3) {
                        short actorId = currentOps[pc][1];
                        short expectedState = currentOps[pc][2];
                        Actor actor = findActorById(actorId);
                        if (actor == null || actor.state == expectedState) {
                            advanceScriptPc();
                        }
                    } else if (opcode == 8) {
                        if (advanceDialog()) {
                            closeDialog();
                            advanceScriptPc();
                        }
                    } else if (opcode == 19) {
                        boolean done = false;
                        if (GameEngine.isKeyHeld(16)) {
                            if (choiceMode == 0) {
                                if (leftPos + leftStep >= leftLineCount) {
                                    done = true;
                                } else {
                                    leftPos += leftStep;
                                }
                            } else {
                                if (rightPos + rightStep >= rightLineCount) {
                                    done = true;
                                } else {
                                    rightPos += rightStep;
                                }
                            }
                        }
                        if (done) {
                            GameEngine.frameDelta = 0;
                            GameEngine.clearKeys(-1);
                            advanceScriptPc();
                        }
                    } else if (opcode == 9) {
                        short actorId = currentOps[pc][1];
                        short duration = currentOps[pc][4];
                        Sprite spr = findActorById(actorId);
                        if (spr != null) {
                            spr.x += moveDx[currentScript] * delta;
                            spr.y += moveDy[currentScript] * delta;
                        }
                        scriptWait[currentScript] += delta;
                        if (scriptWait[currentScript] >= duration) {
                            advanceScriptPc();
                        }
                    } else if (opcode == 13) {
                        boolean instant = currentOps[pc][2] == 1;
                        if (!instant && atTarget()) {
                            advanceScriptPc();
                        }
                    } else if (opcode == 16) {
                        short delay = currentOps[pc][1];
                        scriptWait[currentScript] += delta;
                        if (scriptWait[currentScript] >= delay) {
                            advanceScriptPc();
                        }
                    } else if (opcode == 18) {
                        short actorId = currentOps[pc][1];
                        int targetXp = currentOps[pc][2] << 10;
                        int targetYp = currentOps[pc][3] << 10;
                        Actor actor = findActorById(actorId);
                        if (actor != null) {
                            actor.moveTo(targetXp, targetYp);
                            if (actor.state == 0) {
                                if (actor.kind == 1) {
                                    actor.stop();
                                    actor.homeX = actor.x;
                                    actor.homeY = actor.y;
                                } else if (actor == player) {
                                    player.visible = savedPlayerFlag;
                                }
                                advanceScriptPc();
                            }
                        }
                    } else if (opcode == 33) {
                        short actorId = currentOps[pc][1];
                        short direction = currentOps[pc][2];
                        int offset = currentOps[pc][3] << 10;
                        Actor actor = findActorById(actorId);
                        if (actor != null) {
                            int targetXp = actor.homeX;
                            int targetYp = actor.homeY;
                            if (direction == 0) {
                                targetYp -= offset;
                            } else if (direction == 1) {
                                targetYp += offset;
                            } else if (direction == 2) {
                                targetXp -= offset;
                            } else if (direction == 3) {
                                targetXp += offset;
                            }
                            actor.moveTo(targetXp, targetYp);
                            if (actor.state == 0) {
                                advanceScriptPc();
                            }
                        }
                    } else if (opcode == 20) {
                        mainSprite.reset();
                        screenOverlay.setState(0);
                        if (GameEngine.isKeyHeld(256)) {
                            // The vertical position is kept within bounds derived from Layout
                            // offsets and sizes around screen center. Key 16 only confirms when
                            // neither left nor right is held.
                            if (centerY + Layout.offsets[3] > (GameEngine.screenHeight >> 1) + Layout.sizes[3] + Layout.sizes[1]) {
                                centerY--;
                            }
                        } else if (GameEngine.isKeyHeld(128)) {
                            if (centerY + Layout.offsets[1] < (GameEngine.screenHeight >> 1) + Layout.sizes[1]) {
                                centerY++;
                            }
                        } else if (GameEngine.isKeyHeld(16)) {
                            advanceScriptPc();
                            player.visible = false;
                            inTransition = false;
                        }
                    } else if (opcode == 25) {
                        int varIndex = currentOps[pc][1] - 1;
                        short expectedValue = currentOps[pc][2];
                        if (player.variables[varIndex] == expectedValue) {
                            advanceScriptPc();
                        }
                    } else if (opcode == 28) {
                        short actorId = currentOps[pc][1];
                        int chosenCount = 0;
                        int totalCount = 0;
                        for (i = 0; i < 5; i++) {
                            optionChosen[i] = false;
                        }
                        for (i = 0; i < 5; i++) {
                            short targetId = currentOps[pc][i + 2];
                            if (targetId == -1) {
                                break;
                            }
                            totalCount++;
                            Actor actor = findActorById(targetId);
                            if (actor.state == 3) {
                                optionChosen[i] = true;
                                chosenCount++;
                            }
                        }
                        if (chosenCount == totalCount - 1) {
                            for (i = 0; i < totalCount; i++) {
                                short candidate = currentOps[pc][i + 2];
                                if (!optionChosen[i] && chosenTarget != candidate) {
                                    chosenTarget = candidate;
                                }
                            }
                        }
                        if (chosenCount == totalCount && !findActorById(chosenTarget).alive) {
                            findActorById(actorId).alive = true;
                            findActorById(actorId).y = findActorById(chosenTarget).y;
                            findActorById(actorId).x = findActorById(chosenTarget).x;
                            advanceScriptPc();
                        }
                    } else if (opcode == 34) {
                        short actorId = currentOps[pc][1];
                        short targetId = currentOps[pc][2];
                        if (!findActorById(targetId).alive) {
                            findActorById(actorId).alive = true;
                            findActorById(actorId).y = findActorById(targetId).y;
                            findActorById(actorId).x = findActorById(targetId).x;
                            advanceScriptPc();
                        }
                    } else if (opcode == 41) {
                        short actorId = currentOps[pc][1];
                        if (!findActorById(actorId).alive) {
                            advanceScriptPc();
                        }
                    }
                }
            }
        }

        // The camera is stepped after the scripts, so any target or follow set by this frame's ops
        // takes effect in the same frame.
        updateCamera();
        camera.update(delta);
    }

    /**
     * Returns the first actor slot with a matching id, scanning slots 0 to actorCount - 1, or null
     * when none matches. Npcs and enemies are not searched.
     */
    final Actor findActorById(int id) {
        for (int i = 0; i < actorCount; i++) {
            if (actorSlots[i] != null && actorSlots[i].actorId == id) {
                return actorSlots[i];
            }
        }
        return null;
    }

    /**
     * The argument picks the list of layer resources for the camera, while the sceneId field
     * decides whether the extra image sets are reloaded. The field is also what is copied to
     * lastSceneId before anything changes.
     */
    final void loadSceneAssets(int sceneId) {
        lastSceneId = this.sceneId;
        int[] ids = GameEngine.getIntArray(sceneId + 622461471);
        GameEngine[] scenes = new GameEngine[ids.length];
        for (int i = 0; i < scenes.length; i++) {
            scenes[i] = new GameEngine(GameEngine.loadResourceBytes(ids[i]));
        }
        camera.layers = scenes;
        if (this.sceneId != 2) {
            wallSet = new GameEngine(GameEngine.loadResourceBytes(33554956));
            portraitSet = new GameEngine(GameEngine.loadResourceBytes(33554957));
            iconSet = new GameEngine(GameEngine.loadResourceBytes(33554958));
            fontSet = new GameEngine(GameEngine.loadResourceBytes(33554959));
            charImages = new GameEngine[4];
            for (int i = 0; i < charImages.length; i++) {
                charImages[i] = new GameEngine(GameEngine.loadResourceBytes(i + 33554960));
            }
        }
    }

    /**
     * Releases the scene image groups. Groups 4 and 17, which reset loads, are not released here,
     * and group 18 is released only when sceneId is 2.
     */
    final void unloadCommonAssets() {
        if (sceneId == 2) {
            GameEngine.unloadGroup(6, 0);
            GameEngine.unloadGroup(18, 0);
            GameEngine.unloadGroup(23, 0);
        }
        GameEngine.unloadGroup(5, 0);
        GameEngine.unloadGroup(8, 0);
        GameEngine.unloadGroup(9, 0);
        GameEngine.unloadGroup(10, 0);
        GameEngine.unloadGroup(11, 0);
        GameEngine.unloadGroup(12, 0);
        GameEngine.unloadGroup(13, 0);
        GameEngine.unloadGroup(16, 0);
        GameEngine.unloadGroup(19, 0);
        GameEngine.unloadGroup(20, 0);
        GameEngine.unloadGroup(22, 0);
        GameEngine.unloadGroup(24, 0);
        GameEngine.unloadGroup(25, 0);
        GameEngine.unloadGroup(26, 0);
        GameEngine.unloadGroup(28, 0);
        GameEngine.unloadGroup(29, 0);
        GameEngine.unloadGroup(14, 0);
    }

    static void unloadBaseAssets() {
        GameEngine.unloadGroup(0, 0);
        GameEngine.unloadGroup(1, 0);
        GameEngine.unloadGroup(2, 0);
        GameEngine.unloadGroup(3, 0);
    }

    /**
     * Each call recomputes the target from any followed sprite (centering it in the camera),
     * clamps the target, applies a pending snap, then steps the scroll by up to scrollSpeed on
     * each axis. Example: with scrollX 0, targetX 50 and speed 24, scrollX goes 24, 48, then 50.
     */
    final void updateCamera() {
        if (followTarget != null) {
            targetX = (followTarget.x >> 10) - (camera.width >> 1);
            targetY = (followTarget.y >> 10) - (camera.height >> 1);
            // Once followingPlayer is set, every call snaps, so the camera stays locked on the
            // player with no easing.
            if (followingPlayer) {
                snapPending = true;
            }
        }

        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > maxScrollX) {
            targetX = maxScrollX;
        }

        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > maxScrollY) {
            targetY = maxScrollY;
        }

        if (snapPending) {
            scrollX = targetX;
            scrollY = targetY;
            snapPending = false;
        }

        if (scrollX != targetX) {
            if (Math.abs(targetX - scrollX) <= scrollSpeed) {
                scrollX = targetX;
            } else {
                scrollX += scrollSpeed * (targetX > scrollX ? 1 : -1);
            }
        }

        if (scrollY != targetY) {
            if (Math.abs(targetY - scrollY) <= scrollSpeed) {
                scrollY = targetY;
            } else {
                scrollY += scrollSpeed * (targetY > scrollY ? 1 : -1);
            }
        }

        // Catching up with the player switches on the lock-on, so a non-snapping follow of the
        // player becomes exact after the first arrival.
        if (scrollX == targetX && scrollY == targetY && followTarget == player) {
            followingPlayer = true;
        }
        camera.x = scrollX;
        camera.y = scrollY;
    }

    /**
     * Centers the camera on a pixel point and drops any follow, so later calls keep this fixed
     * target until another target or follow is set.
     */
    final void setCameraTarget(int x, int y, boolean snap) {
        followTarget = null;
        followingPlayer = false;
        targetX = x - (camera.width >> 1);
        targetY = y - (camera.height >> 1);
        snapPending = snap;
    }

    /**
     * Calls updateCamera at once, so a snapping follow is already in place when this returns,
     * which lets opcode 13 with snap advance at once.
     */
    final void followActor(Sprite target, boolean snap) {
        followTarget = target;
        snapPending = snap;
        followingPlayer = (followTarget == player && snap);
        updateCamera();
    }

    private boolean atTarget() {
        return scrollX == targetX && scrollY == targetY;
    }

    /**
     * Clamps the speed to a minimum of 8 pixels per update. For example, 0 or a negative operand
     * gives 8.
     */
    final void setScrollSpeed(int speed) {
        scrollSpeed = Math.max(8, speed);
    }

    /**
     * Releases and clears the first npcCount npc entries, then drops the array. npcCount itself is
     * left unchanged.
     */
    final void clearNpcs() {
        if (npcs != null) {
            for (int i = 0; i < npcCount; i++) {
                npcs[i].release();
                npcs[i] = null;
            }
            npcs = null;
        }
    }

    /**
     * Returns the index of the first npc that is not alive, or -1 when every npc up to npcCount is
     * alive.
     */
    final int findFreeNpcSlot() {
        byte result = -1;
        for (byte i = 0; i < npcCount; i++) {
            if (!npcs[i].alive) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Releases exactly 10 enemy entries, the same fixed count tickActors updates.
     */
    final void clearEnemies() {
        if (enemies != null) {
            for (int i = 0; i < 10; i++) {
                enemies[i].release();
                enemies[i] = null;
            }
            enemies = null;
        }
    }

    /**
     * Opens the bottom dialog box: it fetches the text, wraps it to the box width read from
     * Layout.sizes after setState(2), and sets how many lines one page shows.
     */
    final void openDialog(int textId) {
        if (textId == 570360409) {
            loadRequested = true;
        }
        dialogSprite.setState(2);
        int boxWidth = Layout.sizes[2];
        int boxHeight = Layout.sizes[3];
        inDialog = true;
        dialogKey = GameEngine.getText(textId);
        dialogId = textId;
        dialogText = font.wrap(dialogKey, boxWidth);
        dialogLineCount = dialogText[1].length;
        // Lines per page is box height divided by line height, capped by the total number of
        // lines. Example: a height of 60 and a line height of 14 give 4, and a 3-line text caps it
        // at 3.
        dialogLinesPerStep = boxHeight / font.lineHeight();
        dialogLinesPerStep = Math.min(dialogLinesPerStep, dialogLineCount);
        dialogPos = 0;
        if (loadRequested) {
            loadRequested = false;
            pendingLoad = true;
        } else {
            pendingLoad = false;
        }
    }

    final void closeDialog() {
        inDialog = false;
        dialogKey = null;
        dialogText = null;
    }

    /**
     * Returns true once a confirm moves dialogPos past the last line. Example: 5 lines with 2 per
     * page go 2, 4, then 6, which is at least 5, so the third press ends the dialog. It zeroes
     * frameDelta and calls clearKeys(-1) before returning true.
     */
    final boolean advanceDialog() {
        if (GameEngine.isKeyHeld(16)) {
            dialogPos += dialogLinesPerStep;
            if (dialogPos >= dialogLineCount) {
                GameEngine.frameDelta = 0;
                GameEngine.clearKeys(-1);
                return true;
            }
        }
        return false;
    }

    /**
     * Parses a script table. It reads a byte count, then for each script: a short id, a short
     * entry id, a start flag (the last flagged id wins), a saved flag, a byte-counted list of
     * short args, and a byte-counted list of ops. Each op is a short opcode followed by a
     * byte-counted list of short operands. scriptReady is set only after the whole table has been
     * read.
     */
    final void loadScriptTable(int resourceId) {
        startIndex = 0;
        DataInputStream in = null;
        try {
            in = GameEngine.openResourceStream(resourceId);
            scriptCount = in.readByte();
            scriptOps = new short[scriptCount][][];
            scriptActive = new boolean[scriptCount];
            scriptPc = new short[scriptCount];
            scriptOpcode = new short[scriptCount];
            scriptSaved = new boolean[scriptCount];
            scriptArgs = new short[scriptCount][];
            scriptArgCount = new byte[scriptCount];
            scriptIds = new short[scriptCount];
            scriptEntryIds = new short[scriptCount];
            scriptLengths = new short[scriptCount];
            scriptWait = new short[scriptCount];
            moveDx = new int[scriptCount];
            moveDy = new int[scriptCount];

            for (int i = 0; i < scriptCount; i++) {
                scriptIds[i] = in.readShort();
                scriptEntryIds[i] = in.readShort();
                if (in.readBoolean()) {
                    startIndex = scriptIds[i];
                }
                scriptSaved[i] = in.readBoolean();
                scriptArgCount[i] = in.readByte();
                scriptArgs[i] = new short[scriptArgCount[i]];
                for (int j = 0; j < scriptArgCount[i]; j++) {
                    scriptArgs[i][j] = in.readShort();
                }
                byte opCount = in.readByte();
                scriptOps[i] = new short[opCount][];
                scriptLengths[i] = opCount;
                for (int j = 0; j < opCount; j++) {
                    short opcode = in.readShort();
                    byte operandCount = in.readByte();
                    // Element 0 holds the opcode, so operand k is at index k. That is why handlers
                    // read operands from index 1 upward.
                    short[] ops = new short[operandCount + 1];
                    ops[0] = opcode;
                    for (int k = 1; k < operandCount + 1; k++) {
                        ops[k] = in.readShort();
                    }
                    scriptOps[i][j] = ops;
                }
            }

            scriptReady = true;
        } catch (Exception ignored) {
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Searches from the last script down, so when two scripts share an id the one with the higher
     * index starts. It does nothing if no table is loaded or no id matches.
     */
    final void startScriptByKey(int key) {
        if (!scriptReady) {
            return;
        }

        int index = -1;
        for (int i = scriptCount - 1; i >= 0; i--) {
            if (scriptIds[i] == key) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            startScript(index);
        }
    }

    /**
     * Starting a script runs its first operation immediately, which can chain further starts
     * through endScript.
     */
    private void startScript(int index) {
        currentScript = index;
        scriptPc[currentScript] = 0;
        currentOps = scriptOps[currentScript];
        scriptActive[currentScript] = true;
        runScriptOp();
    }

    /**
     * Loads the opcode at the current pc into scriptOpcode, replacing the 99 marker. Instant ops
     * call advanceScriptPc. Waiting ops leave their opcode in place for tickActors to poll. An
     * opcode not listed here neither advances nor ends the script.
     */
    private void runScriptOp() {
        scriptOpcode[currentScript] = currentOps[scriptPc[currentScript]][0];
        short pc = scriptPc[currentScript];
        short opcode = scriptOpcode[currentScript];

        // Opcode 0 changes scene. It records the current actors into the tables for saveSlot,
        // picks a screen, then ends the script so its follow-on scripts start. Example: with
        // flagsArray[2] set and demoGameLimit 2, variant 3 selects screen 102 and variant 2
        // selects 103. Without that flag, 103 is selected.
        if (opcode == 0) {
            short roomId = currentOps[pc][1];
            short roomVariant = currentOps[pc][2];
            stepCost = currentOps[pc][3];
            stepLimit = currentOps[pc][4];
            hintA = currentOps[pc][5];
            hintB = currentOps[pc][6];
            sceneId = roomId;
            sceneVariant = roomVariant;
            sceneFlag = 0;
            writeActorFlags();
            if (GameEngine.flagsArray[2]) {
                if (GameEngine.demoGameLimit > 0 && GameEngine.demoGameLimit < 3) {
                    if (roomVariant > GameEngine.demoGameLimit) {
                        GameEngine.setScreen(102);
                    } else {
                        GameEngine.setScreen(103);
                    }
                } else {
                    GameEngine.setScreen(103);
                }
            } else {
                GameEngine.setScreen(103);
            }
            endScript();

        } else if (opcode == 40) {
            short sound = currentOps[pc][1];
            GameEngine.stopSound();
            GameEngine.playSound(sound + 184549632, true);
            GameEngine.backgroundSound = sound + 184549632;
            advanceScriptPc();

        } else if (opcode == 1) {
            int speed = currentOps[pc][1];
            setScrollSpeed(speed);
            advanceScriptPc();

        } else if (opcode == 2) {
            int camX = currentOps[pc][1];
            int camY = currentOps[pc][2];
            boolean snap = currentOps[pc][3] == 1;
            setCameraTarget(camX, camY, snap);

        } else if (opcode == 4) {
            short actorId = currentOps[pc][1];
            short state = currentOps[pc][2];
            Actor actor = findActorById(actorId);
            if (actor != null) {
                actor.setAction(state);
            }
            advanceScriptPc();

        } else if (opcode == 32) {
            short actorId = currentOps[pc][1];
            short direction = currentOps[pc][2];
            Actor actor = findActorById(actorId);
            if (actor != null) {
                actor.setDirection(direction);
                actor.update(actor.state);
            }
            advanceScriptPc();

        } else if (opcode == 5) {
            short expectedId = currentOps[pc][1];
            historyIndex--;
            if (historyIndex < 0) {
                historyIndex = 14;
            }
            if (historyIds[historyIndex] != expectedId) {
                branchTaken = false;
            }
            advanceScriptPc();

        } else if (opcode == 6) {
            // Opcodes 6 and 7 end the script, through endScript, when the branch condition
            // fails; there is no jump within a script.
            if (branchTaken) {
                advanceScriptPc();
            } else {
                endScript();
            }

        } else if (opcode == 7) {
            if (!branchTaken) {
                advanceScriptPc();
            } else {
                endScript();
            }

        } else if (opcode == 29) {
            short actorId = currentOps[pc][1];
            short expectedState = currentOps[pc][2];
            Actor actor = findActorById(actorId);
            if (actor == null || actor.state != expectedState) {
                branchTaken = true;
                advanceScriptPc();
            } else {
                branchTaken = false;
                endScript();
            }

        } else if (opcode == 8) {
            int textId = currentOps[pc][1] + 570360069;
            openDialog(textId);
            if (player.state != 99) {
                if (getSlotValue() != -1) {
                    player.setAction(8);
                } else if (player.state != 0) {
                    player.setAction(0);
                }
            }
            player.cancelAction();
            player.visible = true;

        } else if (opcode == 44) {
            musicId = currentOps[pc][1];
            player.cancelAction();
            if (player.state != 99) {
                if (getSlotValue() != -1) {
                    player.setAction(8);
                } else if (player.state != 0) {
                    player.setAction(0);
                }
            }
            advanceScriptPc();

        } else if (opcode == 19) {
            int textId = currentOps[pc][1] + 570360069;
            short choiceSide = currentOps[pc][2];
            short choiceMode = currentOps[pc][3];
            player.cancelAction();
            if (player.state != 99) {
                if (getSlotValue() != -1) {
                    player.setAction(8);
                } else if (player.state != 0) {
                    player.setAction(0);
                }
            }

            this.choiceMode = choiceMode;
            if (choiceMode == 0) {
                leftText = null;
                leftPanelKey = GameEngine.getText(textId);
                if (leftPanelKey != null) {
                    leftPanelActive = true;
                    rightPanelActive = false;
                    leftPanelSprite.setState(2);
                    int boxWidth = Layout.sizes[2];
                    int boxHeight = Layout.sizes[3];
                    leftText = font.wrap(leftPanelKey, boxWidth);
                    leftLineCount = leftText[1].length;
                    leftStep = boxHeight / font.lineHeight();
                    leftStep = Math.min(leftStep, leftLineCount);
                    leftPos = 0;
                    pendingText = GameEngine.getText(choiceSide + 570360257);
                }
            } else {
                rightText = null;

                rightPanelKey = GameEngine.getText(textId);
                if (rightPanelKey != null) {
                    rightPanelActive = true;
                    leftPanelActive = false;
                    rightPanelSprite.setState(2);
                    int boxWidth = Layout.sizes[2];
                    int boxHeight = Layout.sizes[3];
                    rightText = font.wrap(rightPanelKey, boxWidth);
                    rightLineCount = rightText[1].length;
                    rightStep = boxHeight / font.lineHeight();
                    rightStep = Math.min(rightStep, rightLineCount);
                    rightPos = 0;
                    pendingText = GameEngine.getText(choiceSide + 570360257);
                }
            }
            player.visible = true;

        } else if (opcode == 31) {
            short side = currentOps[pc][1];
            if (side == 0) {
                leftPanelActive = false;
            } else {
                rightPanelActive = false;
            }
            advanceScriptPc();

        } else if (opcode == 10 || opcode == 11) {
            short actorId = currentOps[pc][1];
            Sprite actor = findActorById(actorId);
            if (actor != null) {
                actor.alive = opcode == 10;
            }
            advanceScriptPc();

        } else if (opcode == 12) {
            short actorId = currentOps[pc][1];
            short animId = currentOps[pc][2];
            boolean loop = currentOps[pc][3] == 1;
            short speed = currentOps[pc][4];
            Sprite actor = findActorById(actorId);
            if (actor != null) {
                actor.animator.setAnimation(animId, loop, speed);
                // In save slot 2, animations of actors 666 and 333 are recorded so saveState
                // persists them as savedAnimA and savedAnimB.
                if (saveSlot == 2 && (actorId == 666 || actorId == 333)) {
                    if (actorId == 666) {
                        savedAnimA = (byte) animId;
                    } else {
                        savedAnimB = (byte) animId;
                    }
                }
            }
            advanceScriptPc();

        } else if (opcode == 9) {
            short actorId = currentOps[pc][1];
            int targetX = currentOps[pc][2] << 10;
            int targetY = currentOps[pc][3] << 10;
            short duration = currentOps[pc][4];
            Actor actor = findActorById(actorId);
            // In dialogMode, a kind-1 actor of subKind 6 is centered horizontally in the camera,
            // and that x becomes its home. When the screen is shorter than the camera, it is
            // raised by half of the height over 320. Example: a camera height of 400 raises it by
            // 40 pixels.
            if (dialogMode && actor != null && actor.kind == 1 && actor.subKind == 6) {
                targetX = (camera.x + (camera.width >> 1)) << 10;
                actor.homeX = targetX;
                if (GameEngine.screenHeight < camera.height) {
                    targetY -= (camera.height - 320) >> 1 << 10;
                }
            }
            if (actor != null) {
                if (duration != 0) {
                    scriptWait[currentScript] = 0;
                    moveDx[currentScript] = (targetX - actor.x) / duration;
                    moveDy[currentScript] = (targetY - actor.y) / duration;
                } else {
                    actor.x = targetX;
                    actor.y = targetY;
                    advanceScriptPc();
                }
            } else {
                advanceScriptPc();
            }

        } else if (opcode == 13) {
            short actorId = currentOps[pc][1];
            boolean snap = currentOps[pc][2] == 1;
            Actor actor = findActorById(actorId);
            if (actor != null) {
                followActor(actor, snap);
                if (snap) {
                    advanceScriptPc();
                }
            }

        } else if (opcode == 14 || opcode == 15) {
            Actor actor = findActorById(currentOps[pc][1]);
            if (actor != null) {
                actor.visible = opcode == 14;
                if (actor.visible && actor == player) {
                    actor.setAction(0);
                }
            }
            advanceScriptPc();

        } else if (opcode == 16) {
            scriptWait[currentScript] = 0;
            return;

        } else if (opcode == 17) {
            mode = 1;
            player.visible = false;
            player.collide = true;
            advanceScriptPc();

        } else if (opcode == 18) {
            short actorId = currentOps[pc][1];
            int targetX = currentOps[pc][2] << 10;
            int targetY = currentOps[pc][3] << 10;
            Actor actor = findActorById(actorId);
            if (actor != null) {
                if (actor == player) {
                    savedPlayerFlag = player.visible;
                    player.visible = true;
                }
                if (actor.path != null) {
                    actor.path[4] = -1;
                }

                int direction = 0;
                int dx = (actor.x >> 10) - (targetX >> 10);
                int dy = (actor.y >> 10) - (targetY >> 10);
                if (Math.abs(dx) >= Math.abs(dy)) {
                    if (dx > 0) {
                        direction = 2;
                    } else {
                        direction = 3;
                    }
                } else if (dy > 0) {
                    direction = 0;
                } else {
                    direction = 1;
                }

                actor.setDirection(direction);
                actor.setAction(4);
            }

        } else if (opcode == 33) {
            short actorId = currentOps[pc][1];
            short directionCode = currentOps[pc][2];
            Actor actor = findActorById(actorId);
            if (actor != null) {
                actor.homeX = actor.x;
                actor.homeY = actor.y;
                actor.setDirection(directionCode);
                actor.setAction(4);
            }

        } else if (opcode == 20) {
            short frameId = currentOps[pc][1];
            mainSprite.setFrame(frameId + 14);
            centerX = GameEngine.screenWidth >> 1;
            centerY = GameEngine.screenHeight >> 1;
            player.visible = true;
            inTransition = true;

        } else if (opcode == 30) {
            short actorId = currentOps[pc][1];
            Actor actor = findActorById(actorId);
            if (actor != null) {
                actor.blocked = true;
                fxCount++;

                if (actor.kind == 1 && actor.subKind != 1) {
                    actor.x = actor.homeX;
                    actor.y = actor.homeY;
                    actor.snap = true;
                    actor.resetMove();
                    actor.setAction(0);
                }
            }
            advanceScriptPc();

        } else if (opcode == 21 || opcode == 22) {
            short switchIndex = currentOps[pc][1];
            player.switches[switchIndex] = opcode == 21;
            advanceScriptPc();

        } else if (opcode == 23) {
            player.frozen = true;
            advanceScriptPc();

        } else if (opcode == 24) {
            int varIndex = currentOps[pc][1] - 1;
            short delta = currentOps[pc][2];
            Actor actor = player;
            byte dv = (byte) delta;
            byte vi = (byte) varIndex;
            byte oldValue = actor.variables[vi];
            actor.variables[vi] = (byte) (oldValue - dv);
            if (actor.variables[vi] <= 0) {
                for (byte j = 0; j < 10; j++) {
                    if (actor.slots[j] == vi) {
                        actor.slots[j] = -1;
                    }
                }
            } else {
                byte slotIndex = -1;
                for (byte j = 0; j < 10; j++) {
                    if (actor.slots[j] == vi) {
                        slotIndex = j;
                    }
                }
                if (slotIndex < 0) {
                    for (byte j = 0; j < 10; j++) {
                        if (actor.slots[j] == -1) {
                            actor.slots[j] = vi;
                            // The return follows this advance so the op is not advanced a second
                            // time below.
                            advanceScriptPc();
                            return;
                        }
                    }
                } else {
                    actor.slots[slotIndex] = vi;
                }
            }
            advanceScriptPc();

        } else if (opcode == 26) {
            short setIndex = currentOps[pc][1];
            player.spriteSet = (byte) setIndex;
            advanceScriptPc();

        } else if (opcode == 27) {
            short solidFlag = currentOps[pc][1];
            player.solid = solidFlag > 0;
            advanceScriptPc();

        } else if (opcode == 35) {
            switchValue = currentOps[pc][1];
            advanceScriptPc();

        } else if (opcode == 38) {
            variableValue = currentOps[pc][1];
            advanceScriptPc();

        } else if (opcode == 36) {
            short expectedValue = currentOps[pc][1];
            if (switchValue == expectedValue) {
                advanceScriptPc();
            } else {
                endScript();
            }

        } else if (opcode == 39) {
            short expectedValue = currentOps[pc][1];
            if (variableValue == expectedValue) {
                advanceScriptPc();
            } else {
                endScript();
            }

        } else if (opcode == 37) {
            short collidable = currentOps[pc][1];
            player.collide = collidable > 0;
            advanceScriptPc();

        } else if (opcode == 43) {
            short shakeAmount = currentOps[pc][1];
            camera.shaking = true;
            camera.shakeTime = 0;
            camera.shakeAmount = shakeAmount;
            advanceScriptPc();
        }
    }

    /**
     * Marks the script ready for its next op. Past the last op it ends the script and sets -1.
     * endScript restores currentScript, so the -1 lands on the finished script even when follow-on
     * scripts were started.
     */
    private void advanceScriptPc() {
        scriptOpcode[currentScript] = 99;
        scriptPc[currentScript]++;
        if (scriptPc[currentScript] >= scriptLengths[currentScript]) {
            endScript();
            scriptOpcode[currentScript] = -1;
        }
    }

    /**
     * Deactivates the script, then for each of its args starts the first script whose entry id
     * equals it. Each start runs that script's first op at once and may chain further. Example:
     * args {5, 7} start the first script with entry id 5, then the first with entry id 7.
     */
    private void endScript() {
        int script = currentScript;
        scriptActive[script] = false;

        for (int i = 0; i < scriptArgCount[script]; i++) {
            for (int j = 0; j < scriptCount; j++) {
                if (scriptArgs[script][i] == scriptEntryIds[j]) {
                    startScript(j);
                    break;
                }
            }
        }

        currentScript = script;
    }

    /**
     * Writes the session to record 1 in the exact order reset reads it. The current saveSlot is
     * stored first as the map slot to reload. IOExceptions are swallowed, so a failed save leaves
     * the old record.
     */
    final void saveState() {
        ByteArrayOutputStream bout = null;
        DataOutputStream dout = null;
        try {
            int size = 10240;
            bout = new ByteArrayOutputStream(size);
            dout = new DataOutputStream(bout);
            savedSceneId = saveSlot;

            dout.writeShort(savedSceneId);

            savedRoom = player.room;
            // The player's flags are narrowed to one byte, so only the low 8 bits are stored.
            savedFlagsByte = (byte) player.flags;
            savedX = player.x;
            savedY = player.y;
            savedGroupX = player.groupX;
            for (int i = 0; i < 4; i++) {
                savedSwitches[i] = player.switches[i];
            }
            for (int i = 0; i < 10; i++) {
                savedVars[i] = player.variables[i];
                savedSlots[i] = player.slots[i];
            }
            savedSolid = player.solid;
            savedSpriteSet = player.spriteSet;

            dout.writeShort(savedRoom);
            dout.writeByte(savedFlagsByte);
            dout.writeInt(savedX);
            dout.writeInt(savedY);
            dout.writeInt(savedGroupX);
            for (int i = 0; i < 4; i++) {
                dout.writeBoolean(savedSwitches[i]);
            }
            dout.write(savedVars);
            dout.write(savedSlots);
            dout.writeBoolean(savedSolid);
            dout.writeByte(savedSpriteSet);
            dout.writeInt(switchValue);
            dout.writeInt(variableValue);

            // Must run before actorFlags and the group tables are written, so they reflect the
            // current actors.
            writeActorFlags();
            dout.write(actorFlags);
            savedPendingFlags = pendingFlags;
            dout.write(savedPendingFlags);

            savedMusicId = musicId;
            dout.writeShort(savedMusicId);
            dout.write(savedExtra);

            for (int i = 0; i < 11; i++) {
                dout.writeByte(groupSizeA[i]);
                for (int j = 0; j < groupSizeA[i]; j++) {
                    dout.writeShort(groupXA[i][j]);
                    dout.writeShort(groupYA[i][j]);
                }
            }
            for (int i = 0; i < 11; i++) {
                dout.writeByte(groupSizeB[i]);
                for (int j = 0; j < groupSizeB[i]; j++) {
                    dout.writeShort(groupXB[i][j]);
                    dout.writeShort(groupYB[i][j]);
                }
            }
            for (int i = 0; i < 11; i++) {
                dout.writeByte(groupSizeC[i]);
                for (int j = 0; j < groupSizeC[i]; j++) {
                    dout.writeShort(groupXC[i][j]);
                    dout.writeShort(groupYC[i][j]);
                }
            }
            dout.writeByte(savedAnimA);
            dout.writeByte(savedAnimB);

            for (int i = 0; i < 15; i++) {
                dout.writeInt(historyIds[i]);
            }
            dout.writeByte(historyIndex);

            // With no current actor, the positions from the previous save or restore are written
            // again.
            if (currentActor != null) {
                savedActorX = currentActor.x >> 10;
                savedActorY = currentActor.y >> 10;
                savedActorGroupX = currentActor.groupX;
            }

            dout.writeInt(savedActorX);
            dout.writeInt(savedActorY);
            dout.writeInt(savedActorGroupX);

            for (int i = 0; i < 11; i++) {
                dout.writeShort(slotValues[i]);
            }
            // Pads the record with zeros up to 10240 bytes. Content longer than that is written
            // unpadded.
            for (int i = size - bout.size(); i > 0; i--) {
                bout.write(0);
            }

            bout.close();
            GameEngine.writeRecord(1, 1, bout.toByteArray());
        } catch (IOException e) {
        } finally {
            try {
                if (bout != null) {
                    bout.close();
                }
                if (dout != null) {
                    dout.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * For each actor slot it stores state, alive and visible bits in the block at saveSlot * 512.
     * Example: slot 2, actor 5, state 3, alive and visible gives index 1029 and the value 3 | 64 |
     * 32 = 99. Actors of kind 8, 9 and 4 also write their positions into the arrays already
     * present in the A, B and C tables for that slot; the size bytes are not changed here.
     */
    private void writeActorFlags() {
        int countA = 0;
        int countB = 0;
        int countC = 0;
        for (int i = 0; i < actorCount; i++) {
            int flags = actorSlots[i].state & 31;
            if (actorSlots[i].alive) {
                flags |= 64;
            }
            if (actorSlots[i].visible) {
                flags |= 32;
            }
            actorFlags[(saveSlot << 9) + i] = (byte) flags;
            if (actorSlots[i].kind == 8) {
                groupXA[saveSlot][countA] = (short) actorSlots[i].groupX;
                groupYA[saveSlot][countA] = (short) actorSlots[i].groupY;
                countA++;
            } else if (actorSlots[i].kind == 9) {
                groupXB[saveSlot][countB] = (short) (actorSlots[i].x >> 10);
                groupYB[saveSlot][countB] = (short) (actorSlots[i].y >> 10);
                countB++;
            } else if (actorSlots[i].kind == 4) {
                groupXC[saveSlot][countC] = (short) (actorSlots[i].x >> 10);
                groupYC[saveSlot][countC] = (short) (actorSlots[i].y >> 10);
                countC++;
            }
        }
    }

    /**
     * Fills default values for a new game. Group sizes of -1 and actorFlags of -1 mark no data for
     * a slot.
     */
    private void resetState() {
        savedSwitches = new boolean[4];
        savedVars = new byte[10];
        savedSlots = new byte[10];
        savedExtra = new byte[3];

        savedSceneId = 0;
        // A new game starts in room 3 with the positions set to -1. Only the first four of the ten
        // item slots are set to -1, and the rest stay 0.
        savedRoom = 3;
        savedFlagsByte = 0;
        savedX = -1;
        savedY = -1;
        savedGroupX = -1;
        for (int i = 0; i < 4; i++) {
            savedSlots[i] = -1;
        }
        savedSolid = false;
        savedSpriteSet = 0;
        switchValue = 0;
        variableValue = 0;
        savedPendingFlags = 0;
        savedMusicId = 0;
        for (int i = 0; i < 3; i++) {
            savedExtra[i] = 0;
        }

        actorFlags = new byte[11 * 512];
        for (int i = 0; i < 11 * 512; i++) {
            actorFlags[i] = -1;
        }
        groupSizeA = new byte[11];
        for (int i = 0; i < 11; i++) {
            groupSizeA[i] = -1;
        }
        groupXA = new short[11][];
        groupYA = new short[11][];
        groupSizeB = new byte[11];
        for (int i = 0; i < 11; i++) {
            groupSizeB[i] = -1;
        }
        groupSizeC = new byte[11];
        for (int i = 0; i < 11; i++) {
            groupSizeC[i] = -1;
        }
        groupXB = new short[11][];
        groupYB = new short[11][];
        groupXC = new short[11][];
        groupYC = new short[11][];
        savedAnimA = -1;
        savedAnimB = -1;
    }

    /**
     * Consumes operands for the opcodes it knows and returns false; otherwise it returns true.
     * Opcode 1 first reads saveVersion as one operand. Versions 3, 4 and 7 then read the remaining
     * shorts, while any other version returns true with them unread. Example: opcode 1 with 4
     * operands and version 7 reads 3 more shorts. A null stream, or an exception (which is
     * printed), also returns true.
     */
    final boolean skipOperands(int opCode, DataInputStream pStream, int opCount) {
        try {
            if (pStream == null) {
                return true;
            }
            switch (opCode) {
                case 1:
                    saveVersion = pStream.readShort();
                    --opCount;
                    switch (saveVersion) {
                        case 4: {
                        }
                        case 7: {
                            for (int i = 0; i < opCount; i++) {
                                pStream.readShort();
                            }
                            return false;
                        }
                        case 3: {
                            for (int i = 0; i < opCount; i++) {
                                pStream.readShort();
                            }
                            return false;
                        }
                    }
                    return true;
                case 17:
                    for (int i = 0; i < opCount; i++) {
                        pStream.readShort();
                    }
                    return false;
                case 28:
                    for (int i = 0; i < opCount; i++) {
                        pStream.readShort();
                    }
                    return false;
                case 32:
                    for (int i = 0; i < opCount; i++) {
                        pStream.readShort();
                    }
                    return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Stores a value for the current saveSlot, narrowed to a short. For example, 70000 is stored
     * as 4464.
     */
    public final void setSlotValue(int value) {
        slotValues[saveSlot] = (short) value;
    }

    /**
     * Reads the value for the current saveSlot. reset leaves each entry at -1 for a new game, and
     * the dialog opcodes treat -1 as no value.
     */
    public final int getSlotValue() {
        return slotValues[saveSlot];
    }
}
