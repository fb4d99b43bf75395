/*
 * Checks peg solitaire on a 9x9 grid of cells numbered row * 9 + column, with slot 81 holding the
 * pegs off the board. It covers the English opening with its four jumps into the centre, a jump
 * that removes the jumped peg, a win with one peg left and a loss on a stuck board. board() sets
 * an exact layout before each ending is played.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PegSolitaireGameTest {

    private final PegSolitaireGame.PegSolitaireInfo info = new PegSolitaireGame.PegSolitaireInfo(TileTestKit.registry(19));

    /** Takes every peg off, then puts pegs on the given cells (row * 9 + column) and lists the jumps. */
    private static PegSolitaireGame board(PegSolitaireGame game, int... cells) {
        // The loop moves element i, not the peg in cell i, so all 81 pegs end up in slot 81
        // wherever they stood.
        for (int i = 0; i < 81; i++)
            game.cardTable.relocateElement(game.cardTable.getElement(i), 81);
        for (int cell : cells)
            game.cardTable.relocateElement(game.cardTable.slots[81], cell);
        game.setDirty(false);
        return game;
    }

    @Test
    public void englishBoardOpensWithFourJumpsIntoTheCentre() {
        PegSolitaireGame game = new PegSolitaireGame(info.createRunOfSize(1));
        assertEquals(0, game.getBoardType());
        // 81 - 32 = 49 pegs stay off the board, leaving the 32 pegs of the English board with
        // centre cell 30 (row 3, column 3) empty.
        assertEquals(81 - 32, game.cardTable.getSlotCount(81));
        assertTrue(game.cardTable.isSlotEmpty(30));
        assertEquals(4, game.getHistory().size);
        int jump = game.getHistory().first();
        assertEquals(30, game.rules.getTarget(jump));
        // The jumped cell lies midway between start and target. A jump from 12 (row 1, column 3)
        // to 30 removes the peg at (12 + 30) / 2 = 21.
        int jumped = (game.rules.getPileIndex(jump) + 30) / 2;
        game.step(jump);
        assertTrue(game.cardTable.isSlotEmpty(jumped));
        assertEquals(81 - 31, game.cardTable.getSlotCount(81));
    }

    @Test
    public void onePegLeftWinsAndAStuckBoardLoses() {
        // Pegs at 29 and 30 allow one jump, which leaves a single peg and a result of 1.
        PegSolitaireGame game = board(new PegSolitaireGame(info.createRunOfSize(1)), 29, 30);
        game.advance(3f);
        game.step(game.getHistory().first());
        assertEquals(1, game.getResult());
        assertEquals(3000, game.getRules().getSlotValue(0));
        assertTrue(game.getRules().getSlot(0).allSet());

        // The extra peg at cell 3 (row 0, column 3) is not next to either other peg, so after the
        // one jump two pegs remain with no move, and the result is 0.
        game = board(new PegSolitaireGame(info.createRunOfSize(1)), 29, 30, 3);
        game.step(game.getHistory().first());
        assertEquals(0, game.getResult());
    }
}
