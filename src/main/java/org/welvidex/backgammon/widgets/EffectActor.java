/*
 * Gives a scene2d actor a depth value, a bounding polygon and a set of tweens run by an
 * ActionTimeline, where each kind of tween is scheduled under its own flag. The animate and move
 * methods share one pattern. They apply the value at once when nothing is pending, or when there
 * is no delay and no time is asked for. They retarget the latest pending tween of that flag when
 * it outlasts the delay, and otherwise schedule a new pooled action. The nested actions call
 * acquire on the actor's state listener when they start and release when they finish, so the
 * listener can count running animations. The timeline is created on first use and advanced from
 * act after the actor's own actions.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Path;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RotateToAction;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Pool;
import org.welvidex.backgammon.model.SlotMap;

/**
 * Timeline flags used by this actor: 1 position, 2 depth, 4 depth offset,
 * 8 scale, 16 rotation, 32 color, 64 visibility.
 */
public abstract class EffectActor extends Actor implements Comparable, Opacity {
	/**
	 * Depth set through setOpacity and animated by DepthAction; getOpacity adds depthOffset to it.
	 */
	protected float baseDepth;
	/**
	 * Extra depth written only by PulseAction while it runs; it returns to 0 when the pulse ends.
	 */
	protected float depthOffset;
	/**
	 * Slot node whose key breaks ties in compareTo; may be null.
	 */
	public SlotMap.SlotNode data;
	protected DragAndDrop.Source handler;
	/**
	 * Every nested action calls acquire once when it starts and release once when it finishes,
	 * each only if the listener is set at that moment.
	 */
	protected CountedAction.CounterListener stateListener;
	/**
	 * RGB restored by clearActions; held by reference, so changing the Color passed to
	 * setOriginalColor later changes what clearActions restores.
	 */
	Color originalColor = Color.WHITE;
	/**
	 * Local-space outline used for debug drawing; null means none is drawn.
	 */
	Polygon bounds;
	/**
	 * Null until the first animation request; see getTimeline.
	 */
	protected ActionTimeline timeline;


	@Override
	public final float getOpacity() {
		// Combined depth; during a pulse this exceeds baseDepth by up to 2.
		return (baseDepth + depthOffset);
	}


	@Override
	public final void setOpacity(float z) {
		// Writes only the base part; a running pulse keeps adding its offset on top.
		this.baseDepth = z;
	}


	@Override
	public int compareTo(Object o) {
		EffectActor ea = (EffectActor) o;
		if (getOpacity() != ea.getOpacity()) {
			return Float.compare(getOpacity(), ea.getOpacity());
		}
		if (data == null) {
			if (ea.data == null) {
				return 0;
			} else {
				return -1;
			}
		} else if (ea.data == null) {
			return 1;
		} else {
			return data.getKey() - ea.data.getKey();
		}
	}


	public EffectActor(SlotMap.SlotNode data) {
		this.data = data;
	}


	/**
	 * Copies state but no actions or timeline, so the copy starts at rest. The Polygon is shared,
	 * not cloned, so getTransformedBounds on either actor rewrites the same object.
	 */
	public EffectActor(EffectActor actor) {
		this.data = actor.data;
		this.depthOffset = actor.depthOffset;
		setSize(actor.getWidth(), actor.getHeight());
		setOrigin(actor.getOriginX(), actor.getOriginY());
		setPosition(actor.getX(), actor.getY());
		// The base depth is taken from the source's base depth; the offset is copied above.
		this.baseDepth = actor.baseDepth;
		setRotation(actor.getRotation());
		setScale(actor.getScaleX(), actor.getScaleY());
		setColor(actor.getColor());
		setTouchable(actor.getTouchable());
		// Overwrites the colour just copied, alpha included, with the source's original colour, so
		// the copy does not inherit a half-finished flash or fade.
		setOriginalColor(actor.originalColor);
		bounds = actor.bounds;
		setVisible(actor.isVisible());
	}


	public final void setBounds(Polygon bounds) {
		this.bounds = bounds;
	}


	/**
	 * Moves the stored polygon to the actor's current origin, position, scale and rotation before
	 * returning it, so getTransformedVertices gives placed vertices; returns null when no polygon
	 * is set.
	 */
	public final Polygon getTransformedBounds() {
		if (bounds != null) {
			bounds.setOrigin(getOriginX(), getOriginY());
			bounds.setPosition(getX(), getY());
			bounds.setScale(getScaleX(), getScaleY());
			bounds.setRotation(getRotation());
		}
		return bounds;
	}


