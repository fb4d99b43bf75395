package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.Locale;

/**
 * Fits a target rectangle into a padded container by computing a view scale and a translation
 * offset. Results are cached until a setter marks the state dirty.
 */
public final class ViewFitter {
    private final static String TAG = "ViewFitter";
    public final Array<Rectangle> paddings = new Array<>();// Index 0 is the base padding, the others are accumulated
    public final Rectangle containerPadding = new Rectangle();// Sum of all paddings except the first
    final Rectangle fullPadding = new Rectangle();// Sum of all paddings
    public final Rectangle actorBounds = new Rectangle();// visibleRect of the actor
    public final Rectangle viewBounds = new Rectangle();// visibleRect mapping to the container origin (0, 0) with size at scale 1
    private final Rectangle targetRect = new Rectangle();// The rectangle to keep in view
    final Rectangle fittedView = new Rectangle();// Bounds for the target rectangle to fit into the view: it's larger than the target
    final Vector2 edgeMargin = new Vector2(64, 64);// Number of extra pixel to space out from the border of the view
    private final Vector2 extraSize = new Vector2();// Extra size for fitted view
    private final Vector2 alignment = new Vector2(0.5f, 0.5f);// 0=left, 0.5=center, 1=right
    float offsetX;// Applied by translation, independent from view and user scaling
    float offsetY;// Applied by translation, independent from view and user scaling
    final Vector2 containerSize = new Vector2();// size in local coordinate of the container, (set by the container before call )
    float viewScale;// Scale of the view
    float userScale = 1;// Scale applied by the user
    private final Array<ActorEntry> actors = new Array<>();
    private float maxZoom = Float.MAX_VALUE;
    boolean dirty = true;
    private int fitMode = 0;// 0 fits both axes and centers the view

    /**
     * One actor driven by the fitter. Mode 0 places the whole view and mode 1 sizes the actor over
     * the fitted view; any other mode throws on apply.
     */
    final class ActorEntry {
        Actor actor;
        private boolean sized;
        private int mode;

        public ActorEntry(Actor actor, int mode) {
            this.actor = actor;
            this.mode = mode;
        }

        // Apply the current view state
        public final void apply() {
            // The container handles the bounds of the container, each actor just handles his local coordinates
            final float scaleX = viewScale * userScale;
            float actorX;
            float actorY;
            if (mode == 0) {// Place the whole view
                // Same formula as getWorldBounds, so that method reports where a mode 0 actor
                // sits.
                actorX = containerPadding.x + offsetX - viewBounds.x * scaleX;
                actorY = containerPadding.y + offsetY - viewBounds.y * scaleX;
            } else if (mode == 1) {// Size the actor over the fitted view
                // Ratio is width over height. A zero height makes the division yield infinity or
                // NaN.
                final float actorRatio = (actor instanceof com.badlogic.gdx.scenes.scene2d.utils.Layout ? ((com.badlogic.gdx.scenes.scene2d.utils.Layout) actor).getPrefWidth() : actor.getWidth()) / (actor instanceof com.badlogic.gdx.scenes.scene2d.utils.Layout ? ((com.badlogic.gdx.scenes.scene2d.utils.Layout) actor).getPrefHeight() : actor.getHeight());
                if (actorRatio > (fittedView.width / fittedView.height))
                    actor.setSize(fittedView.height * actorRatio, fittedView.height);
                else
                    actor.setSize(fittedView.width, fittedView.width / actorRatio);

                // Mode 1 uses fullPadding, so the base padding at index 0 also shifts this actor,
                // while mode 0 ignores it.
                actorX = fullPadding.x + offsetX + (fittedView.x - viewBounds.x) * scaleX;
                actorY = fullPadding.y + offsetY + (fittedView.y - viewBounds.y) * scaleX;
                sized = false;
            } else {
                throw new GdxRuntimeException("Invalid view fitting mode");
            }
            if (sized) {
                Gdx.app.debug(TAG, String.format(Locale.getDefault(),
                        "actorPos:(%5.2f, %5.2f)  scaleX:%5.2f  containerSize:%s  containerPadding:%s  fittedView:%s  worldFitted:%s viewScale:%5.2f  userScale:%5.2f  userOffset:(%5.2f,%5.2f)",
                        actorX, actorY, scaleX,
                        containerSize.toString(),
                        containerPadding.toString(),
                        viewBounds.toString(),
                        fittedView.toString(),
                        viewScale,
                        userScale,
                        offsetX,
                        offsetY));
            }

            // Match each actors
            actor.setScale(scaleX);
            actor.setPosition(actorX, actorY);
        }
    }

