/*
 * A fixed-size, bucketed cache of search results keyed by position hash. A key's low 17 bits pick
 * four consecutive entries, and its high bits plus a generation are stored to tell positions
 * apart. store packs a move into one tag byte and each score/bound pair into one int, then writes
 * an empty, matching or weakest entry. probe finds a matching entry whose move fits the given
 * children and unpacks it for the getters.
 */
package org.welvidex.bridge.deal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.Arrays;

public final class TranspositionTable implements org.welvidex.bridge.deal.TranspositionTable2 {

  private int storedTag;
  private int storedDepth;
  private int storedSlot;
  private int generation = 0;
  public int collisions = 0, writes = 0;
  //capacity minus one
  private final int indexMask;
  //complement de la capacity minus one
  private final long keyMask;
  private final int bucketCount;
  private final int bucketShift;
  //The bucket Z keys
  private final long[] keys;
  //the scores for the bucket
  private final int[][] values;
  //Temporary caches
  private int[] lastCounts, lastValues;
  //For each slot
  private final byte[] tags;
  private final byte[] depths;

  @SuppressWarnings("all")
  public TranspositionTable(int scoreCount) {
    //The size must be a power of two
    int capacity = 1 << (16 + 1);
    int buckCount = 1 << 2;
    if (!MathUtils.isPowerOfTwo(capacity)) {
      throw new GdxRuntimeException("Hash map size must be a power of two" + " (size requested : " + capacity + ")");
    }
    if (!MathUtils.isPowerOfTwo(buckCount)) {
      throw new GdxRuntimeException("Number of buckets must be a power of two (size requested : " + buckCount + ")");
    }
    indexMask = capacity - 1;
    // Widened from int, so for indexMask 0x1FFFF this is 0xFFFFFFFFFFFE0000, covering every key
    // bit above the slot index.
    keyMask = ~indexMask;
    bucketCount = buckCount;
    bucketShift = Integer.numberOfTrailingZeros(bucketCount);
    // For example, scoreCount 2 gives (4 * 2 + 10) * 524288 = 9437184 bytes, logged as 9 Mo after
    // dividing by 0x100000.
    Gdx.app.log("BucketTranspositionTable", "Allocating Zobrist Hash table of " + capacity + " slots" + " of " + buckCount + " buckets => " + estimateBytes(scoreCount) / 0x100000 + "Mo");
    keys = new long[capacity * buckCount];
    values = new int[capacity * buckCount][scoreCount];
    lastCounts = new int[scoreCount];
    lastValues = new int[scoreCount];
    tags = new byte[capacity * buckCount];
    depths = new byte[capacity * buckCount];
    clear();
  }

  @Override
  public final void clear() {
    Arrays.fill(keys, 0);
    Arrays.fill(tags, (byte) -1);
    Arrays.fill(depths, (byte) 0);
  }

  @Override
  public final void store(long key, int moveIndex, int moveValue, int depth, int[] counts, int[] values) {
    ++writes;
    // The cast applies before the mask, so the slot comes from the key's low bits; shifting by
    // bucketShift (2) gives its first entry, e.g. slot 5 starts at entry 20.
    int start = (int) key & indexMask;
    int bucketIndex = start << bucketShift;
    // moveValue sits above the three bits of moveIndex, so moveIndex must fit 0..7; probe splits
    // them back with & 7 and >> 3.
    byte t = (byte) (moveValue << 3 | moveIndex);
    int i = bucketIndex,
        replace = bucketIndex, n = 0;
    int value = Integer.MAX_VALUE;
    while (true) {
      //No matching slot : replace the weakest bucket
      if (n >= bucketCount) {
        i = replace;
        break;
      }
      final long k = keys[i];
      // Cleared entries hold 0, so the first free entry in the bucket is taken without evicting
      // anything.
      if (k == 0) {
        keys[i] = (key & keyMask) | generation;
        tags[i] = t;
        depths[i] = (byte) depth;
        // Each value must fit 0..255 to come back intact: count 3 with value 7 is stored as 775
        // and read back as 775 >> 8 and 775 & 255.
        for (int j = 0; j < counts.length; j++) this.values[i][j] = (counts[j] << 8) | values[j];
        return;
      }
      if ((k & keyMask) != (key & keyMask)) {
        byte c = depths[i];
        // The first mismatching entry always becomes the candidate because value starts at
        // Integer.MAX_VALUE.
        if (c - (generation - (int) (keys[i] & indexMask)) * 2 * depth < value) {
          value = c;
          replace = i;
        }
        ++i;
        ++n;
        continue;
      }
      //Same position : replaced at once if the new depth is lower
      if (depth < depths[i]) {
        keys[i] = (key & keyMask) | generation;
        tags[i] = t;
        depths[i] = (byte) depth;
        for (int j = 0; j < counts.length; j++) this.values[i][j] = (counts[j] << 8) | values[j];
        return;
      }
      // A depth that is not lower leaves i on the matching entry, so the code below rewrites it
      // too and also counts a collision.
      break;
    }
    ++collisions;
    keys[i] = (key & keyMask) | generation;
    tags[i] = t;
    depths[i] = (byte) depth;
    for (int j = 0; j < counts.length; j++) this.values[i][j] = (counts[j] << 8) | values[j];
  }

  @Override
  public final boolean probe(long key, SearchNode childs) {
    int idx = (int) key & indexMask;
    long k = (key & keyMask);
    int i = idx << bucketShift;
    int numBuckets = bucketCount;
    do {
      final long k0 = keys[i] & keyMask;
      if (k0 == k) {
        byte tag = tags[i];
        //Check if this node match the optimal hash move
        storedTag = tag & 7;
        storedSlot = (tag >> 3) & 31;
        // A cleared tag of -1 has unpacked to 7 and 31 above and skips this child check.
        if (tag != -1 && childs != null) {
          boolean occur = false;
          int nbr = storedTag, ptn = storedSlot;
          nextChn:
          for (SearchNode cn = childs; cn != null; cn = cn.next) {
            for (Card p = cn.link.moves; p != null; p = p.next) {
              if (p.row == nbr && p.column == ptn) {
                occur = true;
                break nextChn;
              }
            }
          }
          //Hash move is invalid : try the next bucket
          if (!occur) {
            ++i;
            continue;
          }
        }
        //Else return true
        for (int j = 0; j < lastValues.length; j++) {
          // lastValues and lastCounts are reused, so the arrays from getBounds and getScores
          // change on the next successful probe.
          int ns = values[i][j];
          lastValues[j] = ns & 255;
          lastCounts[j] = ns >> 8;
        }
        storedDepth = depths[i];
        return true;
      }
      ++i;
    }
    while (--numBuckets > 0);
    // On a miss, both move getters return -1.
    storedSlot = storedTag = -1;
    return false;
  }

  @Override
  public final int getMoveIndex() {
    return storedTag;
  }

  @Override
  public final int getMoveValue() {
    return storedSlot;
  }

  @Override
  public final int[] getScores() {
    return lastCounts;
  }

  @Override
  public final int[] getBounds() {
    return lastValues;
  }

  public static int estimateBytes(int scoreCount) {
    int capacity = 1 << (16 + 1);
    return (4 * scoreCount + 10) * (capacity << 2);
  }
}
