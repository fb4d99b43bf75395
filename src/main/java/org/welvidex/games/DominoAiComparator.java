package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;

import org.welvidex.backgammon.model.PairUtils;
import org.welvidex.backgammon.model.PawnStore;
import org.welvidex.search.IntSorter;

/**
 * Ranks moves by the pips of the placed tile plus a random part, and in variant 2 also by the score they gain.
 *
 * @see IntSorter
 */
final class DominoAiComparator extends IntSorter {

    final DominoAi ai;

    DominoAiComparator(DominoAi ai) {
        this.ai = ai;
    }

    /**
     * Used In {@link DominoAi#pickMove(int)}.
     */
    @Override
    public final int compare(int left, int right) {
        // Right minus left puts higher scores first. The values stay small, so the subtraction
        // cannot overflow.
        return score(right) - score(left);
    }

    private int score(int actionId) {
        if (ai.position.selector.hasValue(actionId)) {
            int variant = ai.position.config.options.getInteger("variant", 1);
            // Pips times 16 plus a random 0 to 16 inclusive. Tiles one pip apart can tie (11 pips
            // with 16 and 12 pips with 0 both give 192) but never swap.
            int score = (PairUtils.getLowNibble((PawnStore.PawnNode) ai.position.selector.getMovePawn(actionId)) + PairUtils.getHighNibble((PawnStore.PawnNode) ai.position.selector.getMovePawn(actionId))) * 16 + MathUtils.random(16);

            if (variant == 2) {
                //Play the move on a saved state to measure the score it gains
                int score0 = ai.position.getRules().getSlotValue(ai.bitIndex);
                ai.position.pause();
                ai.savedState = ai.position.saveState(ai.savedState);
                ai.position.step(actionId);
                int score1 = ai.position.getRules().getSlotValue(ai.bitIndex);
                ai.position.loadState(ai.savedState, false, true, true);
                ai.position.resume();
                score += (score1 - score0) * 2 * 16;
            }

            return score;
        }
        // Draws, passes and relayout score 0.
        return 0;
    }
}
