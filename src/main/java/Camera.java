/**
 * The view onto a room: its layers, its scroll position in pixels and a timed shake.
 */
final class Camera {

    /** How long a shake lasts, in ms. */
    static final int SHAKE_TIME = 600;

    GameEngine[] layers;
    int x;
    int y;
    /**
     * The view is the size of the screen, 240 by 320; enterRoom measures the scroll limits against
     * it.
     */
    int width = GameEngine.screenWidth;
    int height = GameEngine.screenHeight;
    boolean shaking;
    int shakeTime;
    int shakeAmount;

    /**
     * Counts the shake's time and ends it after SHAKE_TIME ms.
     */
    final void update(int delta) {
        if (shaking) {
            // With 100 ms frames, the sixth update takes shakeTime to 600 and ends the shake.
            shakeTime += delta;
            if (shakeTime >= SHAKE_TIME) {
                shaking = false;
            }
        }
    }
}
