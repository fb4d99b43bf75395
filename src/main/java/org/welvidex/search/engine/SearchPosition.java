/*
 * What Searcher needs from a position: a hash key, moves, and move ordering.
 */
package org.welvidex.search.engine;

public interface SearchPosition
{
	MoveIterator prioritize(MoveIterator moveList, int priorityMove);

	long getKey();

	MoveIterator moveIterator();
}
