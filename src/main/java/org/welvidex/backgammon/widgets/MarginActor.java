/*
 * Draws one untextured quad inset by four paddings for a mask pass: render takes the rectangle
 * from the parent's size or from the actor's own bounds, and drawQuad writes it into a reused
 * vertex array only when the batch is a GenericPolygonBatch.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import org.welvidex.ebone.GenericPolygonBatch;

public final class MarginActor extends Actor implements DepthMaskGroup.MaskRenderer {
    /**
     * If true, pad relative to the parents border. Otherwise take pad relative to the actors coordinate system
     */
    public boolean absolute;
    public float padLeft;
    public float padRight;
    public float padBottom;
    public float padTop;
    /**
     * Four corners of x, y and depth, three floats each, overwritten on every draw.
     */
    private final float[] vertices = new float[2 * 6];
    private float alpha;

    public MarginActor(float alpha) {
        this.absolute = true;
        // With touch disabled, the overlay does not take hits meant for the actors below it.
        setTouchable(Touchable.disabled);// Cannot be interacted with
        this.alpha = alpha;
    }

    @Override
    public final void render(com.badlogic.gdx.graphics.g2d.Batch batch, float offsetX, float offsetY) {
        if (getParent() != null) {
            float laX, laY, laW, laH;
            // Example: a parent of 800 by 600 with every pad at 10 gives a quad at (10, 10) of 780
            // by 580, before the offset is added.
            if (absolute) {
                laX = padLeft;
                laY = padBottom;
                laW = getParent().getWidth() - padLeft - padRight;
                laH = getParent().getHeight() - padBottom - padTop;
            } else {
                laX = getX() + padLeft;
                laY = getY() + padBottom;
                laW = getWidth() - padLeft - padRight;
                laH = getHeight() - padBottom - padTop;
            }
            drawQuad(batch, alpha, laX + offsetX, laY + offsetY, laW, laH);
        }
    }

    private void drawQuad(com.badlogic.gdx.graphics.g2d.Batch batch, float depth, float x, float y, float w, float h) {
        // Any other batch type draws nothing; the alpha handed in by render becomes the depth of
        // every corner.
        if (batch instanceof GenericPolygonBatch) {
            vertices[0] = x;
            vertices[1] = y;
            vertices[2] = depth;
            vertices[3] = x + w;
            vertices[4] = y;
            vertices[5] = depth;
            vertices[6] = x + w;
            vertices[7] = y + h;
            vertices[8] = depth;
            vertices[9] = x;
            vertices[10] = y + h;
            vertices[11] = depth;
            ((GenericPolygonBatch) batch).drawVA(null, vertices, 0, vertices.length);
        }
    }

    /**
     * Clears absolute, so render measures the pads from the actor's own position and size.
     */
    public final MarginActor useAbsolutePosition() {
        absolute = false;
        return this;
    }

    public final MarginActor setPadding(float v) {
        padTop = padBottom = padRight = padLeft = v;
        return this;
    }
}
