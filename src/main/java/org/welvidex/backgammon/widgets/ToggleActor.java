package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import org.welvidex.backgammon.model.SlotMap.SlotNode;

/**
 * Regionable actor that toggles between 2 regions.
 */
public class ToggleActor extends RegionActor {

	int flag = 0;
	// Toggle position progress from 'On' to 'Off' and vice-versa. 'On':1
	// 'Off':0
	protected float progress;
	// Toggle direction. '+1' to On, '-1' to Off, '0' NONE
	protected int direction;

	public static boolean isStateOn(SlotNode model) {
		// Only bit 0 of the model state means on.
		return (model.getValue() & 1) == 1;
	}

	public ToggleActor(SlotNode model, AtlasRegion region) {
		super(model, region);
		if (model != null) {// Support null model for toggle button
			this.progress = isStateOn(model) ? 1f : 0f;
		}
	}

	public ToggleActor(ToggleActor actor) {
		super(actor);
		this.flag = actor.flag;
		this.progress = actor.progress;
		this.direction = actor.direction;
	}

	/**
	 * @return True if the toggle is currently aiming for on.
	 */
	public final boolean isOn() {
		// A running transition counts as its target state even before progress reaches it.
		return (progress == 1f && direction == 0) || direction > 0;
	}

	/**
	 * @return True if the toggle is currently aiming for off.
	 */
	public final boolean isOff() {
		return (progress == 0f && direction == 0) || direction < 0;
	}

	/**
	 * Set's toggle state without animation
	 */
	public final void setState(boolean on) {
		progress = on ? 1 : 0;
		// This stops a running transition without calling onToggled. toggleEnded is reported only
		// if a transition was running.
		if (direction != 0 && stateListener != null)
			stateListener.release();
		direction = 0;
	}

	/**
	 * Toggles actor's state. If already toggling, the transition is reversed.
	 *
	 * @param delta
	 *            Time by which the start of a new transition is held back, scaled by the toggle
	 *            speed.
	 */
	public final void toggle(float delta) {
		// Reversing keeps the current progress, so the animation turns back from where it is. No
		// listener is called in this case.
		if (direction != 0) {
			direction = -direction;
		} else {
			if (progress == 0f) {
				direction = 1;
				// Starting outside 0..1 holds back the visible change. A delta of 0.1 gives -0.3,
				// which takes 0.1 at the rate of 3 to climb back to 0.
				progress -= delta * 3.0;
			} else if (progress == 1f) {
				direction = -1;
				progress += delta * 3.0;
			}
			if (stateListener != null) {
				stateListener.acquire();
			}
		}
		com.badlogic.gdx.Gdx.graphics.requestRendering();
	}

	@Override
    public void act(float delta) {
		super.act(delta);
		if (direction > 0) {
			float lastProgress = progress;
			// At 3 per unit of delta, a full transition takes about 0.33.
			progress += delta * 3.0f;
			// onToggled fires once, when progress crosses the start edge (0 going up, 1 going
			// down), so it fires after any hold from toggle.
			if(lastProgress<=0 && progress>0) {
				onToggled(true);
			}
			if (progress >= 1f) {
				progress = 1f;
				direction = 0;
				if (stateListener != null)
					stateListener.release();
			}
			com.badlogic.gdx.Gdx.graphics.requestRendering();
		} else if (direction < 0) {
			float lastProgress = progress;
			progress -= delta * 3.0f;
			if(lastProgress>=1f && progress<1f) 
				onToggled(false);
			if (progress <= 0) {
				progress = 0;
				direction = 0;
				if (stateListener != null)
					stateListener.release();
			}
			com.badlogic.gdx.Gdx.graphics.requestRendering();
		}
		// The clamp is needed because progress can lie outside 0..1 during the hold.
		region = regionFor(MathUtils.clamp(progress, 0, 1));
	}
	
	/**
	 * Callback for some extra actions when the toggle state is switched. Default
	 * implementation does nothing. Should be overridden in subclasses
	 * 
	 * @param on true when toggle action was done to on false when toggle action
	 *           was done to off
	 */
	protected void onToggled(boolean on) {
		
	};

	/**
	 * Compute the current region for the actor's toggle progress. Default
	 * implementation returns null. Subclasses should override this.
	 * 
	 * @param progress
	 *            Current toggle progress from 1.0 (on) to 0.0 (off)
	 */
	protected AtlasRegion regionFor(float progress) {
		return null;
	}

	/**
	 * Creates a copy showing the region of the state the toggle is aiming for.
	 */
	@Override
	public Actor newInstance() {
		// This also sets this actor's own region to the target state's region until its next act.
		if (direction > 0)
			region = regionFor(1f);
		else if (direction < 0)
			region = regionFor(0f);
		else {
			region = regionFor(MathUtils.clamp(progress, 0, 1));
		}
		return super.newInstance();
	}

	@Override
	public final Actor createHighlightedCopy() {
		if (direction > 0)
			region = regionFor(1f);
		else if (direction < 0)
			region = regionFor(0f);
		else {
			region = regionFor(MathUtils.clamp(progress, 0, 1));
		}
		return super.createHighlightedCopy();
	}
}
