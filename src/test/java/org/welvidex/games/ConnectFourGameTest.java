/*
 * Checks a two-player Connect Four game only through its list of pending moves, its result code
 * and its search helper. play() builds a fresh game and feeds it a column at a time, and drop()
 * turns a column into the move id for the side to move. The tests then read how many columns are
 * offered and the result code: 1 for player 0, 2 for player 1 and 0 for a full board. They also
 * check which move the level-1 search picks.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.welvidex.search.TimeBoundedTask;

public class ConnectFourGameTest {

    private static final ConnectFourGame.ConnectFourVariant variant = new ConnectFourGame.ConnectFourVariant(Cards.registry());

    private static int drop(ConnectFourGame game, int column) {
        // The move id depends on whose turn it is. getActiveMask() minus one is the index into
        // playerPieces, and rules.getIndexed pairs the top node of that slot with the column, so
        // the same column gives a different id for each side.
        return game.rules.getIndexed(game.cardTable.slots[ConnectFourGame.playerPieces[game.getActiveMask() - 1]], column);
    }

    /** Drops a piece in each given column in turn, starting with player 0. */
    private static ConnectFourGame play(int... columns) {
        ConnectFourGame game = new ConnectFourGame(variant.createRunOfSize(2));
        for (int column : columns) {
            // Checking the offer before stepping makes the test fail at the first column the game
            // refuses, rather than stepping an id that is not pending.
            assertTrue("column " + column + " not offered", game.getHistory().contains(drop(game, column)));
            game.step(drop(game, column));
        }
        return game;
    }

    @Test
    public void newGameOffersSevenColumnsAndAFullColumnCloses() {
        assertEquals(7, play().getHistory().size);
        // Six drops fill column 3, so it drops out of the list and six of the seven columns stay
        // on offer.
        assertEquals(6, play(3, 3, 3, 3, 3, 3).getHistory().size);
    }

    @Test
    public void fourInARowWinsAndAFullBoardDraws() {
        // Player 0 drops four times in column 0 while player 1 answers three times in column 1, so
        // the fourth drop completes a vertical line and the result is 1.
        assertEquals(1, play(0, 1, 0, 1, 0, 1, 0).getResult());
        // Player 1 fills columns 0 to 3 on the bottom row while player 0's drops in 6, 5, 6 and 4
        // make no line, so the result is 2.
        assertEquals(2, play(6, 0, 5, 1, 6, 2, 4, 3).getResult());
        // Diagonal from column 0 up to column 3.
        assertEquals(1, play(0, 1, 1, 2, 2, 3, 2, 3, 3, 6, 3).getResult());
        // These 41 drops (6+6+6+1+6+5+6+5 per column group) leave one empty cell at the top of
        // column 6 with no line of four, so the game must still be running.
        ConnectFourGame game = play(0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 4, 3, 3, 3, 3, 3, 3,
                4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6);
        assertFalse(game.isFinished());
        game.step(drop(game, 6));
        assertEquals(0, game.getResult());
    }

    @Test
    public void searchWinsBlocksAndPlaysALegalMove() {
        ConnectFourGame game = play(3, 3);
        // The helper for level 1 and seat 0 is a TimeBoundedTask; advance() runs the search and
        // getResult() returns the chosen move id.
        TimeBoundedTask ai = (TimeBoundedTask) variant.createHelper(1, game, 0);
        ai.advance();
        assertTrue(game.getHistory().contains(ai.getResult()));
        // Player 0 wins in column 3 before blocking player 1's column 6.
        game = play(0, 6, 1, 6, 2, 6);
        ai = (TimeBoundedTask) variant.createHelper(1, game, 0);
        ai.advance();
        // drop() builds the id for the side to move, which here is the searching seat, so it can
        // be compared with the search result directly.
        assertEquals(drop(game, 3), ai.getResult());
        // Player 1 blocks player 0's row in column 3.
        game = play(0, 6, 1, 6, 2);
        // After five drops seat 1 is to move, so the helper is built for seat 1.
        ai = (TimeBoundedTask) variant.createHelper(1, game, 1);
        ai.advance();
        assertEquals(drop(game, 3), ai.getResult());
    }
}
