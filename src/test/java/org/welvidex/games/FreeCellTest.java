/*
 * Tests FreeCell on the fixed deal 11982. The constructor builds it, and JUnit creates a new
 * instance for each test, so every test starts from that deal. The Cards helpers stage cards by
 * suit and rank and build moves. Tests cover the deal, a three-card run moved through the free
 * cells in one step, a win on the last king, and a loss when the cells are full and nothing
 * builds.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.SlotMap;

/** Slots 0-3 are the free cells, 4-7 the foundations (cellColumns) and 8-15 the columns. */
public class FreeCellTest {

    private final FreeCell g;

    public FreeCellTest() {
        GameSetup<FreeCell.FreeCellDef> setup = new FreeCell.FreeCellDef(Cards.registry()).createRunOfSize(1);
        setup.options.putInteger("deal", 11982);
        g = new FreeCell(setup);
    }

    @Test
    public void newDealFillsEightColumns() {
        assertEquals(52, Cards.ids(g).size());
        for (int i = 0; i < 8; i++)
            assertEquals(i < 4 ? 7 : 6, g.cardTable.getSlotCount(FreeCell.foundationColumns[i]));
        // A new deal starts with a score of 500.
        assertEquals(500, g.getRules().getSlotValue(0));
        assertTrue(g.hasPending());
    }

    @Test
    public void runMovesThroughTheFreeCellsInOneMove() {
        SlotMap.SlotNode nine = Cards.card(g, 0, 8), eight = Cards.card(g, 1, 7), seven = Cards.card(g, 3, 6);
        Cards.put(g, 9, true, Cards.card(g, 1, 9));
        Cards.put(g, 8, true, nine, eight, seven);
        int column8 = g.cardTable.getSlotCount(8);

        // One move carries the nine together with the eight and seven on it. Afterwards column 8
        // is three cards shorter and the cells are empty again.
        g.step(Cards.move(g, nine, 9));
        assertEquals(column8 - 3, g.cardTable.getSlotCount(8));
        // slots[] gives the top card, and prev walks down, so the run lies seven over eight over
        // nine on column 9.
        assertEquals(seven, g.cardTable.slots[9]);
        assertEquals(eight, seven.prev);
        assertEquals(nine, eight.prev);
        for (int cell : FreeCell.stockColumns)
            assertTrue(g.cardTable.isSlotEmpty(cell));
    }

    @Test
    public void lastCardToFoundationWins() {
        SlotMap.SlotNode king = Cards.card(g, 3, 12);
        for (int suit = 0; suit < 4; suit++)
            for (int rank = 0; rank < 13; rank++)
                if (suit != 3 || rank != 12)
                    Cards.put(g, FreeCell.cellColumns[suit], true, Cards.card(g, suit, rank));
        Cards.put(g, 8, true, king);

        g.step(Cards.move(g, king, FreeCell.cellColumns[3]));
        assertEquals(1, g.getResult());
        // The score rises from the starting 500 to 510.
        assertEquals(510, g.getRules().getSlotValue(0));
        assertTrue(g.getRules().getSlot(0).allSet());
    }

    @Test
    public void fullCellsAndNoBuildEndTheGame() {
        // Black twos to sevens top the columns and fill three cells; the seven of clubs takes the last cell.
        Cards.gatherRest(g, 8);
        // Columns 9 to 15 each get one card from the tail of column 8.
        for (int s = 9; s < 16; s++)
            Cards.put(g, s, true, g.cardTable.getSlotTail(8));
        // Ranks 1 to 6 of suit 0 and then of suit 3 are placed. The first three fill cells 0-2,
        // and the rest top columns 8 + (i - 3) % 8, so i = 3 lands on column 8 and i = 11 wraps
        // back to it.
        for (int i = 0; i < 12; i++)
            Cards.put(g, i < 3 ? i : 8 + (i - 3) % 8, true, Cards.card(g, i < 6 ? 0 : 3, 1 + i % 6));
        SlotMap.SlotNode seven = Cards.card(g, 3, 6);

        // The seven of suit 3 is the card placed for i = 11. Moving it fills the last cell and
        // leaves no build, so the result is 0 and the score falls to 499.
        g.step(Cards.move(g, seven, 3));
        assertEquals(0, g.getResult());
        assertEquals(499, g.getRules().getSlotValue(0));
    }
}
