package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.CardUtils;

/** Cells 0-15 are the 4x4 grid (x + 4y); slot 16 + r holds the spare cards of rank r. */
public class KingPileGameTest {

    private final KingPileGame g = new KingPileGame(new KingPileGame.KingPileInfo(Cards.registry()).createRunOfSize(1));

    /** Clears the grid, then lays a card of the given rank on each cell (-1 leaves it empty). */
    private void lay(int... ranks) {
        for (int cell = 0; cell < 16; cell++)
            if (!g.cardTable.isSlotEmpty(cell))
                Cards.put(g, 16 + CardUtils.getIndex(g.cardTable.slots[cell]), false, g.cardTable.slots[cell]);
        for (int cell = 0; cell < 16; cell++)
            if (ranks[cell] >= 0)
                Cards.put(g, cell, true, g.cardTable.getSlotTail(16 + ranks[cell]));
    }

    @Test
    public void newGameStartsWithTwoLowCards() {
        assertEquals(208, g.cardTable.getElementCount());
        Cards.ids(g);
        int onGrid = 0;
        for (int cell = 0; cell < 16; cell++)
            if (!g.cardTable.isSlotEmpty(cell)) {
                onGrid++;
                assertTrue(CardUtils.getIndex(g.cardTable.slots[cell]) <= 1);
            }
        assertEquals(2, onGrid);
        for (int r = 0; r < 13; r++)
            assertEquals(r, CardUtils.getIndex(g.cardTable.slots[16 + r]));
        assertTrue(g.hasPending());
    }

    @Test
    public void twoQueensMergeIntoAKingAndWin() {
        lay(11, 11, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1);
        g.step(g.leftFoundation);
        assertEquals(1, g.getResult());
        assertEquals(12, CardUtils.getIndex(g.cardTable.slots[3]));
        assertEquals(24, g.getRules().getSlotValue(0));
    }

    @Test
    public void fullGridWithoutPairsEndsTheGame() {
        // After the slide the grid is a checkerboard of threes and fours, plus the new card (an ace or a two) on cell 0.
        lay(3, 2, 3, -1,
            3, 2, 3, 2,
            2, 3, 2, 3,
            3, 2, 3, 2);
        g.step(g.leftFoundation);
        for (int cell = 0; cell < 16; cell++)
            assertFalse(g.cardTable.isSlotEmpty(cell));
        assertEquals(0, g.getResult());
        assertEquals(0, g.getRules().getSlotValue(0));
    }
}
