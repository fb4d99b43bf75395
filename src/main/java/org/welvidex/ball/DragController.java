/*
 * Pulls a PhysicsBody toward a pointer with a spring-like force. startDrag stores the pointer id
 * and the body's offset from the grab point, dragTo moves the target, and each update pushes the
 * body toward that target until endDrag clears the pointer.
 */
package org.welvidex.ball;

import com.badlogic.gdx.math.Vector2;

public class DragController implements Updatable {

    protected final PhysicsBody ball;
    /**
     * Force per unit of distance between the target and the body.
     */
    public float stiffness = 2f * 16f;
    private final Vector2 offset;
    public final Vector2 anchor;
    public int pointer;

    public DragController(PhysicsBody ball) {
        super();
        this.ball = ball;
        this.offset = new Vector2();
        this.anchor = new Vector2();
        this.pointer = -1;
    }

    public void startDrag(int button, float x, float y) {
        pointer = button;
        // The anchor is the body minus the grab point, so an off-centre grab keeps its offset: a
        // body at (5, 5) grabbed at (4, 5) gives (1, 0).
        anchor.set(ball.getX(), ball.getY()).sub(x, y);
        dragTo(x, y);
    }

    public final int getPointer() {
        return pointer;
    }

    public final void dragTo(float x, float y) {
        // The offset briefly holds the target (pointer plus anchor) for onDrag, then keeps only
        // the pointer position.
        offset.set(x, y);
        offset.add(anchor);
        onDrag(offset);
        offset.sub(anchor);
    }

    public final void endDrag() {
        pointer = -1;
    }

    @Override
    public void update(float dt) {
        // The !(dt > 0) test also rejects NaN; a dt above 1/12 s is capped.
        if (!(dt > 0) || pointer < 0) return;
        dt = Math.min(dt, 1f / 12f);

        // Spring toward the target: with stiffness 32, a target 0.5 to the right of the body gives
        // x = 16.
        final float x = stiffness * (offset.x + anchor.x - ball.getX());
        final float y = stiffness * (offset.y + anchor.y - ball.getY());

        // Clearing the velocity first makes the body move only by this frame's force.
        ball.stop();
        ball.applyForce(x, y, dt);
    }

    protected void onDrag(Vector2 offset) {
    }

}
