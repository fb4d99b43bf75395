/*
 * Tests Mexican Train with three players: the deal, AI move choice at three levels, the chaining
 * of every train, and the end of the match. turnState.values[2] holds the current engine number,
 * and a change in that value marks a new deal. AIs come from createHelper and are either
 * MoveSelectors or TimeBoundedTask searches. pick() accepts both kinds.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.PairUtils;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.search.MoveSelector;
import org.welvidex.search.TimeBoundedTask;

public class MexicanTrainGameTest {

    private final MexicanTrainGame.MexicanTrainRules rules = new MexicanTrainGame.MexicanTrainRules(TileTestKit.registry(7));

    @Test
    public void dealLaysTheEngineAndTenTilesPerHand() {
        MexicanTrainGame game = new MexicanTrainGame(rules.createRunOfSize(3));
        // A double-nine set has 10 × 11 / 2 = 55 tiles.
        assertEquals(55, game.cardTable.getElementCount());
        // The double-nine engine sits in slot 9.
        assertEquals(PairUtils.packPair(9, 9), game.cardTable.slots[9].index);
        for (int p = 1; p <= 3; p++)
            assertEquals(10, game.cardTable.getSlotCount(p));
        // 55 - 1 engine - 3 × 10 in hand = 24 tiles left in slot 0.
        assertEquals(24, game.cardTable.getSlotCount(0));
        assertEquals(1, Integer.bitCount(game.getActiveMask()));
    }

    @Test
    public void everyAiPicksAPendingMoveOnItsTurnOnly() {
        MexicanTrainGame game = new MexicanTrainGame(rules.createRunOfSize(3));
        // The seat index is the position of the single set bit in the active mask.
        int seat = Integer.numberOfTrailingZeros(game.getActiveMask());
        for (int level = 0; level < 3; level++) {
            // An AI asked to move for a seat that is not on turn returns -1.
            assertEquals(-1, pick(level, game, (seat + 1) % 3));
            assertTrue(game.containsPending(pick(level, game, seat)));
        }
    }

    /**
     * A MoveSelector answers directly through pickMove. A search is advanced once and its result
     * read, so the search settles in a single advance call.
     */
    private int pick(int level, MexicanTrainGame game, int seat) {
        Object ai = rules.createHelper(level, game, seat);
        if (ai instanceof MoveSelector)
            return ((MoveSelector) ai).pickMove(0);
        TimeBoundedTask search = (TimeBoundedTask) ai;
        search.advance();
        return search.getResult();
    }

    @Test
    public void eachTrainTileMatchesTheOpenEndOfTheTileBefore() {
        MexicanTrainGame game = new MexicanTrainGame(rules.createRunOfSize(3));
        // Records the engine of the current deal. The loop stops checking as soon as a step starts
        // a new deal with a different engine.
        int engine = game.turnState.values[2];
        MoveSelector[] seats = {(MoveSelector) rules.createHelper(0, game, 0), (MoveSelector) rules.createHelper(0, game, 1), (MoveSelector) rules.createHelper(0, game, 2)};
        for (int n = 0; n < 80; n++) {
            int move = -1;
            // Only the seat on turn returns a move other than -1, so the first non-negative answer
            // is played.
            for (int s = 0; s < 3 && move == -1; s++)
                move = seats[s].pickMove(0);
            game.step(move);
            if (game.turnState.values[2] != engine)
                break;
            for (int train = 10; train <= 13; train++) {
                // Slots 10-13 are the trains. Walking prev from the last tile and pushing each one
                // onto the deque reverses the order, so iteration starts at the first tile laid.
                java.util.ArrayDeque<SlotMap.SlotNode> laid = new java.util.ArrayDeque<>();
                for (SlotMap.SlotNode t = game.cardTable.slots[train]; t != null; t = t.prev)
                    laid.push(t);
                int open = engine;
                for (SlotMap.SlotNode t : laid) {
                    assertTrue("train " + train + ": " + Integer.toHexString(t.index) + " laid on " + open, PairUtils.hasNibble(t, open));
                    // The open end becomes the tile's other half. For example, with engine 9, a
                    // tile holding 9 and 4 leaves 4 open for the next tile.
                    open = PairUtils.getLowNibble(t) == open ? PairUtils.getHighNibble(t) : PairUtils.getLowNibble(t);
                }
            }
        }
    }

    @Test
    public void matchEndsAfterTheDoubleBlankDealWithTheLowestTotalWinning() {
        MexicanTrainGame game = new MexicanTrainGame(rules.createRunOfSize(3));
        // Two level-1 AIs and one level-0 AI play until the match ends or 5000 steps pass.
        DiceTestKit.playOut(game, new MoveSelector[]{(MoveSelector) rules.createHelper(1, game, 0),
                (MoveSelector) rules.createHelper(0, game, 1), (MoveSelector) rules.createHelper(1, game, 2)}, 5000);
        SlotGroup totals = game.getRules();
        // An engine value of 0 shows that the last deal played was the double-blank deal.
        assertEquals(0, game.turnState.values[2]);
        // The result is the mask chosen by findBestSlot(false). The winner's total must be the
        // lowest, with ties allowed.
        assertEquals(totals.findBestSlot(false), game.getResult());
        int winner = Integer.numberOfTrailingZeros(game.getResult());
        for (int p = 0; p < 3; p++)
            assertTrue(totals.getSlotValue(winner) <= totals.getSlotValue(p));
    }
}