	@Override
	public void drawDebug(ShapeRenderer shapes) {
		// Draws the usual debug rectangle first, then the polygon outline in red on top.
		super.drawDebug(shapes);
		Polygon bb = getTransformedBounds();
		if (bb != null) {
			// Saves the renderer colour component by component because getColor returns the
			// renderer's own instance, which setColor below changes.
			float oldR = shapes.getColor().r, oldG = shapes.getColor().g, oldB = shapes.getColor().b, oldA = shapes.getColor().a;
			shapes.setColor(Color.RED);
			final float[] vertices = bb.getTransformedVertices();
			final int numFloats = vertices.length;
			// A triangle needs 6 floats; with fewer the outline cannot be closed.
			if (numFloats < 6) {
				throw new IllegalArgumentException("Polygons must contain at least 3 points.");
			}
			if (numFloats % 2 != 0) {
				throw new IllegalArgumentException("Polygons must have an even number of vertices.");
			}
			final float firstX = vertices[0];
			final float firstY = vertices[1];
			// outline of the polygon, the last edge goes back to the first vertex
			for (int i = 0, n = numFloats; i < n; i += 2) {
				final float x1 = vertices[i];
				final float y1 = vertices[i + 1];
				final float x2, y2;
				if (i + 2 >= numFloats) {
					x2 = firstX;
					y2 = firstY;
				} else {
					x2 = vertices[i + 2];
					y2 = vertices[i + 3];
				}
				shapes.line(x1, y1, x2, y2);
			}
			// Restores the caller's colour so later debug shapes are unaffected.
			shapes.setColor(oldR, oldG, oldB, oldA);
		}

	}


	@Override
	public void clearActions() {
		super.clearActions();
		// A cleared colour tween could leave a tint, so RGB goes back to the original colour while
		// the current alpha, which visibility fades control, is kept.
		getColor().set(originalColor.r, originalColor.g, originalColor.b, getColor().a);
	}


	public final void setOriginalColor(Color originalColor) {
		this.originalColor = originalColor;
		// Copies the values into the actor's colour, alpha included.
		getColor().set(this.originalColor);
	}


	public final void setStateListener(CountedAction.CounterListener stateListener) {
		this.stateListener = stateListener;
	}


	public final DragAndDrop.Source getHandler() {
		return handler;
	}


	public final void setHandler(DragAndDrop.Source handler) {
		this.handler = handler;
	}


	/**
	 * Briefly enlarges the actor and flashes it red.
	 */
	public void showError() {
		// Each part is skipped if the timeline already holds an entry of that kind, so repeated
		// calls don't stack effects or capture a mid-flash value as the new start.
		ActionTimeline _timeline = getTimeline();

		//Size change
		if (!_timeline.hasFlags(8)) {
			// Grows to 1.1 times the current scale over 0.1 s, then shrinks back over 0.1 s; from
			// scale 1 that is 1.0 to 1.1 to 1.0.
			float scale = 0.1f;
			float startScaleX, startScaleY;
			startScaleX = getScaleX();
			startScaleY = getScaleY();

			_timeline.schedule(0f, 8, Actions.sequence(
				Actions.scaleTo(startScaleX * (1f + scale), (1f + scale) * startScaleY, 0.1f, Interpolation.sine),
				Actions.scaleTo(startScaleX, startScaleY, 0.1f, Interpolation.sine)));
		}

		//Color change
		if (!_timeline.hasFlags(32) && !_timeline.hasFlags(64)) {
			// A colour tween also sets alpha, and both end values carry the alpha captured now, so
			// running it beside a fade would undo the fade; hence the flag 64 check.
			Color targetColor = new Color(1, 0, 0, getColor().a);
			// The return colour is captured now, so the flash ends on whatever colour the actor
			// had at the call.
			Color startColor = new Color(getColor().r, getColor().g, getColor().b, getColor().a);
			float specs = 0.1f;
			_timeline.schedule(0f, 32, Actions.sequence(
				Actions.color(targetColor, specs, Interpolation.sine),
				Actions.color(startColor, specs, Interpolation.sine)));
		}
	}


