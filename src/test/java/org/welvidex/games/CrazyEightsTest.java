/*
 * Tests Crazy Eights through table slots. Seats 0 to 2 hold the hands (slotIndices), 16 is the
 * face-up pile and 17 the draw pile. It checks the deal and which plays are offered, and the
 * scoring when a hand empties or the deal blocks. It also checks that a seeded play-out flags
 * every top score in the result bits. Rigged positions move cards with relocateElement and then
 * call setDirty(false) before reading the move list.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.math.MathUtils;
import org.junit.Test;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrazyEightsTest {

    private static CrazyEights newGame(int players) {
        return new CrazyEights(new CrazyEights.CrazyEightsProfile(Cards.registry()).createRunOfSize(players));
    }

    @Test
    public void newDealGivesEightCardsEachAndOffersOnlyMatchingCardsOrADraw() {
        final CrazyEights game = newGame(3);
        final SlotMap table = game.cardTable;
        for (int p = 0; p < 3; p++)
            assertEquals(8, table.getSlotCount(CrazyEights.slotIndices[p]));
        // Three hands of 8, one up card and 27 to draw make 52 cards.
        assertEquals(1, table.getSlotCount(16));
        assertEquals(27, table.getSlotCount(17));
        assertEquals(1, game.getActiveMask());
        final SlotMap.SlotNode up = table.slots[16];
        final IntArray moves = game.getHistory();
        for (int i = 0; i < moves.size; i++) {
            final SlotMap.SlotNode card = game.rules.getNodeData(moves.get(i));
            // A move with target 0 is the draw. When it appears it must be the only move, so
            // drawing is offered only when nothing in the hand can be played.
            if (game.rules.getTarget(moves.get(i)) == 0) {
                assertEquals("a draw is the only move", 1, moves.size);
                continue;
            }
            // A card is playable if its rank order is 7, or it matches the up card's suit or rank
            // order.
            assertTrue(CardUtils.getRankOrder(card, 1) == 7 || CardUtils.getSuit(card) == CardUtils.getSuit(up)
                    || CardUtils.getRankOrder(card, 1) == CardUtils.getRankOrder(up, 1));
        }
    }

    @Test
    public void emptiedHandScoresTheOtherHandsAndPlayedOutGameEndsAtTheTarget() {
        MathUtils.random.setSeed(1); // a fixed deal
        final CrazyEights game = newGame(3);
        final SlotMap table = game.cardTable;
        // Seat 0 empties its hand; the others keep one card each, so nobody reaches the target.
        while (!table.isSlotEmpty(0))
            table.relocateElement(table.slots[0], 16);
        for (int p = 1; p < 3; p++)
            while (table.getSlotCount(p) > 1)
                table.relocateElement(table.slots[p], 17);
        game.setDirty(false);
        // With seat 0's hand empty, the next deal is the first pending move.
        assertEquals(game.nextDealId, game.getHistory().first());
        // The two hands are scored before stepping, because the next deal moves their cards.
        final int owed = game.scorePile(1) + game.scorePile(2);
        game.step(game.nextDealId);
        assertEquals(owed, game.getRules().getSlotValue(0));
        assertEquals(0, game.getRules().getSlotValue(1));
        assertEquals(8, table.getSlotCount(0));
        // After the new deal seat 0 has eight cards again, and the mask 2 means seat 1 moves
        // first.
        assertEquals(2, game.getActiveMask());

        TableRig.playOut(game, 5000);
        int best = 0;
        for (int p = 0; p < 3; p++)
            best = Math.max(best, game.getRules().getSlotValue(p));
        // The play-out must stop with the top score at or above getHandSize().
        assertTrue(best >= game.getHandSize());
        for (int p = 0; p < 3; p++)
            assertEquals(game.getRules().getSlotValue(p) == best, (game.getResult() & (1 << p)) != 0);
    }

    @Test
    public void blockedDealScoresOnlyTheLowestHand() {
        final CrazyEights game = newGame(3);
        final SlotMap table = game.cardTable;
        // Seat 0 keeps one card that matches neither suit nor rank of the up card, and the draw pile is empty.
        final SlotMap.SlotNode up = table.slots[16];
        // The up card is parked in slot 5 while seat 0's hand and the draw pile are emptied onto
        // slot 16. It is then put back on top.
        table.relocateElement(up, 5);
        for (int slot : new int[]{0, 17})
            while (!table.isSlotEmpty(slot))
                table.relocateElement(table.slots[slot], 16);
        table.relocateElement(up, 16);
        // The scan walks down under the up card to the first card that matches neither its suit
        // nor its rank and does not have rank order 7.
        SlotMap.SlotNode kept = up.prev;
        while (CardUtils.getSuit(kept) == CardUtils.getSuit(up) || CardUtils.getRankOrder(kept, 1) == CardUtils.getRankOrder(up, 1)
                || CardUtils.getRankOrder(kept, 1) == 7)
            kept = kept.prev;
        table.relocateElement(kept, 0);
        game.setDirty(false);
        assertEquals(1, game.getHistory().size);
        assertEquals(game.nextDealId, game.getHistory().first());
        final int others = game.scorePile(1) + game.scorePile(2), own = game.scorePile(0);
        game.step(game.nextDealId);
        // On a blocked deal seat 0 scores the other hands minus its own. For example, others worth
        // 40 and its own worth 5 give 35, while seats 1 and 2 score nothing.
        assertEquals(others - own, game.getRules().getSlotValue(0));
        assertEquals(0, game.getRules().getSlotValue(1) + game.getRules().getSlotValue(2));
    }

    @Test
    public void randomAndShuffledMoveAisPlayLegally() {
        TableRig.assertAisPlayLegally(newGame(2), 0, 1);
    }
}
