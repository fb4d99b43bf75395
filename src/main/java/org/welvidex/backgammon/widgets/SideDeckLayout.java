/*
 * Fills its parent and lays player decks along its four edges, placing each by the side and rank
 * the GameSetup gives it. layout() totals each side's preferred deck widths and deepest deck,
 * spaces each side's decks evenly between two corner margins, shrinks them when the gaps would
 * fall below minGap, and rotates each by 90 degrees per side index. In one orientation, sides may
 * widen a corner margin to a neighbouring strip's depth. With spread, unselectable decks shift
 * outward past the edge and selectable ones are laid flat along the bottom.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.GdxRuntimeException;
import org.welvidex.backgammon.model.GameSetup;

import java.util.Arrays;

public final class SideDeckLayout extends WidgetGroup {
    private final GameSetup<?> layout;
    private final Actor[] decks;
    /**
     * One entry per corner, counter-clockwise from bottom-left (0) to top-left (3); x is the
     * corner's horizontal extent, y its vertical one.
     */
    private final Vector2[] margins;
    private final Vector2 spacing = new Vector2();
    /**
     * Per-side totals rebuilt at the start of each layout(): deck count, summed preferred width
     * and deepest preferred height.
     */
    private final int[] counts = new int[4];
    private final float[] widths = new float[4];
    private final float[] heights = new float[4];
    /**
     * Holds strip depths, not a rectangle: y is the bottom depth, height bottom plus top, x the
     * left depth, width left plus right.
     */
    private final Rectangle bounds = new Rectangle();
    /**
     * When set, decks of non-selectable players are moved out of view and the decks of
     * selectable players are laid out along the bottom side.
     */
    public boolean spread = false;
    public float minGap = 0f;

    public SideDeckLayout(GameSetup<?> layout, Actor[] decks) {
        this.layout = layout;
        this.decks = decks;

        setFillParent(true);
        setTransform(false);
        // Only the decks receive touches, not the group's empty area.
        setTouchable(Touchable.childrenOnly);

        margins = new Vector2[4];
        for (int i = 0; i < 4; ++i)
            margins[i] = new Vector2();

        for (int i = 0; i < decks.length; i++) {
            // layout() casts every deck to Layout for its preferred size, so any other actor is
            // rejected here.
            if (!(decks[i] instanceof Layout)) {
                throw new GdxRuntimeException("Decks need to be instance of Layout");
            }
            addActor(decks[i]);
        }
    }

    /**
     * Invalidates and returns true only on a real change.
     */
    public final boolean setMargin(int side, float start, float end) {
        if (margins[side].x != start || margins[side].y != end) {
            margins[side].x = start;
            margins[side].y = end;
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Runs any pending layout first; the rectangle returned is this group's own instance and
     * changes with later layouts.
     */
    public final Rectangle getBounds() {
        validate();
        return bounds;
    }

    /**
     * Side i starts at corner i: bottom and top read the corner's horizontal extent, right and
     * left its vertical one.
     */
    private float marginStart(int side) {
        side %= 4;
        return ((side & 1) == 0) ? margins[side].x : margins[side].y;
    }

    /**
     * Side i ends at corner i + 1, so the right side (1) runs from margins[1].y to margins[2].y.
     */
    private float marginEnd(int side) {
        side %= 4;
        return ((side & 1) == 0) ? margins[(side + 1) % 4].x : margins[(side + 1) % 4].y;
    }

    /*
     * @param side
     *    a number describing the orientation, taken modulo 4;
     *    0 is the bottom side; 1 is the right side; 2 is the top side; 3 is the left side
     * @param h
     *    width of the layout, used as the length of the bottom and top sides
     * @param v
     *    height of the layout, used as the length of the right and left sides
     * @param a0
     *    margin at the start of the side
     * @param a3
     *    margin at the end of the side
     * @param lowerLeft
     *   <code>true</code> to compute from left to right for bottom and top sides or bottom to top for right and left sides
     *   or, <code>false</code> to compute from right to left for bottom and top sides or top to bottom for right and left sides
     * @param dest
     *    receives the gap between decks in x and the width scale of the decks in y
     * */
    private float computeSlot(int side, float h, float v, float a0, float a3, boolean lowerLeft, Vector2 dest) {
        float l = (((side % 4) & 1) == 0 ? h : v) - a0 - a3;
        float lScale;
        float hScale;


        // Gaps are equal before, between and after the decks. For h = 800, margins 50 and 50, two
        // decks 300 wide in total and minGap 0: l = 700, gap (700 - 300) / 3 = 133.3, scale 1,
        // first deck at 183.3.
        if ((lScale = ((l - widths[side % 4]) / (counts[side % 4] + 1))) < minGap) {
            lScale = minGap;
            // The gap is clamped to minGap and the deck widths scale down to take the shortfall.
            hScale = (l - minGap * (counts[side % 4] + 1)) / widths[side % 4];
        } else {
            hScale = 1f;
        }

        // The leading gap shrinks by up to half the margin difference; with very unequal margins
        // the first deck starts right at a0.
        a0 += lScale - Math.min(lScale, Math.abs(a0 - a3) / 2f);

        if (!lowerLeft) {
            // In reverse the result is the side length minus the end of the run, trailing gap
            // included.
            a0 = (((side % 4) & 1) != 0 ? v : h) - (a0 + lScale * (counts[side % 4] + 1) + widths[side % 4] * hScale);
        }

        dest.x = lScale;
        dest.y = hScale;
        return a0;
    }

    @Override
    public final void layout() {
        super.layout();

        float h = getWidth();
        float v = getHeight();
        Arrays.fill(counts, 0);
        Arrays.fill(widths, 0f);
        Arrays.fill(heights, 0f);

        Layout deckLayout;
        int pos;
        for (int i = 0; i < layout.getPlayerCount(); i++) {
            deckLayout = (Layout) decks[i];
            pos = layout.getSide(i);
            counts[pos]++;
            widths[pos] += deckLayout.getPrefWidth();
            heights[pos] = Math.max(heights[pos], deckLayout.getPrefHeight());
        }

        bounds.y = heights[0];
        bounds.height = bounds.y + heights[2];
        bounds.x = heights[3];
        bounds.width = bounds.x + heights[1];

        float a0, a3;
        for (int i = 0; i < 4; ++i) {
            a0 = marginStart(i);
            a3 = marginEnd(i);

            float max0 = heights[i];
            float max3 = heights[(i + 3) % 4];
            float max1 = heights[(i + 1) % 4];

            // In portrait the right and left sides, in landscape the bottom and top, may widen a
            // corner margin: a start or end thinner than the neighbouring strip becomes that
            // strip's depth when computeSlot places the neighbour's run below this side's depth.
            if (!((h < v) ? ((i & 1) == 0) : ((i & 1) == 1))) {
                if (a0 < max3 && computeSlot(i + 3, h, v, marginStart(i + 3), marginEnd(i + 3), true, spacing) < max0)
                    a0 = max3;
                if (a3 < max1 && computeSlot(i + 1, h, v, marginStart(i + 1), marginEnd(i + 1), false, spacing) < max0)
                    a3 = max1;
            }

            // Must follow the neighbour checks, which overwrite spacing.
            float slot = computeSlot(i, h, v, a0, a3, true, spacing);
            for (int j = 0; j < counts[i]; ++j) {

                // Lookup the j'th player on side i
                int index;
                // Linear search for the player on side i with rank j; without a match the deck is
                // skipped and the slot does not advance.
                for (index = 0; index < layout.getPlayerCount() && index < getChildren().size; ++index) {
                    if (layout.getSide(index) == i && layout.getRankOnSide(index) == j) {
                        break;
                    }
                }
                if (index >= layout.getPlayerCount() || index >= getChildren().size)
                    index = -1;
                if (index >= 0) {
                    Actor child = decks[index];
                    child.setVisible(true);
                    child.setRotation(90 * i);
                    // A Group's rotation reaches its children only with transform on, so it is
                    // enabled just for rotated sides.
                    if (child instanceof Group)
                        ((Group) child).setTransform(child.getRotation() != 0);
                    deckLayout = (Layout) child;
                    // Length along the side takes the slot's width scale; depth keeps the
                    // preferred height.
                    child.setWidth(deckLayout.getPrefWidth() * spacing.y);
                    child.setHeight(deckLayout.getPrefHeight());

                    // Spread moves unselectable decks outward by one and a half deck depths.
                    float dispExt = (spread && !layout.getPlayer(index).isSelectable())
                            ? 1.5f * child.getHeight()
                            : 0f;

                    // Slots run counter-clockwise: bottom from the left, right from the bottom,
                    // top from the right end (h - slot), left from the top (v - slot).
                    switch (i) {
                        case 0:
                            child.setPosition(slot, 0f - dispExt);
                            break;
                        case 1:
                            child.setPosition(h + dispExt, slot);
                            break;
                        case 2:
                            child.setPosition(h - slot, v + dispExt);
                            break;
                        case 3:
                            child.setPosition(0f - dispExt, v - slot);
                            break;
                    }

                    slot += child.getWidth() + spacing.x;
                }
            }
        }

        // Bounds are rebuilt from selectable decks only; each is laid unrotated on the bottom
        // edge, centred between the bottom corner margins or clamped to that span.
        if (spread) {
            bounds.y = 0f;
            bounds.height = 0f;
            bounds.x = 0f;
            bounds.width = 0f;
            for (int i = 0; i < layout.getPlayerCount(); ++i) {
                Actor child = decks[i];
                if (child != null) {
                    deckLayout = (Layout) child;
                    if (layout.getPlayer(i).isSelectable()) {
                        child.setRotation(0f);
                        float w = h - marginStart(0) - marginEnd(0);

                        float prefWidth = deckLayout.getPrefWidth();
                        if (prefWidth < w) {
                            child.setWidth(prefWidth);
                            child.setX(marginStart(0) + 0.5f * (w - prefWidth));
                        } else {
                            child.setWidth(w);
                            child.setX(marginStart(0));
                        }

                        float prefHeight = deckLayout.getPrefHeight();
                        child.setHeight(prefHeight);
                        child.setY(0f);

                        bounds.y = prefHeight;
                        bounds.height = bounds.y;

                        if (child instanceof Group)
                            ((Group) child).setTransform(child.getRotation() != 0);
                    }
                }
            }
        }
    }

    @Override
    public final void drawDebugChildren(ShapeRenderer shapes) {
        if (getDebug()) {
            // Margin boxes are drawn in untransformed local coordinates, so a transformed group
            // only logs an error.
            if (isTransform()) {
                Gdx.app.error("SideDeckLayout", "DebugDraw is not supported for transformed side deck layout");
            } else {
                float w = getWidth();
                float h = getHeight();

                shapes.set(ShapeRenderer.ShapeType.Line);
                shapes.setColor(getStage().getDebugColor());
                shapes.setColor(Color.BLUE);
                shapes.rect(0f, 0f, margins[0].x, margins[0].y);
                shapes.rect(w - margins[1].x, 0f, margins[1].x, margins[1].y);
                shapes.rect(0f, h - margins[3].y, margins[3].x, margins[3].y);
                shapes.rect(w - margins[2].x, h - margins[2].y, margins[2].x, margins[2].y);
            }
        }
        super.drawDebugChildren(shapes);
    }

}
