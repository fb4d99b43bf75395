/*
 * Chooses a move for a match position by drawing one entry at random from the position's history
 * list; the dice roll is not used.
 */
package org.welvidex.search;

import org.welvidex.backgammon.model.Match;

/**
 * Random Minimal AI.
 * This AI just plays a round randomly
 *
 */
public class RandomMoveSelector<T extends Match<?>> extends MoveSelector
{
	/////////////////////////////////////
	// Parameters
	/////////////////////////////////////
	public final T position;

	/////////////////////////////////////
	// Constructor
	/////////////////////////////////////
	public RandomMoveSelector(T ai, int mask)
	{
		super(mask);
		this.position = ai;
	}

	/////////////////////////////////////
	// Methods
	/////////////////////////////////////
	@Override
	public int pickMove(int diceRoll)
	{
		// Returns -1 when the position's active mask shares no bit with this selector's mask.
		if ((position.getActiveMask() & mask) == 0)
			return -1;

		// Only a position with something pending yields a move; otherwise -1.
		if (position.hasPending())
			return position.getHistory().random();
		return -1;
	}
}
