/*
 * Connects Alquerque to the MoveSearch engine, which searches on a second Alquerque built from the
 * game's config. getKey supplies a Zobrist hash cached on that board. prioritize orders moves so
 * the preferred move comes first and longer capture chains come before shorter captures and plain
 * steps. evaluate scores a position by how many pieces each side has lost.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.search.QuickSort;
import org.welvidex.search.engine.MoveIterator;
import org.welvidex.search.engine.MoveSearch;
import org.welvidex.search.engine.SearchPosition;
import org.welvidex.search.engine.SearchResult;

public final class AlquerqueSearch extends MoveSearch {

    public AlquerqueSearch(Alquerque game, final int humanMask, final int aiMask, final int timeLimit) {
        super(game, new Alquerque(game.config.game.firstRun()), humanMask, aiMask, timeLimit);
        searcher.allocateTable();
    }

    @Override
    public long getKey() {
        Alquerque g = (Alquerque) altBoard;
        // Rebuilt only after step or loadState has zeroed it; pieces in the bins are not hashed.
        if (g.hash == 0) {
            for (int i = 0; i < 25; i++) {
                SlotNode node = g.cardTable.slots[i];
                if (node != null)
                    g.hash ^= g.zobristKeys[i * 2 + Alquerque.sideOf(node)];
            }
            // Key 50 marks mask 1 to move, so the same board hashes differently for each side to
            // move.
            if (g.getActiveMask() == 1) {
                g.hash ^= g.zobristKeys[2 * 25];
            }
        }
        return g.hash;
    }

    @Override
    public String formatMove(Match match, int moveIndex) {
        Alquerque gh = (Alquerque) match;
        gh.getHistory();
        return gh.moveListener.describe(moveIndex);
    }

    /**
     * Holds one score per move; it grows for a move list longer than 100 entries.
     */
    private int[] scores = new int[100];

    @Override
    public MoveIterator prioritize(MoveIterator moves, int preferredMove) {
        MoveListIterator mli = (MoveListIterator) moves;
        int size = mli.moves.size;
        if (scores.length < size) scores = new int[size];
        for (int i = 0; i < size; i++) {
            int score;
            int m = mli.moves.get(i);
            // A chain of n jumps scores 16n, a single capture 16 and a step 0, plus random 0–15.
            // The noise therefore only reorders moves of equal rank; for example, a 2-jump chain
            // (32–47) always precedes a single capture (16–31).
            if (preferredMove == m)
                score = Integer.MAX_VALUE;
            else
                score = (((Alquerque) altBoard).multiJumps.hasValue(m) ? (((Alquerque) altBoard).multiJumps.getSteps(m).size * 16) : ((((Alquerque) altBoard).rules.getFlags(m) != 0 ? 16 : 0))) + MathUtils.random(15);
            scores[i] = score;
        }
        // Sorts the move ids by descending score, where scores[i] belongs to moves.items[i].
        QuickSort.sortDescending(mli.moves.items, scores, 0, size - 1);
        return moves;
    }

    @Override
    public void evaluate(SearchPosition pos, SearchResult result) {
        final int maskIndex = ((Alquerque) altBoard).getActiveMask() - 1;
        // endSquares[0] counts mask 1's lost pieces and endSquares[1] mask 2's, so the raw
        // difference favours mask 2 and is negated when mask 1 is to move. For example, 3 and 1
        // lost gives 2048, or −2048 with mask 1 to move.
        result.score = ((( Alquerque ) altBoard).cardTable.getSlotCount(Alquerque.endSquares[0]) 
        		- (( Alquerque ) altBoard).cardTable.getSlotCount(Alquerque.endSquares[1])) * 1024;
        if (maskIndex == 0)
            result.score = -result.score;
    }

}
