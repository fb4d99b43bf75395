/*
 * Tests poker solitaire with one player. A fresh deal keeps all 52 cards in the stock with only
 * the top one shown, and it offers one placement of that card per cell. play() lays GRID's first
 * 24 cards straight into cells 0-23, puts the last card on the stock and steps it into cell 24. It
 * then checks the hand rank of each of the ten lines. The options are written into the GameSetup
 * before the game is built from it, and they decide between classic and American scoring and a win
 * or a loss.
 */
package org.welvidex.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.SlotMap;

/** Cells 0-24 are the 5x5 grid in row order and slot 25 is the stock. */
public class PokerSolitaireTest {

    private final PokerSolitaire.PokerSettings settings = new PokerSolitaire.PokerSettings(Cards.registry());

    /** Suit and rank index of the 25 cells: rows royal flush, straight flush, four, full house, flush. */
    private static final int[][] GRID = {
            {0, 0}, {0, 12}, {0, 11}, {0, 10}, {0, 9},
            {1, 8}, {1, 7}, {1, 6}, {1, 5}, {1, 4},
            {2, 3}, {3, 3}, {1, 3}, {0, 3}, {2, 1},
            {2, 2}, {3, 2}, {1, 2}, {3, 1}, {1, 1},
            {2, 12}, {2, 8}, {2, 6}, {2, 4}, {2, 10}};

    @Test
    public void newDealLeavesTheGridToFill() {
        PokerSolitaire g = new PokerSolitaire(settings.createRunOfSize(1));
        assertEquals(52, Cards.ids(g).size());
        assertEquals(52, g.cardTable.getSlotCount(25));
        assertEquals(1, Cards.faceUp(g, 25));
        for (int cell = 0; cell < 25; cell++)
            assertEquals(g.findCard(g.cardTable.slots[25].key, cell), g.getHistory().get(cell));
    }

    /** Fills the grid but its last cell, then places the stock card there. */
    private PokerSolitaire play(boolean american, boolean shuffle) {
        GameSetup<PokerSolitaire.PokerSettings> setup = settings.createRunOfSize(1);
        setup.options.putBoolean("american.scoring", american);
        setup.options.putBoolean("shuffle", shuffle);
        PokerSolitaire g = new PokerSolitaire(setup);
        for (int cell = 0; cell < 24; cell++)
            Cards.put(g, cell, true, Cards.card(g, GRID[cell][0], GRID[cell][1]));
        SlotMap.SlotNode last = Cards.card(g, GRID[24][0], GRID[24][1]);
        Cards.put(g, 25, true, last);
        // With cell 24 still empty, the result is -1.
        assertEquals(-1, g.getResult());
        g.step(Cards.move(g, last, 24));
        int[] rows = new int[10];
        for (int l = 0; l < 10; l++)
            rows[l] = g.rankLine(l);
        // Entries 0-4 are the five rows, ranked 9 down to 5 as GRID lays them out. Entries 5-9 are
        // columns 0-4. Columns 2 and 4 each hold two cards of one rank index (6 and 1), giving
        // rank 1; the other columns rank 0.
        assertArrayEquals(new int[] {9, 8, 7, 6, 5, 0, 0, 1, 0, 1}, rows);
        assertTrue(g.getRules().getSlot(0).allSet());
        return g;
    }

    @Test
    public void classicScoreBelowTheShuffleTargetLoses() {
        PokerSolitaire g = play(false, true);
        // Classic points here are royal flush 30, straight flush 30, four of a kind 16, full house
        // 10, flush 5 and 1 per pair, for 92 in all. With shuffle on, 92 gives a result of 0.
        assertEquals(30 + 30 + 16 + 10 + 5 + 1 + 1, g.getRules().getSlotValue(0));
        assertEquals(0, g.getResult());
    }

    @Test
    public void americanScoreAboveTheTargetWins() {
        PokerSolitaire g = play(true, false);
        // American points are 100, 75, 50, 25 and 20 for the five row hands and 2 per pair, for
        // 274 in all. With shuffle off, this total wins.
        assertEquals(100 + 75 + 50 + 25 + 20 + 2 + 2, g.getRules().getSlotValue(0));
        assertEquals(1, g.getResult());
    }
}
