package com.dorvolio.engine.hash;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transposition (aka hash) table for pawn positions
 */
public class PawnTable
{
	private static final Log log = LogFactory.getLog( PawnTable.class );

	/**
	 * The index is the key's low 13 bits, giving 8192 slots; changing the mask changes the size
	 * with it.
	 */
	private static int indexMask = 0x1fff; // 13 bits; must match size below
	private static int size = indexMask + 1;
	static
	{
		// ensure size is power of two
		assert ( ( size & indexMask ) == 0 );
	}

	private static PawnTable instance = null;

	public long lookups = 0;
	public long hits = 0;

	public long collisions = 0;

	public HashKey[] entries = new HashKey[size];

	/**
	 * Create a new table with size entries.
	 */
	private PawnTable()
	{
		log.debug( "# pawn transposition table initialized with  " + size + " entries." );
	}

	/**
	 * Lazily creates one shared table; after release the next call builds a fresh, empty one and
	 * resets the counters.
	 */
	public static PawnTable getInstance()
	{
		if (instance == null) instance = new PawnTable();
		return instance;
	}

	public static void release() {
		instance = null;
	}


	/**
	 * Computes an index for a Zobrist key.
	 *
	 * @param zobristKey
	 *            Zobrist key
	 * @return table index
	 */
	public static int indexFor( long zobristKey )
	{
		// The cast keeps the low 32 bits before masking; e.g. key 0x12345 gives index 0x0345.
		return ( ( (int) zobristKey ) & indexMask );
	}
}
