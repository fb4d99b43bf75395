/*
 * Guides a node search for Kings Corner. evaluate scores a position for the searching player, and
 * collectMoves prunes the game's recorded moves before the search expands them. noiseLevel 0 adds
 * random jitter and coin flips, while a positive level keeps choices deterministic.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.search.NodeSearch;

public final class KingsCornerAi extends NodeSearch {

    /**
     * Equal to the AI profile; only the value 0 enables random behaviour.
     */
    private final int noiseLevel;

    public KingsCornerAi(KingsCornerGame game, int player, int noiseLevel) {
        super(new StateCopy<>(game, new KingsCornerGame(game.config)), player);
        this.noiseLevel = noiseLevel;
    }

    @Override
    public int evaluate(Match game2) {
        final KingsCornerGame game = (KingsCornerGame) game2;
        // bitIndex selects both the corner slot and the player passed to cardCount.
        final int targetCorner = KingsCornerGame.cornerSlots[bitIndex];

        // Winners have empty corner slots
        if (game.cardTable.isSlotEmpty(targetCorner)) {
            // An emptied corner is scored far above any reachable card-count value.
            return 1000000;
        }

        // Card count is target to minimize
        int weight = 0 - game.cardCount(bitIndex);
        // Each corner point costs 256. For example, four plain cards and one rank-12 card give 14
        // points and a weight of −3584.
        weight *= 256;

        // Empty edge piles and deep edge piles raise the score
        for (int n = KingsCornerGame.edgeSlots[0]; n <= KingsCornerGame.edgeSlots[KingsCornerGame.edgeSlots.length - 1]; ++n) {
            // The loop covers slots 8–11 and relies on the edge slots being contiguous.
            SlotNode node = game.cardTable.slots[n];

            if (node == null) {
                weight += 128;
                continue;
            }

            // A pile of k cards adds 0 + 1 + … + (k − 1), so four cards add 6.
            for (int t = 0; node != null; node = node.prev, ++t) {
                weight += t;
            }
        }

        // MathUtils.random(-5, 5) includes both ends and is applied only on profile 0.
        if (noiseLevel == 0) weight += MathUtils.random(-5, 5);
        return weight;
    }

    @Override
    public void collectMoves(Match game2, IntArray choices) {
        final KingsCornerGame game = (KingsCornerGame) game2;
        // A non-card move, or a move that does not start and end on the tableau, is kept. Between
        // tableau piles, a move is kept only when it comes from an edge pile and srcCount differs
        // from the target's card count.
        final int size = game.getHistory().size;
        for (int n = 0; n < size; ++n) {
            final int move = game.getHistory().get(n);
            boolean reduced = false;
            if (game.rules.hasValue(move)) {
                SlotNode srcCard = game.rules.getNodeData(move);
                int srcRank = CardUtils.getRankOrder(srcCard, 1);
                final int srcSlot = game.rules.getPileIndex(move);
                final int srcCount = game.rules.getMask(move);
                final int dstSlot = game.rules.getTarget(move);
                final int dstCount = game.cardTable.getSlotCount(dstSlot);

                if (KingsCornerGame.isTableau(srcSlot) && KingsCornerGame.isTableau(dstSlot)) {
                    // A rank-12 card moving from an edge pile to a middle slot replaces every
                    // other choice.
                    if (srcRank == 12 && !KingsCornerGame.isMiddleSlot(srcSlot) && KingsCornerGame.isMiddleSlot(dstSlot)) {
                        // If King arrives in a middle slot then that's all
                        choices.clear();
                        choices.add(move);
                        return;
                    }

                    // Between tableau piles, keep only moves out of an edge pile whose count differs from the target's
                    if (srcCount != dstCount && !KingsCornerGame.isMiddleSlot(srcSlot)) {
                        // When srcCount is 0, profile 1 always returns this move alone, and
                        // profile 0 does so on a coin flip; otherwise the move is only kept.
                        if (srcCount == 0 && (noiseLevel > 0 || MathUtils.randomBoolean())) {
                            choices.clear();
                            choices.add(move);
                            return;
                        }
                        reduced = true;
                    }
                } else {
                    reduced = true;
                }
            } else {
                reduced = true;
            }
            if (!reduced) continue;
            choices.add(move);
        }
    }
}