    public static final int FIT_VIEW = 1;// The width of the actor bounds is fitted on the container, the horizontal offset follows the alignment
    public static final int FIT_OBJECT = 2;// The height of the actor bounds is fitted on the container, the vertical offset follows the alignment

    /**
     * Any value other than FIT_VIEW or FIT_OBJECT falls through to the fit-fully branches of
     * computeFit.
     */
    public final void setFitMode(int fitMode) {
        this.fitMode = fitMode;
        dirty = true;
    }

    /**
     * Duplicates are not checked, so the same actor can be applied twice. Adding does not mark
     * dirty; the actor is placed at the next refresh.
     */
    public final void addActor(Actor actor, int mode) {
        this.actors.add(new ActorEntry(actor, mode));
    }

    /**
     * Removes only the first entry holding this exact instance. A missing actor is only logged.
     */
    public final void removeActor(Actor actor) {
        int i = 0, n = this.actors.size;
        while (i < n) {
            if (actors.get(i).actor == actor) {
                this.actors.removeIndex(i);
                return;
            }
            i++;
        }
        Gdx.app.debug(TAG, "Actor was not found : " + actor);
    }

    public final void setTargetRect(Rectangle targetRect) {
        // An equal rectangle is a no-op, so repeated calls don't force a recompute.
        if (this.targetRect.equals(targetRect)) return;
        this.targetRect.set(targetRect);
        dirty = true;
    }

    public final void setExtraSize(Vector2 extraSize) {
        setExtraSize(extraSize.x, extraSize.y);
    }

    public final void setExtraSize(float x, float y) {
        if (extraSize.x == x && extraSize.y == y) return;
        extraSize.set(x, y);
        dirty = true;
    }

