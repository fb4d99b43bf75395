/*
 * Tests two-player squares (dots and boxes) on board type 0, which has 12 boxes. It covers the
 * opening edge list, a closed box that scores and keeps the turn, a full game whose box counts
 * decide the result, and the search helper. At every level the helper must take a box with three
 * sides drawn. placer.encode turns a position and a boolean into an edge move.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.search.TimeBoundedTask;

public class SquaresTest {

    private static final SquaresGame.SquaresSettings settings = new SquaresGame.SquaresSettings(Cards.registry());

    @Test
    public void newGameOffersEveryInnerEdgeAndAClosedBoxScoresAndPlaysAgain() {
        // Board type 0 has 4 rows of 3 boxes: 4 * 2 edges between columns, 3 * 3 between rows.
        SquaresGame game = new SquaresGame(settings.createRunOfSize(2));
        assertEquals(17, game.getHistory().size);
        game.step(game.placer.encode(0, 0, true));
        // Drawing the first edge passes the turn to seat 1, mask 2.
        assertEquals(2, game.getActiveMask());
        // The board's border counts as drawn, so the corner box closes with its second edge.
        game.step(game.placer.encode(0, 0, false));
        // Seat 1 closes the corner box, scores 1 and keeps the turn.
        assertEquals(1, game.getRules().getSlotValue(1));
        assertEquals(1, game.getVerticalEdge(0, 0));
        assertEquals(2, game.getActiveMask());
        // Two edges have been drawn: 17 - 2 = 15.
        assertEquals(15, game.getHistory().size);
    }

    @Test
    public void theGameEndsWhenEveryBoxIsTakenAndTheMostBoxesWin() {
        SquaresGame game = new SquaresGame(settings.createRunOfSize(2));
        while (!game.isFinished()) game.step(game.getHistory().first());
        int boxes0 = game.getRules().getSlotValue(0), boxes1 = game.getRules().getSlotValue(1);
        assertEquals(12, boxes0 + boxes1);
        // Result 0 is a tie, 1 means seat 0 took more boxes, and 2 means seat 1 did.
        assertEquals(boxes0 == boxes1 ? 0 : boxes0 > boxes1 ? 1 : 2, game.getResult());
    }

    @Test
    public void searchTakesAThreeSidedBoxAndOtherwisePlaysAListedEdge() {
        SquaresGame game = new SquaresGame(settings.createRunOfSize(2));
        TimeBoundedTask search = (TimeBoundedTask) settings.createHelper(0, game, 0);
        search.advance();
        // On the open board, only legality is checked.
        assertTrue(game.getHistory().contains(search.getResult()));
        game.step(game.placer.encode(0, 0, true));
        // After the first edge, the corner box has three sides drawn, so the helpers at levels 0-2
        // for seat 1 must all close it.
        for (int level = 0; level < 3; level++) {
            search = (TimeBoundedTask) settings.createHelper(level, game, 1);
            search.advance();
            assertEquals(game.placer.encode(0, 0, false), search.getResult());
        }
    }
}
