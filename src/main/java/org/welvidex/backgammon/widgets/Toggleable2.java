package org.welvidex.backgammon.widgets;

public interface Toggleable2 {
	/**
	 * Set's actors state without animation
	 */
	public void setActive(boolean on);
	
	/**
	 * Queries actor's current state
	 */
	public boolean isActive();
}
