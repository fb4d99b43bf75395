/*
 * A SearchCache that keeps nothing: store and nextAge do nothing, contains always answers false,
 * and the four getters throw UnsupportedOperationException, so a caller that reads only after a
 * true contains never reaches them.
 */
package org.welvidex.search;

public class NullSearchCache implements SearchCache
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
	public final boolean contains(long key)
	{
		return false;
	}

}
