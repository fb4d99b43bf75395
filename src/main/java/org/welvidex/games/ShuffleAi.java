/*
 * Picks a move for its player only when it is that player's turn and moves are pending, otherwise
 * -1. The move list is copied and shuffled, then ordering, which ranks larger progressOf first, is
 * applied, and the index that sort returns selects the move.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;

import org.welvidex.search.IntSorter;
import org.welvidex.search.RandomMoveSelector;

public final class ShuffleAi extends RandomMoveSelector<ChineseCheckersBoard> {

    private final IntArray shuffled = new IntArray();
    private final IntSorter ordering = new IntSorter() {
        @Override
        public int compare(int i1, int i2) {
            return position.progressOf(i2) - position.progressOf(i1);
        }
    };

    public ShuffleAi(ChineseCheckersBoard board, int player) {
        super(board, player);
    }

    @Override
    public final int pickMove(int maxDepth) {
        if ((position.getActiveMask() & mask) != 0
            && position.hasPending()) {
            shuffled.clear();
            shuffled.addAll(position.getHistory());
            shuffled.shuffle();
            return shuffled.get(ordering.sort(shuffled));
        }
        return -1;
    }
}
