/*
 * Tests Nine Men's Morris: placing pieces, mills and removals, the two-piece loss and the
 * three-each draw, and the search levels finding a winning mill. place() puts pieces down in turn
 * from hand slots 24 and 25, while endgame() places all 18 elements directly. Removed pieces go to
 * slot 26 for side 0 and slot 27 for side 1. Boards.find gives the pending move from one slot to
 * another.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.search.TimeBoundedTask;

public class NineMensMorrisTest {

    private static final NineMensMorrisGame.NineMensMorrisConfig config = new NineMensMorrisGame.NineMensMorrisConfig(Cards.registry());


    private static NineMensMorrisGame place(int... points) {
        NineMensMorrisGame game = new NineMensMorrisGame(config.createRunOfSize(2));
        // Side 0 (active mask 1) places from slot 24, and side 1 from slot 25.
        for (int p : points) game.step(Boards.find(game, game.getActiveMask() == 1 ? 24 : 25, p));
        return game;
    }

    /**
     * No piece in hand; side 0 keeps 0, 1, 14 and 21 (five taken, slot 26), side 1 keeps 3, 4 and
     * 13 (six taken, slot 27). Element 2k is side 0's piece k, 2k + 1 side 1's.
     */
    private static NineMensMorrisGame endgame() {
        NineMensMorrisGame game = new NineMensMorrisGame(config.createRunOfSize(2));
        int[] points = {0, 3, 1, 4, 14, 13, 21};
        for (int e = 0; e < 18; e++)
            game.cardTable.relocateElement(game.cardTable.getElement(e), e < points.length ? points[e] : 26 + (e & 1));
        game.setDirty(false);
        return game;
    }

    @Test
    public void newGamePlacesOnAnyPointAndAMillRemovesAPiece() {
        // On an empty board, each of the 24 points is a legal placement.
        assertEquals(24, place().getHistory().size);
        // Side 0 fills points 0, 1 and 2 while side 1 takes 9 and 10, which closes a mill for side
        // 0.
        NineMensMorrisGame game = place(0, 9, 1, 10, 2);
        // The mill keeps the turn for the removal of piece 9 or 10.
        assertEquals(1, game.getActiveMask());
        assertEquals(2, game.getHistory().size);
        // Removing the piece on 9 to slot 27 passes the turn to side 1.
        game.step(Boards.find(game, 9, 27));
        assertEquals(2, game.getActiveMask());
        assertEquals(1, game.cardTable.getSlotCount(27));
    }

    @Test
    public void twoPiecesLeftLosesAndThreeEachDraws() {
        NineMensMorrisGame game = endgame();
        // Moving the piece on 14 to 2 closes the mill 0-1-2. Taking the piece on 4 then leaves
        // side 1 with two pieces, which gives result 1.
        game.step(Boards.find(game, 14, 2));
        game.step(Boards.find(game, 4, 27));
        assertEquals(1, game.getResult());
        game = endgame();
        // Element 6, side 0's piece on 21, is removed, leaving three pieces each. Any next move
        // then draws.
        game.cardTable.relocateElement(game.cardTable.getElement(6), 26);
        game.setDirty(false);
        game.step(game.getHistory().first());
        assertEquals(0, game.getResult());
    }

    @Test
    public void searchesCloseTheWinningMill() {
        // Levels 3 and 4 run the same search, only deeper.
        for (int level = 0; level < 3; level++) {
            NineMensMorrisGame game = endgame();
            TimeBoundedTask search = (TimeBoundedTask) config.createHelper(level, game, 0);
            search.advance();
            // Every level must choose the move from 14 to 2 that closes the winning mill.
            assertEquals("level " + level, Boards.find(game, 14, 2), search.getResult());
        }
    }
}
