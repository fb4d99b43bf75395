/*
 * Tests pyramid solitaire with one player. Both the solvable and the random deal fill the 28 cells
 * face up and leave 24 cards in the stock, with a starting score of 500. Each ending gathers the
 * rest of the deck into one slot and puts the named cards in place, then checks one rule. The
 * rules checked are that clearing the last pair wins, that a covered card finds no partner, and
 * that turning the last stock card without a pair ends the game lost.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.SlotMap;

/** Slot 0 is the stock, 1 the waste, 2 the removed cards and 3-30 the pyramid cells. */
public class PyramidSolitaireTest {

    private final PyramidSolitaire.PyramidSettings settings = new PyramidSolitaire.PyramidSettings(Cards.registry());

    private PyramidSolitaire deal(boolean solvable) {
        GameSetup<PyramidSolitaire.PyramidSettings> setup = settings.createRunOfSize(1);
        setup.options.putBoolean("solvable", solvable);
        return new PyramidSolitaire(setup);
    }

    @Test
    public void newDealFillsThePyramid() {
        for (boolean solvable : new boolean[] {true, false}) {
            PyramidSolitaire g = deal(solvable);
            assertEquals(52, Cards.ids(g).size());
            for (int cell = 3; cell < 31; cell++)
                assertEquals(1, Cards.faceUp(g, cell));
            assertEquals(24, g.cardTable.getSlotCount(0));
            assertTrue(g.cardTable.isSlotEmpty(1) && g.cardTable.isSlotEmpty(2));
            assertEquals(500, g.getRules().getSlotValue(0));
            assertTrue(g.containsPending(g.stockIndex));
        }
    }

    @Test
    public void lastPairClearsTheTableAndWins() {
        PyramidSolitaire g = deal(true);
        // These are suit 0 at rank index 5 and suit 1 at rank index 6.
        SlotMap.SlotNode six = Cards.card(g, 0, 5), seven = Cards.card(g, 1, 6);
        Cards.gatherRest(g, 2);
        Cards.put(g, 3, true, six);
        Cards.put(g, 0, true, seven);
        // findSlotWithRank gives the move pairing this card with an open partner, or -1 when there
        // is none.
        int pair = g.findSlotWithRank(six.key);
        assertTrue(g.pairs.hasValue(pair));

        g.step(pair);
        assertEquals(1, g.getResult());
        // Removing the final pair raises the score from 500 to 520.
        assertEquals(520, g.getRules().getSlotValue(0));
        assertTrue(g.getRules().getSlot(0).allSet());
    }

    @Test
    public void coveredCardsDoNotPair() {
        PyramidSolitaire g = deal(true);
        SlotMap.SlotNode six = Cards.card(g, 0, 5), seven = Cards.card(g, 1, 6);
        Cards.gatherRest(g, 2);
        Cards.put(g, 3, true, six);
        // Cell 4 is in the second row and covers cell 3, the apex. With the seven there, the six
        // under it cannot pair. Moving the seven to the waste (slot 1) uncovers the six and gives
        // a pair.
        Cards.put(g, 4, true, seven);
        assertEquals(-1, g.findSlotWithRank(six.key));
        Cards.put(g, 1, true, seven);
        assertTrue(g.findSlotWithRank(six.key) != -1);
    }

    @Test
    public void lastStockCardWithoutPairEndsTheGame() {
        PyramidSolitaire g = deal(true);
        Cards.gatherRest(g, 1);
        Cards.put(g, 3, true, Cards.card(g, 0, 1));
        Cards.put(g, 1, true, Cards.card(g, 1, 1));
        Cards.put(g, 0, true, Cards.card(g, 2, 1));
        // Cell 3, the waste and the stock each hold a card of rank index 1, so no pair exists.
        // Only the stock move is offered.
        assertEquals(1, g.getHistory().size);

        g.step(g.stockIndex);
        assertEquals(0, g.getResult());
        // Ending without a pair leaves the score at its starting 500.
        assertEquals(500, g.getRules().getSlotValue(0));
    }
}
