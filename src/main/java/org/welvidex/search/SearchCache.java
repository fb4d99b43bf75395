/*
 * Cache contract: store depth, bound, value and move per board hash, test a hash, read fields.
 */
package org.welvidex.search;

public interface SearchCache
{
	public void nextAge();

	public void store(long boardHash, int depth, int bound, int value, int move);

	public boolean contains(long boardhash);

    public int getMove();

	public int getValue();

	public int getDepth();

	public int getBound();
}
