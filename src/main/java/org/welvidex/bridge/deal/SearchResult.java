package org.welvidex.bridge.deal;

import java.util.Arrays;

/**
 * Result of a search at a node: scores, bounds and best move
 */
public final class SearchResult {

    /** Best achievable scores for each player */
    public int[] scores;
    /** Bounds for each player */
    public int[] bounds;
    /** Row of the optimal game move */
    public int moveRow;
    /** Column of the optimal game move */
    public int moveColumn;
    /** Sum of the scores */
    public int sum;

    SearchResult(int seatCount) {
        scores = new int[seatCount];
        bounds = new int[seatCount];
    }

    /**
     * Only scores and sum are cleared. bounds, moveRow and moveColumn keep their old values.
     */
    public void reset() {
        Arrays.fill(scores, 0);
        sum = 0;
    }
}
