/*
 * Turns raw touch events from pointers 0 and 1 into tap, hold, pan, zoom and fling callbacks.
 * touchDown, touchDragged and touchUp forward to handleDown, handleDrag and handleUp. These share
 * state: pressed while a single touch stays inside the tap square, pinching while two pointers are
 * down, longPressed once the hold timer fired, and suppressTap after panning. A Timer task fires
 * the hold callback, and VelocityTracker keeps recent movement samples for pan deltas and fling
 * velocity. handleDown always returns false; the other two return what the callbacks report.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Timer;

public final class GestureHandler extends com.badlogic.gdx.InputAdapter {
    /**
     * A touch still counts as a tap while it stays under 20 units from its down point on both
     * axes.
     */
    private static final float TAP_SQUARE_SIZE = 20.0f;
    final GestureCallbacks callbacks;
    final Vector2 firstPoint = new Vector2();
    private final Vector2 secondPoint = new Vector2();
    private final Vector2 prevFirstPoint = new Vector2();
    private final Vector2 prevSecondPoint = new Vector2();
    /**
     * Fires after longPressSeconds unless movement, a second pointer or a release cancels it; a
     * true onHold result sets longPressed, which blocks further drags, taps and flings until the
     * next single-finger down.
     */
    private final Timer.Task longPressTask = new Timer.Task() {
        @Override
        public final void run() {
            if (!GestureHandler.this.longPressed) {
                GestureHandler.this.longPressed = callbacks.onHold(GestureHandler.this.firstPoint.x, GestureHandler.this.firstPoint.y);
            }
        }
    };
    /**
     * Set once a drag pans or a pinch ends; handleUp reads and clears it.
     */
    boolean suppressTap;
    boolean longPressed;
    private float tapRectangleWidth = TAP_SQUARE_SIZE;
    /**
     * 400,000,000 ns, that is 0.4 s: the longest gap between taps that still continues a series.
     */
    private long tapCountInterval = 400000000L;
    private float longPressSeconds = 1.1f;
    /**
     * 150,000,000 ns, that is 0.15 s: a release later than this after the last move sample gives
     * no fling.
     */
    private long flingTimeNanos = 150000000L;
    private boolean pressed;
    private boolean pinching;
    /**
     * Event time taken at touch-down; pinch move samples are all stamped with it.
     */
    private long eventTime;
    private final VelocityTracker velocityTracker = new VelocityTracker();
    private int lastTapCount;
    private long lastTapTime;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private int lastButton;
    private int lastPointer;

    public GestureHandler(GestureCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final boolean touchDown(final int n, final int n2, final int n3, final int n4) {
        return this.handleDown((float)n, (float)n2, n3);
    }

    public final boolean handleDown(float n, float n2, final int n3) {
        // Only pointers 0 and 1 take part; any other pointer is ignored.
        if (n3 > 1) {
            return false;
        }
        if (n3 == 0) {
            this.firstPoint.set(n, n2);
            this.eventTime = com.badlogic.gdx.Gdx.input.getCurrentEventTime();
            this.velocityTracker.reset(n, n2, this.eventTime);
            // A first finger landing while pointer 1 is already down starts a pinch instead of a
            // press.
            if (com.badlogic.gdx.Gdx.input.isTouched(1)) {
                // During a pinch velocity is tracked at the midpoint of the two fingers.
                this.velocityTracker.reset((this.firstPoint.x + this.secondPoint.x) / 2.0f, (this.firstPoint.y + this.secondPoint.y) / 2.0f, this.eventTime);
                this.pressed = false;
                this.pinching = true;
                // The start positions go into the prev points, which handleDrag never updates, so
                // onZoom always gets the pinch-start positions next to the current ones.
                this.prevFirstPoint.set(this.firstPoint);
                this.prevSecondPoint.set(this.secondPoint);
                this.longPressTask.cancel();
            }
            else {
                this.pressed = true;
                this.pinching = false;
                this.longPressed = false;
                this.downX = n;
                this.downY = n2;
                // Scheduling only when nothing is pending keeps the hold countdown from
                // restarting.
                if (!this.longPressTask.isScheduled()) {
                    Timer.schedule(this.longPressTask, this.longPressSeconds);
                }
            }
        }
        else {
            this.secondPoint.set(n, n2);
            this.velocityTracker.reset((this.firstPoint.x + this.secondPoint.x) / 2.0f, (this.firstPoint.y + this.secondPoint.y) / 2.0f, this.eventTime);
            this.pressed = false;
            this.pinching = true;
            this.prevFirstPoint.set(this.firstPoint);
            this.prevSecondPoint.set(this.secondPoint);
            this.longPressTask.cancel();
        }
        // The down event is never consumed here.
        return false;
    }

    @Override
    public final boolean touchDragged(final int n, final int n2, final int n3) {
        return this.handleDrag((float)n, (float)n2, n3);
    }

    public final boolean handleDrag(final float n, final float n2, final int n3) {
        if (n3 > 1) {
            return false;
        }
        // After a hold fired, movement is ignored until the next touch-down.
        if (this.longPressed) {
            return false;
        }
        if (n3 == 0) {
            this.firstPoint.set(n, n2);
        }
        else {
            this.secondPoint.set(n, n2);
        }
        // During a pinch every move goes to both onZoom and onPan, the pan getting the finger
        // midpoint and the last sample delta.
        if (this.pinching) {
            final float n4 = (this.firstPoint.x + this.secondPoint.x) / 2;
            final float n5 = (this.firstPoint.y + this.secondPoint.y) / 2;
            this.velocityTracker.addSample(n4, n5, this.eventTime);
            if (this.callbacks != null) {
                boolean zoom = this.callbacks.onZoom(this.prevFirstPoint, this.prevSecondPoint, this.firstPoint, this.secondPoint);
                callbacks.onPan(n4, n5, this.velocityTracker.deltaX, this.velocityTracker.deltaY);
                this.prevFirstPoint.dst(this.prevSecondPoint);
                this.firstPoint.dst(this.secondPoint);
                // The move counts as consumed when the callbacks report a fling to consume or the
                // zoom was handled.
                return callbacks.consumeFling() || zoom;
            }
            return false;
        }
        else {
            this.velocityTracker.addSample(n, n2, com.badlogic.gdx.Gdx.input.getCurrentEventTime());
            // Leaving the tap square ends the press: the hold timer is cancelled and the touch
            // turns into a pan.
            if (this.pressed) {
                if (!this.onPan(n, n2, this.downX, this.downY)) {
                    this.longPressTask.cancel();
                    this.pressed = false;
                }
            }
            if (!this.pressed) {
                this.suppressTap = true;
                // Pan gets the current position and the change since the previous sample.
                return this.callbacks.onPan(n, n2, this.velocityTracker.deltaX, this.velocityTracker.deltaY);
            }
            return false;
        }
    }

    @Override
    public final boolean touchUp(final int n, final int n2, final int n3, final int n4) {
        return this.handleUp((float)n, (float)n2, n3, n4);
    }

    public final boolean handleUp(final float lastX, final float lastY, final int n, final int button) {
        if (n > 1) {
            return false;
        }
        // A release outside the tap square also ends the press, so no tap follows.
        if (this.pressed && !this.onPan(lastX, lastY, this.downX, this.downY)) {
            this.pressed = false;
        }
        // The flag is cleared on every release, whatever path follows.
        boolean suppressTap = this.suppressTap;
        this.suppressTap = false;
        this.longPressTask.cancel();
        if (this.longPressed) {
            return false;
        }
        if (this.pressed) {
            // The tap series restarts when the button or pointer differs, more than 0.4 s have
            // passed, or the release lies outside the tap square around the previous tap.
            if (this.lastButton != button || this.lastPointer != n || TimeUtils.nanoTime() - this.lastTapTime > this.tapCountInterval || !this.onPan(lastX, lastY, this.lastX, this.lastY)) {
                this.lastTapCount = 0;
            }
            ++this.lastTapCount;
            this.lastTapTime = TimeUtils.nanoTime();
            this.lastX = lastX;
            this.lastY = lastY;
            this.lastButton = button;
            this.lastPointer = n;
            this.eventTime = 0L;
            return this.callbacks.onTap(lastX, lastY);
        }
        final boolean pinching = this.pinching;
        boolean b = false;
        // Lifting one finger of a pinch restarts tracking at the finger still down, so the next
        // drag delta is measured from it.
        if (pinching) {
            this.pinching = false;
            this.suppressTap = true;
            final long time = com.badlogic.gdx.Gdx.input.getCurrentEventTime();
            if (n == 0) {
                this.velocityTracker.reset(this.secondPoint.x, this.secondPoint.y, time);
            }
            else {
                this.velocityTracker.reset(this.firstPoint.x, this.firstPoint.y, time);
            }
        }
        else {
            if (suppressTap) {
                boolean suppressTap2 = this.suppressTap;
            }
            this.eventTime = 0L;
            final long time = com.badlogic.gdx.Gdx.input.getCurrentEventTime();
            // A fling needs the release within 0.15 s of the last tracked sample; the release
            // point is added as a final sample before the velocities are read.
            if (time - this.velocityTracker.lastTime < this.flingTimeNanos) {
                this.velocityTracker.addSample(lastX, lastY, time);
                if (this.callbacks.onFling(this.velocityTracker.getVelocityX(), this.velocityTracker.getVelocityY())) {
                    b = true;
                }
            }
            return b;
        }
        return false;
    }

    /**
     * True when the points differ by less than tapRectangleWidth on both axes, that is, the first
     * lies inside the tap square centred on the second.
     */
    private boolean onPan(final float n, final float n2, final float n3, final float n4) {
        return Math.abs(n - n3) < this.tapRectangleWidth && Math.abs(n2 - n4) < this.tapRectangleWidth;
    }

    /**
     * Return values decide whether handleDrag and handleUp report the event as consumed; the
     * onHold result sets longPressed.
     */
    public interface GestureCallbacks {
        boolean onFling(final float p0, final float p1);

        boolean onHold(final float p0, final float p1);

        boolean onZoom(final Vector2 p0, final Vector2 p1, final Vector2 p2, final Vector2 p3);

        boolean onPan(final float p0, final float p1, final float p2, final float p3);

        boolean onTap(final float p0, final float p1);

        boolean consumeFling();
    }

    /**
     * Handles nothing and consumes nothing.
     */
    public static class NullGestureCallbacks implements GestureCallbacks {
        @Override
        public boolean onFling(final float n, final float n2) {
            return false;
        }

        @Override
        public boolean onHold(final float n, final float n2) {
            return false;
        }

        @Override
        public boolean onZoom(final Vector2 vector2, final Vector2 vector3, final Vector2 vector4, final Vector2 vector5) {
            return false;
        }

        @Override
        public boolean onPan(final float n, final float n2, final float n3, final float n4) {
            return false;
        }

        @Override
        public boolean onTap(final float n, final float n2) {
            return false;
        }

        @Override
        public boolean consumeFling() {
            return false;
        }
    }

    /**
     * Keeps the last windowSize movement deltas and their time gaps in ring buffers.
     */
    static final class VelocityTracker {
        int windowSize;
        long[] deltaTimes;
        int sampleCount;
        float lastX;
        float lastY;
        float deltaX;
        float deltaY;
        float[] deltaXs;
        float[] deltaYs;
        long lastTime;

        VelocityTracker() {
            this.windowSize = 10;
            this.deltaXs = new float[this.windowSize];
            this.deltaYs = new float[this.windowSize];
            this.deltaTimes = new long[this.windowSize];
        }

        public final void reset(final float n, final float n2, final long n3) {
            this.lastX = n;
            this.lastY = n2;
            this.deltaX = 0.0f;
            this.deltaY = 0.0f;
            this.sampleCount = 0;
            for (int i = 0; i < this.windowSize; i++) {
                this.deltaXs[i] = 0.0f;
                this.deltaYs[i] = 0.0f;
                this.deltaTimes[i] = 0L;
            }
            this.lastTime = n3;
        }

        public final void addSample(final float n, final float n2, final long n3) {
            // Stores the change from the previous point and the nanoseconds since the previous
            // sample at slot sampleCount mod 10, overwriting the oldest once ten are held.
            this.deltaX = n - this.lastX;
            this.deltaY = n2 - this.lastY;
            this.lastX = n;
            this.lastY = n2;
            final long n4 = n3 - this.lastTime;
            this.lastTime = n3;
            final int n5 = this.sampleCount % this.windowSize;
            this.deltaXs[n5] = this.deltaX;
            this.deltaYs[n5] = this.deltaY;
            this.deltaTimes[n5] = n4;
            ++this.sampleCount;
        }

        public final float getVelocityX() {
            // Mean delta over mean gap in seconds: five samples of 5 units each, 16,000,000 ns
            // apart, give 5 / 0.016 = 312.5 units per second; with no samples the mean gap is 0
            // and 0 is returned.
            final float averageFloats = this.averageFloats(this.deltaXs, this.sampleCount);
            final float n = this.averageLongs(this.deltaTimes, this.sampleCount) / 1.0E9f;
            if (n == 0.0f) {
                return 0.0f;
            }
            return averageFloats / n;
        }

        public final float getVelocityY() {
            final float averageFloats = this.averageFloats(this.deltaYs, this.sampleCount);
            final float n = this.averageLongs(this.deltaTimes, this.sampleCount) / 1.0E9f;
            if (n == 0.0f) {
                return 0.0f;
            }
            return averageFloats / n;
        }

        private float averageFloats(final float[] array, final int n) {
            final int min = Math.min(this.windowSize, n);
            float n2 = 0.0f;
            for (int i = 0; i < min; ++i) {
                n2 += array[i];
            }
            return n2 / min;
        }

        private long averageLongs(final long[] array, final int n) {
            final int min = Math.min(this.windowSize, n);
            long n2 = 0L;
            for (int i = 0; i < min; ++i) {
                n2 += array[i];
            }
            // Avoids an integer division by zero when no samples exist.
            if (min == 0) {
                return 0L;
            }
            return n2 / min;
        }
    }
}
