package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.search.MoveSelector;
import org.welvidex.search.TimeBoundedTask;

public class NeutronTest {

    private static final NeutronGame.NeutronSetup setup = new NeutronGame.NeutronSetup(Cards.registry());


    /** Side 0's middle piece slid from (2,0) to (4,2): the neutron on (2,2) sees row 0 free. */
    private static NeutronGame homeRowOpen() {
        NeutronGame game = new NeutronGame(setup.createRunOfSize(2));
        game.step(Boards.find(game, game.index(2, 0), game.index(4, 2)));
        return game;
    }

    @Test
    public void newGameSlidesSideZerosPiecesThenTheNeutron() {
        NeutronGame game = new NeutronGame(setup.createRunOfSize(2));
        // Two slides for each corner piece, three for each of the other three.
        assertEquals(13, game.getHistory().size);
        game = homeRowOpen();
        // Side 1 now moves the neutron: up to row 0, down to (2,3), and along the six free lines.
        assertEquals(2, game.getActiveMask());
        assertTrue(game.hasFlag());
        assertEquals(8, game.getHistory().size);
    }

    @Test
    public void theNeutronOnARowWinsForThatRowsOwner() {
        NeutronGame game = homeRowOpen();
        game.step(Boards.find(game, game.index(2, 2), game.index(2, 0)));
        assertEquals(1, game.getResult());
    }

    @Test
    public void searchKeepsTheNeutronOffTheOpponentsRowAndRandomPlaysAListedMove() {
        for (int level = 1; level < 5; level++) {
            NeutronGame game = homeRowOpen();
            TimeBoundedTask search = (TimeBoundedTask) setup.createHelper(level, game, 1);
            search.advance();
            int move = search.getResult();
            assertTrue(game.getHistory().contains(move));
            assertNotEquals("level " + level, 0, game.row(game.rules.getTarget(move)));
            // Then the same side slides one of its pieces.
            game.step(move);
            search.advance();
            assertTrue(game.getHistory().contains(search.getResult()));
        }
        NeutronGame game = homeRowOpen();
        assertTrue(game.getHistory().contains(((MoveSelector) setup.createHelper(0, game, 1)).pickMove(0)));
    }
}
