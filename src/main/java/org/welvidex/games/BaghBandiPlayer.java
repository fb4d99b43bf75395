/*
 * Chooses moves for the board game above by searching its own game copy (altBoard). Leaves are
 * scored on captures, on how many movers have no move and on how far apart the movers stand.
 * getKey hands the game's ring hash to the search. prioritize orders moves with the known best
 * first, then captures when mask 2 is to move, then the rest, breaking ties at random.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.search.QuickSort;
import org.welvidex.search.engine.MoveIterator;
import org.welvidex.search.engine.MoveSearch;
import org.welvidex.search.engine.SearchPosition;
import org.welvidex.search.engine.SearchResult;

import java.util.Arrays;

// Search-based AI player for Bagh Bandi with a heuristic evaluation
public final class BaghBandiPlayer extends MoveSearch {
    /**
     * Legal-move count per moving piece, indexed by piece index; holds up to 24 pieces.
     */
    private final int[] counts = new int[24];
    /**
     * Sort keys for prioritize, one per move; assumes at most 100 moves.
     */
    private final int[] moveScores = new int[100];

    public final int[] weights = new int[]{985, 1001, 986, 1001, 985, 973, 1024, 1016, 1024, 973, 986, 960, 1008, 960, 986, 1029, 961, 1015, 961, 1029, 1024, 993, 990, 993, 1024};

    @Override
    public final String formatMove(Match board, int move) {
        return ((BaghBandiGame) board).moveListener.describe(move);
    }

    @Override
    public final void evaluate(SearchPosition pos, SearchResult result) {
        MoveSearch advanced = (MoveSearch) pos;
        // side is 0 when mask 1 is to move; the score is built for mask 2 and negated in that
        // case.
        int side = ((BaghBandiGame) this.altBoard).getActiveMask() - 1;
        Arrays.fill(this.counts, 0);
        IntArray history = ((BaghBandiGame) advanced.altBoard).getHistory();
        int n = history.size;
        // The move list comes from the passed position's board, while pieces and captures below
        // are read from this player's altBoard.
        for (int i = 0; i < n; i++) {
            int pos2 = ((BaghBandiGame) this.altBoard).rules.getNodeData(history.get(i)).index;
            this.counts[pos2] = this.counts[pos2] + 1;
        }
        int blockTiles = 0;
        int totalDistance = 0;
        for (int p = 0; p < ((BaghBandiGame) this.altBoard).pieceCount; p++) {
            // A mover with no legal move counts as blocked.
            if (this.counts[p] == 0) {
                blockTiles++;
            }
            int p1 = ((BaghBandiGame) this.altBoard).cardTable.slotOf(((BaghBandiGame) this.altBoard).getSlot(p).key);
            int col = BaghBandiGame.columnOf(p1);
            int row = BaghBandiGame.rowOf(p1);
            // Sums Manhattan distances over ordered pairs, so each pair is counted twice.
            for (int j = 0; j < ((BaghBandiGame) this.altBoard).pieceCount; j++) {
                int p2 = ((BaghBandiGame) this.altBoard).cardTable.slotOf(((BaghBandiGame) this.altBoard).getSlot(j).key);
                int col2 = BaghBandiGame.columnOf(p2);
                int row2 = BaghBandiGame.rowOf(p2);
                totalDistance = totalDistance + Math.abs(col2 - col) + Math.abs(row2 - row);
            }
        }
        // Example, variant 0 with movers on 17 and 7, one blocked and one capture: penalty 1 ×
        // (4/2) = 2, spread (2+2)/2 = 2, score 1024 − 64 + 2 = 962.
        int penalty = blockTiles * (4 / ((BaghBandiGame) this.altBoard).pieceCount);
        int spread = totalDistance / ((BaghBandiGame) this.altBoard).pieceCount;
        result.score = (1024 * ((BaghBandiGame) this.altBoard).cardTable.getSlotCount(26)) - (32 * penalty) + spread;
        if (side == 0) {
            result.score = -result.score;
        }
    }

    public BaghBandiPlayer(BaghBandiGame game, int player, int depth, int threshold) {
        // The search runs on a separate game built from the profile's firstRun() result, not on
        // the live game.
        super(game, new BaghBandiGame(((BaghBandiGame.BaghBandiProfile) game.config.game).firstRun()), player, depth, threshold);
        this.searcher.allocateTable();
    }

    @Override
    public final long getKey() {
        // Reads the hash at the ring cursor, which step keeps current, instead of recomputing it.
        return ((BaghBandiGame) this.altBoard).currentHash();
    }

    @Override
    public final MoveIterator prioritize(MoveIterator it, int bestMove) {
        MoveListIterator moveIter = (MoveListIterator) it;
        int side = ((BaghBandiGame) this.altBoard).getActiveMask() - 1;
        int n = moveIter.moves.size;
        for (int i = 0; i < n; i++) {
            int move = moveIter.moves.get(i);
            // The remembered best move sorts first. When mask 2 is to move, a capture scores 16
            // plus a random 0–15, so every capture (16–31) ranks above every non-capture (0–15).
            int score = bestMove == move ? Integer.MAX_VALUE : (side == 0 || ((BaghBandiGame) this.altBoard).rules.getFlags(move) == 0 ? 0 : 16) + MathUtils.random(15);
            this.moveScores[i] = score;
        }
        QuickSort.sortDescending(moveIter.moves.items, this.moveScores, 0, n - 1);
        return it;
    }
}
