/*
 * Holds one pawn's target placement (position, depth as z, rotation, scale, visibility, toggle
 * state and parent) and applies it to actors. When the parent changes, reparent and apply build
 * world transforms up the parent chain with pooled Affine2 objects and convert them into the new
 * parent's local space, so the actor keeps its on-screen placement instead of jumping. apply
 * animates each attribute through EffectActor and reports whether anything changed, while applyTo
 * sets everything at once.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Pool;

import java.util.Locale;

public final class PawnPosition {
	/**
	 * z is carried as opacity: captureFrom reads it from getOpacity and applyTo writes it through
	 * Opacity.
	 */
	public float x = 0f, y = 0f, z = 0f, rotation = 0f, scaleX = 1f, scaleY = 1f;

	public boolean visible = true, flipped = true;

	public Group parent = null;


	private final Vector2 tempVector = new Vector2();

	private final Actor helperActor = new Actor();

	private final Pool<Affine2> affinePool = new Pool<Affine2>() {
		@Override
		public final Affine2 newObject() {
			return new Affine2();
		}
	};


	public final void reset() {
		z = y = x = rotation = 0;
		scaleY = scaleX = 1;
		visible = true;
		flipped = true;
		parent = null;
	}


	public final void copyFrom(final PawnPosition other) {
		x = other.x;
		y = other.y;
		z = other.z;
		rotation = other.rotation;
		scaleX = other.scaleX;
		scaleY = other.scaleY;
		visible = other.visible;
		flipped = other.flipped;
		parent = other.parent;
	}


	private void readFrom(final Actor actor) {
		x = actor.getX();
		y = actor.getY();
		rotation = actor.getRotation();
		scaleX = actor.getScaleX();
		scaleY = actor.getScaleY();
		visible = actor.isVisible();
		parent = actor.getParent();
	}


	public final void captureFrom(final EffectActor actor) {
		readFrom(actor);
		z = actor.getOpacity();
	}


	/**
	 * Rewrites x, y, rotation and scale so the same world placement holds under newParent,
	 * pivoting on the given origin; with no current parent only the parent reference changes.
	 */
	public final void reparent(float orgX, float orgY, final Group newParent) {
		if (parent != newParent) {
			if (parent != null) {
				// applyTo attaches the helper to the stored parent with this state, so
				// computeTransform sees the full parent chain; the helper is detached again at the
				// end.
				applyTo(helperActor, false);
				Affine2 a0 = affinePool.obtain();
				Affine2 a1 = affinePool.obtain();

				helperActor.setOrigin(orgX, orgY);

				computeTransform(helperActor, a0);
				computeTransform(newParent, a1);

				// Local transform = inverse(new parent world) × current world; mapping the origin
				// through it and subtracting the origin gives the new position.
				a1.inv();
				a1.mul(a0);
				tempVector.set(orgX, orgY);
				a1.applyTo(tempVector);
				tempVector.sub(orgX, orgY);

				x = tempVector.x;
				y = tempVector.y;
				rotation = computeRotation(a1);
				float scale = computeScaleX(rotation, a1);
				if (Math.abs(scale) > 1.0E-9F) {
					scaleX = scale;
				}

				scale = computeScaleY(rotation, a1);
				if (Math.abs(scale) > 1.0E-9F) {
					scaleY = scale;
				}
				affinePool.free(a0);
				affinePool.free(a1);
				helperActor.remove();
			}
			parent = newParent;
		}
	}


	public final void applyToPolygon(final Polygon polygon) {
		polygon.setRotation(rotation);
		polygon.setScale(scaleX, scaleY);
		polygon.setPosition(x, y);
	}


	/**
	 * With switchParent, running actions and timeline entries matching the flag mask are dropped
	 * first. Reparenting here does not convert coordinates, so x and y are taken as already local
	 * to parent.
	 */
	public final void applyTo(final Actor actor, final boolean switchParent) {
		if (switchParent) {
			actor.clearActions();
			if (actor instanceof EffectActor)
				((EffectActor) actor).getTimeline().removeByFlags(95);
		}

		if (actor.getParent() != parent) {
			actor.remove();
			if (parent != null)
				parent.addActor(actor);
		}
		actor.setPosition(x, y);
		actor.setRotation(rotation);
		actor.setScale(scaleX, scaleY);
		actor.setVisible(visible);
		if (actor instanceof Opacity)
			((Opacity) actor).setOpacity(z);
		if (actor instanceof ToggleActor) {
			ToggleActor spr = (ToggleActor) actor;
			if (flipped != spr.isOn())
				spr.setState(flipped);
		}
	}


	/**
	 * Applies attributes to actor
	 *
	 * @return true, if actor changes
	 */
	public final boolean apply(final EffectActor a, final float duration, final boolean animateDepth, final float depthValue) {
		// When the actor sits under another parent, its world placement is converted into the
		// target parent's space before it moves, so animation starts from where it was on screen;
		// an unparented actor is simply put at x, y.
		if (parent != a.getParent()) {
			if (parent == null) {
				a.remove();
			} else {
				if (a.getParent() != null) {
					Affine2 a0 = affinePool.obtain();
					Affine2 a1 = affinePool.obtain();

					computeTransform(a, a0);
					computeTransform(parent, a1);

					a1.inv();
					a1.mul(a0);
					tempVector.set(a.getOriginX(), a.getOriginY());
					a1.applyTo(tempVector);
					tempVector.sub(a.getOriginX(), a.getOriginY());
					a.setPosition(tempVector.x, tempVector.y);

					float r = computeRotation(a1);
					a.setRotation(r);

					float v = computeScaleX(r, a1);
					if (Math.abs(v) > 1.0E-9F) {
						a.setScaleX(v);
					}

					v = computeScaleY(r, a1);
					if (Math.abs(v) > 1.0E-9F) {
						a.setScaleY(v);
					}
					affinePool.free(a0);
					affinePool.free(a1);
					a.remove();
				} else {
					a.setPosition(x, y);
				}
				parent.addActor(a);
			}
		}
		boolean changed = false;
		// A hidden actor that should become visible is first snapped to the target with duration 0
		// while still hidden, so it does not animate from a stale spot; the inner call sees
		// visible as false, so the recursion stops there.
		if (!a.isVisible() && visible) {
			visible = false;
			apply(a, 0, false, 0);
			visible = true;
		}
		// Both angles are wrapped so rotation animation avoids extra turns; e.g. 370 becomes 10,
		// while Java's % leaves -30 as -30.
		rotation %= 360;
		a.setRotation(a.getRotation() % 360);
		if (a instanceof ToggleActor) {
			ToggleActor spr = (ToggleActor) a;
			if (flipped != spr.isOn()) {
				if (duration > 0) {
					//auto-choose rotating direction
					float dx = Math.abs(x - a.getX());
					float dy = Math.abs(y - a.getY());
					// Flag 0 is chosen when the horizontal distance is larger and 1 when the
					// vertical one is; on a tie the previous flag stays.
					if (dx != dy) {
						if (dx > dy) {
							spr.flag = 0;
						} else if (dy > dx) {
							spr.flag = 1;
						}
					}
					spr.toggle(depthValue);
					changed = true;
				} else
					spr.setState(flipped);
			}
		}
		changed |= a.animateVisibility(depthValue, visible, duration);
		changed |= a.moveToPosition(depthValue, x, y, animateDepth, duration);
		changed |= a.animateDepth(depthValue, z, duration);
		changed |= a.animateRotation(depthValue, rotation, duration);
		changed |= a.animateScale(depthValue, scaleX, scaleY, duration);
		return changed;
	}

	/**
	 * Builds the world transform recursively: translate, rotate and scale about the origin, then
	 * pre-multiply by each ancestor's transform, using one pooled matrix per level.
	 */
	private Affine2 computeTransform(final Actor actor, final Affine2 itransform) {
		float actorOriginX = actor.getOriginX();
		float actorOriginY = actor.getOriginY();
		itransform.setToTrnRotScl(actor.getX() + actorOriginX,
			actor.getY() + actorOriginY,
			actor.getRotation(), actor.getScaleX(), actor.getScaleY());
		if (actorOriginX != 0 || actorOriginY != 0) {
			itransform.translate(-actorOriginX, -actorOriginY);
		}
		if (actor.getParent() != null) {
			Affine2 parentTransform = affinePool.obtain();
			computeTransform(actor.getParent(), parentTransform);
			itransform.preMul(parentTransform);
			affinePool.free(parentTransform);
		}
		return itransform;
	}

	/**
	 * Divides by whichever of sin or cos is larger in size to avoid dividing by nearly zero; at 90
	 * degrees the X scale is m10 / 1.
	 */
	private static float computeScaleX(float rotation, final Affine2 transform) {
		float sin = MathUtils.sinDeg(rotation);
		float cos = MathUtils.cosDeg(rotation);
		return Math.abs(sin) > Math.abs(cos) ? transform.m10 / sin : transform.m00 / cos;
	}

	private static float computeScaleY(float rotation, final Affine2 transform) {
		float sin = MathUtils.sinDeg(rotation);
		float cos = MathUtils.cosDeg(rotation);
		return Math.abs(sin) > Math.abs(cos) ? -transform.m01 / sin : transform.m11 / cos;
	}

	private static float computeRotation(final Affine2 transform) {
		// Reads the angle from the first column unless m10 exceeds m00, then from the second
		// column, and converts the radians to degrees.
		return transform.m10 > transform.m00 ? MathUtils.atan2(-transform.m01, transform.m11) * 57.295776f : MathUtils.atan2(transform.m10, transform.m00) * 57.295776f;
	}


	@Override
	public final boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PawnPosition that = (PawnPosition) o;

		if (Float.compare(that.x, x) != 0) return false;
		if (Float.compare(that.y, y) != 0) return false;
		if (Float.compare(that.z, z) != 0) return false;
		if (Float.compare(that.rotation, rotation) != 0) return false;
		if (Float.compare(that.scaleX, scaleX) != 0) return false;
		if (Float.compare(that.scaleY, scaleY) != 0) return false;
		if (visible != that.visible) return false;
		if (flipped != that.flipped) return false;
		return parent != null ? parent.equals(that.parent) : that.parent == null;
	}

	@Override
	public final int hashCode() {
		int result = x != +0.0f ? Float.floatToIntBits(x) : 0;
		result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
		result = 31 * result + (z != +0.0f ? Float.floatToIntBits(z) : 0);
		result = 31 * result + (rotation != +0.0f ? Float.floatToIntBits(rotation) : 0);
		result = 31 * result + (scaleX != +0.0f ? Float.floatToIntBits(scaleX) : 0);
		result = 31 * result + (scaleY != +0.0f ? Float.floatToIntBits(scaleY) : 0);
		result = 31 * result + (visible ? 1 : 0);
		result = 31 * result + (flipped ? 1 : 0);
		result = 31 * result + (parent != null ? parent.hashCode() : 0);
		return result;
	}

	@Override
	public final String toString() {
		return String.format(Locale.ENGLISH, "PawnPosition [x=%f, y=%f, z=%f, rotation=%f, scaleX=%f, visible=%b, parent=%s]",
			x, y, z, rotation, scaleX, visible,
			parent == null ? "null" : (parent.getName() == null ? parent.getClass().getName() + "@"
				+ Integer.toHexString(parent.hashCode()) : parent.getName()));
	}


}
