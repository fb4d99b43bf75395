package com.dorvolio.engine.search;

import com.b.a.chess.Move;

/**
 * Stores for each search depth two (possibly null) quiet beta-cutoff moves --
 * the most recent first killer and the second killer.
 */
public class KillerTable
{

	/**
	 * One slot per search depth; a depth of 1000 or more indexes past the end and throws.
	 */
	private final int size = 1000;
	Move[] firstKillers = new Move[size];
	Move[] secondKillers = new Move[size];

	/**
	 * Created eagerly and shared, so killers stay in place across searches until they are
	 * overwritten.
	 */
	private static final KillerTable instance = new KillerTable();

	/**
	 * Returns singleton instance.
	 *
	 * @return table instance
	 */
	public static KillerTable getInstance()
	{
		return instance;
	}

	/**
	 * Private constructor.
	 */
	private KillerTable()
	{
		// all entries initially null
	}

}
