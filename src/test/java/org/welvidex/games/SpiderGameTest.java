/*
 * Tests spider solitaire with 104 cards, dealt in one, two or three suits. It covers the opening
 * deal, a win when the last full run reaches a foundation, and a loss when dealing the last stock
 * row leaves no move. card(i) relies on a one-suit game ordering its elements so that i % 13 is
 * the rank index. Endings are built by putting cards straight into slots before stepping a single
 * move.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.SlotMap;

/** Slot 0 is the stock, 1-8 the foundations and 9-18 the columns. */
public class SpiderGameTest {

    private final SpiderGame.SpiderSettings settings = new SpiderGame.SpiderSettings(Cards.registry());

    private SpiderGame deal(int suits) {
        GameSetup<SpiderGame.SpiderSettings> setup = settings.createRunOfSize(1);
        setup.options.putInteger("n.suits", suits);
        return new SpiderGame(setup);
    }

    /** Card i of a one-suit game: eight decks of one suit, in rank order. */
    private static SlotMap.SlotNode card(SpiderGame g, int i) {
        return g.cardTable.getElement(i);
    }

    @Test
    public void newDealLaysTenColumnsAndFortyInStock() {
        SpiderGame g = deal(1);
        // One suit gives 13 distinct cards, two give 26 and three give 52.
        assertEquals(13, Cards.ids(g).size());
        assertEquals(40, g.cardTable.getSlotCount(0));
        for (int c = 0; c < 10; c++) {
            // 4 × 7 + 6 × 6 = 64 cards on the columns, plus 40 in the stock, is 104.
            assertEquals(c < 4 ? 7 : 6, g.cardTable.getSlotCount(SpiderGame.columns[c]));
            assertEquals(1, Cards.faceUp(g, SpiderGame.columns[c]));
        }
        assertTrue(g.containsPending(g.restartKey));
        assertEquals(26, Cards.ids(deal(2)).size());
        assertEquals(52, Cards.ids(deal(3)).size());
    }

    @Test
    public void lastFullRunToFoundationWins() {
        SpiderGame g = deal(1);
        // Cards 13 to 103 form seven full runs, and i / 13 sends them to foundations 1 to 7.
        for (int i = 13; i < 104; i++)
            Cards.put(g, i / 13, true, card(g, i));
        // Ranks 12 down to 0 are stacked on slot 9, the first column, so card 12 lies at the
        // bottom and heads the run moved to foundation 8.
        for (int r = 12; r >= 0; r--)
            Cards.put(g, 9, true, card(g, r));

        g.step(Cards.move(g, card(g, 12), 8));
        assertEquals(1, g.getResult());
        // The win leaves the score at 600.
        assertEquals(600, g.getRules().getSlotValue(0));
        assertTrue(g.getRules().getSlot(0).allSet());
    }

    @Test
    public void dealOfLastRowWithoutBuildsEndsTheGame() {
        SpiderGame g = deal(1);
        // Fives and two queens top the columns; the last row holds eight twos and two nines.
        for (int pass = 0, row = 0, top = 0; pass < 2; pass++)
            for (int i = 0; i < 104; i++) {
                // Rank index 1 matches eight cards, plus cards 8 and 21, for ten "last" cards.
                // Rank index 4 matches eight, plus cards 11 and 24, for ten "shown" cards. That is
                // exactly one card per column for the stock row and one per column top.
                boolean last = i % 13 == 1 || i == 8 || i == 21, shown = i % 13 == 4 || i == 11 || i == 24;
                if (pass == 0 && !last && !shown)
                    Cards.put(g, SpiderGame.columns[row++ % 10], false, card(g, i));
                else if (pass == 1 && (last || shown))
                    Cards.put(g, last ? 0 : SpiderGame.columns[top++], shown, card(g, i));
            }
        // No build is possible, so only the deal from the stock is offered.
        assertEquals(1, g.getHistory().size);

        g.step(g.restartKey);
        assertEquals(0, g.getResult());
        // Losing leaves the score at its starting 500.
        assertEquals(500, g.getRules().getSlotValue(0));
    }
}
