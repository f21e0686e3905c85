/*
 * Starts the game the way main does, drives it with input lines through GameEngine.command, and
 * checks StageState fields, engine statics and the record files that saves leave behind. Every
 * test shares the static state in GameEngine and Sprite. keepStatics copies that state before each
 * test and sends records to a temporary folder, and restoreStatics writes it back afterwards, so
 * no test sees what another changed. The expected values come from the data resources on the
 * classpath, so changing that data can break these tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The game's jobs, played from the shipped data through StageState as GameEngine joins it.
 */
public class StageStateTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so a save in one test
     * never becomes another test's continue.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copies of the statics as they were before the test; restoreStatics writes each of them back.
     */
    private File records;
    private int[][] groups;
    private boolean continueGame;
    private boolean debugEnabled;
    private boolean trial;
    private int startSlot;
    private int screen;
    private int soundId;
    private int backgroundSound;
    private int frameDelta;
    private String shown;
    private StageState stage;
    private Camera camera;

    @Before
    public final void keepStatics() {
        records = GameEngine.records;
        // The array is cloned because loadGroup and unloadGroup write into its elements in place;
        // the clone keeps the element references that were there before.
        groups = GameEngine.groups.clone();
        continueGame = GameEngine.continueGame;
        debugEnabled = GameEngine.debugEnabled;
        // flagsArray itself is final but its elements are not, and tests change only element 2,
        // the trial flag.
        trial = GameEngine.flagsArray[2];
        startSlot = GameEngine.startSlot;
        screen = GameEngine.screen;
        soundId = GameEngine.soundId;
        backgroundSound = GameEngine.backgroundSound;
        frameDelta = GameEngine.frameDelta;
        shown = GameEngine.shown;
        stage = Sprite.stage;
        camera = Sprite.camera;
        // From here on, saveState, hasRecord and continue use the temporary folder instead of
        // records/ in the working directory.
        GameEngine.records = folder.getRoot();
    }

    @After
    public final void restoreStatics() {
        GameEngine.records = records;
        GameEngine.groups = groups;
        GameEngine.continueGame = continueGame;
        GameEngine.debugEnabled = debugEnabled;
        GameEngine.flagsArray[2] = trial;
        GameEngine.startSlot = startSlot;
        GameEngine.screen = screen;
        GameEngine.soundId = soundId;
        GameEngine.backgroundSound = backgroundSound;
        GameEngine.frameDelta = frameDelta;
        // keys is cleared rather than restored, because command sets it for each frame and sets it
        // to 0 afterwards.
        GameEngine.keys = 0;
        GameEngine.shown = shown;
        // Each new StageState overwrites these two statics, so they are put back as well.
        Sprite.stage = stage;
        Sprite.camera = camera;
    }

    /** What main does before it reads input. */
    private static StageState start() {
        // Same order as main: group 0 is loaded, then the stage is built and reset; after this the
        // first test finds screen 103 with room 0 entered.
        GameEngine.loadGroup(0, 0);
        StageState s = new StageState();
        s.reset();
        return s;
    }

    /**
     * command returns false only on quit, so each line played through here must keep the game
     * running.
     */
    private static void play(StageState s, String line) {
        assertTrue(GameEngine.command(s, line));
    }

    /** Plays single frames, with ok while a dialog or panel is open, until the picture view opens. */
    private static void playToPicture(StageState s) {
        // Capped at 80 frames, so a script that never opens the picture view fails the assert
        // below instead of looping forever; ok pages or closes an open dialog or panel, and any
        // other frame is a plain 100 ms step.
        for (int i = 0; i < 80 && !s.inTransition; i++) {
            play(s, s.inDialog || s.leftPanelActive || s.rightPanelActive ? "ok" : "1");
        }
        assertTrue(s.inTransition);
    }

    @Test
    public void newGameEntersRoomZeroWithItsActorsAndBounds() {
        StageState s = start();
        // The bounds give the size of layer 0: maxScrollX = max(0, w - 240) = 240, so the layer is
        // 480 pixels wide, and 320 = h - 320 makes it 640 high.
        assertEquals(103, GameEngine.screen);
        assertEquals(0, s.sceneId);
        assertEquals(0, s.saveSlot);
        assertEquals(9, s.actorCount);
        assertSame(s.player, s.findActorById(0));
        // Row 0 places the player at 120,300 pixels, shifted left by 10 into 1024ths.
        assertEquals(120 << 10, s.player.x);
        assertEquals(300 << 10, s.player.y);
        assertEquals(3, s.player.room);
        assertEquals(1, s.findActorById(1).kind);
        assertEquals(240, s.maxScrollX);
        assertEquals(320, s.maxScrollY);
        // The slot seen the first time gets group tables for its one kind 8, 9 and 4 actor each.
        assertEquals(1, s.groupSizeA[0]);
        assertEquals(1, s.groupSizeB[0]);
        assertEquals(1, s.groupXC[0].length);
        // The chained script's first operation ran at once: opcode 40.
        assertEquals(184549635, GameEngine.soundId);
        // A new game starts with no value in the slot.
        assertEquals(-1, s.getSlotValue());
    }

    @Test
    public void saveAndContinueRestoreThePlayerActorsHistoryAndSlotValues() {
        StageState s = start();
        // A bare number plays that many 100 ms frames with no key held.
        play(s, "8");
        s.player.switches[2] = true;
        s.player.variables[4] = 7;
        s.player.slots[1] = 4;
        s.player.x = 50 << 10;
        s.player.y = 60 << 10;
        s.player.spriteSet = 3;
        s.findActorById(7).alive = false;
        s.findActorById(5).setAction(3);
        s.findActorById(5).visible = false;
        s.findActorById(2).groupX = 5;
        s.findActorById(3).x = 210 << 10;
        s.findActorById(4).y = 390 << 10;
        s.historyIds[3] = 42;
        s.historyIndex = 3;
        s.setSlotValue(9);
        s.saveState();
        // The save is record 1 of store 1, the file 1/1, and it has this fixed length whatever was
        // changed before it.
        assertEquals(10240, new File(folder.getRoot(), "1/1").length());

        GameEngine.continueGame = true;
        // With continueGame set, the reset inside start reads the record that was just written.
        StageState c = start();
        assertEquals(0, c.saveSlot);
        assertTrue(c.player.switches[2]);
        assertEquals(7, c.player.variables[4]);
        assertEquals(4, c.player.slots[1]);
        assertEquals(3, c.player.spriteSet);
        assertEquals(50 << 10, c.player.x);
        assertEquals(60 << 10, c.player.y);
        assertFalse(c.findActorById(7).alive);
        assertEquals(3, c.findActorById(5).state);
        assertFalse(c.findActorById(5).visible);
        // Actor 6 was not changed, so it comes back visible; only the changes made above are
        // expected to carry over.
        assertTrue(c.findActorById(6).visible);
        assertEquals(5, c.findActorById(2).groupX);
        assertEquals(210 << 10, c.findActorById(3).x);
        assertEquals(390 << 10, c.findActorById(4).y);
        assertEquals(42, c.historyIds[3]);
        assertEquals(3, c.historyIndex);
        assertEquals(9, c.getSlotValue());
    }

    @Test
    public void continueResumesTheSavedSlotAndABadOrMissingRecordStartsFresh() {
        GameEngine.continueGame = true;
        StageState s = start();
        // The folder is empty, so there is no record: continue is cleared and the game starts at
        // slot 0.
        assertFalse(GameEngine.continueGame);
        assertEquals(0, s.saveSlot);

        GameEngine.debugEnabled = true;
        GameEngine.startSlot = 1;
        // Saves a game started at slot 1, so that the next continue must resume there.
        start().saveState();
        GameEngine.debugEnabled = false;
        GameEngine.continueGame = true;
        s = start();
        assertEquals(1, s.sceneId);
        assertEquals(1, s.saveSlot);

        // A record that ends early is deleted and the game starts at slot 0.
        byte[] part = new byte[20];
        try {
            // Twenty bytes, far shorter than the 10240 that a save writes.
            GameEngine.writeRecord(1, 1, part);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        GameEngine.continueGame = true;
        s = start();
        // The short record's folder is deleted rather than kept.
        assertFalse(GameEngine.hasRecord(1));
        assertFalse(GameEngine.continueGame);
        assertEquals(0, s.saveSlot);
        assertEquals(-1, s.getSlotValue());
    }

    @Test
    public void levelSelectStartsAtTheSlotAndOpcode17StopsTheScripts() {
        GameEngine.continueGame = true;
        GameEngine.debugEnabled = true;
        GameEngine.startSlot = 1;
        StageState s = start();
        // Level select wins over continue, and continueGame is cleared as well.
        assertFalse(GameEngine.continueGame);
        assertEquals(1, s.sceneId);
        assertEquals(2, s.actorCount);
        // Room 1's layer is no wider than the 240 pixel screen, so max clamps the scroll range to
        // 0.
        assertEquals(0, s.maxScrollX);
        play(s, "1");
        assertTrue(s.inDialog);
        assertEquals(570360072, s.dialogId);
        play(s, "ok");
        assertFalse(s.inDialog);
        play(s, "1");
        assertEquals(1, s.mode);
        assertFalse(s.player.visible);
        assertTrue(s.player.collide);
    }

    @Test
    public void aVariantPastTheTrialLimitEndsTheTrialAndTheFullGameEntersRoomTwo() {
        StageState s = start();
        // ok is held for up to 200 frames; command's loop stops early once screen becomes 102.
        play(s, "ok 200");
        assertEquals(102, GameEngine.screen);
        assertEquals(2, s.sceneId);
        assertEquals(0, s.saveSlot);
        assertEquals(9, s.actorCount);

        // With the trial flag cleared, the same input goes past the limit into room variant 2.
        GameEngine.flagsArray[2] = false;
        s = start();
        GameEngine wallSet = s.wallSet;
        play(s, "ok 200");
        assertEquals(103, GameEngine.screen);
        assertEquals(2, s.saveSlot);
        assertEquals(3, s.actorCount);
        // The same wall set object after the entry shows it is kept rather than rebuilt.
        assertSame(wallSet, s.wallSet);
        // Opcode 12 in slot 2 keeps the animations of actors 666 and 333.
        assertEquals(3, s.findActorById(666).animator.animation);
        assertEquals(3, s.savedAnimA);
        assertEquals(4, s.savedAnimB);
    }

    @Test
    public void cameraPansAtItsSpeedClampedFollowsAndShakes() {
        StageState s = start();
        play(s, "1");
        // One 100 ms frame pans the camera 64 pixels on each axis.
        assertEquals(64, s.camera.x);
        assertEquals(64, s.camera.y);
        // Six frames would reach 384, past both bounds, so the camera stops at maxScrollX 240 and
        // maxScrollY 320.
        play(s, "5");
        // The request 280,340 is clamped to the room.
        assertEquals(240, s.camera.x);
        assertEquals(320, s.camera.y);
        play(s, "1");
        // A snapped follow of the player centres it at once.
        assertEquals(0, s.camera.x);
        // These values fit centring the player at 120,300 on the 240 by 320 screen: 120 - 120 = 0
        // and 300 - 160 = 140.
        assertEquals(140, s.camera.y);
        assertTrue(s.camera.shaking);
        assertEquals(4, s.camera.shakeAmount);
        // A shake lasts Camera.SHAKE_TIME, 600 ms: the frame it starts in plus four more make 500,
        // and the next frame reaches 600 and ends it.
        play(s, "4");
        assertTrue(s.camera.shaking);
        play(s, "1");
        assertFalse(s.camera.shaking);

        // Moving the player 30 pixels down moves a followed camera by the same amount, from 140 to
        // 170.
        s.player.y += 30 << 10;
        s.updateCamera();
        assertEquals(170, s.scrollY);

        // Even at speed 0, a single update moves 8 pixels toward the far target on each axis: 0 +
        // 8 and 170 - 8.
        s.setScrollSpeed(0);
        s.setCameraTarget(1000, -1000, false);
        s.updateCamera();
        assertEquals(8, s.scrollX);
        assertEquals(162, s.scrollY);
    }

    @Test
    public void dialogWrapsToTheBoxAndPagesByWholePages() {
        StageState s = start();
        play(s, "8");
        assertTrue(s.inDialog);
        // The box is 228 pixels wide and bigFont is 6 wide, so each line holds at most 38 chars;
        // five lines make a page.
        assertEquals(5, s.dialogLinesPerStep);
        assertEquals(8, s.dialogLineCount);
        assertEquals(0, s.player.state);
        char[] text = s.dialogText[0];
        StringBuffer joined = new StringBuffer();
        for (int i = 0, from = 0; i < s.dialogLineCount; i++) {
            int end = s.dialogText[1][i];
            assertTrue(end - from <= 228 / 6);
            // Every break falls on a space or at the end of the text, so joining the lines with
            // single spaces must give back the resource text exactly.
            assertTrue(end == text.length || text[end] == ' ');
            joined.append(i == 0 ? "" : " ").append(text, from, end - from);
            from = end + 1;
        }
        assertEquals(GameEngine.getText(570360069), joined.toString());

        // ok moves forward a whole page, from 0 to 5; the next ok goes past the 8 lines and closes
        // the dialog.
        play(s, "ok");
        assertEquals(5, s.dialogPos);
        assertTrue(s.inDialog);
        play(s, "ok");
        assertFalse(s.inDialog);
        assertNull(s.dialogText);
        // command clears keys after each frame, including the frame that closed the dialog.
        assertEquals(0, GameEngine.keys);
    }

    @Test
    public void choicePanelsPageOnEitherSideWithTheirLabelsAndClose() {
        StageState s = start();
        play(s, "8");
        // Two frames with ok held, which close the dialog opened above.
        play(s, "ok 2");
        play(s, "1");
        assertTrue(s.leftPanelActive);
        // pendingText is the label shown with the open panel.
        assertEquals("Maren", s.pendingText);
        assertEquals(4, s.leftStep);
        assertEquals(6, s.leftLineCount);
        play(s, "ok");
        // One ok moves forward by leftStep, 4; after the second ok the panel stays open until a
        // frame with no key.
        assertEquals(4, s.leftPos);
        play(s, "ok");
        assertTrue(s.leftPanelActive);
        play(s, "1");
        assertFalse(s.leftPanelActive);
        assertTrue(s.rightPanelActive);
        assertEquals("You", s.pendingText);
        assertEquals(3, s.rightStep);
        assertEquals(5, s.rightLineCount);
        play(s, "ok");
        assertEquals(3, s.rightPos);
        play(s, "ok");
        play(s, "1");
        assertFalse(s.rightPanelActive);
    }

    @Test
    public void actorsMoveWalkFaceAndChangeState() {
        StageState s = start();
        Actor a1 = s.findActorById(1);
        Actor a3 = s.findActorById(3);
        // Opcode 15 hides actor 6 here, and 14 shows actor 5, hidden now.
        s.scriptOps[3][6][1] = 6;
        s.findActorById(5).visible = false;
        assertEquals(-1, a1.animator.animation);
        play(s, "8");
        assertEquals(2, a1.animator.animation);
        assertEquals(3, a1.state);
        play(s, "ok 2");
        play(s, "1");
        play(s, "ok 2");
        play(s, "1");
        play(s, "ok 2");
        // Opcode 9: a timed move in steps truncated per ms.
        for (int i = 0; i < 20 && a1.state != 4; i++) {
            play(s, "1");
        }
        // 20 pixels over 300 ms, with the step per ms truncated: 20480 / 300 = 68, and 68 * 300 =
        // 20400, so actor 3 ends 80 short of 220 << 10.
        assertEquals((200 << 10) + 300 * ((20 << 10) / 300), a3.x);
        // Opcode 18: kind 1 walks to 150,250, never past it, and takes it as its new home.
        while (a1.x < 150 << 10) {
            play(s, "1");
        }
        // Exact equality shows that the walk stops on the target instead of going past it.
        assertEquals(150 << 10, a1.x);
        assertEquals(250 << 10, a1.y);
        assertEquals(0, a1.state);
        assertEquals(150 << 10, a1.homeX);
        assertEquals(250 << 10, a1.homeY);
        // Opcode 33 walks 20 right of home, then 32 faces left.
        while (a1.x < 170 << 10) {
            play(s, "1");
        }
        assertEquals(170 << 10, a1.x);
        assertEquals(3, a1.facing);
        play(s, "1");
        assertEquals(2, a1.facing);
        // The player walks up to 120,280.
        assertEquals(0, s.player.facing);
        assertEquals(4, s.player.state);
        // The loop waits for exactly 280, so the walk must land on the target.
        while (s.player.y != 280 << 10) {
            play(s, "1");
        }
        play(s, "1");
        // 11/10 undo each other; 11 removes 7 and 8; 30 puts actor 1 back home.
        assertTrue(s.findActorById(5).visible);
        assertFalse(s.findActorById(6).visible);
        assertTrue(s.findActorById(6).alive);
        assertFalse(s.findActorById(7).alive);
        assertTrue(a1.blocked);
        assertTrue(a1.snap);
        assertEquals(150 << 10, a1.x);
        assertEquals(0, a1.state);
        assertTrue(s.player.visible);
    }

    @Test
    public void conditionsWaitOnStatesAndCheckHistoryAndValues() {
        StageState s = start();
        // Opcode 5 steps back from 0 to 14 and matches; 29 found actor 1 not in state 5.
        play(s, "8");
        assertTrue(s.branchTaken);
        assertEquals(14, s.historyIndex);

        s = start();
        // A different id at index 14 makes the backward search fail, so the branch is not taken.
        s.historyIds[14] = 9;
        play(s, "8");
        assertFalse(s.branchTaken);

        // Opcode 29 with actor 1 in the state ends the script before opcode 5.
        s = start();
        // Changing this operand makes opcode 29 find actor 1 in the state it checks for.
        s.scriptOps[1][8][2] = 3;
        play(s, "8");
        assertFalse(s.branchTaken);
        assertEquals(0, s.historyIndex);
        assertTrue(s.inDialog);

        // Opcode 3 waits until actor 1 is in state 3.
        s = start();
        s.scriptOps[1][6][2] = 2;
        // Twelve frames pass without a dialog, because the script is still waiting on actor 1.
        play(s, "12");
        assertFalse(s.inDialog);
        s.findActorById(1).setAction(3);
        play(s, "2");
        assertTrue(s.inDialog);

        // Opcode 36 with another switch value ends script 5 before music and picture.
        s = start();
        s.scriptOps[4][9][1] = 8;
        // Up to 60 frames of ok, stopping once actor 5 reaches state 3.
        for (int i = 0; i < 60 && s.findActorById(5).state != 3; i++) {
            play(s, "ok");
        }
        assertEquals(3, s.findActorById(5).state);
        assertEquals(71, s.musicId);
        assertFalse(s.inTransition);
    }

    @Test
    public void scriptsSetThePlayerStateSoundAndMusic() {
        StageState s = start();
        assertEquals(184549635, GameEngine.backgroundSound);
        playToPicture(s);
        assertTrue(s.player.switches[0]);
        assertFalse(s.player.switches[1]);
        assertTrue(s.player.frozen);
        assertEquals(3, s.player.variables[2]);
        assertEquals(2, s.player.slots[0]);
        assertEquals(2, s.player.spriteSet);
        assertTrue(s.player.solid);
        assertTrue(s.player.collide);
        assertEquals(7, s.switchValue);
        assertEquals(5, s.musicId);

        // A variable at zero or below leaves every slot that lists it.
        s = start();
        // Slot 5 starts out holding 2, the same value as slot 0 after the scripts, so both slots
        // are tied to variable 2.
        s.player.slots[5] = 2;
        // This operand change drives variable 2 below zero, to -3.
        s.scriptOps[4][3][2] = 3;
        for (int i = 0; i < 80 && s.player.variables[2] == 0; i++) {
            play(s, "ok");
        }
        assertEquals(-3, s.player.variables[2]);
        assertEquals(-1, s.player.slots[5]);
        assertEquals(-1, s.player.slots[0]);
    }

    @Test
    public void pictureViewScrollsWithinTheOverlayAndClosesOnOk() {
        StageState s = start();
        playToPicture(s);
        assertEquals(14, s.mainSprite.frame);
        assertEquals(120, s.centerX);
        assertEquals(160, s.centerY);
        play(s, "right 60");
        assertEquals(110, s.centerY);
        play(s, "left 120");
        assertEquals(210, s.centerY);
        play(s, "ok");
        assertFalse(s.inTransition);
        assertFalse(s.player.visible);
    }

    @Test
    public void reviveTakesTheLastCandidatesPlaceAndWaitsForRemoval() {
        StageState s = start();
        playToPicture(s);
        play(s, "ok");
        Actor a7 = s.findActorById(7);
        Actor a8 = s.findActorById(8);
        for (int i = 0; i < 10 && !a7.alive; i++) {
            play(s, "1");
        }
        assertFalse(s.findActorById(6).alive);
        assertEquals(160 << 10, a7.x);
        assertEquals(400 << 10, a7.y);
        play(s, "1");
        assertFalse(a7.alive);
        assertTrue(a8.alive);
        assertEquals(160 << 10, a8.x);
        play(s, "2");
        assertFalse(a8.alive);
        assertEquals(102, GameEngine.screen);
    }

    @Test
    public void operandsNpcsEnemiesAndSlotValues() {
        StageState s = start();
        // Read through DataInputStream, these are three big-endian shorts: 4, 1 and 2.
        byte[] shorts = {0, 4, 0, 1, 0, 2};
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(shorts));
        assertFalse(s.skipOperands(1, in, 3));
        assertEquals(4, s.saveVersion);
        assertFalse(s.skipOperands(28, new DataInputStream(new ByteArrayInputStream(shorts)), 3));
        assertTrue(s.skipOperands(1, new DataInputStream(new ByteArrayInputStream(new byte[] {0, 5})), 1));
        assertTrue(s.skipOperands(2, new DataInputStream(new ByteArrayInputStream(shorts)), 1));
        assertTrue(s.skipOperands(17, null, 1));
        PrintStream err = System.err;
        // Standard error goes to a discarded stream during this one call and is put back in the
        // finally block.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            assertTrue(s.skipOperands(32, new DataInputStream(new ByteArrayInputStream(shorts)), 4));
        } finally {
            System.setErr(err);
        }

        s.npcs = new Actor[] {new Actor(20, 2, 0), new Actor(21, 2, 0)};
        s.npcCount = 2;
        // -1 while every NPC is alive; once the second one is dead, its index 1 is returned.
        assertEquals(-1, s.findFreeNpcSlot());
        s.npcs[1].alive = false;
        assertEquals(1, s.findFreeNpcSlot());
        Actor npc = s.npcs[0];
        s.clearNpcs();
        assertNull(s.npcs);
        // Clearing the NPCs also releases their animators, which sets them to null.
        assertNull(npc.animator);
        s.enemies = new Actor[10];
        for (int i = 0; i < 10; i++) {
            s.enemies[i] = new Actor(30 + i, 3, 0);
        }
        s.clearEnemies();
        assertNull(s.enemies);

        // With a value in the slot, dialogs put the player in action 8.
        s.setSlotValue(4);
        assertEquals(4, s.getSlotValue());
        play(s, "8");
        assertEquals(8, s.player.state);
    }

    @Test
    public void mainPlaysTheInputToTheEndOfTheTrialAndStartsAtALevel() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(screen, true));
            // First run: eight frames, a bad line that prints the usage, then ok until the trial
            // ends; the final ok is never read because the loop stops at screen 102.
            System.setIn(new ByteArrayInputStream("8\nbogus\nok 200\nok\n".getBytes()));
            GameEngine.main(new String[0]);
            // Second run: save, then quit, which prints nothing; the ok after it is never played.
            System.setIn(new ByteArrayInputStream("save\nquit\nok\n".getBytes()));
            // This main still plays its input although screen was left at 102, because starting
            // the game sets screen again, as the printed "saved" shows.
            GameEngine.main(new String[] {"level", "1"});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = screen.toString();
        assertTrue(text.contains("dialog 1: The storm has passed, but the\n"));
        assertTrue(text.contains("[ok|left|right] [frames], save or quit\n"));
        // The output ends with the view of the level start and then "saved", because a save plays
        // no frame and showScreen prints only lines that changed.
        assertTrue(text.endsWith("room 1 slot 1\ncamera 0,0\nactor 0 at 120,200 state 0 anim -1\n"
                + "actor 10 at 60,100 state 0 anim -1\nsaved\n"));
        assertTrue(text.indexOf("End of the trial.") < text.indexOf("room 1 slot 1"));
        assertTrue(GameEngine.hasRecord(1));
        // main's final unload has cleared group 0, which it loaded at the start.
        assertNull(GameEngine.groups[0]);
    }
}