	/**
	 * Briefly enlarges the actor, more for a bigger amount, and flashes it green.
	 */
	public void celebrate(int amount) {
		ActionTimeline _timeline = getTimeline();

		//Size change
		if (!_timeline.hasFlags(8)) {
			// Base growth of 5 percent plus inc, each half lasting 0.5 s.
			float scale = 0.05f;
			float startScaleX, startScaleY;
			startScaleX = getScaleX();
			startScaleY = getScaleY();
			float specs = 0.5f;
			// amount/16 clamped to 0 to 0.15: amount 1 gives 0.0625 and a peak of 1.1125 times; 3
			// or more gives 0.15 and a peak of 1.2; zero or negative gives 1.05.
			float inc = MathUtils.clamp((float) amount / 16, 0.0f, 0.15f);
			_timeline.schedule(0f, 8, Actions.sequence(
				Actions.scaleTo(startScaleX * (1f + scale + inc), (1f + scale + inc) * startScaleY, specs, Interpolation.sine),
				Actions.scaleTo(startScaleX, startScaleY, specs, Interpolation.sine)));
		}

		//Color change
		if (!_timeline.hasFlags(32) && !_timeline.hasFlags(64)) {
			// Pale green at the current alpha, with the same fade guard as showError.
			Color targetColor = new Color(0.5f, 1, 0.5f, getColor().a);
			Color startColor = new Color(getColor().r, getColor().g, getColor().b, getColor().a);
			float specs = 0.5f;
			_timeline.schedule(0f, 32, Actions.sequence(
				Actions.color(targetColor, specs, Interpolation.sine),
				Actions.color(startColor, specs, Interpolation.sine)));
		}
	}


	public Actor createHighlightedCopy() {
		// Only RGB is tinted; the copy keeps its alpha.
		Actor ee = newInstance();
		ee.getColor().set(1f, 0.68f, 0.68f, ee.getColor().a);
		return ee;
	}

	@Override
	public void act(float delta) {
		// The timeline runs after the actor's regular actions, so its values win when both touch
		// the same property in one frame.
		super.act(delta);
		if (timeline != null) {
			timeline.act(delta);
		}
	}

	/**
	 * Supplies the actor that createHighlightedCopy tints and returns.
	 */
	public abstract Actor newInstance();

	public final ActionTimeline getTimeline() {
		// Bound to this actor as both actor and target, so nested actions can cast getTarget() to
		// EffectActor.
		if (timeline == null) {
			timeline = new ActionTimeline();
			timeline.setActor(this);
			timeline.setTarget(this);
		}
		return timeline;
	}

	public final void moveAlongPath(float delay, Path<Vector2> path, float duration) {
		ActionTimeline lTimeline = getTimeline();
		PathMoveAction action = Actions.action(PathMoveAction.class);
		// The path is held by reference, so moving its points moves the actor mid-flight, which
		// moveToPosition relies on for Bezier paths.
		action.path = path;
		action.setDuration(duration);
		action.setInterpolation(Interpolation.pow2Out);
		// With no delay, pending position tweens are dropped so this path takes over at once; with
		// a delay they are left in place.
		if (delay == 0) {
			lTimeline.removeByFlags(1);
		}
		lTimeline.schedule(delay, 1, action);
	}


	public final void moveTo(float delay, float x, float y, boolean waitOthers) {
		// Uses a fixed 0.5 s duration and drops moveToPosition's result.
		moveToPosition(delay, x, y, waitOthers, 0.5f);
	}


