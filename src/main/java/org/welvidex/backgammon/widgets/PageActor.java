/*
 * Draws a two-sided page as four skin sprites (front, back, shadow and highlight) and flips it by
 * shrinking one scale axis as progress runs from 0 to 1. layoutPage recomputes sprite position and
 * scale only when progress, position, size, scale or the getOpacity value has changed, but applies
 * rotation on every call. draw shows the front below progress 0.5 and the back from 0.5 on. It
 * shows only the highlight when the next slot node holds an opaque, fully turned page covering
 * this one. render draws the shadow for mask rendering.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;

import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.ebone.SpriteDef;

/**
 * Represents a two-sided sprite that may be flipped (turned) around its x or y axis.
 */
public class PageActor extends ToggleActor implements DepthMaskGroup.MaskRenderer {

    /**
     * If true the page is drawn larger the higher its z-index, by at most 15 percent.
     */
    public boolean scaleWithZoom = true;

    /**
     * Provides the frame size and the sprites of the page.
     */
    PageSkin skin;
    /**
     * True only while the public constructor runs refresh, which then also sets size, origin and
     * touch bounds.
     */
    public boolean initializing;
    private SpriteDef frontSprite;
    private SpriteDef backSprite;
    private SpriteDef shadowSprite;
    private SpriteDef highlightSprite;
    private final Color tint = new Color();

    /**
     * The inputs of the last layout are cached here; a change in any of them triggers a new
     * layout.
     */
    private float lastFlip;
    private float lastX, lastY, lastZIndex, lastWidth, lastHeight, lastScaleX, lastScaleY;


    private PageActor(PageActor other) {
        super(other);
        this.skin = other.skin;
        this.initializing = other.initializing;
        this.scaleWithZoom = other.scaleWithZoom;
        // The copy gets freshly built sprites instead of sharing the original's.
        this.frontSprite = skin.createFrontSprite(this);
        this.backSprite = skin.createBackSprite(this);
        this.shadowSprite = skin.createShadowSprite(this);
        this.highlightSprite = skin.createHighlightSprite(this);
        // -1000 is outside any progress value, so the first layoutPage always recomputes.
        this.lastFlip = -1000;
    }

    public PageActor(PageSkin skin, SlotMap.SlotNode node) {
        super(node, null);
        this.skin = skin;
        initializing = true;
        refresh();
        initializing = false;
        setTouchable(Touchable.enabled);
    }

    /**
     * Revalidates the page with the same skin
     */
    public final void refresh() {
        if (skin != null) {
            frontSprite = skin.createFrontSprite(this);
            backSprite = skin.createBackSprite(this);
            shadowSprite = skin.createShadowSprite(this);
            highlightSprite = skin.createHighlightSprite(this);
            // Forces the next layoutPage to recompute, since x then differs from lastX.
            lastX = getX() - 1;

            if (initializing) {
                float w = skin.getSpacingX();
                float h = skin.getSpacingY();
                setSize(w, h);
                setOrigin(Align.center);
                // The touch polygon covers the full w × h rectangle from the actor's corner.
                bounds = new Polygon(new float[]{0, 0, w + 0, 0, w + 0, h + 0, 0, h + 0});
            }
        }
    }

