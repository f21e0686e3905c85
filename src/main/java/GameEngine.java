import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import javax.imageio.ImageIO;

/**
 * The engine: resources, sprite groups, records, input, sound and screens as statics, the start
 * and the room entry; an instance is an image decoded from resource bytes.
 *
 * The phone's display, speaker and record stores are stood in for here: a text screen on standard
 * output, a sound id that is only shown, and the folder records/ under the working directory.
 */
public final class GameEngine {

    static final int screenWidth = 240;
    static final int screenHeight = 320;
    static Font2 bigFont = new Font2(6, 12);

    /** Set by main: continue from record 1. */
    static boolean continueGame;
    /** Set by main: start at map slot startSlot. */
    static boolean debugEnabled;
    static int startSlot;

    /** Element 2: this build is the trial, which ends at screen 102 past room variant demoGameLimit. */
    static final boolean[] flagsArray = {false, false, true};
    static final int demoGameLimit = 1;

    /** The keys held this frame: 16 ok, 128 left, 256 right. */
    static int keys;
    /** The frame's length in ms. */
    static int frameDelta;
    static int screen;
    /** The sound playing, or -1. Stand-in for the phone's speaker: it is only shown. */
    static int soundId = -1;
    /** The looping sound that opcode 40 started last; only stored. */
    static int backgroundSound;

    /** Each sprite group's frame table, or null when it is not loaded. */
    static int[][] groups = new int[32][];
    /** Stand-in for the phone's record stores: store n is the folder n in it, record r the file r. */
    static File records = new File("records");

    /** The frame the text screen showed last, its lines between newlines. */
    static String shown = "\n";

    BufferedImage image;

    /**
     * Decodes the bytes as an image.
     */
    GameEngine(byte[] data) {
        try {
            // ImageIO.read returns null, not an exception, when no reader knows the format, so
            // image can be null.
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            // Closed even when the read fails.
            in.close();
        }
    }

