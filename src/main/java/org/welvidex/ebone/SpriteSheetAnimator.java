/*
 * Plays a frame-index animation by writing one slot of a sprite's render indices on each step.
 * position counts frames at fps and is negative when stopped. play resets it to 0, and act
 * advances it and maps it to an index in ONCE, LOOP or PING_PONG mode.
 */
package org.welvidex.ebone;

public class SpriteSheetAnimator extends Animator<SpriteSheetAnimator> {
    public static final int ONCE = 0;
    public static final int LOOP = 1;
    public static final int PING_PONG = 2;

    /**
     * Slot of the sprite's render indices written by this animator
     */
    public int renderSlot;

    public int[] indices;

    /**
     * Frame per second
     */
    public float fps = 25;
    public int mode = ONCE;

    /**
     * Current frame position; negative when stopped.
     */
    private float position = -1;

    public SpriteSheetAnimator() {
        super();
    }

    public SpriteSheetAnimator(SpriteSheetAnimator a) {
        super();
        name = a.name;
        renderSlot = a.renderSlot;
        // The indices array is shared with the source animator, not copied.
        indices = a.indices;
        fps = a.fps;
        mode = a.mode;
        position = a.position;
    }

    @Override
    public SpriteSheetAnimator newInstance(SpriteDef oSprite, SpriteDef nSprite) {
        return new SpriteSheetAnimator(this);
    }

    @Override
    public void act(SpriteDef sprite, float delta) {
        if (position < 0) return;
        position += delta * fps;
        int idx;
        if (mode == PING_PONG) {
            // Needs at least two indices. With 4 indices, positions 0 to 7 give frames 0, 1, 2, 3,
            // 2, 1, 0, 1.
            idx = 1 + ((int) position - 1) % (2 * (indices.length - 1));
            // Indices past the end are mirrored back: with 4 indices, idx 5 becomes 2*4-5-2 = 1.
            if (idx >= indices.length)
                idx = 2 * indices.length - idx - 2;
        } else if (mode == LOOP) {
            // Position wraps to stay below the index count, so with 4 indices a position of 5.5
            // becomes 1.5 and frame 1 is used.
            position = position % indices.length;
            idx = (int) position;
        } else {
            idx = (int) position;
            // ONCE holds the last frame and stops, so later act calls return early.
            if (idx >= indices.length) {
                idx = indices.length - 1;
                stop();
            }
        }
        sprite.getRenderIndices()[renderSlot] = indices[idx];
    }

    public void play() {
        position = 0;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public float getPosition() {
        return position;
    }

    public void stop() {
        position = -1;
    }

    public boolean isPlaying() {
        return position >= 0;
    }
}
