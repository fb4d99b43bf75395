package org.welvidex.bridge.deal;

/**
 * A position memory table for game tree search algorithms.
 */
public interface TranspositionTable2 {

    /**
     * Empties the table
     */
    void clear();

    /** Stores a game state */
    void store(long hashKey, int moveIndex, int moveValue, int remaining, int[] scores, int[] bounds);

    /** Retrieves a state evaluation */
    boolean probe(long hashKey, SearchNode node);

    /** Returns the row of the last retrieved move */
    int getMoveIndex();

    /** Returns the column of the last retrieved move */
    int getMoveValue();

    /** Returns the last retrieved scores array */
    int[] getScores();

    /** Returns the last retrieved bounds array */
    int[] getBounds();

}
