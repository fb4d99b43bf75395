/*
 * Tests the two-player memory game: a new board holds six face-down pairs, and a miss passes the
 * turn so the other player can find every pair and win. flip() encodes a card turn with the
 * selector and checks that it is pending before stepping. partner() finds the other cell showing
 * the same card index.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;

/** Cells 0-11 make the 3x4 board; slot 56 holds the cards left out. */
public class MemoryGameTest {

    /**
     * A run of size 2 seats two players, which the masks 0b01 and 0b10 refer to.
     */
    private final MemoryGame g = new MemoryGame(new MemoryGame.MemoryDef(Cards.registry()).createRunOfSize(2));

    private void flip(SlotMap.SlotNode card) {
        int m = g.selector.encode(card, 1);
        assertTrue(g.containsPending(m));
        g.step(m);
    }

    private SlotMap.SlotNode partner(int cell) {
        // Looks through cells 0-11 for another card with the same index. With six pairs, each card
        // has exactly one.
        for (int i = 0; i < 12; i++)
            if (i != cell && g.cardTable.slots[i] != null && g.cardTable.slots[i].index == g.cardTable.slots[cell].index)
                return g.cardTable.slots[i];
        throw new AssertionError("no partner for cell " + cell);
    }

    @Test
    public void newBoardHoldsSixHiddenPairs() {
        assertEquals(32, Cards.ids(g).size());
        for (int cell = 0; cell < 12; cell++) {
            assertTrue(CardUtils.isFaceDown(g.cardTable.slots[cell]));
            partner(cell);
        }
        // Slot 56 holds the 52 cards that are not on the board.
        assertEquals(52, g.cardTable.getSlotCount(56));
        assertEquals(12, g.getHistory().size);
    }

    @Test
    public void missPassesTheTurnAndTheBestFinderWins() {
        // Picks cell 1 as the miss, or cell 2 when cell 1 is the partner of cell 0.
        SlotMap.SlotNode first = g.cardTable.slots[0], miss = g.cardTable.slots[partner(0) == g.cardTable.slots[1] ? 2 : 1];
        flip(first);
        flip(miss);
        // After the miss, the active mask moves to the second player and only the check-turn move
        // is pending.
        assertEquals(0b10, g.getActiveMask());
        assertEquals(1, g.getHistory().size);
        // The check-turn step turns both missed cards face down again.
        g.step(g.checkTurn);
        assertTrue(CardUtils.isFaceDown(first) && CardUtils.isFaceDown(miss));

        // The second player now turns up every pair in order and keeps the turn after each hit.
        // This ends with result 0b10 and scores of 0 and 6.
        for (int cell = 0; cell < 12; cell++)
            if (g.cardTable.slots[cell] != null) {
                flip(g.cardTable.slots[cell]);
                flip(partner(cell));
                g.step(g.checkTurn);
            }
        assertEquals(0b10, g.getResult());
        assertEquals(0, g.getRules().getSlotValue(0));
        assertEquals(6, g.getRules().getSlotValue(1));
    }
}
