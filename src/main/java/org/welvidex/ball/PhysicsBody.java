package org.welvidex.ball;

/**
 * Contract DragController uses: position, halting motion, and applying force.
 */
public interface PhysicsBody {

    public float getX();

    public float getY();

    public void stop();

    public void applyForce(float x, float y, float dt);
}
