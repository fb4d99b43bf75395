/*
 * Tests Nain Jaune with three players: the deal and pot ante, the end of the game when a player
 * falls below fifteen tokens, settling each deal and starting the next one, and AI legality.
 * SLOTS_LOW[p] holds player p's hand and SLOTS_HIGH[p] their tokens. Slots 18-22 are the five
 * pots, and the score slots mirror the token counts.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import org.junit.Test;
import org.welvidex.backgammon.model.SlotMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welvidex.games.NainJaune.*;

public class NainJauneTest {

    private static NainJaune newGame() {
        return new NainJaune(new NainJauneInfo(Cards.registry()).createRunOfSize(3));
    }

    @Test
    public void newDealGivesFifteenCardsEachAndFillsTheFivePots() {
        final NainJaune game = newGame();
        final SlotMap table = game.cardTable;
        for (int p = 0; p < 3; p++) {
            // Each player starts with 120 tokens and antes 1 + 2 + 3 + 4 + 5 = 15 of them into the
            // pots, leaving 105.
            assertEquals(15, table.getSlotCount(SLOTS_LOW[p]));
            assertEquals(120 - 15, table.getSlotCount(SLOTS_HIGH[p]));
        }
        // 3 × 15 = 45 cards are dealt, and 7 more wait in slot 17, which makes 52.
        assertEquals(7, table.getSlotCount(17));
        for (int pot = 0; pot < 5; pot++)
            assertEquals(3 * (pot + 1), table.getSlotCount(18 + pot));
        // An empty table lets the first player lay any card of its hand.
        assertEquals(1, game.getActiveMask());
        // On an empty table, each of the 15 cards in the first player's hand is a legal move.
        assertEquals(15, game.getHistory().size);
    }

    @Test
    public void gameEndsWhenAPlayerFallsUnderFifteenTokensAndTheRichestWins() {
        // A fixed seed makes the deal and the 2000-step playout repeat exactly.
        MathUtils.random.setSeed(1); // a fixed deal
        final NainJaune game = newGame();
        TableRig.playOut(game, 2000);
        int best = 0, poorest = Integer.MAX_VALUE;
        for (int p = 0; p < 3; p++) {
            final int tokens = game.cardTable.getSlotCount(SLOTS_HIGH[p]);
            assertEquals(tokens, game.getRules().getSlotValue(p));
            best = Math.max(best, tokens);
            poorest = Math.min(poorest, tokens);
        }
        assertTrue(poorest < 15);
        for (int p = 0; p < 3; p++)
            assertEquals(game.getRules().getSlotValue(p) == best, (game.getResult() & (1 << p)) != 0);
    }

    @Test
    public void dealIsSettledAfterEveryPaymentSoACollectorBackOverFifteenPlaysOn() {
        final NainJaune game = newGame();
        final SlotMap table = game.cardTable;
        // Empties player 0's hand into slot 16 and cuts the other two hands to 2 cards each.
        // Player 0's tokens drop to 14 by handing the rest to player 1.
        while (!table.isSlotEmpty(SLOTS_LOW[0]))
            table.relocateElement(table.slots[SLOTS_LOW[0]], 16);
        for (int p = 1; p < 3; p++)
            while (table.getSlotCount(SLOTS_LOW[p]) > 2)
                table.relocateElement(table.slots[SLOTS_LOW[p]], 17);
        while (table.getSlotCount(SLOTS_HIGH[0]) > 14)
            table.relocateElement(table.slots[SLOTS_HIGH[0]], SLOTS_HIGH[1]);
        game.setDirty(false);
        assertEquals(game.nextDealId, game.getHistory().first());
        // Player 0 collects the values of the cards left in the other two hands, on top of their
        // 14 tokens.
        final int collected = 14 + game.getPileValue(1) + game.getPileValue(2);
        game.step(game.nextDealId);
        assertEquals(-1, game.getResult());
        // The collected total puts player 0 back at 15 or more, so the game goes on (result -1).
        assertEquals(collected, game.getRules().getSlotValue(0));
        // The next deal's ante: 1 to 5 tokens into the five pots.
        assertEquals(collected - 15, table.getSlotCount(SLOTS_HIGH[0]));
        assertEquals(15, table.getSlotCount(SLOTS_LOW[0]));
        assertEquals(2, game.getActiveMask());
    }

    @Test
    public void nainJauneAiPlaysLegallyAtEachLevel() {
        final NainJaune game = newGame();
        // One step is made first, so the AIs are checked in the middle of a deal.
        game.step(game.getHistory().first());
        TableRig.assertAisPlayLegally(game, 0, 1, 2);
    }
}
