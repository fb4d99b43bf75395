package org.welvidex.ball;

/**
 * Per-step callback; World.step calls update with dt before simulating.
 */
public interface Updatable {

    public void update(float dt);

}
