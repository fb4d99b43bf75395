/*
 * Checks the tic-tac-toe rules and its AI levels by playing cells through the public list of
 * offered moves. play maps each wanted cell to the offered move whose target is that cell, fails
 * if there is none, and steps it. The tests then read the number of offered moves, the active-seat
 * mask, the result code and the cell an AI level picks.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.IntArray;

import org.junit.Test;
import org.welvidex.search.MoveSelector;
import org.welvidex.search.TimeBoundedTask;

public class TicTacToeTest {

    private static final TicTacToe.TicTacToeProfile profile = new TicTacToe.TicTacToeProfile(Cards.registry());

    /** Plays the given cells in turn, starting with side 0. */
    private static TicTacToe play(int... cells) {
        TicTacToe game = new TicTacToe(profile.createRunOfSize(2));
        for (int cell : cells) {
            IntArray moves = game.getHistory();
            int found = -1;
            // Scans every offered move instead of stopping at the first match, so if two moves
            // shared a cell the later one would be stepped.
            for (int i = 0; i < moves.size; i++) {
                if (game.rules.getTarget(moves.get(i)) == cell) found = moves.get(i);
            }
            assertTrue("cell " + cell + " not offered", found != -1);
            game.step(found);
        }
        return game;
    }

    @Test
    public void newGameOffersEveryCell() {
        // Nine cells are offered at the start and one fewer after each play; mask 2 is bit 1, so
        // side 1 moves after side 0.
        assertEquals(9, play().getHistory().size);
        assertEquals(8, play(4).getHistory().size);
        assertEquals(2, play(4).getActiveMask());
    }

    @Test
    public void threeInARowWinsAndAFullBoardDraws() {
        // Result codes as checked here: 1 when side 0 wins, 2 when side 1 wins (diagonal 2-4-6), 0
        // when all nine cells fill without a row.
        assertEquals(1, play(0, 3, 1, 4, 2).getResult());
        assertEquals(2, play(0, 2, 1, 4, 8, 6).getResult());
        assertEquals(0, play(0, 1, 2, 4, 3, 5, 7, 6, 8).getResult());
    }

    @Test
    public void randomLevelPlaysAnOfferedCell() {
        TicTacToe game = play(4);
        // Level 0 is a MoveSelector: for seat 1, which is to move, it returns an offered move,
        // while for seat 0 it returns -1.
        MoveSelector random = (MoveSelector) profile.createHelper(0, game, 1);
        assertTrue(game.getHistory().contains(random.pickMove(0)));
        assertEquals(-1, ((MoveSelector) profile.createHelper(0, game, 0)).pickMove(0));
    }

    @Test
    public void searchTakesTheWinThenBlocks() {
        // Side 0 holds 6 and 7 and side 1 holds 3 and 4: side 0 wins at 8 rather than block 5.
        TicTacToe game = play(6, 3, 7, 4);
        // Level 2 is a timed search; advance must run before getResult is read.
        TimeBoundedTask ai = (TimeBoundedTask) profile.createHelper(2, game, 0);
        ai.advance();
        int move = ai.getResult();
        assertTrue(game.getHistory().contains(move));
        assertEquals(8, game.rules.getTarget(move));
        // Two plies deep, side 1 blocks side 0's row at 6.
        game = play(8, 4, 7);
        ai = (TimeBoundedTask) profile.createHelper(1, game, 1);
        ai.advance();
        assertEquals(6, game.rules.getTarget(ai.getResult()));
    }
}