	/**
	 * Returns false when the position was set at once and true when a tween now carries the actor
	 * there. When lifting, a depth pulse also runs over the delay plus the duration.
	 */
	public final boolean moveToPosition(float latency, float x, float y, boolean lifting, float duration) {
		if (lifting) {
			// The pulse holds its peak for 1.04 times the delay, capped at its total length: delay
			// 0.5 and duration 0.5 give a 1.0 s pulse holding for 0.52 s.
			animateOffset(latency * 1.04f, latency + duration);
		}
		ActionTimeline lTimeline = getTimeline();
		ActionTimeline.Entry previousAction = lTimeline.findLatest(1);
		// Within 0.001 on both axes counts as already there.
		boolean isTargetPosition = Math.abs(getX() - x) < 0.001f && Math.abs(getY() - y) < 0.001f;
		// No pending move and already in place: snap to the exact target without animating.
		if (previousAction == null && isTargetPosition) {
			setPosition(x, y);
			return false;
		}

		// An immediate request, or no delay while already in place: drop pending moves and snap.
		if (latency == 0.0f && (duration == 0.0f || isTargetPosition)) {
			lTimeline.removeByFlags(1);
			setPosition(x, y);
			return false;
		}

		// A pending straight move that outlasts the delay is retargeted in place, keeping its
		// start point and timing instead of restarting.
		if (previousAction != null && previousAction.action instanceof MoveAction && previousAction.remaining(lTimeline) > latency) {
			((MoveAction) previousAction.action).setEnd(x, y);
			return true;
		}
		// For a pending Bezier path move, the last control point is moved to the new target, so
		// the curve ends there without restarting; other paths fall through to a new move.
		if (previousAction != null && previousAction.action instanceof PathMoveAction && previousAction.remaining(lTimeline) > latency) {
			PathMoveAction patAction = (PathMoveAction) previousAction.action;
			if (patAction.path instanceof Bezier) {
				Bezier<Vector2> bezierPath = (Bezier<Vector2>) patAction.path;
				Object last = bezierPath.points.peek();
				if (last instanceof Vector2) {
					((Vector2) last).set(x, y);
					return true;
				}
			}
		}
		// The start point is captured when this tween first acts, not here.
		MoveAction moveAction = Actions.action(MoveAction.class);
		moveAction.setEnd(x, y);
		moveAction.duration = duration;
		moveAction.interpolation = Interpolation.pow2Out;
		lTimeline.schedule(latency, 1, moveAction);
		// With no delay, a zero-length step starts the tween in this call, so it captures its
		// start and acquires the listener now rather than on the next act.
		if (latency == 0.0f) {
			lTimeline.act(0.0f);
		}
		return true;
	}


	public static class PathMoveAction extends TemporalAction implements ActionTimeline.Finishable {
		Path<Vector2> path;
		private boolean started;
		private final Vector2 tmpPoint = new Vector2();
		// bottom-left alignment
		private int segments = 12;


		@Override
		public void reset() {
			super.reset();
			// Cleared so a pooled instance that is reused cannot release the listener without
			// having acquired it.
			started = false;
			segments = 12;
			path = null;
		}


		@Override
		public final void begin() {
			super.begin();
			started = true;
			EffectActor eActor = (EffectActor) getTarget();
			if (eActor.stateListener != null) {
				eActor.stateListener.acquire();
			}
		}


		@Override
		public final void update(float percent) {
			path.valueAt(tmpPoint, percent);
			// segments is passed as the alignment, so the sampled point is where the actor's
			// bottom-left corner is placed.
			target.setPosition(tmpPoint.x, tmpPoint.y, segments);
		}


		@Override
		public final void end() {
			super.end();
			// Completion releases through finish, which checks started.
			finish();
		}


		/**
		 * Releases the state listener if the action has started.
		 */
		@Override
		public final void finish() {
			// Without begin there was no acquire, so there is nothing to release.
			if (!started) {
				return;
			}
			EffectActor eActor = (EffectActor) getTarget();
			if (eActor.stateListener != null) {
				eActor.stateListener.release();
			}
		}

	}


	/**
	 * Fades alpha toward 1 or 0; visible is the target state and may be changed while running.
	 */
	public static class VisibilityAction extends TemporalAction implements ActionTimeline.Finishable {
		boolean visible;
		private boolean started;
		private float startAlpha;


		@Override
		public void reset() {
			super.reset();
			started = false;
		}


		@Override
		public final void begin() {
			super.begin();
			started = true;
			EffectActor eActor = (EffectActor) target;
			if (eActor.stateListener != null) {
				eActor.stateListener.acquire();
			}
			// Touchability switches at the start, so a fading-out actor stops taking input
			// immediately.
			target.setTouchable(visible ? Touchable.enabled : Touchable.disabled);
			// The fade starts from the current alpha: fading in from 0.4, halfway gives 0.7.
			startAlpha = target.getColor().a;
		}


		@Override
		public final void update(float percent) {
			if (visible) {
				target.getColor().a = startAlpha + (1 - startAlpha) * percent;
				if (!target.isVisible()) {
					// Made visible on the first update so the fade-in can be seen.
					target.setVisible(true);
				}
			} else {
				target.getColor().a = startAlpha + (0 - startAlpha) * percent;
				// Hidden only at the exact end, after alpha reaches 0.
				if (percent == 1) {
					target.setVisible(false);
				}
			}
		}


		@Override
		public final void end() {
			super.end();
			finish();
		}


		@Override
		public final void finish() {
			if (!started) {
				return;
			}
			EffectActor eActor = (EffectActor) target;
			if (eActor.stateListener != null) {
				eActor.stateListener.release();
			}
			// Set again because visible may have been flipped by animateVisibility after begin.
			target.setTouchable(visible ? Touchable.enabled : Touchable.disabled);
		}
	}