    /**
     * The bytes of the classpath file /res/id, or null when there is none.
     */
    static byte[] loadResourceBytes(int id) {
        // getResourceAsStream gives null for a missing resource; both that and a failed read
        // become null.
        InputStream in = GameEngine.class.getResourceAsStream("/res/" + id);
        try {
            return in == null ? null : readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    static DataInputStream openResourceStream(int id) {
        // A missing resource gives a stream over null, which fails on its first read rather than
        // here.
        return new DataInputStream(GameEngine.class.getResourceAsStream("/res/" + id));
    }

    static String getText(int id) {
        byte[] data = loadResourceBytes(id);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * The resource's decimal ints, separated by white space, or null when there is none.
     */
    static int[] getIntArray(int id) {
        String text = getText(id);
        if (text == null) {
            return null;
        }
        StringTokenizer tokens = new StringTokenizer(text);
        int[] values = new int[tokens.countTokens()];
        for (int i = 0; i < values.length; i++) {
            // A token that is not a decimal int throws NumberFormatException.
            values[i] = Integer.parseInt(tokens.nextToken());
        }
        return values;
    }

    static void loadGroup(int group, int variant) {
        // The variant is not used. Group n's table is resource 622460928 + n.
        groups[group] = getIntArray(622460928 + group);
    }

    static void unloadGroup(int group, int variant) {
        groups[group] = null;
    }

    static boolean hasRecord(int store) {
        // A store exists when its folder does, even if the folder is empty.
        return new File(records, "" + store).isDirectory();
    }

    static byte[] readRecord(int store, int record) throws IOException {
        return readAll(new FileInputStream(new File(records, store + "/" + record)));
    }

    static void writeRecord(int store, int record, byte[] data) throws IOException {
        File file = new File(records, store + "/" + record);
        // The store's folder is made on its first write.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    static void deleteRecord(int store) {
        File folder = new File(records, "" + store);
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is absent. The folder itself is deleted only once
        // it is empty.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        folder.delete();
    }

    static boolean isKeyHeld(int key) {
        return (keys & key) != 0;
    }

    static void clearKeys(int mask) {
        keys &= ~mask;
    }

    static void playSound(int id, boolean loop) {
        soundId = id;
    }

    static void stopSound() {
        soundId = -1;
    }

    /**
     * Records the screen. 103 enters the stage's room at once, so that the scripts chained after
     * opcode 0 find its actors; 102, the end of the trial, ends the game loop.
     */
    static void setScreen(int id) {
        screen = id;
        // The room is entered inside setScreen so that the caller sees its actors as soon as this
        // returns.
        if (id == 103) {
            enterRoom(Sprite.stage);
        }
    }

    /**
     * Loads the room sceneId, makes the player on the first entry from the saved* fields that
     * reset filled, places the room's actors and puts back what writeActorFlags kept of the slot.
     */
    static void enterRoom(StageState s) {
        s.unloadCommonAssets();
        s.loadSceneAssets(s.sceneId);
        // saveSlot picks this room's rows in actorFlags and in the group tables, so it is set
        // before either is read.
        s.saveSlot = s.sceneVariant;
        boolean placed = false;
        // The player is made only on the first entry and then carried from room to room with its
        // state.
        if (s.player == null) {
            Actor p = new Actor(0, 0, 0);
            p.room = s.savedRoom;
            p.flags = s.savedFlagsByte;
            p.groupX = s.savedGroupX;
            System.arraycopy(s.savedSwitches, 0, p.switches, 0, 4);
            System.arraycopy(s.savedVars, 0, p.variables, 0, 10);
            System.arraycopy(s.savedSlots, 0, p.slots, 0, 10);
            p.solid = s.savedSolid;
            p.spriteSet = s.savedSpriteSet;
            // Only a saved point with neither coordinate -1 places the player. Otherwise row 0
            // places it, and its home too.
            if (s.savedX != -1 && s.savedY != -1) {
                p.x = s.savedX;
                p.y = s.savedY;
                placed = true;
            }
            s.player = p;
        }
        // Five ints a row: actorId, kind, subKind, x and y in pixels. Row 0 is the player.
        int[] rows = getIntArray(622461184 + s.sceneId);
        // A trailing partial row is dropped.
        s.actorCount = rows.length / 5;
        s.actorSlots = new Actor[s.actorCount];
        for (int i = 0; i < s.actorCount; i++) {
            Actor a = rows[i * 5] == 0 ? s.player : new Actor(rows[i * 5], rows[i * 5 + 1], rows[i * 5 + 2]);
            // A placed player keeps its saved point over row 0's. Every other actor takes its row,
            // in pixels shifted to 1024ths.
            if (a != s.player || !placed) {
                a.x = rows[i * 5 + 3] << 10;
                a.y = rows[i * 5 + 4] << 10;
                a.homeX = a.x;
                a.homeY = a.y;
            }
            // Each slot owns 512 entries, so slot 1's row 0 is entry 512. -1 means nothing was
            // kept. Bits 0-4 hold the action, 32 visible and 64 alive; for example 99 gives action
            // 3, visible, alive.
            int flags = s.actorFlags[(s.saveSlot << 9) + i];
            if (flags != -1) {
                a.setAction(flags & 31);
                a.visible = (flags & 32) != 0;
                a.alive = (flags & 64) != 0;
            }
            s.actorSlots[i] = a;
        }
        // Runs after every actor is placed, so stored group places override the row positions.
        restoreKind(s, 8, s.groupSizeA, s.groupXA, s.groupYA);
        restoreKind(s, 9, s.groupSizeB, s.groupXB, s.groupYB);
        restoreKind(s, 4, s.groupSizeC, s.groupXC, s.groupYC);
        // A layer 0 image 480 by 640 gives limits of 240 and 320. A layer narrower than the view
        // gives 0.
        s.maxScrollX = Math.max(0, s.camera.layers[0].image.getWidth() - s.camera.width);
        s.maxScrollY = Math.max(0, s.camera.layers[0].image.getHeight() - s.camera.height);
    }

    /**
     * Gives the actors of the kind, in order, the place that the slot's group tables hold: groupX
     * and groupY for kind 8, the pixel position for the others. A slot seen the first time (size
     * -1) gets tables sized for those actors instead.
     */
    private static void restoreKind(StageState s, int kind, byte[] sizes, short[][] xs, short[][] ys) {
        int slot = s.saveSlot;
        // Tables are shared by the actors of one kind, matched to them by order of appearance in
        // the room's rows.
        boolean stored = sizes[slot] != -1 && xs[slot] != null;
        int n = 0;
        for (int i = 0; i < s.actorCount; i++) {
            Actor a = s.actorSlots[i];
            if (a.kind == kind && stored && kind == 8) {
                a.groupX = xs[slot][n];
                a.groupY = ys[slot][n];
            } else if (a.kind == kind && stored) {
                // Stored values are whole pixels in shorts; shifting by 10 turns them back into
                // 1024ths.
                a.x = xs[slot][n] << 10;
                a.y = ys[slot][n] << 10;
            }
            if (a.kind == kind) {
                n++;
            }
        }
        if (sizes[slot] == -1) {
            // The size is kept in a byte, so it must stay below 128 actors of a kind.
            sizes[slot] = (byte) n;
            xs[slot] = new short[n];
            ys[slot] = new short[n];
        }
    }

    /**
     * The text screen, stand-in for the phone's display: prints the lines of the view that it did
     * not show the frame before.
     */
    static void showScreen(StageState s) {
        // The leading newline lets the first line match the "\n" + line + "\n" search, like every
        // other line.
        StringBuffer view = new StringBuffer("\n");
        view.append("room ").append(s.sceneId).append(" slot ").append(s.saveSlot).append('\n');
        view.append("camera ").append(s.camera.x).append(',').append(s.camera.y);
        if (s.camera.shaking) {
            view.append(" shaking ").append(s.camera.shakeAmount);
        }
        view.append('\n');
        if (soundId != -1) {
            view.append("sound ").append(soundId).append('\n');
        }
        for (int i = 0; i < s.actorCount; i++) {
            Actor a = s.actorSlots[i];
            if (a.visible && a.alive) {
                // Positions are printed in whole pixels, 1024ths shifted down by 10.
                view.append("actor ").append(a.actorId).append(" at ").append(a.x >> 10).append(',')
                        .append(a.y >> 10).append(" state ").append(a.state).append(" anim ")
                        .append(a.animator == null ? -1 : a.animator.animation).append('\n');
            }
        }
        if (s.inDialog) {
            page(view, "dialog", s.dialogText, s.dialogPos, s.dialogLinesPerStep, s.dialogLineCount);
        }
        if (s.leftPanelActive) {
            view.append("panel left: ").append(s.pendingText).append('\n');
            page(view, "left", s.leftText, s.leftPos, s.leftStep, s.leftLineCount);
        }
        if (s.rightPanelActive) {
            view.append("panel right: ").append(s.pendingText).append('\n');
            page(view, "right", s.rightText, s.rightPos, s.rightStep, s.rightLineCount);
        }
        if (s.inTransition) {
            view.append("picture ").append(s.mainSprite.frame).append(" centre ").append(s.centerX)
                    .append(',').append(s.centerY).append('\n');
        }
        String now = view.toString();
        StringTokenizer lines = new StringTokenizer(now, "\n");
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            // Searching with a newline on both sides matches whole lines only. An unchanged line
            // is not printed again, and blank lines are never printed.
            if (shown.indexOf("\n" + line + "\n") < 0) {
                System.out.println(line);
            }
        }
        shown = now;
    }

    /**
     * Adds the page of wrapped text that starts at line pos, each line behind its number.
     */
    private static void page(StringBuffer view, String name, char[][] text, int pos, int step, int count) {
        for (int i = pos; i < pos + step && i < count; i++) {
            // A line starts where the one before ended, at the break char, which trim removes.
            int from = i == 0 ? 0 : text[1][i - 1];
            view.append(name).append(' ').append(i + 1).append(": ")
                    .append(new String(text[0], from, text[1][i] - from).trim()).append('\n');
        }
    }

    /**
     * Runs one input line: [ok|left|right] [frames], save or quit. Returns false on quit.
     */
    static boolean command(StageState s, String line) {
        StringTokenizer words = new StringTokenizer(line);
        String word = words.hasMoreTokens() ? words.nextToken() : "";
        if (word.equals("quit")) {
            return false;
        } else if (word.equals("save")) {
            s.saveState();
            System.out.println("saved");
            return true;
        }
        int key = word.equals("ok") ? 16 : word.equals("left") ? 128 : word.equals("right") ? 256 : 0;
        // Without a key word, the first word is the frame count, so "8" plays eight frames with no
        // key held.
        String count = key == 0 ? word : words.hasMoreTokens() ? words.nextToken() : "";
        int frames;
        try {
            // Empty gives one frame. A negative count plays no frames but still returns true.
            frames = count.length() == 0 ? 1 : Integer.parseInt(count);
        } catch (NumberFormatException e) {
            System.out.println("[ok|left|right] [frames], save or quit");
            return true;
        }
        // Stops at the end of the trial even in the middle of the count.
        for (int i = 0; i < frames && screen != 102; i++) {
            // The key is held for one 100 ms tick only and is released before the screen is shown.
            keys = key;
            frameDelta = 100;
            s.tickActors(frameDelta);
            keys = 0;
            showScreen(s);
        }
        return true;
    }

    /**
     * Starts a new game at map slot 0, or with "continue" from the saved game, or with "level N"
     * at map slot N, then plays the lines of standard input until quit, its end or the end of the
     * trial.
     */
    public static void main(String[] args) throws IOException {
        if (args.length > 0 && args[0].equals("continue")) {
            continueGame = true;
        } else if (args.length > 1 && args[0].equals("level")) {
            debugEnabled = true;
            // "level" without a number is ignored. A number that is not decimal throws.
            startSlot = Integer.parseInt(args[1]);
        }
        // Group 0 is loaded before the stage is built and reset; unloadBaseAssets at the end
        // clears it again.
        loadGroup(0, 0);
        StageState stage = new StageState();
        stage.reset();
        showScreen(stage);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The body is empty. The loop ends at the trial's end, at the end of input or on quit, and
        // any lines left are not read.
        while (screen != 102 && (line = in.readLine()) != null && command(stage, line)) {
        }
        if (screen == 102) {
            System.out.println("End of the trial.");
        }
        StageState.unloadBaseAssets();
    }
}
