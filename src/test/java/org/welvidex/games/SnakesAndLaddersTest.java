/*
 * Tests two-player snakes and ladders. roll() steps the chosen die face and then the single move
 * it leaves, and square() finds the slot holding a player's piece. The scripted game checks a
 * ladder, a six that gives another roll, a snake, and a last roll that overshoots and stops on
 * square 99. The random AIs then play a game through to a winner.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.search.MoveSelector;

public class SnakesAndLaddersTest {

    private final SnakesAndLadders.SnakesAndLaddersDef def =
        new SnakesAndLadders.SnakesAndLaddersDef(DiceTestKit.registry(), DiceTestKit.bundle());

    private static void roll(SnakesAndLadders g, int die) {
        g.step(g.playerMoves.getIndexed(0, die));
        assertEquals(1, g.getHistory().size);
        g.step(g.getHistory().first());
    }

    private static int square(SnakesAndLadders g, int player) {
        return g.cardTable.slotOf(g.cardTable.getElement(player).key);
    }

    @Test
    public void laddersClimbSnakesSlideAndTheLastSquareWins() {
        SnakesAndLadders g = new SnakesAndLadders(def.createRunOfSize(2));
        assertEquals(6, g.getHistory().size);
        roll(g, 4);
        assertEquals("ladder 4 -> 24", 24, square(g, 0));
        assertEquals(2, g.getActiveMask());
        roll(g, 6);
        roll(g, 3);
        // Seat 1 moves 6 + 3 = 9 and then climbs to 28.
        assertEquals("a 6 rolls again", 9 + 19, square(g, 1));
        roll(g, 6);
        // Seat 0 moves from 24 by 6 to 30, then slides to 13.
        assertEquals("snake 30 -> 13", 13, square(g, 0));
        roll(g, 2);

        // Seat 1's piece is placed on 97 directly. A 5 would reach 102, but the piece stops at 99,
        // and result 2 is seat 1's bit.
        g.cardTable.relocateElement(g.cardTable.getElement(1), 97);
        g.setDirty(false);
        roll(g, 5);
        assertEquals("a roll past the end stops on the last square", 99, square(g, 1));
        assertEquals(2, g.getResult());
    }

    @Test
    public void randomAisPlayAWholeGame() {
        SnakesAndLadders g = new SnakesAndLadders(def.createRunOfSize(2));
        MoveSelector[] ai = {(MoveSelector) def.createHelper(0, g, 0), (MoveSelector) def.createHelper(0, g, 1)};
        DiceTestKit.playOut(g, ai, 20000);
        // numberOfTrailingZeros turns the winner bit into a seat index.
        assertTrue(square(g, Integer.numberOfTrailingZeros(g.getResult())) == 99);
    }
}
