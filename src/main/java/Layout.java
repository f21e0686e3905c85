/**
 * A sprite of a loaded group. A group's table holds 4 ints a frame: x, y, width and height,
 * relative to the sprite's anchor. setState and reset publish the current frame's rectangle
 * through the statics sizes and offsets, where StageState reads it.
 */
final class Layout {

    /** The last published frame as {x, y, width, height}. */
    static int[] sizes = new int[4];
    /** The last published frame's bounds as {left, top, right, bottom}. */
    static int[] offsets = new int[4];

    int[] frames;
    int frame;
    int state;
    int animation = -1;

    /**
     * Takes the group's frame table as it is now; a group that is not loaded gives none.
     */
    Layout(int group, int variant) {
        // This shares the array. A group not loaded at this point leaves frames null, and setState
        // and reset then fail.
        frames = GameEngine.groups[group];
    }

    final void setFrame(int f) {
        frame = f;
    }

    final void setState(int s) {
        state = s;
        // Frame f is ints f*4 to f*4+3; for example frame 2 is ints 8 to 11.
        System.arraycopy(frames, frame * 4, sizes, 0, 4);
    }

    final void reset() {
        int i = frame * 4;
        offsets[0] = frames[i];
        offsets[1] = frames[i + 1];
        // Right and bottom are the anchor offsets plus the size. For example, x -8 with width 16
        // gives left -8 and right 8.
        offsets[2] = frames[i] + frames[i + 2];
        offsets[3] = frames[i + 1] + frames[i + 3];
    }

    /**
     * Keeps the animation the sprite plays; looping and speed are not kept.
     */
    final void setAnimation(int anim, boolean loop, int speed) {
        animation = anim;
    }
}
