package org.welvidex.ebone;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;

/**
 * An image that keeps its own vertices, already placed in the sprite's root coordinates.
 */
public abstract class LiveImage extends ImagePart {
    protected final Color currentColor = new Color(1, 1, 1, 1);

    public void setColor(Color color) {
        if (!currentColor.equals(color)) {
            currentColor.set(color);
            dirtyAttributes |= 2;
        }
    }

    /** Brings the vertices up to date with the part and the color. */
    public abstract void update();

    /** The x, y pairs of the vertices in root coordinates. */
    public abstract float[] getVertices();

    /** The flag is the one given to SpriteDef.draw for the whole sprite. */
    public abstract void draw(Batch batch, boolean flag);
}