	/**
	 * Same pattern as moveToPosition for flag 64. An alpha within 0.001 of 1 or 0 with matching
	 * visibility counts as already there.
	 */
	public final boolean animateVisibility(float delay, boolean visible, float duration) {
		ActionTimeline acts = getTimeline();
		float alph = visible ? 1 : 0;
		ActionTimeline.Entry previousAction = acts.findLatest(64);
		boolean isSameVisible = visible == isVisible() && Math.abs(getColor().a - alph) < 0.001f;
		if (previousAction == null && isSameVisible) {
			// Already there: only alpha and touchability are snapped, since visibility already
			// matches.
			getColor().a = alph;
			setTouchable(visible ? Touchable.enabled : Touchable.disabled);
			return false;
		} else if (delay == 0f && (duration == 0f || isSameVisible)) {
			// Immediate request: drop pending fades and apply alpha, visibility and touchability
			// at once.
			acts.removeByFlags(64);
			getColor().a = alph;
			setVisible(visible);
			setTouchable(visible ? Touchable.enabled : Touchable.disabled);
			return false;
		} else if (previousAction != null && previousAction.action instanceof VisibilityAction && previousAction.remaining(acts) > delay) {
			((VisibilityAction) previousAction.action).visible = visible;
		} else {
			// A pending fade that outlasts the delay only takes the new target above, keeping its
			// start alpha and timing; otherwise a new fade is built here.
			VisibilityAction vAction = Actions.action(VisibilityAction.class);
			vAction.visible = visible;
			vAction.setDuration(duration);
			vAction.setInterpolation(Interpolation.pow2Out);
			acts.schedule(delay, 64, vAction);
			if (delay == 0f) {
				// Starts now so touchability changes during this call.
				acts.act(0f);
			}
		}
		return true;
	}


	/**
	 * Same pattern for flag 2; it compares the combined getOpacity() with toDepth but writes only
	 * baseDepth.
	 */
	public final boolean animateDepth(float delay, float toDepth, float duration) {
		ActionTimeline acts = getTimeline();
		ActionTimeline.Entry previousAction = acts.findLatest(2);
		boolean isTargetDepth = Math.abs(getOpacity() - toDepth) < 0.001f;
		if (previousAction == null && isTargetDepth) {
			baseDepth = toDepth;
			return false;
		} else if (delay == 0f && (duration == 0f || isTargetDepth)) {
			acts.removeByFlags(2);
			baseDepth = toDepth;
			return false;
		} else if (previousAction != null && previousAction.action instanceof DepthAction && previousAction.remaining(acts) > delay) {
			((DepthAction) previousAction.action).target = toDepth;
		} else {
			// A pending DepthAction that outlasts the delay only takes the new target; otherwise
			// this new tween starts from baseDepth when it first acts.
			DepthAction dAction = Actions.action(DepthAction.class);
			dAction.target = toDepth;
			dAction.duration = duration;
			dAction.interpolation = Interpolation.pow2Out;
			acts.schedule(delay, 2, dAction);
			if (delay == 0f) {
				acts.act(0f);
			}
		}
		return true;
	}


	/**
	 * Schedules a PulseAction lasting toDepth seconds that holds its peak for toOffset; a toDepth
	 * of 0 cancels any pulse and clears the offset.
	 */
	private void animateOffset(float toOffset, float toDepth) {
		// The hold cannot exceed the pulse length.
		if (toOffset > toDepth) {
			toOffset = toDepth;
		}
		ActionTimeline acts = getTimeline();
		ActionTimeline.Entry previousAction = acts.findLatest(4);
		// Nothing is done when no pulse is pending and none is requested.
		if (previousAction != null || toDepth != 0.0f) {
			if (toDepth == 0.0f) {
				getTimeline().removeByFlags(4);
				depthOffset = 0;
			} else if (previousAction != null && previousAction.action instanceof PulseAction && previousAction.remaining(acts) > 0) {
				// A pulse that is still running is left alone, and the new request is ignored
				// rather than extended.
				return;
			} else {
				PulseAction pAction = Actions.action(PulseAction.class);
				pAction.duration = toDepth;
				pAction.margin = toOffset;
				pAction.interpolation = Interpolation.linear;
				acts.schedule(0f, 4, pAction);
				// Starts the pulse now so the offset and the listener acquire take effect in this
				// call.
				acts.act(0f);
			}
		}
	}


