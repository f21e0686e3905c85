/**
 * Something placed on the stage. Positions are in 1024ths of a pixel.
 */
class Sprite {

    /** The newest StageState; its constructor sets it. */
    static StageState stage;
    /** The newest StageState's camera. */
    static Camera camera;

    /**
     * In 1024ths of a pixel: pixel 120 is 120 << 10 = 122880.
     */
    int x;
    int y;
    boolean alive;
    Layout animator;
}
