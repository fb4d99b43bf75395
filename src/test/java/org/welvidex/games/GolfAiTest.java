/*
 * Tests golf solitaire with the Cards helpers. It checks the deal and its single opening move, and
 * a win by clearing the tableau with a bonus per card left in the stock. It also checks that
 * ace-on-king is allowed only in variant 2, and that an empty stock with no play ends the game.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.SlotMap;

/** GolfAi holds the rules of golf: slot 0 is the stock, 1 the target and 2-8 the tableau. */
public class GolfAiTest {

    private final GolfAi.GolfDefinition settings = new GolfAi.GolfDefinition(Cards.registry());

    private GolfAi deal(int variant) {
        GameSetup<GolfAi.GolfDefinition> setup = settings.createRunOfSize(1);
        setup.options.putInteger("variant", variant);
        return new GolfAi(setup);
    }

    @Test
    public void newDealLaysSevenPilesOfFive() {
        GolfAi g = deal(0);
        assertEquals(52, Cards.ids(g).size());
        for (int pile = 2; pile < 9; pile++)
            assertEquals(5, Cards.faceUp(g, pile));
        // Seven piles of five plus 17 in the stock make 52.
        assertEquals(17, g.cardTable.getSlotCount(0));
        // Only the stock plays onto the empty target.
        assertEquals(1, g.getHistory().size);
        // The single move is keyed to the top stock card.
        assertEquals(g.cardTable.slots[0].key, g.rules.getNode(g.getHistory().get(0)));
    }

    @Test
    public void clearingTheTableauWinsWithStockBonus() {
        GolfAi g = deal(2);
        SlotMap.SlotNode five = Cards.card(g, 0, 4);
        Cards.gatherRest(g, 1);
        // Three cards go back to the stock face down, so the stock bonus counts three.
        for (int i = 0; i < 3; i++)
            Cards.put(g, 0, false, g.cardTable.getSlotTail(1));
        Cards.put(g, 1, true, Cards.card(g, 1, 3));
        Cards.put(g, 2, true, five);

        g.step(Cards.move(g, five, 1));
        assertEquals(1, g.getResult());
        // The win gives 350 plus 5 per stock card, here 350 + 15 = 365.
        assertEquals(350 + 3 * 5, g.getRules().getSlotValue(0));
        assertTrue(g.getRules().getSlot(0).allSet());
    }

    @Test
    public void kingAndAceTurnTheCornerOnlyInTheCornerVariant() {
        for (int variant = 0; variant < 3; variant++) {
            GolfAi g = deal(variant);
            SlotMap.SlotNode ace = Cards.card(g, 0, 0);
            Cards.put(g, 1, true, Cards.card(g, 1, 12));
            Cards.put(g, 2, true, ace);
            // With a king on the target, findCard finds a move for the ace only in variant 2.
            assertEquals(variant == 2, g.findCard(ace.key, 1) != -1);
        }
    }

    @Test
    public void emptyStockWithoutPlayLoses() {
        GolfAi g = deal(0);
        Cards.gatherRest(g, 1);
        for (int pile = 2; pile < 9; pile++)
            Cards.put(g, pile, true, Cards.card(g, pile % 4, pile < 6 ? 0 : 2));
        Cards.put(g, 0, false, Cards.card(g, 2, 10));
        Cards.put(g, 1, true, Cards.card(g, 1, 7));

        g.step(Cards.move(g, g.cardTable.slots[0], 1));
        assertEquals(0, g.getResult());
        // After the stock card is turned no pile card can play, so the result is 0. The expected
        // score is (35 - 7) * 10 = 280, with seven of the thirty-five tableau cards still out.
        assertEquals((35 - 7) * 10, g.getRules().getSlotValue(0));
    }
}
