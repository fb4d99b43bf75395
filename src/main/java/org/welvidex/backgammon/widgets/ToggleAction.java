package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

/**
 * Toggles the target {@link ToggleActor} when its state differs from {@link #reverse}. Use
 * {@link #create()} to obtain new instances.
 */
public class ToggleAction extends Action {

	protected boolean reverse;

	public static ToggleAction create() {
		ToggleAction action = Actions.action(ToggleAction.class);
		// Actions.action takes a pooled instance, so reverse is set explicitly. With true, the
		// action toggles a toggle that is off.
		action.reverse = true;
		return action;
	}

	@Override
	public final boolean act(float percent) {
		// Whatever c() returns must be a ToggleActor.
		final ToggleActor ta = (ToggleActor) this.getTarget();
		final boolean b = ta.isOn();
		if (b != reverse) {
			// The transition starts with no hold. act returns true, so this runs once.
			ta.toggle(0);
		}
		return true;
	}
}
