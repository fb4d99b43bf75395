package org.welvidex.search.engine;

public interface MoveIterator
{
	/**
	 * Returns null if the end has been reached.
	 *
	 * @return Returns "this" or "null".
	 */
	MoveIterator next();

	boolean contains(int move);

	void makeMove();

	void undoMove();

	/**
	 * Notifies the move list that this iterator won't be used any longer.
	 */
	void release();

	/**
	 * Releases the current move and every one not yet reached, as after a cutoff.
	 */
	void releaseRemaining();

	int currentMove();
}
