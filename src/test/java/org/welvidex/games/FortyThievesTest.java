/*
 * Tests Forty Thieves deals with the Cards helpers, which place chosen cards face up or down on
 * slots and build the move that carries a card to a slot. It checks what each variant deals. It
 * also checks that a game is won only when the last card leaves the columns, and that a last stock
 * card with no build ends the game at zero.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.SlotMap;

/** Slot 0 is the stock, 1 the waste, 2-9 the foundations (stackColumns) and 10-22 the row columns. */
public class FortyThievesTest {

    private final FortyThieves.FortyThievesDef settings = new FortyThieves.FortyThievesDef(Cards.registry());

    private FortyThieves deal(int variant) {
        GameSetup<FortyThieves.FortyThievesDef> setup = settings.createRunOfSize(1);
        // The variant option must be set before the game is built from the setup.
        setup.options.putInteger("variant", variant);
        return new FortyThieves(setup);
    }

    /** Card i of the two decks: suit (i / 13) % 4, rank i % 13. */
    private static SlotMap.SlotNode card(FortyThieves g, int i) {
        return g.cardTable.getElement(i);
    }

    @Test
    public void eachVariantDealsBothDecks() {
        FortyThieves g = deal(8);
        assertEquals(104, g.cardTable.getElementCount());
        assertEquals(104, Cards.ids(g).size());
        // Ten columns of four face-up cards plus 64 in the stock make 104.
        assertEquals(64, g.cardTable.getSlotCount(0));
        for (int c = 0; c < 10; c++)
            assertEquals(4, Cards.faceUp(g, FortyThieves.rowColumns[c]));
        assertTrue(g.containsPending(g.stockIndex));

        // Lucas: the eight aces start on the foundations and thirteen columns get three cards.
        g = deal(1);
        assertEquals(104, Cards.ids(g).size());
        for (int f = 0; f < 8; f++)
            assertEquals(0, CardUtils.getIndex(g.cardTable.slots[FortyThieves.stackColumns[f]]));
        for (int c = 0; c < 13; c++)
            assertEquals(3, g.cardTable.getSlotCount(FortyThieves.rowColumns[c]));
        // 104 cards minus 8 aces on the foundations and 13 × 3 in the columns leave 57 in the
        // stock.
        assertEquals(104 - 8 - 39, g.cardTable.getSlotCount(0));
    }

    @Test
    public void lastCardToFoundationWinsOnlyWhenEveryColumnIsClear() {
        for (int variant : new int[] {0, 1}) {
            FortyThieves g = deal(variant);
            for (int i = 0; i < 104; i++)
                if (i != 12 && i != 25)
                    Cards.put(g, FortyThieves.stackColumns[(i / 13) % 4 + 4 * (i / 52)], true, card(g, i));
            Cards.put(g, FortyThieves.rowColumns[0], true, card(g, 12));
            Cards.put(g, FortyThieves.rowColumns[g.getColumnCount() - 1], true, card(g, 25));

            g.step(Cards.move(g, card(g, 12), FortyThieves.stackColumns[0]));
            // With one card still in a column the game is unfinished, which the result -1 shows.
            assertEquals(-1, g.getResult());
            g.time = 100;
            g.step(Cards.move(g, card(g, 25), FortyThieves.stackColumns[1]));
            assertEquals(1, g.getResult());
            assertEquals(20 + 7000, g.getRules().getSlotValue(0));
            // The win is checked with result 1, score 20 + 7000 and every bit of slot 0 set.
            assertTrue(g.getRules().getSlot(0).allSet());
        }
    }

    @Test
    public void lastStockCardWithoutBuildsEndsTheGame() {
        FortyThieves g = deal(0);
        // Fives top the ten columns; the waste shows a nine and the last stock card is a nine.
        Cards.gatherRest(g, 1);
        // Card indexes with i % 13 == 4 are the eight rank-4 cards, and they go on columns 0 to 7.
        for (int i = 0, c = 0; i < 104; i++)
            if (i % 13 == 4)
                Cards.put(g, FortyThieves.rowColumns[c++], true, card(g, i));
        // Cards 8, 21, 34 and 47 are the rank-8 cards of suits 0 to 3. Two go on columns 8 and 9,
        // one on the waste and one face down as the stock card.
        Cards.put(g, FortyThieves.rowColumns[8], true, card(g, 8));
        Cards.put(g, FortyThieves.rowColumns[9], true, card(g, 21));
        Cards.put(g, 1, true, card(g, 34));
        Cards.put(g, 0, false, card(g, 47));
        // Nothing builds, so turning the stock is the only move, and after it the game ends at 0
        // with score 0.
        assertEquals(1, g.getHistory().size);

        g.step(g.stockIndex);
        assertEquals(0, g.getResult());
        assertEquals(0, g.getRules().getSlotValue(0));
    }
}
