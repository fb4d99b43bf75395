package org.welvidex.backgammon.model;

/**
 * Part of a match whose state is stored in the match state array.
 */
public interface GameModule {
	/**
	 * Number of ints this module takes in the match state array. It must be the same at save and
	 * load.
	 */
	int getStateSize();

	void setEnabled(boolean enabled);

	void saveState(int[] state, int offset);

	void loadState(int[] state, int offset);
}
