/*
 * Checks a three-seat crapette deal with a 78-card tarot deck: the opening layout and scores, the
 * first player's offered moves, a seeded play-out that ends with one winner, and the AI helpers
 * through TableRig. newGame builds each game from a Definition on the shared card registry and
 * dice test bundle, with a run sized to the given seat count. The winner's score is checked as 30
 * plus every card still on the tableau and foundation piles.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.math.MathUtils;
import org.junit.Test;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welvidex.games.NordiqueCrapetteGame.*;

public class NordiqueCrapetteGameTest {

    private static NordiqueCrapetteGame newGame(int players) {
        return new NordiqueCrapetteGame(new Definition(Cards.registry(), DiceTestKit.bundle()).createRunOfSize(players));
    }

    @Test
    public void newDealSharesTheTarotDeckAndShowsTheFirstPlayersCard() {
        final NordiqueCrapetteGame game = newGame(3);
        final SlotMap table = game.cardTable;
        assertEquals(78, table.getElementCount());
        for (int slot : wasteSlots)
            assertTrue(table.getSlotCount(slot) == 1 && CardUtils.isFaceUp(table.slots[slot]));
        assertEquals(25, table.getSlotCount(tableauSlots[0]));
        assertEquals(24, table.getSlotCount(tableauSlots[1]));
        assertEquals(24, table.getSlotCount(tableauSlots[2]));
        // An active mask of 1 has only bit 0 set, so seat 0 is on turn.
        assertEquals(1, game.getActiveMask());
        assertTrue(CardUtils.isFaceUp(table.slots[tableauSlots[0]]) && CardUtils.isFaceDown(table.slots[tableauSlots[1]]));
        // Each player's score counts the cards the others still hold.
        assertEquals(48, game.getRules().getSlotValue(0));
        assertEquals(49, game.getRules().getSlotValue(1));
        // The first player moves its own shown card or a waste card.
        final IntArray moves = game.getHistory();
        assertTrue(moves.size > 0);
        for (int i = 0; i < moves.size; i++) {
            // getPileIndex gives the slot a move takes its card from, so each offered move must
            // start at seat 0's tableau or at a waste slot.
            final int from = game.rules.getPileIndex(moves.get(i));
            assertTrue(from == tableauSlots[0] || isWasteIndex(from));
        }
    }

    @Test
    public void playerWhoEmptiesItsPilesWinsWithThirtyPoints() {
        MathUtils.random.setSeed(1); // a fixed deal
        final NordiqueCrapetteGame game = newGame(3);
        TableRig.playOut(game, 3000);
        // The result is a bit mask of winners. The lowest set bit names the seat, and the next
        // line checks that no other bit is set. For example, a result of 4 gives winner 2.
        final int winner = Integer.numberOfTrailingZeros(game.getResult());
        assertEquals(1 << winner, game.getResult());
        assertTrue(game.cardTable.isSlotEmpty(tableauSlots[winner]) && game.cardTable.isSlotEmpty(foundationSlots[winner]));
        int others = 0;
        for (int p = 0; p < 3; p++)
            others += game.cardTable.getSlotCount(tableauSlots[p]) + game.cardTable.getSlotCount(foundationSlots[p]);
        // The sum also covers the winner's own piles, but these are empty and add 0. If 20 cards
        // remain with the others, the winner scores 50.
        assertEquals(30 + others, game.getRules().getSlotValue(winner));
    }

    @Test
    public void searchAiPlaysLegallyOnlyOnItsTurn() {
        final NordiqueCrapetteGame game = newGame(2);
        TableRig.assertAisPlayLegally(game, 0);
        assertEquals(-1, TableRig.aiMove(game, 0, 1));
    }
}
