/*
 * Picks moves for a computer player in the horses race game by ranking the pending moves with a
 * fixed heuristic. pickMove returns -1 unless it is this player's turn and moves exist. It picks
 * at random when the pending moves include dice rolls. Otherwise it sorts a copy of the history
 * with a comparator built on score. score rewards home cells, entering the board, captures and
 * ring progress, adjusted by how many opponents sit within six cells of a ring cell.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.search.IntSorter;
import org.welvidex.search.MoveSelector;

public final class HorsesAi extends MoveSelector {

    private final HorsesBoard game;
    private final IntArray candidates;
    private final IntSorter scorer;

    protected HorsesAi(final HorsesBoard board, final int pid) {
        super(pid);
        candidates = new IntArray();
        game = board;
        // Returning score(t2) - score(t1) ranks higher-scoring moves first.
        scorer = new IntSorter() {
            @Override
            public final int compare(int t1, int t2) {
                return score(t2) - score(t1);
            }
        };
    }

    @Override
    public int pickMove(int max) {
        if (Integer.numberOfTrailingZeros(game.getActiveMask()) != bitIndex || game.isFinished() || game.getHistory().size == 0)
            return -1;
        // When dice-roll moves are pending there is nothing to weigh, so any entry is returned.
        if (game.anyMatch(game.moveTracker))
            return game.getHistory().random();
        candidates.clear();
        // Sorting a copy leaves the game's own history in its order.
        candidates.addAll(game.getHistory());
        return candidates.get(scorer.sort(candidates));
    }

    private int positionalBonus(int fs) {
        if (!HorsesBoard.isRingCell(fs))
            return 0;
        final int playersCount = game.config.players.size;
        final int horses = game.getHorseCount();
        int result = 0;
        for (int pi = 0; pi < playersCount; ++pi) {
            if (pi == bitIndex)
                continue;
            for (int i = 0; i < horses; ++i) {
                final SlotMap.SlotNode n = game.cardTable.findElementById(HorsesBoard.packIndex(pi, i));
                final int nf = game.cardTable.slotOf(n.key);
                if (HorsesBoard.isRingCell(nf)) {
                    // df is how far forward nf lies from fs around the 56-cell ring and dc how far
                    // back; for fs = 10 and nf = 14, df = 4 and dc = 52, adding 1, while nf = 7
                    // gives dc = 3 and subtracts 2.
                    int df = nf - fs + (nf < fs ? 56 : 0);
                    int dc = fs - nf + (fs < nf ? 56 : 0);
                    if (df < dc) {
                        if (df <= 6)
                            ++result;
                    } else {
                        if (dc <= 6)
                            result -= 2;
                    }
                }
            }
        }
        return result;
    }

    private int score(final int m) {
        final int sf = game.rules.getPileIndex(m);
        final int tf = game.rules.getTarget(m);
        final Slot stf = game.cardTable.slots[tf];
        int result = 0;
        if (tf == game.finalCells[bitIndex])
            result += 10000;
        if (tf == 80 || (tf > game.finalCells[bitIndex] && tf <= game.finalCells[bitIndex] + 5)) // Can exit for safe
            result += 5000;
        if (HorsesBoard.isHorseCell(sf))
            result += 1000;
        if (stf != null && HorsesBoard.getRow(stf.index) != bitIndex)
            result += 100;
        if (stf != null && HorsesBoard.getRow(stf.index) == bitIndex)
            result += 10;
        // Ring progress counts wraparound, so 50 to 3 scores 56 + 3 - 50 = 9 plus twice the bonus
        // change; reaching the exit cell with the final cell free scores 500 instead.
        if (HorsesBoard.isRingCell(tf) && HorsesBoard.isRingCell(sf)) {
            if (tf == game.exitCells[bitIndex] && game.cardTable.isSlotEmpty(game.finalCells[bitIndex])) // very good
                result += 500;
            else {
                if (tf < sf)
                    result += 56;
                result += tf - sf;
                result += (positionalBonus(tf) - positionalBonus(sf)) * 2;
            }
            if (sf == game.exitCells[bitIndex]) // very bad
                result -= 500;
        }
        return result;
    }
}