	/**
	 * Same pattern for flag 16, with 0.001 degrees counting as already there.
	 */
	public final boolean animateRotation(float delay, float toRotation, float duration) {
		ActionTimeline acts = getTimeline();
		ActionTimeline.Entry previousAction = acts.findLatest(16);
		boolean isTargetRotation = Math.abs(getRotation() - toRotation) < 0.001f;
		if (previousAction == null && isTargetRotation) {
			setRotation(toRotation);
			return false;
		} else if (delay == 0f && (duration == 0f || isTargetRotation)) {
			acts.removeByFlags(16);
			setRotation(toRotation);
			return false;
		} else if (previousAction != null && previousAction.action instanceof RotateToAction && previousAction.remaining(acts) > delay) {
			((RotateToAction) previousAction.action).setRotation(toRotation);
		} else {
			RotateToAction rAction = Actions.rotateTo(toRotation, duration, Interpolation.pow2Out);
			// Turns the short way round, so going from 350 to 10 degrees rotates 20 degrees, not
			// 340.
			rAction.setUseShortestDirection(true);
			acts.schedule(delay, 16, rAction);
			if (delay == 0f) {
				acts.act(0f);
			}
		}
		return true;
	}


	/**
	 * Same pattern for flag 8; both axes must be within 0.001.
	 */
	public final boolean animateScale(float delay, float newX, float newY, float duration) {
		ActionTimeline acts = getTimeline();
		ActionTimeline.Entry previousAction = acts.findLatest(8);
		boolean isTargetScale = Math.abs(getScaleX() - newX) < 0.001f && Math.abs(getScaleY() - newY) < 0.001f;
		if (previousAction == null && isTargetScale) {
			setScale(newX, newY);
			return false;
		} else if (delay == 0f && (duration == 0f || isTargetScale)) {
			acts.removeByFlags(8);
			setScale(newX, newY);
			return false;
		} else if (previousAction != null && previousAction.action instanceof ScaleToAction && previousAction.remaining(acts) > delay) {
			((ScaleToAction) previousAction.action).setScale(newX, newY);
		} else {
			// A pending ScaleToAction that outlasts the delay only takes the new scale above.
			ScaleToAction sAction = Actions.scaleTo(newX, newY, duration, Interpolation.pow2Out);
			acts.schedule(delay, 8, sAction);
			if (delay == 0f) {
				acts.act(0f);
			}
		}
		return true;
	}


	/**
	 * Moves the target's bottom-left point in a line from where it stands at the first act to an
	 * end point that may be changed while running.
	 */
	public static class MoveAction extends Action implements ActionTimeline.Finishable, ActionTimeline.Timed {
		// bottom-left alignment
		private int alignment = 12;
		private float startX;
		private float startY;
		private float endX;
		private float endY;
		float duration;
		Interpolation interpolation;
		private float elapsed;
		private boolean reversed;
		private boolean started;
		private boolean finished;


		@Override
		public final void restart() {
			// Rewinds timing only; the end point, duration and interpolation are kept.
			elapsed = 0f;
			started = false;
			finished = false;
		}


		@Override
		public void reset() {
			super.reset();
			// Restart handles the run state; this clears the settings.
			reversed = false;
			interpolation = null;
			alignment = 12;
		}


		@Override
		public final boolean act(float delta) {
			if (finished) {
				return true;
			}

			// A zero or negative duration jumps straight to the end point without acquiring the
			// listener, so there is nothing to release.
			if (duration <= 0) {
				finished = true;
				applyPosition(1.0f);
				return true;
			}

			// detach from the pool while running so the action is not freed meanwhile
			Pool savedPool = getPool();
			setPool(null);
			try {
				if (!started) {
					// Captured at the first act, so the move begins from the actor's position at
					// that moment rather than at scheduling.
					startX = target.getX(alignment);
					startY = target.getY(alignment);
					EffectActor eActor = (EffectActor) getTarget();
					if (eActor.stateListener != null) {
						eActor.stateListener.acquire();
					}
					started = true;
				}

				elapsed += delta;
				// The last step uses a percent of exactly 1 so the actor lands on the end point
				// even when elapsed overshoots.
				finished = elapsed >= duration;
				float percent;
				if (finished) {
					percent = 1;
				} else {
					// Example: duration 0.5 and elapsed 0.25 give 0.5, which pow2Out turns into
					// 0.75.
					percent = elapsed / duration;
					if (Float.isNaN(elapsed))
						throw new GdxRuntimeException("Nan");
					if (Float.isNaN(duration))
						throw new GdxRuntimeException("Nan");
					if (Float.isNaN(percent))
						throw new GdxRuntimeException("Nan");
					if (interpolation != null) {
						percent = interpolation.apply(percent);
					}
					if (Float.isNaN(percent))
						throw new GdxRuntimeException("Nan");
				}

				applyPosition(reversed ? 1 - percent : percent);
				if (finished) {
					finish();
				}
				return finished;
			} finally {
				setPool(savedPool);
			}
		}


