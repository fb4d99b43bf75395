/*
 * Card actor that draws a face sprite fitted into its own bounds and, as a mask renderer, draws a
 * matching back sprite shifted by a given offset. A CardViewSource gives the sprite size and
 * creates both sprites. updateLayout keeps the sprites' root transforms in step with the actor,
 * and both draw and render call it. It recomputes position and scale only when the actor's
 * geometry or opacity changed. newInstance makes a copy with its own sprites at 80% alpha.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;

import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.ebone.SpriteDef;

public class CardView extends RegionActor implements ShadowModeProvider, DepthMaskGroup.MaskRenderer {

    /**
     * Actor state at the last recompute; updateLayout compares against these to skip redundant
     * sprite updates.
     */
    private float lastX, lastY, lastAlpha, lastWidth, lastHeight, lastScaleX, lastScaleY;
    private CardViewSource source;
    /**
     * Returned as the shadow mode; defaults to -1.
     */
    public int spriteIndex = -1;
    /**
     * While true, refreshSprites resizes the actor to the source's sprite size and centres its
     * origin.
     */
    public boolean sizing;
    /**
     * Reused on every draw so no Color is allocated per frame.
     */
    private Color tint = new Color();
    private SpriteDef faceSprite, backSprite; // backSprite is drawn as the shadow mask

    @Override
    public final int getShadowMode() {
        return spriteIndex;
    }

    public CardView(CardViewSource source, SlotMap.SlotNode node) {
        super(node, null);
        this.source = source;
        // sizing is on only for this first refresh so the actor takes the sprite's size; later
        // refreshes resize only if sizing is set again.
        this.sizing = true;
        refreshSprites();
        this.sizing = false;
        setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
    }

    private CardView(CardView proto) {
        super(proto);
        this.source = proto.source;
        this.sizing = proto.sizing;
        // The copy gets sprites of its own from the shared source.
        this.faceSprite = source.createFaceSprite(this);
        this.backSprite = source.createBackSprite(this);
        // Differs from the copy's real scale, so its first updateLayout sees a change and places
        // the new sprites.
        this.lastScaleX = -1000f;
    }

    public interface CardViewSource {
        int getIndex();

        float getSpriteWidth();

        float getSpriteHeight();

        int getLayer();

        SpriteDef createFaceSprite(CardView card);

        SpriteDef createBackSprite(CardView card);

        com.badlogic.gdx.scenes.scene2d.Group getParentGroup();
    }

    public final void refreshSprites() {
        // Without a source nothing is created and the current sprites stay.
        if (source == null) return;
        faceSprite = source.createFaceSprite(this);
        backSprite = source.createBackSprite(this);
        if (sizing) {
            setSize(source.getSpriteWidth(), source.getSpriteHeight());
            setOrigin(1); // center
        }
        // Making lastX differ from the position forces the next updateLayout to place the new
        // sprites.
        lastX = getX() - 1; // force update
    }

    private void updateLayout() {
        final float px = getX(), py = getY(), a = getOpacity();
        final float pw = getWidth(), ph = getHeight();
        final float scaleX = getScaleX(), scaleY = getScaleY();
        if (px != lastX
            || py != lastY
            || a != lastAlpha
            || pw != lastWidth
            || ph != lastHeight
            || scaleX != lastScaleX
            || scaleY != lastScaleY) {
            // Pads the sprite by 2 units and scales it uniformly to fit the actor box: a 98 by 138
            // sprite in a 50 by 100 actor gives fitScale 0.5 and a 50 by 70 image, and transX and
            // transY reduce to the box centre, px + 25 and py + 50.
            final float fw = source.getSpriteWidth() + 2f;
            final float fh = source.getSpriteHeight() + 2f;
            final float fitScale = Math.min(pw / fw, ph / fh);
            final float effW = fw * fitScale;
            final float effH = fh * fitScale;
            final float transX = px + effW * 0.5f + (pw - effW) * 0.5f;
            final float transY = py + effH * 0.5f + (ph - effH) * 0.5f;
            faceSprite.getRoot().setPosition(transX, transY);
            backSprite.getRoot().setPosition(transX, transY);
            // The actor's own scale multiplies the fit scale.
            final float scX = scaleX * fitScale;
            final float scY = scaleY * fitScale;
            faceSprite.getRoot().setScale(scX, scY);
            backSprite.getRoot().setScale(scX, scY);
            lastX = px;
            lastY = py;
            lastAlpha = a;
            lastWidth = pw;
            lastHeight = ph;
            lastScaleX = scaleX;
            lastScaleY = scaleY;
        }

        // Rotation is not part of the cached state, so it is copied to both sprites on every call.
        float rot = getRotation();
        faceSprite.getRoot().setRotation(rot);
        backSprite.getRoot().setRotation(rot);
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
        updateLayout();
        Color color = getColor();
        // The actor colour, with its alpha multiplied by the parent's, goes into the reused tint.
        faceSprite.draw(batch, true, tint.set(color.r, color.g, color.b, color.a * parentAlpha));
    }

    @Override
    public final com.badlogic.gdx.scenes.scene2d.Actor newInstance() {
        final CardView instance = new CardView(this);
        // Copies start at 0.8 alpha.
        instance.getColor().a = 0.8f;
        return instance;
    }

    @Override
    public final void render(com.badlogic.gdx.graphics.g2d.Batch batch, float x, float y) {
        updateLayout();

        // offset the shadow mask temporarily
        if (x != 0f || y != 0f) backSprite.getRoot().translate(x, y);
        backSprite.draw(batch, false, Color.WHITE);

        // Undoing the offset keeps the back sprite where updateLayout put it, because the cache
        // would not notice the shift.
        if (x != 0f || y != 0f) backSprite.getRoot().translate(-x, -y);
    }
}
