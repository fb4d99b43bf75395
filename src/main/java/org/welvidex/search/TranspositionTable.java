/*
 * Fixed-size hash cache of 131072 slots with 4 entries each, stored in parallel arrays indexed by
 * slot times 4 plus entry. The low 17 bits of a hash pick the slot. The stored key keeps the high
 * bits, with the generation in its low bits, and meta packs a 2-bit bound above a 6-bit depth.
 * store fills an empty entry, deepens a matching one or replaces the entry with the lowest
 * age-adjusted depth. contains copies a hit into fields that the getters return, so a lookup must
 * come first.
 */
package org.welvidex.search;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.Arrays;

public final class TranspositionTable implements SearchCache {

    private final int indexMask, bucketSize, bucketShift;
    private final long keyMask;
    private final int[] values;
    private final int[] moves;
    private final byte[] meta;
    private final long[] keys;
    private int value, move, depth, bound;
    private int generation = 0;


    public TranspositionTable() {
        if (!MathUtils.isPowerOfTwo(131072)) {
            throw new GdxRuntimeException("Hash map size must be a power of two (size requested : " + 131072 + ")");
        }
        if (!MathUtils.isPowerOfTwo(4)) {
            throw new GdxRuntimeException("Number of buckets must be a power of two (size requested : " + 4 + ")");
        }

        this.indexMask = 131072 - 1;
        // The int complement widens to a long with every bit above the low 17 set, so keys keep
        // all high bits of the hash.
        this.keyMask = ~(indexMask);
        this.bucketSize = 4;
        // bucketShift is 2, so slot s starts at index s << 2.
        this.bucketShift = Integer.numberOfTrailingZeros(bucketSize);

        // 131072 slots times 4 gives 524288 entries.
        int buckets = 131072 * bucketSize;

        Gdx.app.debug("BucketTranspositionTable", "Allocating Zobrist Hash table of " + 131072 + " slots of " + bucketSize + " buckets => 8Mo");

        keys = new long[buckets];
        values = new int[buckets];
        moves = new int[buckets];
        meta = new byte[buckets];

        Arrays.fill(keys, 0);
        Arrays.fill(values, 0);
        // -1 marks an entry that holds no move.
        Arrays.fill(moves, -1);
        Arrays.fill(meta, (byte) 0);
    }

    @Override
    public final void nextAge() {
        // The generation wraps within the low 17 bits, which keyMask leaves free in each stored
        // key.
        generation = (generation + 1) & indexMask;
    }

    @Override
    public final void store(long hash, int depth, int bound, int value, int move) {
        // A hash whose low 17 bits equal 5 selects slot 5, entries 20 to 23.
        final int checksum = ((int) hash) & indexMask;
        final long key = hash;

        int bucket = 0;
        int srcIdx = checksum << bucketShift;
        int replaceIdx = srcIdx;

        int lowerThreat = Integer.MAX_VALUE;
        while (bucket < bucketSize) {
            long bucketKey = keys[srcIdx];

            if (bucketKey == 0) {
                // Virgin table entry : claim it
                keys[srcIdx] = (key & keyMask) | generation;
                moves[srcIdx] = move;
                values[srcIdx] = value;
                // Depth must fit in 0 to 63 and bound in 0 to 3, or the packed fields overlap.
                meta[srcIdx] = (byte) ((bound << 6) | depth);
                return;
            } else if ((bucketKey & keyMask) != (keyMask & key)) {
                // No match - compute a threat index
                int threat = meta[srcIdx] & 0x3F;
                // Older entries get a larger relativeAge, scaled by the new depth; stored depth
                // 10, age gap 2 and new depth 3 give threat 10 - 12 = -2.
                int relativeAge = 2 * (generation - (int) (bucketKey & indexMask)) * depth;

                if (threat - relativeAge < lowerThreat) {
                    lowerThreat = threat - relativeAge;
                    replaceIdx = srcIdx;
                }

                bucket++;
                srcIdx++;
            } else {
                // Match - update entry if depth is max
                if (depth > (meta[srcIdx] & 0x3F)) {
                    keys[srcIdx] = (key & keyMask) | generation;
                    moves[srcIdx] = move;
                    values[srcIdx] = value;
                    meta[srcIdx] = (byte) ((bound << 6) | depth);
                    return;
                } else {
                    // A matching entry with depth at least as great falls through to the
                    // replacement rules below, with itself as the target.
                    replaceIdx = srcIdx;
                    break;
                }
            }
        }
        // If no other option, bucket with lower threat index is replaced
        if (bound != 0 && ((meta[replaceIdx] >> 6) & 3) == 0 && generation - (int) (keys[replaceIdx] & indexMask) <= 0)
            // A bounded value does not replace an exact entry of the current age
            return;

        // Reached when all four entries are taken and none match, or after a match that is not
        // deeper; the whole entry is overwritten.
        keys[replaceIdx] = (key & keyMask) | generation;
        moves[replaceIdx] = move;
        values[replaceIdx] = value;
        meta[replaceIdx] = (byte) ((bound << 6) | depth);
    }

    @Override
    public final boolean contains(long hash) {
        final int checksum = ((int) hash) & indexMask;
        // Masking drops the generation bits, so an entry matches whatever age it was stored in.
        final long key = (hash) & keyMask;

        int srcIdx = checksum << bucketShift;

        int bucket = 0;
        while (bucket < bucketSize) {
            if ((keys[srcIdx] & keyMask) != key) {
                bucket++;
                srcIdx++;
            } else {
                this.move = moves[srcIdx];
                this.value = values[srcIdx];
                this.depth = meta[srcIdx] & 0x3F;
                this.bound = (meta[srcIdx] >> 6) & 3;

                return true;
            }
        }
        // On a miss only move is reset; value, depth and bound keep the last hit's data.
        this.move = -1;
        return false;
    }

    @Override
    public final int getMove() {
        return move;
    }

    @Override
    public final int getValue() {
        return value;
    }

    @Override
    public final int getDepth() {
        return depth;
    }

    @Override
    public final int getBound() {
        return bound;
    }
}
