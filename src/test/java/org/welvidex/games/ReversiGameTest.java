/*
 * Tests two-seat reversi on squares numbered x + y * 8. It covers the four opening placements, a
 * move that flips a disc and updates both scores, a forced pass, a game ended by wiping out one
 * colour, and the AI's opening-book answer and search. play() checks that each listed square is
 * among the offered moves before stepping it, so an illegal square fails there with its number.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.IntArray;

import org.junit.Test;
import org.welvidex.search.TimeBoundedTask;

public class ReversiGameTest {

    private static final ReversiGame.GameInfo info = new ReversiGame.GameInfo(Cards.registry());

    /** Plays discs on the given squares (x + y * 8) in turn. */
    private static ReversiGame play(int... squares) {
        ReversiGame game = new ReversiGame(info.createRunOfSize(2));
        for (int square : squares) {
            assertTrue("square " + square + " not offered", game.getHistory().contains(placement(game, square)));
            game.step(placement(game, square));
        }
        return game;
    }

    private static int placement(ReversiGame game, int square) {
        // A placement move is encoded from the element at slot 64 and the target square.
        return game.rules.getIndexed(game.cardTable.slots[64], square, false);
    }

    private static int[] targets(ReversiGame game) {
        IntArray moves = game.getHistory();
        int[] squares = new int[moves.size];
        for (int i = 0; i < moves.size; i++) squares[i] = game.rules.getTarget(moves.get(i));
        java.util.Arrays.sort(squares);
        return squares;
    }

    @Test
    public void newGameOffersFourPlacementsAndAMoveFlips() {
        // The four squares are (4,2), (5,3), (2,4) and (3,5).
        assertEquals("[20, 29, 34, 43]", java.util.Arrays.toString(targets(play())));
        ReversiGame game = play(29);
        // Playing square 29, at (5,3), turns the disc on 28, at (4,3), to colour 0. That gives 4
        // discs against 1.
        assertEquals(0, ReversiGame.colorIndexOf(game.cardTable.slots[28]));
        assertEquals(4, game.getRules().getSlotValue(0));
        assertEquals(1, game.getRules().getSlotValue(1));
        // Mask 2 means seat 1 is on turn.
        assertEquals(2, game.getActiveMask());
    }

    @Test
    public void aSideWithoutPlacementPassesAndAWipeOutEndsTheGame() {
        ReversiGame game = play(20, 21, 22, 14, 34, 23, 7, 5);
        // After these eight placements, seat 0 is on turn again but has no square to play, so the
        // pass is its only move. Stepping the pass hands the turn to seat 1.
        assertEquals(1, game.getHistory().size);
        assertEquals(game.passIndex, game.getHistory().first());
        game.step(game.passIndex);
        assertEquals(2, game.getActiveMask());

        game = play(20, 19, 10, 13, 12, 21, 34, 11, 14);
        // After nine placements, seat 1 has no discs left, and result 1 gives the game to seat 0.
        assertEquals(1, game.getResult());
        assertEquals(0, game.getRules().getSlotValue(1));
    }

    @Test
    public void aiFollowsTheOpeningBookThenSearches() {
        // f5 d6 c3 d3 (the tiger line, here mirrored): the book answers c4.
        ReversiGame game = play(29, 19, 42, 43);
        TimeBoundedTask ai = (TimeBoundedTask) info.createHelper(1, game, 0);
        ai.advance();
        assertEquals(placement(game, 34), ai.getResult());

        game = play(20, 19, 10, 13, 12, 21);
        ai = (TimeBoundedTask) info.createHelper(1, game, 0);
        ai.advance();
        // Past the book, only legality is checked, since the move search finds can vary.
        assertTrue(game.getHistory().contains(ai.getResult()));
    }
}
