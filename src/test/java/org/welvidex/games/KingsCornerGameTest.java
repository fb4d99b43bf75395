/*
 * Tests Kings Corner in three ways: the opening deal and the legality of every listed build, a
 * seeded playout to the score target, and that the AIs at levels 0 and 1 play legally. The deal
 * test reads each pending move's card and target through the rules and compares ranks and colours
 * against the table's slots.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.math.MathUtils;
import org.junit.Test;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welvidex.games.KingsCornerGame.*;

public class KingsCornerGameTest {

    private static KingsCornerGame newGame() {
        return new KingsCornerGame(new KingsCornerInfo(Cards.registry()).createRunOfSize(2));
    }

    @Test
    public void newDealGivesSevenCardsEachAndOnlyLegalBuilds() {
        final KingsCornerGame game = newGame();
        final SlotMap table = game.cardTable;
        // Each of the two corner hand slots starts with seven cards.
        assertEquals(7, table.getSlotCount(cornerSlots[0]));
        assertEquals(7, table.getSlotCount(cornerSlots[1]));
        for (int slot : edgeSlots)
            assertTrue(table.getSlotCount(slot) == 1 && CardUtils.isFaceUp(table.slots[slot]));
        assertEquals(34, table.getSlotCount(12));
        assertEquals(1, game.getActiveMask());
        // The history is the list of pending moves. Its last entry is the end-turn move, so the
        // loop below skips that entry.
        final IntArray moves = game.getHistory();
        assertEquals(game.endTurnMove, moves.peek());
        for (int i = 0; i < moves.size - 1; i++) {
            final SlotMap.SlotNode card = game.rules.getNodeData(moves.get(i));
            final SlotMap.SlotNode onto = table.slots[game.rules.getTarget(moves.get(i))];
            // An empty target is allowed exactly when it is a middle slot and the card has rank
            // order 12. An occupied target needs a card one rank higher and of the opposite
            // colour.
            if (onto == null)
                assertTrue(isMiddleSlot(game.rules.getTarget(moves.get(i))) == (CardUtils.getRankOrder(card, 1) == 12));
            else
                assertTrue(CardUtils.getRankOrder(onto, 1) == CardUtils.getRankOrder(card, 1) + 1 && CardUtils.isBlack(onto) != CardUtils.isBlack(card));
        }
    }

    @Test
    public void gameEndsAtTheScoreTargetWithTheLowestScoreWinning() {
        // Seeding the shared random generator fixes the deal, so the playout below repeats
        // identically on every run.
        MathUtils.random.setSeed(1); // a fixed deal
        final KingsCornerGame game = newGame();
        // Plays the game out within a cap of 3000 steps.
        TableRig.playOut(game, 3000);
        final int s0 = game.getRules().getSlotValue(0), s1 = game.getRules().getSlotValue(1);
        // At least one of the two scores must have reached the target.
        assertTrue(Math.max(s0, s1) >= game.scoreTarget());
        // A tie names no winner.
        assertEquals(s0 < s1 ? 1 : s1 < s0 ? 2 : 0, game.getResult());
    }

    @Test
    public void kingsCornerAiPlaysLegallyAtBothLevels() {
        TableRig.assertAisPlayLegally(newGame(), 0, 1);
    }
}
