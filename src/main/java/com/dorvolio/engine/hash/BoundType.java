package com.dorvolio.engine.hash;

/**
 * Kinds of score stored in a transposition table entry.
 */
public final class BoundType
{
	public static final int NO_BOUND = 0;
	public static final int EXACT = 1;
	public static final int UPPER_BOUND = 2;
	public static final int LOWER_BOUND = 3;

	private BoundType()
	{
	}
}
