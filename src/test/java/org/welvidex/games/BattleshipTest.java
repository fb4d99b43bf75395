/*
 * JUnit tests of two-player Battleship. Both seats end their placing in turn, then fire at the
 * other seat's board until every ship cell is hit. The tests check whose turn follows a hit or a
 * miss, who wins, and that the AI levels fire at listed cells.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.IntArray;

import org.junit.Test;
import org.welvidex.search.MoveSelector;

public class BattleshipTest {

    private static final Battleship.BattleshipInfo info = new Battleship.BattleshipInfo(Cards.registry());

    /** Both seats end their placing in turn; seat 0 fires first. */
    private static Battleship firing() {
        Battleship game = new Battleship(info.createRunOfSize(2));
        // placing.getAt(seat) ends that seat's placing; seat 0 must go first, as the opening test
        // checks.
        game.step(game.placing.getAt(0));
        game.step(game.placing.getAt(1));
        return game;
    }

    @Test
    public void seatsPlaceInTurnThenFireAtEveryCellOfTheOtherBoard() {
        Battleship game = new Battleship(info.createRunOfSize(2));
        assertTrue(game.isPlacing());
        assertTrue(game.containsPending(game.placing.getAt(0)));
        assertFalse(game.containsPending(game.placing.getAt(1)));
        game = firing();
        assertTrue(game.isSetupComplete());
        IntArray moves = game.getHistory();
        assertEquals(100, moves.size);
        // All 100 opening shots of seat 0 target board 1.
        for (int i = 0; i < moves.size; i++) assertEquals(1, Battleship.getBoardIndex(game.rules.getTarget(moves.get(i))));
    }

    @Test
    public void aHitKeepsTheTurnAMissPassesItAndTheLastHitWins() {
        Battleship game = firing();
        for (int seat = 0; seat < 2; seat++) {
            // Seat 0 searches board 1 from cell 100 and seat 1 searches board 0 from cell 0,
            // stopping at the first cell without a ship.
            int miss = 100 - seat * 100;
            while (game.hasShipAt(miss)) miss++;
            game.step(Boards.find(game, 200 + seat, miss));
            // A miss hands the turn over: mask 2 after seat 0 misses, mask 1 after seat 1 misses.
            assertEquals(2 - seat, game.getActiveMask());
        }
        for (int slot = 100; slot < 200 && !game.isFinished(); slot++) {
            if (game.hasShipAt(slot)) {
                game.step(Boards.find(game, 200, slot));
                // A hit keeps the turn on seat 0 (mask 1) until the last ship cell ends the game
                // and clears the mask.
                assertEquals(game.isFinished() ? 0 : 1, game.getActiveMask());
            }
        }
        assertEquals(1, game.getResult());
    }

    @Test
    public void aiEndsItsPlacingThenFiresNextToAHit() {
        Battleship game = new Battleship(info.createRunOfSize(2));
        MoveSelector[] ais = new MoveSelector[3];
        for (int level = 0; level < 3; level++) ais[level] = (MoveSelector) info.createHelper(level, game, 0);
        assertEquals(game.placing.getAt(0), ais[0].pickMove(0));
        game.step(game.placing.getAt(0));
        game.step(game.placing.getAt(1));
        int hit = 100;
        while (!game.hasShipAt(hit)) hit++;
        game.step(Boards.find(game, 200, hit));
        // The level without noise fires next to the hit; the others at some listed cell.
        int target = game.rules.getTarget(ais[2].pickMove(0));
        // Cells run ten to a row, so the Manhattan distance is 1 for an adjacent cell; a hit on
        // 123 allows 113, 122, 124 or 133.
        assertEquals(1, Math.abs(target % 10 - hit % 10) + Math.abs(target / 10 - hit / 10));
        for (int level = 0; level < 2; level++) assertTrue(game.getHistory().contains(ais[level].pickMove(0)));
    }
}
