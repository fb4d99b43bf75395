/*
 * Transposition table that stores nothing: store and nextAge do nothing and probe always misses,
 * so the getters, which throw UnsupportedOperationException, are never reached by Searcher, which
 * reads them only after a true probe.
 */
package org.welvidex.search.engine;

public final class NullTranspositionTable implements TranspositionTable
{

	@Override
	public final int getMove()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final int getValue()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final int getDepth()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final int getBound()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final void nextAge()
	{
	}

	@Override
	public final void store(long key, int depth, int bound, int value, int move)
	{
	}

	@Override
	public final boolean probe(long key, MoveIterator moves)
	{
		return false;
	}
}
