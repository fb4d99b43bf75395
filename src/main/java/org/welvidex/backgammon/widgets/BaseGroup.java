/*
 * Hosts a Match model in a scene2d group. It listens to the model and advances it by wall-clock
 * time on each act while not suspended; once no counted action runs and the idle threshold has
 * passed, it asks a MovePicker for a move and plays it through start. Each act also eases an
 * animated view rectangle toward the bounds a subclass reports through computeBounds, then hands
 * that rectangle to the ViewFitter and refreshes it. Registered listeners hear about steps, moves,
 * enabling and each frame; SnapshotArray begin/end lets a listener add or remove listeners during
 * a callback.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.TimeUtils;

import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.search.MovePicker;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public abstract class BaseGroup<G extends Preset<G>, V extends Match<G>> extends WidgetGroup implements Disposable, Match.Listener, BorderHost<G, V>, Toggleable {

    /**
     * Number of attach calls since the last onStateChanged; it decides whether attach plays the
     * sound and is passed to each listener's onStep.
     */
    public int passCount;
    public CountedAction.CounterListener stateHandler = new CountedAction.Counter();
    protected boolean suspended;
    protected int actCount;
    /**
     * Seconds of elapsed that must build up before getCount reports players and act lets the
     * picker choose a move.
     */
    protected float idleThreshold = 0.7f;
    private final SnapshotArray<Listener> listeners = new SnapshotArray<>(Listener.class);
    private final Rectangle bounds = new Rectangle();
    /**
     * Seconds summed from act deltas; start resets it to zero, which covers automatic picks too.
     */
    private float elapsed;

    public final V model;
    public final SoundManager manager;
    protected final AssetDescriptor<com.badlogic.gdx.audio.Sound> assetKey;

    private final ViewState animRect;
    protected final ViewFitter layout;
    private MovePicker<G> selector;
    /**
     * Wall-clock milliseconds of the last model advance, used to turn real elapsed time into the
     * seconds passed to model.advance.
     */
    private long lastMillis;

    protected BaseGroup(final V model, final SoundManager manager, final AssetDescriptor<com.badlogic.gdx.audio.Sound> assetKey) {
        setFillParent(true);
        this.manager = manager;
        this.assetKey = assetKey;
        this.model = model;
        this.model.addListener(this);
        this.animRect = new ViewState();
        this.layout = new ViewFitter();
        this.selector = new MovePicker<>(this.model);
        this.lastMillis = TimeUtils.millis();
    }

    @Override
    public void dispose() {
        // Each listener is called before this group stops listening to the model; the model and
        // the picker are then disposed here as well.
        Listener[] items = listeners.begin();
        for (int i = 0, n = listeners.size; i < n; i++)
            items[i].onStart();
        listeners.end();
        model.removeListener(this);
        model.dispose();
        this.selector.dispose();
    }

    @Override
    public boolean isEnabled() {
        return stateHandler.isEnabled();
    }

    @Override
    public final V getModel() {
        return this.model;
    }

    @Override
    public final ViewFitter getPalette() {
        return layout;
    }

    @Override
    public final void setEnabled(final boolean enabled) {
        // The flag is stored in suspended, and act advances the model only while suspended is
        // false. When it turns true and more than 10 ms have passed, the model first catches up by
        // the gap, e.g. 250 ms since lastMillis gives advance(0.25). Otherwise lastMillis is
        // reset, so the next act does not count the paused time.
        if (suspended != enabled) {
            long now = TimeUtils.millis();
            float dt = (now - lastMillis) / 1000f;
            if (enabled && dt > 0.01f)
                model.advance(dt);
            else
                lastMillis = now;
            suspended = enabled;
            Listener[] items = this.listeners.begin();
            for (int i = 0, n = this.listeners.size; i < n; i++)
                items[i].onComplete();
            this.listeners.end();
            // When advancing resumes, a frame is requested so that act runs again.
            if (!enabled)
                Gdx.graphics.requestRendering();
        }
    }

    @Override
    public final void addListener2(final Listener listener) {
        listeners.add(listener);

    }

    @Override
    public final void removeListener(final Listener listener) {
        listeners.removeValue(listener, true);
    }

    @Override
    public void drawDebug(final ShapeRenderer shapes) {
        // Draws three outlines from the fitter state, all scaled by viewScale times userScale and
        // shifted by the fitter offsets. Magenta marks the padded container. Yellow has the view
        // bounds' size placed by the actor bounds. Cyan has the actor bounds' size placed by the
        // view bounds.
        if (!getDebug()) return;

        // Container size
        ViewFitter l = layout;

        float x = getX();
        float y = getY();
        shapes.set(ShapeRenderer.ShapeType.Line);

        float px = l.containerPadding.x + x;
        float py = l.containerPadding.y + y;
        float pradx = l.containerSize.x - l.containerPadding.width;
        float prady = l.containerSize.y - l.containerPadding.height;
        shapes.setColor(Color.MAGENTA);
        shapes.rect(px, py, pradx, prady);

        // Viewport
        float scl = l.viewScale * l.userScale;
        px = l.containerPadding.x + x - l.actorBounds.x * scl + l.offsetX;
        py = l.containerPadding.y + y - l.actorBounds.y * scl + l.offsetY;
        pradx = l.viewBounds.width * scl;
        prady = l.viewBounds.height * scl;
        shapes.setColor(Color.YELLOW);
        shapes.rect(px, py, pradx, prady);

        // Initial
        scl = l.viewScale * l.userScale;
        px = x + l.containerPadding.x - l.viewBounds.x * scl + l.offsetX;
        py = y + l.containerPadding.y - l.viewBounds.y * scl + l.offsetY;
        pradx = l.actorBounds.width * scl;
        prady = l.actorBounds.height * scl;
        shapes.setColor(Color.CYAN);
        shapes.rect(px, py, pradx, prady);
        super.drawDebug(shapes);
    }

    @Override
    public void attach(final Slot slot) {
        ++passCount;

        // Because onStateChanged zeroes passCount, the sound is skipped on the first attach after
        // a state change when a slot is given, and on the first two when slot is null; e.g. null,
        // null, null plays only on the third call.
        if (assetKey != null && passCount > (slot == null ? 2 : 1))
            manager.playSound(assetKey);

        Listener[] items = this.listeners.begin();
        for (int i = 0, n = this.listeners.size; i < n; i++)
            items[i].onStep(passCount);
        this.listeners.end();

        // A slot whose payload is an EffectActor gets showError on every attach, whatever the
        // sound rule decided.
        if (slot != null) {
            final Object payload = slot.getPayload();
            if (payload instanceof EffectActor)
                ((EffectActor) payload).showError();
        }
    }

    /**
     * Both flag checks read the model's config and differ only in which config query they make.
     */
    protected final boolean isFlagEnabled(final int f) {
        return model.getConfig().hasReservedIn(f);
    }

    public final boolean isFlagSet(final int f) {
        return model.getConfig().hasOpenSeatIn(f);
    }


    @Override
    public void sizeChanged() {
        super.sizeChanged();
        relayout();
    }

    /**
     * Marking animRect dirty makes the next act copy the current bounds straight into the view
     * rectangle and stop any transition, so a resize jumps instead of animating; onStateChanged
     * also zeroes passCount.
     */
    protected void relayout() {
        animRect.dirty = true;
        onStateChanged();
        Gdx.graphics.requestRendering();
    }

    @Override
    public void act(final float delta) {
        // elapsed follows frame deltas, while model time comes from the wall clock through
        // lastMillis.
        elapsed += delta;
        actCount = 0;
        super.act(delta);

        // Update animated rect
        computeBounds(bounds);
        // Clamping to at least 1 keeps the rectangle handed to the fitter from having zero or
        // negative size, e.g. subclass bounds of width 0 become width 1.
        if (bounds.width <= 0) bounds.width = 1;
        if (bounds.height <= 0) bounds.height = 1;
        animRect.actorRect.set(bounds.x, bounds.y, bounds.width, bounds.height);
        // After a relayout the view rectangle equals the new bounds, so the check further down
        // finds nothing to animate.
        if (this.animRect.dirty) {
            this.animRect.dirty = false;
            this.animRect.viewRect.set(this.animRect.actorRect);
            this.animRect.fitted = false;
        }

        // While a transition runs, scaleX holds its elapsed seconds, scaleY its duration,
        // containerRect its start and fittedRect its target.
        if (this.animRect.fitted) {
            // If the target moved mid-transition, a virtual start is extrapolated so that easing
            // from it to the new target at the same eased progress lands exactly on the current
            // viewRect, with no jump. t is the old progress ratio times 0.75; the duration becomes
            // 1 plus the time already run, and scaleX is rescaled so scaleX/scaleY equals t. E.g.
            // 0.4 s into a 1 s run: t = 0.3, eased = 0.51, duration 1.4, scaleX 0.42. The old
            // ratio is below 1, so t stays below 0.75, eased below 0.9375, and 1 - eased is never
            // zero.
            if (!this.animRect.fittedRect.equals(this.animRect.actorRect)) {
                float t = 0.75f * this.animRect.scaleX / this.animRect.scaleY;
                float eased = Interpolation.pow2Out.apply(t);

                // Extrapolate
                float b1 = 1 / (1 - eased);
                float b2 = (-eased) / (1 - eased);

                this.animRect.fittedRect.set(this.animRect.actorRect);
                this.animRect.containerRect.x = this.animRect.fittedRect.x * b2 + this.animRect.viewRect.x * b1;
                this.animRect.containerRect.y = this.animRect.fittedRect.y * b2 + this.animRect.viewRect.y * b1;
                this.animRect.containerRect.width = this.animRect.fittedRect.width * b2 + this.animRect.viewRect.width * b1;
                this.animRect.containerRect.height = this.animRect.fittedRect.height * b2 + this.animRect.viewRect.height * b1;
                this.animRect.scaleY = 1 + this.animRect.scaleX;
                this.animRect.scaleX = t * this.animRect.scaleY;
            }

            // When the elapsed time reaches the duration, both rectangles snap to the target and
            // the transition ends. Otherwise the view eases from start to target, e.g. halfway
            // through a 1 s run pow2Out(0.5) = 0.75 puts it three quarters of the way.
            this.animRect.scaleX += delta;
            if (this.animRect.scaleX >= this.animRect.scaleY) {
                this.animRect.containerRect.set(this.animRect.fittedRect);
                this.animRect.viewRect.set(this.animRect.fittedRect);
                this.animRect.fitted = false;
            } else {
                float alpha = Interpolation.pow2Out.apply(this.animRect.scaleX / this.animRect.scaleY);

                // Interpolate between fittedRect and containerRect
                this.animRect.viewRect.x = this.animRect.fittedRect.x * alpha + this.animRect.containerRect.x * (1 - alpha);
                this.animRect.viewRect.y = this.animRect.fittedRect.y * alpha + this.animRect.containerRect.y * (1 - alpha);
                this.animRect.viewRect.width = this.animRect.fittedRect.width * alpha + this.animRect.containerRect.width * (1 - alpha);
                this.animRect.viewRect.height = this.animRect.fittedRect.height * alpha + this.animRect.containerRect.height * (1 - alpha);
            }
        } else if (!this.animRect.viewRect.equals(this.animRect.actorRect)) {
            this.animRect.fitted = true;
            this.animRect.scaleX = this.animRect.scaleY = 0;
            this.animRect.scaleY = 1;

            // Start a transition from the current view rect to the actor rect
            this.animRect.containerRect.set(this.animRect.viewRect);
            this.animRect.fittedRect.set(this.animRect.actorRect);
        }

        // A frame is requested on every act while the transition runs, so it keeps animating when
        // frames are only drawn on request.
        if (this.animRect.fitted)
            Gdx.graphics.requestRendering();


        // Arrange
        ViewFitter l = layout;
        final float baseWidth = getWidth();
        final float baseHeight = getHeight();
        // A non-positive width or height leaves the previous container size in place.
        if (
                !(baseWidth <= 0 || baseHeight <= 0)
                        && (l.containerSize.x != baseWidth || l.containerSize.y != baseHeight)
        ) {
            l.containerSize.set(baseWidth, baseHeight);
            l.dirty = true;
        }

        // The fitter lays out the animated view rectangle, not the raw bounds, and is marked dirty
        // only when that rectangle changed.
        l = layout;
        Rectangle b = animRect.viewRect;
        if (!l.actorBounds.equals(b)) {
            l.actorBounds.set(b);
            l.dirty = true;
        }

        layout.refresh();

        if (!suspended) {
            long now = TimeUtils.millis();
            model.advance((now - lastMillis) / 1000f);
            lastMillis = now;

            // Update state
            if (!stateHandler.isEnabled() && elapsed >= idleThreshold) {
                int first = selector.pick();
                if (first != -1 && model.containsPending(first)) {
                    elapsed = 0;
                    start(first, false, true);
                }
            } else {
                Gdx.graphics.requestRendering();
            }
        }
        Listener[] items = this.listeners.begin();
        for (int i = 0, n = this.listeners.size; i < n; i++)
            items[i].act(delta);
        this.listeners.end();
    }

    @Override
    public final int getCount() {
        // No players are reported while suspended, while a counted action runs, after the match
        // has finished or before the idle threshold.
        if (suspended || stateHandler.isEnabled() || model.isFinished() || elapsed < idleThreshold)
            return 0;

        // Collect the active players; none if one of them is neither AI nor active
        int enabled = 0;
        int next = model.getActiveMask();
        // Set bits are visited lowest first and cleared one at a time; e.g. mask 0b101 checks
        // players 0 and 2 and returns 5 if both qualify.
        while (next != 0) {
            int index = Integer.numberOfTrailingZeros(next);
            int bit = 1 << index;
            next ^= bit;

            PlayerProfile city = model.getConfig().getPlayer(index);

            if (!city.isAi() && !city.isActive())
                return 0;
            enabled |= bit;
        }
        return enabled;
    }

    @Override
    public void onStateChanged() {
        // Zeroing passCount restarts the attach sound rule after each model state change.
        passCount = 0;
        Gdx.graphics.requestRendering();
    }

    @Override
    public void onFinish() {
        Gdx.graphics.requestRendering();
    }

    @Override
    public void start(final int i, final boolean player, final boolean ai) {
        // Resetting elapsed holds off the next automatic pick for another idle threshold;
        // listeners hear of the move before the model steps.
        elapsed = 0;
        Listener[] items = listeners.begin();
        for (int k = 0, n = listeners.size; k < n; k++)
            items[k].onStateChange(i, player);
        listeners.end();
        this.model.step(i);
    }

    @Override
    public float getBorderWidth() {
        return 0f;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Fills out with the bounds the view should fit; act clamps a non-positive width or height to
     * 1.
     */
    protected abstract void computeBounds(final Rectangle out);
}
