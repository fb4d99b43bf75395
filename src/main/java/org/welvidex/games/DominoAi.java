package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;

import org.welvidex.search.IntSorter;
import org.welvidex.search.RandomMoveSelector;

/**
 * AI playing the pending move ranked first by a {@link DominoAiComparator}.
 */
final class DominoAi extends RandomMoveSelector<Domino> {

    final Domino.DominoRules rules;

    /**
     * Reused buffer for saving and restoring the game state.
     */
    int[]              savedState = null;
    /**
     * Reused to avoid allocations.
     *
     * @see #pickMove(int)
     */
    private final IntArray    candidates = new IntArray();

    /**
     * Ranks the candidates in {@link #pickMove(int)}.
     */
    private final IntSorter comparator = new DominoAiComparator(this);


    DominoAi(Domino.DominoRules rules, Domino position, int mask) {
        super(position, mask);
        this.rules = rules;
    }

    /**
     * Acts only on its own turn with moves pending, and returns -1 otherwise.
     */
    @Override
    public final int pickMove(int timeoutMs) {
        if ((position.getActiveMask() & mask) != 0 && position.hasPending()) {
            candidates.clear();
            // The pending moves are ranked on a copy, so the game's history keeps its order.
            candidates.addAll(position.getHistory());
            int bb = comparator.sort(candidates);
            return candidates.get(bb);
        }
        return -1;
    }
}
