/*
 * Fixed-size transposition table of 0x20000 slots of four buckets each, kept as parallel arrays: a
 * key holding the hash's high bits with the age in its low 17 bits, a value, a move, and a byte
 * packing bound (top 2 bits) over depth (low 6 bits), so depth must stay within 0..63 and bound
 * within 0..3. store fills the hash's slot, preferring an empty bucket, then the bucket with the
 * same key, then the lowest-scored one. probe scans the same buckets and copies a match into the
 * fields the getters return.
 */
package org.welvidex.search.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.Arrays;

public final class BucketTranspositionTable implements TranspositionTable
{
	private int age = 0;
	private final int indexMask;
	private final long keyMask;

	private final int bucketCount;
	private final int bucketShift;

	private final long[] keys;
	private final int[] values;
	private final int[] moves;
	private final byte[] entryData;

	// Output
	private int move;
	private int value;
	private int depth;
	private int bound;

	public BucketTranspositionTable()
	{
		// initialize tables
		final int tableSize = 0x20000;

		if(!MathUtils.isPowerOfTwo(tableSize))
			throw new GdxRuntimeException("Hash map size must be a power of two (size requested : " + tableSize + ")");

		indexMask = tableSize - 1;
		// The low 17 bits of a hash pick the slot, so keys keep only the bits above them; ~ on the
		// int sign-extends, keeping every high bit of the long.
		keyMask = ~indexMask;

		bucketCount = 0x4;

		if(!MathUtils.isPowerOfTwo(bucketCount))
			throw new GdxRuntimeException("Number of buckets must be a power of two (size requested : " + bucketCount + ")");

		// bucketShift is 2 for 4 buckets, so slot i owns array indices i*4 to i*4+3.
		bucketShift = Integer.numberOfTrailingZeros(bucketCount);

		Gdx.app.debug("BucketTranspositionTable", "Allocating Zobrist Hash table of " + tableSize + " slots of " + bucketCount
			+ " buckets => 8Mo");

		// 524288 entries of 17 bytes each (8 + 4 + 4 + 1), which is the 8704 KiB that Searcher
		// checks memory for.
		keys = new long[tableSize << bucketShift];
		values = new int[tableSize << bucketShift];
		moves = new int[tableSize << bucketShift];
		entryData = new byte[tableSize << bucketShift];

		Arrays.fill(keys, 0, keys.length, 0);
		Arrays.fill(values, 0, values.length, 0);
		// -1 is the no-move value, which probe accepts without consulting the move list.
		Arrays.fill(moves, 0, moves.length, -1);
		Arrays.fill(entryData, 0, entryData.length, (byte)0);
	}

	@Override
	public final void nextAge()
	{
		// The age wraps within indexMask because it lives in the key's low 17 bits, which keyMask
		// leaves free.
		age = (age + 1) & indexMask;
	}

	@Override
	public final void store(long hash, int depth, int bound, int value, int move)
	{
		// Example: a hash whose low 17 bits are 5 uses slot 5, buckets 20 to 23.
		int index = (((int)hash) & indexMask) << bucketShift;
		int replacementIndex = index;
		int replacementDepth = Integer.MAX_VALUE;

		for(int i = 0; i < bucketCount; i++, index++)
		{
			// A zero key marks an empty bucket.
			if(keys[index] == 0)
			{
				keys[index] = (hash & keyMask) | age;
				moves[index] = move;
				values[index] = value;
				entryData[index] = (byte)((bound << 6) | depth);
				return; // Empty slot
			}
			else if((keys[index] & keyMask) == (keyMask & hash))
			{
				// Same key: overwrite at once only if the new search went deeper; otherwise this
				// bucket becomes the candidate and the final test below decides.
				if(depth > (entryData[index] & 0x3F))
				{
					keys[index] = (hash & keyMask) | age;
					moves[index] = move;
					values[index] = value;
					entryData[index] = (byte)((bound << 6) | depth);
					return;
				}
				replacementIndex = index;
				break; // Hashes match
			}
			else
			{
				int d = entryData[index] & 0x3F;
				// Score is stored depth minus age gap times twice the new depth, so older and
				// shallower entries score lower. Example: stored depth 6, two ages old, new depth
				// 3 gives 6 - 2*2*3 = -6.
				if(d - (age - ((int)keys[index] & indexMask)) * 2 * depth < replacementDepth)
				{
					replacementIndex = index;
					replacementDepth = d - (age - ((int)keys[index] & indexMask)) * 2 * depth;
				}
			}
		}

		// Replace the matching slot or the one with the lowest score, when allowed.

		if(bound == 0 || ((entryData[replacementIndex] >> 6) & 3) != 0
			|| (age - ((int)keys[replacementIndex] & indexMask)) > 0)
		{
			// Reached when the new entry is exact (bound 0), the chosen one is not exact, or the
			// chosen one comes from an earlier age; an exact entry of the current age yields only
			// to another exact one.
			keys[replacementIndex] = (hash & keyMask) | age;
			moves[replacementIndex] = move;
			values[replacementIndex] = value;
			entryData[replacementIndex] = (byte)((bound << 6) | depth);
		}
	}

	@Override
	public final boolean probe(long hash, MoveIterator moves)
	{
		int index = (((int)hash) & indexMask);
		long sHash = hash & keyMask;
		index <<= bucketShift;
		for(int i = 0; i < bucketCount; i++, index++)
		{
			if((keys[index] & keyMask) == sHash)
			{
				// Match found

				int _m = this.moves[index];

				// A matching key whose move is absent from the given list is skipped and the scan
				// goes on; move -1 or a null list skips that check.
				if(_m == -1 || moves == null || moves.contains(_m))
				{
					move = _m;
					value = this.values[index];
					byte data = entryData[index];
					depth = data & 0x3F;
					bound = (data >> 6) & 3;
					return true;
				}

			}
		}

		// On a miss only move is reset; value, depth and bound keep the previous hit's numbers.
		move = -1;
		return false;
	}

	@Override
	public final int getMove()
	{
		return move;
	}

	@Override
	public final int getValue()
	{
		return value;
	}

	@Override
	public final int getDepth()
	{
		return depth;
	}

	@Override
	public final int getBound()
	{
		return bound;
	}
}