    /**
     * Updates position, scale and rotation of all sprites when the page changed.
     */
    private void layoutPage() {

        float x = getX();
        float y = getY();
        float zi = getOpacity();
        float w = getWidth();
        float h = getHeight();
        float sx = getScaleX();
        float sy = getScaleY();

        if (progress != lastFlip
                || x != lastX || y != lastY || zi != lastZIndex
                || w != lastWidth || h != lastHeight || sx != lastScaleX || sy != lastScaleY
                ) {
            final float baseW = skin.getSpacingX();
            final float baseH = skin.getSpacingY();

            //1. position and scaling without 3D flipping
            float scalei = Math.min(w / baseW, h / baseH);
            if (scaleWithZoom) {
                float di = 0.15f;
                // A getOpacity value of 1 or less gives a factor of 1, and 2 gives 1.15. Anything
                // above that stays clamped at 1.15.
                scalei = scalei * MathUtils.clamp(1 + (zi - 1) * di, 1, 1 + di);
            }

            float myW = baseW * scalei;
            float px = (w - myW) * 0.5f;
            float myH = baseH * scalei;
            float py = (h - myH) * 0.5f;

            float ppos = MathUtils.clamp(progress, 0, 1);

            //2. 3D scaling
            sx = getScaleX();
            sy = getScaleY();
            if (flag == 0) {
                // k is 1 at progress 0 or 1, 0.5 at progress 0.25, and 0 at 0.5, where the page is
                // edge-on. flag picks whether the width or the height shrinks.
                float k = Math.abs(ppos - 0.5f) / 0.5f;
                sx *= k;
            } else {
                float k = Math.abs(ppos - 0.5f) / 0.5f;
                sy *= k;
            }

            //3. apply complete transformation
            float posX = myW * 0.5f + x + px;
            float posY = myH * 0.5f + y + py;
            frontSprite.getRoot().setPosition(posX, posY);
            backSprite.getRoot().setPosition(posX, posY);
            shadowSprite.getRoot().setPosition(posX, posY);
            highlightSprite.getRoot().setPosition(posX, posY);

            sx *= scalei;
            sy *= scalei;
            frontSprite.getRoot().setScale(sx, sy);
            backSprite.getRoot().setScale(sx, sy);
            shadowSprite.getRoot().setScale(sx, sy);
            highlightSprite.getRoot().setScale(sx, sy);

            lastFlip = progress;
            lastX = x;
            lastY = y;
            lastZIndex = zi;
            lastWidth = w;
            lastHeight = h;
            // The actor's scale is stored, not the flipped sx, so the change test compares against
            // getScaleX.
            lastScaleX = getScaleX();
            lastScaleY = getScaleY();
        }

        float r = getRotation();
        frontSprite.getRoot().setRotation(r);
        backSprite.getRoot().setRotation(r);
        shadowSprite.getRoot().setRotation(r);
        highlightSprite.getRoot().setRotation(r);
    }

    @Override
    public final void render(Batch sb, float offsetX, float offsetY) {
        layoutPage();
        // The shadow is shifted only for this draw and then moved back, which keeps the cached
        // layout valid.
        if (offsetX != 0 || offsetY != 0) {
            shadowSprite.getRoot().translate(offsetX, offsetY);
        }
        shadowSprite.draw(sb, false, Color.WHITE);
        if (offsetX != 0 || offsetY != 0) {
            shadowSprite.getRoot().translate(-offsetX, -offsetY);
        }
    }

    @Override
    public void draw(Batch sb, float alpha /* parent alpha */) {
        layoutPage();
        final Color c = getColor();
        // The cover check needs a parent alpha of 1 and a page fully turned to one side, and the
        // next slot node must hold a PageActor.
        if (alpha == 1f && (progress == 0f || progress == 1f)
                && data.getNext() != null && data.getNext().getPayload() instanceof PageActor) {
            PageActor cover = (PageActor) data.getNext().getPayloadAs();
            if (
                    cover.isVisible() && cover.getColor().a == 1f
                            && (cover.progress == 0f || cover.progress == 1f)
                            && getRotation() == cover.getRotation() //no rotation problems
                            && getScaleX() <= cover.getScaleX() && getScaleY() <= cover.getScaleY() //not larger than cover
                            && cover.getZIndex() > getZIndex() //cover lies higher
                            && Math.abs(cover.getX() - getX()) < 5f && Math.abs(cover.getY() - getY()) < 5f //same location
                    ) {
                //covered by an opaque page at the same place
                highlightSprite.draw(sb, true, tint.set(c.r, c.g, c.b, c.a * alpha));
                // Only the highlight is drawn; the hidden front or back is skipped.
                return;
            }
        }

        // At exactly 0.5 the back is shown.
        final SpriteDef spr = progress < 0.5f ? frontSprite : backSprite;

        // tint is reused, so no Color is allocated per draw.
        spr.draw(sb, true, tint.set(c.r, c.g, c.b, c.a * alpha));
    }

    @Override
    public final Actor newInstance() {
        PageActor actor = new PageActor(this);
        actor.getColor().a = 0.8f;
        // Copies are set fully turned in their direction; with direction 0, progress stays as the
        // ToggleActor copy left it.
        if (direction > 0) actor.progress = 1f;
        if (direction < 0) actor.progress = 0f;
        return actor;
    }
}
