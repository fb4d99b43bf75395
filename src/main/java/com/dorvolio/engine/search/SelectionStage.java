package com.dorvolio.engine.search;

/**
 * Stages of move selection, in the order MoveSelector walks through them.
 */
public final class SelectionStage
{
	public static final int HASH_MOVE = 1;
	public static final int KILLER_1 = 2;
	public static final int PROMOTIONS = 3;
	public static final int GOOD_CAPTURES = 4;
	public static final int KILLER_2 = 5;
	public static final int COUNTER_MOVE = 6;
	public static final int QUIET_MOVES = 7;
	public static final int BAD_CAPTURES = 8;
	public static final int DONE = 9;

	private SelectionStage()
	{
	}
}
