/*
 * Stores search results by board hash; after a true probe the getters describe the entry found.
 */
package org.welvidex.search.engine;

public interface TranspositionTable
{
	void nextAge();

	void store(long boardHash, int depth, int bounds, int value, int move);

	boolean probe(long boardhash, MoveIterator moves);

	int getMove();

	int getValue();

	int getDepth();

	int getBound();
}