		/**
		 * Releases the state listener if the action has started.
		 */
		@Override
		public final void finish() {
			EffectActor eActor = (EffectActor) getTarget();
			if (started && eActor.stateListener != null) {
				eActor.stateListener.release();
			}
		}


		private void applyPosition(float percent) {
			// Linear blend: start 10 and end 30 at percent 0.75 give 25.
			float x = startX + (endX - startX) * percent;
			float y = startY + (endY - startY) * percent;
			target.setPosition(x, y, alignment);
			if (Float.isNaN(percent))
				throw new GdxRuntimeException("Nan");
			if (Float.isNaN(startX))
				throw new GdxRuntimeException("Nan");
			if (Float.isNaN(endX))
				throw new GdxRuntimeException("Nan");
			if (Float.isNaN(startY))
				throw new GdxRuntimeException("Nan");
			if (Float.isNaN(endY))
				throw new GdxRuntimeException("Nan");
			if (Float.isNaN(target.getWidth()))
				throw new GdxRuntimeException("Nan");
			if (Float.isNaN(target.getHeight()))
				throw new GdxRuntimeException("Nan");
			if (Float.isNaN(target.getX()))
				throw new GdxRuntimeException("Nan");
			if (Float.isNaN(target.getY()))
				throw new GdxRuntimeException("Nan");
		}


		/**
		 * Only the end changes; start and progress stay, so the next act places the actor at the
		 * same fraction of the way from the old start to the new end.
		 */
		public final void setEnd(float x, float y) {
			endX = x;
			endY = y;
		}


		@Override
		public final float getStart() {
			// Elapsed time so far, paired with getEnd's total duration.
			return elapsed;
		}


		@Override
		public final float getEnd() {
			return duration;
		}

	}


	public static class DepthAction extends Action implements ActionTimeline.Finishable, ActionTimeline.Timed {
		/**
		 * This field shadows Action.target, so the actor is reached through getTarget().
		 */
		float target;
		float duration;
		Interpolation interpolation;
		private float elapsed;
		private boolean reversed;
		private boolean started;
		private boolean finished;
		private float startDepth;


		@Override
		public final void restart() {
			elapsed = 0f;
			started = false;
			finished = false;
		}


		@Override
		public void reset() {
			super.reset();
			reversed = false;
			interpolation = null;
		}


		@Override
		public final boolean act(float delta) {
			if (finished) {
				return true;
			}

			if (duration <= 0) {
				finished = true;
				applyValue(1.0f);
				return true;
			}

			// detach from the pool while running so the action is not freed meanwhile
			Pool savedPool = getPool();
			setPool(null);
			try {
				if (!started) {
					// Starts from the base depth; applyValue writes only the base.
					startDepth = ((EffectActor) getTarget()).baseDepth;
					EffectActor eActor = (EffectActor) getTarget();
					if (eActor.stateListener != null) {
						eActor.stateListener.acquire();
					}
					started = true;
				}

				elapsed += delta;
				finished = elapsed >= duration;

				float percent;
				if (finished) {
					percent = 1;
				} else {
					percent = elapsed / duration;
					if (Float.isNaN(elapsed))
						throw new GdxRuntimeException("Nan");
					if (Float.isNaN(duration))
						throw new GdxRuntimeException("Nan");
					if (Float.isNaN(percent))
						throw new GdxRuntimeException("Nan");
					if (interpolation != null) {
						percent = interpolation.apply(percent);
					}
					if (Float.isNaN(percent))
						throw new GdxRuntimeException("Nan");
				}

				applyValue(reversed ? 1 - percent : percent);
				if (finished) {
					finish();
				}
				return finished;
			} finally {
				setPool(savedPool);
			}
		}


		/**
		 * Releases the state listener if the action has started.
		 */
		@Override
		public final void finish() {
			EffectActor eActor = (EffectActor) getTarget();
			if (started && eActor.stateListener != null) {
				eActor.stateListener.release();
			}
		}


