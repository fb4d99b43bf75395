package org.welvidex.ebone;

/**
 * Changes a sprite over time. Animators need a no-argument constructor to be read from a pack.
 */
public abstract class Animator<T extends Animator<T>> {
    public String name = "";

    /** The animator for nSprite, the copy of oSprite. */
    public abstract T newInstance(SpriteDef oSprite, SpriteDef nSprite);

    public abstract void act(SpriteDef sprite, float delta);
}
