/*
 * Tests Klondike: the deal layout, a win on the last foundation card, a loss when the stock runs
 * out, and the undo penalty. Games come from deal(n), which puts a deal number into the setup
 * options before the game is built, so the same number gives the same layout. The end-game tests
 * use the Cards helpers to rearrange cards directly, then make a single rules step and check the
 * result and the score slot.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.UndoHistory;

public class KlondikeTest {

    private final Klondike.KlondikeSettings settings = new Klondike.KlondikeSettings(Cards.registry());

    /**
     * The "deal" option has to be in the setup before the constructor runs, because the same
     * number gives the same layout.
     */
    private Klondike deal(int number) {
        GameSetup<Klondike.KlondikeSettings> setup = settings.createRunOfSize(1);
        setup.options.putInteger("deal", number);
        return new Klondike(setup);
    }

    @Test
    public void newDealLaysSevenPilesWithTheirLastCardUp() {
        Klondike g = deal(1234);
        assertEquals(52, Cards.ids(g).size());
        // Of the 52 cards, 1+2+...+7 = 28 go to the tableau, so 24 stay face down in slot 0.
        assertEquals(24, g.cardTable.getSlotCount(0));
        assertEquals(0, Cards.faceUp(g, 0));
        for (int j = 0; j < 7; j++) {
            int pile = Klondike.TABLEAU_PILES[j];
            assertEquals(j + 1, g.cardTable.getSlotCount(pile));
            assertEquals(1, Cards.faceUp(g, pile));
            assertTrue(CardUtils.isFaceUp(g.cardTable.slots[pile]));
        }
        // Turning the stock is among the pending moves right after the deal.
        assertTrue(g.containsPending(g.stockPile));
        // The same deal number lays the same cards.
        assertEquals(g.cardTable.slots[12].index, deal(1234).cardTable.slots[12].index);
        // Thoughtful deals every tableau card face up.
        settings.getPrefs().putBoolean("thoughtfull", true);
        assertEquals(7, Cards.faceUp(deal(1234), Klondike.TABLEAU_PILES[6]));
    }

    @Test
    public void lastCardToFoundationWinsWithItsPoints() {
        Klondike g = deal(1);
        // Holds back the king of suit 3. Every other card, 51 in all, goes onto its suit's
        // foundation in rank order from 0.
        SlotMap.SlotNode king = Cards.card(g, 3, 12);
        for (int suit = 0; suit < 4; suit++)
            for (int rank = 0; rank < 13; rank++)
                if (suit != 3 || rank != 12)
                    Cards.put(g, Klondike.FOUNDATION_PILES[suit], true, Cards.card(g, suit, rank));
        Cards.put(g, Klondike.TABLEAU_PILES[6], true, king);

        // Moving the held-back king to its foundation completes all four foundations. The score
        // slot then holds 10 and all its flags are set.
        g.step(Cards.move(g, king, Klondike.FOUNDATION_PILES[3]));
        assertEquals(1, g.getResult());
        assertEquals(10, g.getRules().getSlotValue(0));
        assertTrue(g.getRules().getSlot(0).allSet());
    }

    @Test
    public void stockRunOutWithoutProgressEndsTheGame() {
        Klondike g = deal(1);
        // Only the five of clubs stays in the stock; the waste shows the five of hearts.
        Cards.gatherRest(g, 1);
        Cards.put(g, 0, false, Cards.card(g, 3, 4));
        Cards.put(g, 1, true, Cards.card(g, 1, 4));
        // Exactly one pending move remains. Stepping the stock here ends the game with result 0
        // and a score of 0.
        assertEquals(1, g.getHistory().size);

        g.step(g.stockPile);
        assertEquals(0, g.getResult());
        assertEquals(0, g.getRules().getSlotValue(0));
    }

    @Test
    public void undoCostsAHundredPoints() {
        Klondike g = deal(1);
        // The score starts at 150, so the undo penalty leaves 150 - 100 = 50.
        g.getRules().setSlot(0, 150, false);
        UndoHistory<Klondike.KlondikeSettings> undo = new UndoHistory<>(g);
        // Records the state before the stock step, so undo() restores both the 24-card stock and
        // the score minus the penalty.
        undo.record();
        g.step(g.stockPile);
        undo.undo();
        assertEquals(50, g.getRules().getSlotValue(0));
        assertEquals(24, g.cardTable.getSlotCount(0));
    }
}
