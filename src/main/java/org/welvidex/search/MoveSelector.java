/*
 * Base for move choosers that return a move for a dice roll; the mask goes to the parent
 * constructor.
 */
package org.welvidex.search;

public abstract class MoveSelector extends BitIndexedResource
{
	protected MoveSelector(int mask)
	{
		super(mask);
	}

	public abstract int pickMove(int diceRoll);
}