    public final void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        dirty = true;
    }

    /**
     * Set the padding
     *
     * @param padIndex 0 is the base padding, other index are accumulated
     */
    public final void setPadding(int padIndex, Rectangle padding) {
        while (this.paddings.size <= padIndex) this.paddings.add(new Rectangle());
        // Missing indices are first filled with empty rectangles, which equal an empty padding and
        // so skip the aggregation.
        if (this.paddings.get(padIndex).equals(padding)) return;
        this.paddings.get(padIndex).set(padding);
        // Aggregate
        containerPadding.set(0, 0, 0, 0);
        // Rebuilt from scratch on every change. With paddings (10,0,20,0) and (5,5,10,10),
        // containerPadding is (5,5,10,10) and fullPadding is (15,5,30,10).
        for (int i = 0; i < this.paddings.size; i++) {
            if (i == 0) continue;
            containerPadding.x += this.paddings.get(i).x;
            containerPadding.y += this.paddings.get(i).y;
            containerPadding.width += this.paddings.get(i).width;
            containerPadding.height += this.paddings.get(i).height;
        }
        fullPadding.set(containerPadding);
        fullPadding.x += this.paddings.get(0).x;
        fullPadding.y += this.paddings.get(0).y;
        fullPadding.width += this.paddings.get(0).width;
        fullPadding.height += this.paddings.get(0).height;
        this.dirty = true;
    }

    /**
     * Return the bounds in world coordinates as transformed by the current view by scaling the view bounds.
     * To be called by the actor.
     *
     * @param out The rectangle to fill in
     * @return the output
     */
    public final Rectangle getWorldBounds(Rectangle out) {
        // A null argument allocates a new rectangle.
        if (out == null) out = new Rectangle();
        final float s = viewScale * userScale;
        out.x = containerPadding.x + offsetX - viewBounds.x * s;
        out.y = containerPadding.y + offsetY - viewBounds.y * s;
        // Size comes from actorBounds, not viewBounds, so the extra area of a fit-fully view is
        // excluded.
        out.width = actorBounds.width * s;
        out.height = actorBounds.height * s;
        return out;
    }

    public final void setAlignmentY(float y) {
        // Setting the vertical alignment also resets the horizontal alignment to centered.
        if (alignment.x == 0.5f && alignment.y == y) return;
        alignment.set(0.5f, y);
        dirty = true;
    }

    // dX, dY and dZoom apply on top on the fitted view state: It's the state changes from the user
    public final void setView(float userScale, float offsetX, float offsetY) {
        // Offsets are clamped right away in updateLayout, so they may differ from the arguments
        // after the call; ViewPanZoom compares them to detect hitting a bound.
        this.userScale = userScale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.updateLayout();
    }

    private void updateLayout() {
        this.computeFit();
        final float s = viewScale * userScale;
        // The loosely fit allows the fitted object to be placed in a recess
        final float looseMinOffsetX = (containerSize.x - containerPadding.width) * 0.5f - (actorBounds.x + actorBounds.width - viewBounds.x) * s - edgeMargin.x;
        final float looseMaxOffsetX = (containerSize.x - containerPadding.width) * 0.5f - (actorBounds.x - viewBounds.x) * s + edgeMargin.x;
        final float looseMinOffsetY = (containerSize.y - containerPadding.height) * 0.5f - (actorBounds.y + actorBounds.height - viewBounds.y) * s - edgeMargin.y;
        final float looseMaxOffsetY = (containerSize.y - containerPadding.height) * 0.5f - (actorBounds.y - viewBounds.y) * s + edgeMargin.y;
        // The strictly fit ensures that the fitted object is fully visible
        final float strictMinOffsetX = containerSize.x - fullPadding.x - (fittedView.x + fittedView.width - viewBounds.x) * s;
        final float strictMaxOffsetX = 0 - fullPadding.x - (fittedView.x - viewBounds.x) * s;
        final float strictMinOffsetY = containerSize.y - fullPadding.y - (fittedView.y + fittedView.height - viewBounds.y) * s;
        final float strictMaxOffsetY = 0 - fullPadding.y - (fittedView.y - viewBounds.y) * s;
        // The layout for the fit
        float minOffsetX = Math.max(looseMinOffsetX, strictMinOffsetX);
        float maxOffsetX = Math.min(looseMaxOffsetX, strictMaxOffsetX);
        float minOffsetY = Math.max(looseMinOffsetY, strictMinOffsetY);
        float maxOffsetY = Math.min(looseMaxOffsetY, strictMaxOffsetY);
        // When both constraints cannot hold, the range collapses to its midpoint; min 40 and max
        // 20 both become 30.
        if (minOffsetX > maxOffsetX) {
            maxOffsetX = minOffsetX = 0.5f * (minOffsetX + maxOffsetX);
        }
        if (minOffsetY > maxOffsetY) {
            maxOffsetY = minOffsetY = 0.5f * (minOffsetY + maxOffsetY);
        }
        // FIT_VIEW places X from the alignment and discards the user's X offset; other modes clamp
        // it. Y follows the same rule with FIT_OBJECT.
        offsetX = fitMode == FIT_VIEW ? minOffsetX + alignment.x * (maxOffsetX - minOffsetX) : MathUtils.clamp(offsetX, minOffsetX, maxOffsetX);
        offsetY = fitMode == FIT_OBJECT ? minOffsetY + alignment.y * (maxOffsetY - minOffsetY) : MathUtils.clamp(offsetY, minOffsetY, maxOffsetY);
    }

    public final float getFittedWidth() {
        computeFit();
        // For example, width 100 at total scale 2 with a margin of 64 gives 328.
        return actorBounds.width * viewScale * userScale + edgeMargin.x * 2;
    }

    public final float getFittedHeight() {
        computeFit();
        return actorBounds.height * viewScale * userScale + edgeMargin.y * 2;
    }

    public final float getViewScale() {
        computeFit();
        return viewScale;
    }

    // Refresh every actors
    public final void refresh() {
        // updateLayout repeats this call, which then finds the state clean.
        computeFit();
        updateLayout();
        int i = 0, n = this.actors.size;
        while (i < n)
            actors.get(i++).apply();
    }

    // Find the best view based on the container size and the visibleRect of the actor
    private void computeFit() {
        // containerSize is written directly, so whoever changes it must also set dirty or the
        // cached fit stays.
        if (!dirty) return;
        dirty = false;
        // The fit can be either inside or outside
        // Extends targetRect
        final float viewAspect = (containerSize.x - containerPadding.width) / (containerSize.y - containerPadding.height);
        // View aspect 2, a target of 100x100 and no extra size give whDiff 200 and hwDiff 50, so
        // the fitted view is 300x150.
        final float whDiff = Math.max(0, (viewAspect * targetRect.height) - extraSize.x);
        final float hwDiff = Math.max(0, (targetRect.width / viewAspect) - extraSize.y);
        // The growth is split by the alignment; at 0.5, half goes to each side.
        fittedView.x = targetRect.x - whDiff * alignment.x;
        fittedView.y = targetRect.y - hwDiff * alignment.y;
        fittedView.width = targetRect.width + whDiff;
        fittedView.height = targetRect.height + hwDiff;
        // Control the maxZoom on the x axis too: vertical is easy
        if (containerSize.y > maxZoom * fittedView.height) {
            float extraY = (containerSize.y / maxZoom) - fittedView.height;
            fittedView.height += extraY;
            fittedView.y -= extraY * alignment.y;
        }
        if (containerSize.x > maxZoom * fittedView.width) {
            float extraX = (containerSize.x / maxZoom) - fittedView.width;
            fittedView.width += extraX;
            fittedView.x -= extraX * alignment.x;
        }
        // This is pixels per unit of the fitted view. The fit-fully mode takes the smaller axis so
        // both axes fit.
        final float targetAspect;
        if (fitMode == FIT_VIEW) {
            targetAspect = (containerSize.x - fullPadding.width) / fittedView.width;
        } else if (fitMode == FIT_OBJECT) {
            targetAspect = (containerSize.y - fullPadding.height) / fittedView.height;
        } else {// FIT FULLY
            final float targetXAspect = (containerSize.x - fullPadding.width) / fittedView.width;
            final float targetYAspect = (containerSize.y - fullPadding.height) / fittedView.height;
            targetAspect = Math.min(targetXAspect, targetYAspect);
        }
        // The padding must be signed inverted
        fittedView.x -= fullPadding.x / targetAspect;
        fittedView.y -= fullPadding.y / targetAspect;
        fittedView.width += fullPadding.width / targetAspect;
        fittedView.height += fullPadding.height / targetAspect;
        // viewBounds starts as actorBounds and is widened only in fit-fully mode.
        viewBounds.set(actorBounds);
        if (fitMode == FIT_VIEW) {
            viewScale = (containerSize.x - containerPadding.width) / actorBounds.width;
        } else if (fitMode == FIT_OBJECT) {
            viewScale = (containerSize.y - containerPadding.height) / actorBounds.height;
        } else {// FIT FULLY
            final float actorViewAspect = actorBounds.getAspectRatio();
            // A container wider than the actor widens the view, otherwise it is heightened. Aspect
            // 2 with a 100x100 actor gives width 200, with x moved left 50 at center alignment.
            if (viewAspect > actorViewAspect) {
                viewBounds.width = actorBounds.height * viewAspect;
                viewBounds.x -= (viewBounds.width - actorBounds.width) * alignment.x;
            } else {
                viewBounds.height = actorBounds.width / viewAspect;
                viewBounds.y -= (viewBounds.height - actorBounds.height) * alignment.y;
            }
            // After the widening, the height scale fits both axes.
            viewScale = (containerSize.y - containerPadding.height) / viewBounds.height;
        }
        // if the zoom was too big, remove the extra at both sides.
        if (viewScale > maxZoom) {
            final float growX = viewBounds.width * (viewScale - maxZoom) / maxZoom;
            final float growY = viewBounds.height * (viewScale - maxZoom) / maxZoom;
            viewBounds.x -= growX * alignment.x;
            viewBounds.y -= growY * alignment.y;
            viewBounds.width += growX;
            viewBounds.height += growY;
            viewScale = maxZoom;
        }
    }
}
