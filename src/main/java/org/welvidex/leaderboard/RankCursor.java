package org.welvidex.leaderboard;

/**
 * Result of a score submission.
 */
public final class RankCursor {

  /**
   * Flags: 1 when the score became a best score, 2 when the score is out of range.
   */
  public int rank;
  /**
   * Reference value (score or time) before insertion.
   */
  public float bestValue;

  /**
   * Clears flags and the reference value before each submission.
   */
  public final void reset() {
    rank = 0;
    bestValue = 0.0f;
  }
}
