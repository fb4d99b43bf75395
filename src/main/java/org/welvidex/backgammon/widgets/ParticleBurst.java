/*
 * Widget that plays a particle effect while gliding from an origin along a direction, with
 * positions given as fractions of the stage's world size. After an optional delay, act starts a
 * two-second eased action that drives progress from 0 to 1. Each frame then moves the widget and
 * effect to origin + 0.8·progress·direction scaled to the viewport. The widget removes itself once
 * the effect completes.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

public final class ParticleBurst extends Widget {

	private float elapsed = 0.f;
	private float progress;
	private com.badlogic.gdx.scenes.scene2d.actions.TemporalAction progressAction;

	public float delay = 0.f;

	private final float duration;
	private final ParticleEffect particles;
	private float originX, originY;
	private Vector2 direction;

	public ParticleBurst(FileHandle particleFile, TextureAtlas particleAtlas) {
		particles = new ParticleEffect();
		particles.load(particleFile, particleAtlas, null);
		ParticleUtils.setParticleCount(particles, 256);
		duration = 2.f;
		// The effect duration is set in milliseconds, matching the two-second progress action.
		particles.setDuration((int) (1000 * duration));
		particles.start();
		// Default start is horizontally centred at the bottom, moving straight up.
		originX = 0.5f;
		originY = 0;
		direction = new Vector2(0, 1);
		setTouchable(Touchable.disabled);
	}

	public final ParticleBurst at(float x, float y){
		originX = x;
		originY = y;
		return this;
	}

	public final ParticleBurst towards(float x, float y){
		// Normalised, so only the direction counts; the travel length stays 0.8 of the world size.
		direction.set(x, y).nor();
		return this;
	}

	@Override
	public final void act(float delta) {
		super.act(delta);
		elapsed += delta;
		if (elapsed <= delay)
			return;

		// The progress action is created once, the first frame after the delay has passed.
		if (progressAction == null) {
			progressAction = new com.badlogic.gdx.scenes.scene2d.actions.TemporalAction() {
				@Override
				public final void update(float percent) {
					progress = percent;
				}
			};
			progressAction.setDuration(duration);
			progressAction.setInterpolation(Interpolation.pow2Out);
			this.addAction(progressAction);
		}
		
		if (getStage() == null)
			return;

		// With the defaults and progress 1, the burst ends at half the world width and 0.8 of the
		// world height.
		setPosition((originX + progress * 0.8f * direction.x) * getStage().getViewport().getWorldWidth(),
				(originY + progress * 0.8f * direction.y) * getStage().getViewport().getWorldHeight());
		validate();
		particles.setPosition(getX(), getY());
		// The effect only advances while attached to a stage, since the method returns earlier
		// otherwise.
		particles.update(delta);

		if (particles.isComplete())
			remove();
	}

	@Override
	public final void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
		particles.draw(batch);
	}

}
