/*
 * Transposition table that remembers nothing: clear and store do nothing, and probe always reports
 * a miss, so searches never read a cached entry. The getters throw UnsupportedOperationException,
 * since there is never a successful retrieval for them to report.
 */
package org.welvidex.bridge.deal;

public final class NullTranspositionTable implements TranspositionTable2 {

    public NullTranspositionTable() {
    }

    @Override
    public void clear() {
    }

    @Override
    public void store(long hashKey, int moveIndex, int moveValue, int remaining, int[] scores, int[] bounds) {
    }

    @Override
    public boolean probe(long hashKey, SearchNode node) {
        return false;
    }

    @Override
    public int getMoveIndex() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMoveValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getScores() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getBounds() {
        throw new UnsupportedOperationException();
    }
}
