/*
 * Fades the target actor out when the first popup shows and back in when the last one hides, so
 * overlapping popups cause one fade each way.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

public final class FadeCounter implements PopupListener {
	protected int count = 0;
	private final Actor target;

	public FadeCounter(Actor target) {
		this.target = target;
	}

	@Override
	public final void onShow() {
		// Only the 0→1 and 1→0 transitions act; clearActions stops a fade still running in the
		// other direction.
		this.count++;
		if (count == 1 && this.target != null) {
			target.clearActions();
			target.addAction(Actions.sequence(Actions.alpha(0, 0.5f, null), Actions.visible(false)));
		}
	}

	@Override
	public final void onHide() {
		this.count--;
		if (count == 0 && this.target != null) {
			target.clearActions();
			target.addAction(Actions.sequence(Actions.visible(true), Actions.alpha(1, 0.5f, null)));
		}
	}
}
