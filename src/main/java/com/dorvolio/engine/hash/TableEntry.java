package com.dorvolio.engine.hash;

import com.b.a.chess.Move;

/**
 * Entry type for the transposition table.
 */
public final class TableEntry
{
	public int bound;
	public int score;

	public Move move;

	public int depth;

	/**
	 * Visible only within this package, where probe compares it against the full key.
	 */
	long key;


	/**
	 * Create a new entry.
	 *
	 * @param bound
	 *            type of bound
	 * @param key
	 *            Zobrist hash key
	 * @param score
	 *            value
	 * @param depth
	 *            search depth
	 * @param bestMove
	 *            best move (may be null)
	 */
	public TableEntry( int bound, long key, int score, int depth, Move bestMove )
	{
		this.bound = bound;
		this.key = key;
		this.score = score;
		this.depth = depth;
		this.move = bestMove;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals( Object obj )
	{
		if ( !(obj instanceof TableEntry))
			{ return false; }
		TableEntry other = (TableEntry) obj;
		if ( key != other.key )
			{ return false; }
		if ( score != other.score )
			{ return false; }
		if ( depth != other.depth )
			{ return false; }
		// move may be null; two null moves count as equal.
		if ( move == null )
		{
			if ( other.move != null )
				{ return false; }
		} else if ( !move.equals( other.move ) )
			{ return false; }
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode()
	{
		// Uses key, score, depth and move, the same fields equals compares, so equal entries hash
		// alike; bound is left out of both.
		final int prime = 31;
		int result = (int) key;
		result = prime * result + score;
		result = 17 * result + depth;
		result = prime * result + ( ( move == null ) ? 0 : move.hashCode() );
		return result;
	}
}
