package com.dorvolio.engine.hash;

import com.b.a.chess.Move;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transposition (aka hash) table
 */
public class TranspositionTable
{
	private static final Log log = LogFactory.getLog( TranspositionTable.class );

	private static int indexMask = 0x1fff; // 13 bits; must match size below
	private static int size = indexMask + 1;
	static
	{
		// ensure size is power of two
		assert ( ( size & indexMask ) == 0 );
	}

	private static TranspositionTable instance = null;

	private long lookups = 0;
	private long hits = 0;
	private long collisions = 0;

	/**
	 * One entry per slot; a later store to the same slot replaces the earlier entry whatever its
	 * depth.
	 */
	private TableEntry[] entries = new TableEntry[size];


	/**
	 * Create a new table with size entries.
	 */
	private TranspositionTable()
	{
		clear();
		log.debug( "# transposition table initialized with  " + size + " entries." );
	}


	/**
	 * Lazily creates one shared table; release drops it so the next call starts empty.
	 */
	public static TranspositionTable getInstance()
	{
		if (instance == null) instance = new TranspositionTable();
		return instance;
	}


	public static void release() {
		instance = null;
	}


	/**
	 * Reset table content.
	 */
	public final void clear()
	{
		lookups = 0;
		hits = 0;
		collisions = 0;

		for ( int ii = 0; ii < size; ii++ )
		{
			entries[ii] = null;
		}
	}


	/**
	 * Find info for key.
	 *
	 * @param key
	 *            hash key
	 * @return entry info or null if key not present
	 */
	public final TableEntry probe( long key )
	{
		lookups++;
		// The slot comes from the low 13 bits only, so the full key is compared below to tell a
		// real hit from a collision.
		TableEntry entry = entries[(int) key & indexMask];
		if (entry == null) return null;

		if (entry.key != key)
		{
			collisions++;
			return null;
		}

		hits++;
		return entry;
	}


	/**
	 * Store search result for position.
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
	public final void store( int bound, long key, int score, int depth, Move bestMove )
	{
		// Scores at or beyond ±29500 are capped at that value and stored as a one-sided bound. An
		// upper bound above the cap, or a lower bound below it, becomes NO_BOUND. E.g. 29800 with
		// any other bound is kept as LOWER_BOUND 29500.
		if ( score >= 29500 )
		{
			if ( bound == BoundType.UPPER_BOUND )
			{
				bound = BoundType.NO_BOUND;
			} else
			{
				bound = BoundType.LOWER_BOUND;
				score = 29500;
			}
		} else if ( score <= -29500 )
		{
			if ( bound == BoundType.LOWER_BOUND )
			{
				bound = BoundType.NO_BOUND;
			} else
			{
				bound = BoundType.UPPER_BOUND;
				score = -29500;
			}
		}

		TableEntry entry = new TableEntry( bound, key, score, depth, bestMove );
		entries[(int) key & indexMask] = entry;
	}

}