		private void applyValue(float percent) {
			if (Float.isNaN(percent))
				throw new GdxRuntimeException("Nan");
			// Example: startDepth 2, target 5 and percent 0.5 give a base of 3.5; with an offset
			// of 1, getOpacity reports 4.5.
			float depth = startDepth + (target - startDepth) * percent;
			if (Float.isNaN(getTarget().getWidth()))
				throw new GdxRuntimeException("Nan");
			if (Float.isNaN(getTarget().getHeight()))
				throw new GdxRuntimeException("Nan");
			if (Float.isNaN(getTarget().getX()))
				throw new GdxRuntimeException("Nan");
			if (Float.isNaN(getTarget().getY()))
				throw new GdxRuntimeException("Nan");
			((Opacity) getTarget()).setOpacity(depth);
		}


		@Override
		public final float getStart() {
			return elapsed;
		}


		@Override
		public final float getEnd() {
			return duration;
		}

	}


	/**
	 * Drives depthOffset up and back down over duration seconds, holding the peak for margin
	 * seconds.
	 */
	public static class PulseAction extends Action implements ActionTimeline.Finishable, ActionTimeline.Timed {
		float margin;
		float duration;
		Interpolation interpolation;
		private float elapsed;
		private boolean reversed;
		private boolean started;
		private boolean finished;


		@Override
		public final void restart() {
			elapsed = 0f;
			started = false;
			finished = false;
		}


		@Override
		public void reset() {
			super.reset();
			reversed = false;
			interpolation = null;
		}


		@Override
		public final boolean act(float delta) {
			if (finished) {
				return true;
			}

			if (duration <= 0) {
				finished = true;
				applyScale(1.0f);
				return true;
			}

			// detach from the pool while running so the action is not freed meanwhile
			Pool savedPool = getPool();
			setPool(null);
			try {
				if (!started) {
					EffectActor eActor = (EffectActor) getTarget();
					if (eActor.stateListener != null) {
						eActor.stateListener.acquire();
					}
					started = true;
				}

				elapsed += delta;
				finished = elapsed >= duration;

				float percent;
				if (finished) {
					percent = 1;
				} else {
					// rises to 0.5, holds for the margin, then rises to 1
					float fadein = 0.5f * (duration - margin);
					// Example: duration 1.0 and margin 0.52 give fadein 0.24 and fadeout 0.76;
					// elapsed 0.12 gives 0.25, any time between 0.24 and 0.76 gives 0.5, and
					// elapsed 1.0 gives 1.
					float fadeout = 0.5f * (duration + margin);
					percent = 0.5f;
					if (elapsed < fadein) {
						percent = 0.5f * (elapsed / fadein);
					} else if (elapsed > fadeout) {
						percent = 0.5f * (elapsed + fadein - fadeout) / fadein;
					}
					if (Float.isNaN(elapsed))
						throw new GdxRuntimeException("Nan");
					if (Float.isNaN(duration))
						throw new GdxRuntimeException("Nan");
					if (Float.isNaN(percent))
						throw new GdxRuntimeException("Nan");
					if (interpolation != null) {
						percent = interpolation.apply(percent);
					}
				}

				applyScale(reversed ? 1 - percent : percent);
				if (finished) {
					finish();
				}
				return finished;
			} finally {
				setPool(savedPool);
			}
		}


		/**
		 * Releases the state listener if the action has started.
		 */
		@Override
		public final void finish() {
			EffectActor eActor = (EffectActor) getTarget();
			if (started && eActor.stateListener != null) {
				eActor.stateListener.release();
			}
		}


		private void applyScale(float percent) {
			if (Float.isNaN(percent))
				throw new GdxRuntimeException("Nan");
			// Maps percent to a parabola peaking at 2 at percent 0.5: percent 0.25 gives x of -0.5
			// and an offset of 1.75.
			float x = 2f * percent - 1f;
			float scale;
			// At both ends the offset is forced to 0, so outside the pulse the depth is just
			// baseDepth, while just inside the ends it is close to 1.
			if (percent == 0f || percent == 1f) {
				scale = 0f;
			} else {
				scale = 2f - x * x;
			}

			((EffectActor) target).depthOffset = scale;
		}


		@Override
		public final float getStart() {
			return elapsed;
		}


		@Override
		public final float getEnd() {
			return duration;
		}

	}


}
