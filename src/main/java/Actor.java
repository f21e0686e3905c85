/**
 * A character of a room. It walks toward a target at a fixed speed, and keeps the state, switches,
 * variables and slots that the scripts set.
 */
final class Actor extends Sprite {

    /** Walking speed in 1024ths of a pixel per ms. */
    static final int WALK_SPEED = 128;

    int actorId;
    int kind;
    int subKind;
    int state;
    int facing;
    int homeX;
    int homeY;
    boolean snap;
    boolean visible;
    boolean blocked;
    boolean frozen;
    boolean solid;
    boolean collide;
    byte spriteSet;
    short room;
    int flags;
    int groupX;
    int groupY;
    int[] path;
    boolean[] switches = new boolean[4];
    byte[] variables = new byte[10];
    byte[] slots = new byte[10];
    boolean walking;
    int walkX;
    int walkY;

    Actor(int actorId, int kind, int subKind) {
        this.actorId = actorId;
        this.kind = kind;
        this.subKind = subKind;
        alive = true;
        visible = true;
        // The Layout keeps group 18's table as it is now, so an actor built while group 18 is not
        // loaded has an animator with no frames.
        animator = new Layout(18, 0);
    }

    final void setAction(int a) {
        state = a;
    }

    final void setDirection(int d) {
        facing = d;
    }

    /**
     * Walks toward the point; an actor already there stops.
     */
    final void moveTo(int x, int y) {
        // Equality is exact in 1024ths of a pixel, so a target less than one pixel away still
        // starts a walk.
        if (x == this.x && y == this.y) {
            stop();
        } else {
            walking = true;
            walkX = x;
            walkY = y;
        }
    }

    /**
     * Steps toward the walk target by WALK_SPEED times delta on each axis, never past it.
     */
    final void update(int delta) {
        if (walking) {
            // Each axis moves on its own: 128 * 100 = 12800, about 12.5 pixels per 100 ms frame,
            // so a diagonal walk runs at 45 degrees until one axis arrives.
            x = step(x, walkX, WALK_SPEED * delta);
            y = step(y, walkY, WALK_SPEED * delta);
        }
    }

    private static int step(int from, int to, int most) {
        // Within one step the target is returned as it is, so the actor never overshoots, and
        // later updates keep giving the target.
        if (Math.abs(to - from) <= most) {
            return to;
        }
        return from + (to > from ? most : -most);
    }

    final void resetMove() {
        walking = false;
    }

    final void cancelAction() {
        walking = false;
    }

    final void stop() {
        walking = false;
        setAction(0);
    }

    final void release() {
        animator = null;
    }
}
