/*
 * Tests the game of the goose, where each die result is chosen as a move before the piece moves.
 * roll() picks die 1 and die 2 through golf.getIndexed, and then steps the single move that
 * carries the piece along its whole path. square() reads the square of player p's piece, element p
 * on the table. One test follows scripted rolls through bridges, geese, landing on a piece, the
 * opening rule and the bounce from 63, and the other lets three random AIs play a whole game.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.search.MoveSelector;

public class GooseAiTest {

    private final GooseAi.GooseDefinition def = new GooseAi.GooseDefinition(DiceTestKit.registry(), DiceTestKit.bundle());

    private static void roll(GooseAi g, int d1, int d2) {
        g.step(g.golf.getIndexed(0, d1));
        g.step(g.golf.getIndexed(1, d2));
        assertEquals("one move for the whole path", 1, g.getHistory().size);
        g.step(g.getHistory().first());
    }

    private static int square(GooseAi g, int player) {
        return g.cardTable.slotOf(g.cardTable.getElement(player).key);
    }

    @Test
    public void rolledDiceMoveThePieceAlongBridgesGeeseAndBounces() {
        GooseAi g = new GooseAi(def.createRunOfSize(2));
        // Before any roll, two dice with six results each give 12 pending moves.
        assertEquals("both dice offer six results", 12, g.getHistory().size);
        roll(g, 1, 5);
        assertEquals("6 is the bridge to 12", 12, square(g, 0));
        assertEquals(2, g.getActiveMask());
        roll(g, 6, 6);
        assertEquals(12, square(g, 1));
        assertEquals("the piece landed on goes to the mover's start", 0, square(g, 0));
        roll(g, 4, 5);
        assertEquals("opening 5 and 4 goes to 53", 53, square(g, 0));
        roll(g, 3, 3);
        assertEquals("18 is a goose: the 6 is counted again", 24, square(g, 1));

        // Piece 0 is placed on square 60, and setDirty(false) is called before the next roll.
        g.cardTable.relocateElement(g.cardTable.getElement(0), 60);
        g.setDirty(false);
        roll(g, 3, 4);
        // 60 + 7 = 67, which is 4 past 63, so the piece bounces back to 63 - 4 = 59.
        assertEquals("67 bounces back from 63", 59, square(g, 0));
        roll(g, 1, 1);
        roll(g, 2, 2);
        assertEquals(1, g.getResult());
    }

    @Test
    public void randomAisPlayAWholeGame() {
        GooseAi g = new GooseAi(def.createRunOfSize(3));
        MoveSelector[] ai = new MoveSelector[3];
        for (int s = 0; s < 3; s++)
            ai[s] = (MoveSelector) def.createHelper(0, g, s);
        DiceTestKit.playOut(g, ai, 20000);
        // The game must end drawn with result 0, or the piece at the head of square 63 must belong
        // to the seat whose bit is in the result.
        assertTrue(g.getResult() == 0 || g.cardTable.getSlotHead(63).index == Integer.numberOfTrailingZeros(g.getResult()));
    }
}
