/*
 * Moves an actor's centre along a circular arc around the middle of its stage's world, sweeping
 * the angle linearly with the eased progress while the radius may grow from or shrink to zero.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;

public final class OrbitAction extends TemporalAction {

	private float startAngle = 180, endAngle = 0;

	/**
	 * 1 grows the radius from zero, -1 shrinks it to zero, and any other value keeps it fixed.
	 */
	private int direction = 0;

	public OrbitAction(float ain, float aout, int direction, float duration, Interpolation interpolation) {
		startAngle = ain;
		endAngle = aout;
		this.direction = direction;
		setInterpolation(interpolation);
		setDuration(duration);
	}

	@Override
	protected final void update(float percent) {
		// An actor not on a stage is left in place for that frame.
		Stage stage = actor.getStage();
		if (stage == null)
			return;
		final float sw = stage.getViewport().getWorldWidth();
		final float sh = stage.getViewport().getWorldHeight();
		final float ww = actor.getWidth();
		final float wh = actor.getHeight();

		// A 1280x720 world and a 100-pixel actor give 324 - 50 = 274, which exceeds 200 and is
		// replaced by 180.
		float radius = Math.min(sw, sh) * 0.45f - Math.max(ww, wh) * 0.5f;
		if( radius > 200 ) {
			radius = Math.min(sw, sh) * 0.25f;
		}
		if (direction == 1)
			radius *= percent;
		else if (direction == -1)
			radius *= (1 - percent);
		float angle = startAngle + percent * (endAngle - startAngle);
		actor.setPosition(sw * 0.5f + MathUtils.cosDeg(angle) * radius, sh * 0.5f + radius * MathUtils.sinDeg(angle), 1);

	}

}
