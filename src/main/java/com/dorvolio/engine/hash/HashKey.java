package com.dorvolio.engine.hash;

/**
 * Key type for the transposition table.
 * Also used as entry for the pawn hash table.
 */
public final class HashKey
{
	public long key;
	public int depth;


	/**
	 * Create a new key.
	 *
	 * @param key
	 *            hash key
	 * @param depth
	 *            search depth
	 */
	public HashKey( long key, int depth )
	{
		this.key = key;
		this.depth = depth;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals( Object obj )
	{
		if (!(obj instanceof HashKey)) return false;
		HashKey other = (HashKey) obj;
		if (key != other.key) return false;
		if (depth != other.depth) return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode()
	{
		// Only the low 32 bits of key feed the hash; equal keys always hash alike, since both
		// methods use key and depth.
		return ((int)key) * 31 + depth;
	}
}
