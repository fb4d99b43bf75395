/*
 * Turns scroll, drag, fling and pinch gestures on the container into pan and zoom of a ViewFitter.
 * The event handlers only record a target zoom, a pivot or a glide velocity, then attach panAction
 * to the actor if it is not already attached. Each frame, panAction glides the offset, springs it
 * back inside the fitted range and zooms around the pivot. It ends itself once nothing changes.
 * attach must run before any other call, because every path reads actor and viewFitter.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

public final class ViewPanZoom extends TouchGestureListener {
    ViewFitter viewFitter;
    Actor actor;// Attached actor
    /**
     * Only a target: panAction clamps it to minZoom..maxZoom before it reaches the fitter.
     */
    float zoom = 1f;// Target user zoom, applied to the view fitter by the pan action
    float minZoom = 1f;
    float maxZoom = 4f;
    private float zoomStep = 1.1f;// Zoom factor applied per scroll unit
    /**
     * Scratch vector for coordinate conversions; the stored pivot lives in pivotX and pivotY, in
     * the parent's coordinates.
     */
    final Vector2 pivot = new Vector2();// Pivot for zoom, relative to container
    float pivotX, pivotY;
    float velocityX;// For gliding
    float velocityY;// For gliding
    /**
     * Seconds of glide left; zero or less means no fling is running.
     */
    float flingTime;// For gliding
    float flingDuration = 1f;// For gliding
    /**
     * Spring speeds are offset units per second, scaled between these two by how far the offset
     * overshoots.
     */
    float springMin = 30f;// Minimum velocity for pulling back to the fitted boundary
    float springMax = 200f;// Maximum velocity for pulling back to the fitted boundary
    /**
     * Reversed bounds are swapped. If the current zoom falls outside the range, the offset is kept
     * at the same fraction of the fitted width and height. Example: offset 200 of a fitted width
     * 1000 gives 0.2, so a new fitted width of 600 gives 120.
     */
    public final void setZoomRange(float min, float max) {
        if (min > max) {
            this.minZoom = max;
            this.maxZoom = min;
        } else {
            this.minZoom = min;
            this.maxZoom = max;
        }
        float clampedZoom = MathUtils.clamp(zoom, minZoom, maxZoom);
        if (clampedZoom != zoom) {
            float midX = viewFitter.getFittedWidth() == 0 ? 0.5f : viewFitter.offsetX / viewFitter.getFittedWidth();
            float midY = viewFitter.getFittedHeight() == 0 ? 0.5f : viewFitter.offsetY / viewFitter.getFittedHeight();
            // The first setView stores the new scale, so the fitted sizes read on the next line
            // already use it.
            viewFitter.setView(clampedZoom, viewFitter.offsetX, viewFitter.offsetY);
            viewFitter.setView(clampedZoom, midX * viewFitter.getFittedWidth(), midY * viewFitter.getFittedHeight());
        }
        if (panAction.getActor() == null) actor.addAction(panAction);
    }

    /**
     * The actor must already have a parent, because the listener goes on the parent so that
     * gestures anywhere in the container reach it.
     */
    public final void attach(Actor actor, ViewFitter viewFitter) {
        if (this.actor != null) detach();
        this.actor = actor;
        this.viewFitter = viewFitter;
        actor.getParent().addListener(this);
        actor.addAction(this.panAction);
    }

    public final void detach() {
        if (actor == null) {
            return;
        }
        actor.getParent().removeListener(this);
        actor.removeAction(panAction);
        actor = null;
        // Puts the fitter back at user scale 1 and zero offset before the reference is dropped.
        viewFitter.setView(1, 0, 0);
        viewFitter = null;
    }

    @Override
    public final boolean handle(Event event) {
        if (!(event instanceof InputEvent))
            return false;
        final InputEvent inputEvent = (InputEvent) event;
        if (inputEvent.getType() == InputEvent.Type.touchDown) {
            // Prepare gliding
            this.flingTime = 0f;
        } else if (inputEvent.getType() == InputEvent.Type.scrolled) {
            inputEvent.toCoordinates(inputEvent.getListenerActor(), pivot);
            pivotX = pivot.x;
            pivotY = pivot.y;
            // Each scroll unit divides the zoom by zoomStep: one unit down takes 1.0 to about
            // 0.91, and one unit up takes it to 1.1.
            zoom = (float) ((double) zoom * Math.pow(this.zoomStep, -inputEvent.getScrollAmountY()));
            if (this.panAction.getActor() == null) actor.addAction(this.panAction);
            // Scroll is consumed here; all other input events go to the gesture listener.
            return true;
        }
        return super.handle(inputEvent);
    }

    @Override
    public final void onPan(InputEvent event, float distX, float distY) {
        float zoom = this.viewFitter.userScale;
        float offsetX = this.viewFitter.offsetX;
        float offsetY = this.viewFitter.offsetY;
        event.cancel();
        // setView clamps the offset through the fitter's layout, so dragging past the allowed
        // range stops at its edge.
        viewFitter.setView(zoom, offsetX + distX, offsetY + distY);
        if (this.panAction.getActor() == null) actor.addAction(this.panAction);
        // Cancelling the other listeners' touch focus keeps children from also reacting to a drag.
        if (event.getStage() != null) event.getStage().cancelTouchFocusExcept(this, event.getListenerActor());
    }

    @Override
    public final void onFling(InputEvent event, float velocityX, float velocityY) {
        // Each axis keeps its velocity only above 150, so slow releases do not glide. Y is stored
        // negated, and act subtracts it, so the glide moves in the fling's direction.
        if (Math.abs(velocityX) > 150) {
            this.flingTime = flingDuration;
            this.velocityX = velocityX;
        }
        if (Math.abs(velocityY) > 150) {
            this.flingTime = flingDuration;
            this.velocityY = -velocityY;
        }
        if (this.panAction.getActor() == null) actor.addAction(this.panAction);
        if (event.getStage() != null) event.getStage().cancelTouchFocusExcept(this, event.getListenerActor());
    }

    private final Vector2 lastTouchA = new Vector2();
    private final Vector2 lastTouchB = new Vector2();
    private float startScale;

    @Override
    public final void onMultiTouch(InputEvent event, Vector2 startPointerA, Vector2 startPointerB, Vector2 pointerA, Vector2 pointerB) {
        // A change of start pointers marks a new pinch, so the scale at its start is captured
        // once.
        if (!lastTouchA.equals(startPointerA) || !lastTouchB.equals(startPointerB)) {
            lastTouchA.set(startPointerA);
            lastTouchB.set(startPointerB);
            startScale = this.viewFitter.userScale;
        }
        pivotX = (pointerA.x + pointerB.x) / 2f;
        pivotY = (pointerA.y + pointerB.y) / 2f;
        float startDist = startPointerA.dst(startPointerB);
        float dist = pointerA.dst(pointerB);
        // Example: pointers 200 apart at scale 1 that move to 300 apart give zoom 1.5.
        zoom = startScale * dist / startDist;
        event.cancel();
        if (this.panAction.getActor() == null) actor.addAction(this.panAction);
        if (event.getStage() != null) event.getStage().cancelTouchFocusExcept(this, event.getListenerActor());
    }

    private final Action panAction = new Action() {
        @Override
        public final boolean act(float delta) {
            // maintain physics and position
            boolean needUpdate = false;
            // The glide factor falls linearly from 1 to 0 over flingDuration. Example: 0.5 s left
            // of 1 s with velocity 1000 and delta 0.016 moves the offset 8 units.
            if (flingTime > 0) {
                // Velocity is a scroll-motion (it not represent positive orientation): compensate
                float thisZoom = viewFitter.userScale;
                float thisOffsetX = viewFitter.offsetX;
                float thisOffsetY = viewFitter.offsetY;
                float glide = flingTime / flingDuration;
                float targetOffsetX = thisOffsetX + velocityX * glide * delta;
                float targetOffsetY = thisOffsetY - velocityY * glide * delta;
                viewFitter.setView(thisZoom, targetOffsetX, targetOffsetY);
                // If the fitter clamped the offset, that axis hit its limit, so its velocity is
                // dropped instead of pressing into the edge.
                if (viewFitter.offsetX != targetOffsetX) velocityX = 0f;
                if (viewFitter.offsetY != targetOffsetY) velocityY = 0f;
                flingTime -= delta;
                if (flingTime <= 0) velocityX = velocityY = 0;
                needUpdate = true;
            }
            // Springing runs only while the gesture detector's suppressTap flag is clear.
            if (!gestureDetector.suppressTap) {
                // Pull back to the fully fitted boundary
                if (viewFitter.edgeMargin.x != 0) {
                    final ViewFitter fitter = viewFitter;
                    float outOfBoundsX;
                    if (fitter.edgeMargin.x != 0) {
                        final float freeWidth = fitter.containerSize.x - fitter.containerPadding.width;
                        final float s = fitter.viewScale * fitter.userScale;
                        final float paddingX = fitter.containerPadding.x;
                        final float halfWidth = freeWidth * 0.5f;
                        // The padding terms cancel out, leaving the loose range of the fitter's
                        // layout without the edge margin, so any overshoot into the margin is
                        // pulled back.
                        final float minOffsetX = paddingX + halfWidth - fitter.containerPadding.x - (fitter.actorBounds.x + fitter.actorBounds.width - fitter.viewBounds.x) * s;
                        final float maxOffsetX = fitter.containerPadding.x + halfWidth - fitter.containerPadding.x - (fitter.actorBounds.x - fitter.viewBounds.x) * s;
                        if (fitter.offsetX < minOffsetX) {
                            outOfBoundsX = fitter.offsetX - minOffsetX;
                        } else if (fitter.offsetX > maxOffsetX) {
                            outOfBoundsX = fitter.offsetX - maxOffsetX;
                        } else {
                            outOfBoundsX = 0;
                        }
                    } else {
                        outOfBoundsX = 0;
                    }
                    if (outOfBoundsX != 0) {
                        // Speed grows with the overshoot. Example: 32 past the bound with a margin
                        // of 64 gives 30 + 170 × 0.5 = 115 per second, about 1.8 units at delta
                        // 0.016, toward the range.
                        float targetOffsetX = viewFitter.offsetX + Math.signum(-outOfBoundsX) * (springMin + (springMax - springMin) * Math.abs(outOfBoundsX) / viewFitter.edgeMargin.x) * delta;
                        viewFitter.setView(viewFitter.userScale, targetOffsetX, viewFitter.offsetY);
                        needUpdate = true;
                    }
                }
                if (viewFitter.edgeMargin.y != 0) {
                    final ViewFitter fitter = viewFitter;
                    float outOfBoundsY;
                    if (fitter.edgeMargin.y != 0) {
                        final float freeHeight = fitter.containerSize.y - fitter.containerPadding.height;
                        final float s = fitter.viewScale * fitter.userScale;
                        final float paddingY = fitter.containerPadding.y;
                        final float halfHeight = freeHeight * 0.5f;
                        final float minOffsetY = paddingY + halfHeight - fitter.containerPadding.y - (fitter.actorBounds.y + fitter.actorBounds.height - fitter.viewBounds.y) * s;
                        final float maxOffsetY = fitter.containerPadding.y + halfHeight - fitter.containerPadding.y - (fitter.actorBounds.y - fitter.viewBounds.y) * s;
                        if (fitter.offsetY < minOffsetY) {
                            outOfBoundsY = fitter.offsetY - minOffsetY;
                        } else if (fitter.offsetY > maxOffsetY) {
                            outOfBoundsY = fitter.offsetY - maxOffsetY;
                        } else {
                            outOfBoundsY = 0;
                        }
                    } else {
                        outOfBoundsY = 0;
                    }
                    if (outOfBoundsY != 0) {
                        float targetOffsetY = viewFitter.offsetY + Math.signum(-outOfBoundsY) * (springMin + (springMax - springMin) * Math.abs(outOfBoundsY) / viewFitter.edgeMargin.y) * delta;
                        viewFitter.setView(viewFitter.userScale, viewFitter.offsetX, targetOffsetY);
                        needUpdate = true;
                    }
                }
            }
            // Override user zoom
            final float prevZoom = viewFitter.userScale;
            zoom = MathUtils.clamp(zoom, minZoom, maxZoom);
            if (prevZoom != zoom) {
                final float finalZoom = zoom;
                final float offsetX = viewFitter.offsetX;
                final float offsetY = viewFitter.offsetY;
                // Transform pivot into the actor's coordinates at the previous zoom
                pivot.set(pivotX, pivotY);
                // The actor is set to the previous scale and offset so that
                // parentToLocalCoordinates maps the pivot at the old state.
                ViewPanZoom.this.actor.setScale(prevZoom);
                ViewPanZoom.this.actor.setPosition(offsetX, offsetY);
                ViewPanZoom.this.actor.parentToLocalCoordinates(pivot);
                final float xP = pivot.x;
                // Shift the offset so that the pivot stays in place
                final float zoomDelta = finalZoom - prevZoom;
                final float targetOffsetY = offsetY - pivot.y * zoomDelta;
                // The offset moves by minus the local pivot times the change in zoom. Example:
                // local x 100, zoom 1 to 1.1 and offset 0 give offset -10, and -10 + 100 × 1.1 = 0
                // + 100 × 1, so the pivot stays put.
                viewFitter.setView(finalZoom, offsetX - xP * zoomDelta, targetOffsetY);
                needUpdate = true;
            }
            // Returning true ends the action once there is no glide, spring or zoom change; the
            // handlers attach it again when needed.
            return !needUpdate;
        }
    };

    public final void resetZoom() {
        this.zoom = 1f;
        // With the pivot at the origin, the zoom back to 1 is anchored at the container's corner.
        this.pivotX = pivotY = 0;
        if (this.panAction.getActor() == null) actor.addAction(this.panAction);
    }
}
