/*
 * Tests dominoes through one DominoRules whose "variant" preference is set before each game is
 * built. Because JUnit makes a new instance per test, each test gets its own rules. It covers the
 * deal and opening move, and shows that the AI helpers answer only on their turn and leave the
 * game state as it was. It also plays a three-player match for each variant to the end through
 * DiceTestKit.playOut.
 */
package org.welvidex.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.search.MoveSelector;

public class DominoTest {

    private final Domino.DominoRules rules = new Domino.DominoRules(TileTestKit.registry(11));

    private Domino newGame(int variant, int players) {
        // The preference is set before createRunOfSize, so the run is built with the chosen
        // variant.
        rules.putPrefValue("variant", variant);
        return new Domino(rules.createRunOfSize(players));
    }

    @Test
    public void dealGivesEachHandItsTilesAndOpensWithAnyTileOfTheStarter() {
        Domino game = newGame(1, 2);
        // 28 tiles in all, with 7 in each of the two hands.
        assertEquals(28, game.cardTable.getElementCount());
        assertEquals(7, game.cardTable.getSlotCount(Domino.playerSlotBase));
        assertEquals(7, game.cardTable.getSlotCount(Domino.playerSlotBase + 1));
        // The active mask has one bit per seat, so its trailing-zero count is the starter's seat.
        int starter = Integer.numberOfTrailingZeros(game.getActiveMask());
        // Seven pending moves, one per tile in the starter's hand, so any tile can open.
        assertEquals(7, game.getHistory().size);
        int move = game.getHistory().first();
        game.step(move);
        assertEquals(1, game.cardTable.getSlotCount(Domino.stockSlot));
        assertEquals(6, game.cardTable.getSlotCount(Domino.playerSlotBase + starter));
        // The turn passes to the other seat's bit.
        assertEquals(1 << (1 - starter), game.getActiveMask());
    }

    @Test
    public void aiPicksAPendingMoveOnItsTurnAndLeavesTheGameAsItWas() {
        Domino game = newGame(2, 2);
        int seat = Integer.numberOfTrailingZeros(game.getActiveMask());
        game.step(game.getHistory().first());
        int[] before = game.saveState(null);
        for (int level = 0; level < 2; level++) {
            // At both levels the helper for the seat not to move returns -1, and the helper for
            // the seat to move returns a pending move.
            assertEquals(-1, ((MoveSelector) rules.createHelper(level, game, seat)).pickMove(0));
            assertTrue(game.containsPending(((MoveSelector) rules.createHelper(level, game, 1 - seat)).pickMove(0)));
        }
        int[] after = game.saveState(null);
        // Equal saved states before and after show that pickMove leaves no trace in the game.
        assertArrayEquals(before, after);
    }

    @Test
    public void matchEndsWhenAScoreReachesTheTargetAndTheBestScoreWins() {
        for (int variant = 0; variant < 3; variant++) {
            Domino game = newGame(variant, 3);
            DiceTestKit.playOut(game, new MoveSelector[]{(MoveSelector) rules.createHelper(1, game, 0),
                    (MoveSelector) rules.createHelper(0, game, 1), (MoveSelector) rules.createHelper(1, game, 2)}, 5000);
            // The result is a seat bit mask. Its trailing-zero count gives the winner, whose score
            // must reach 61, or 200 in variant 2.
            int best = game.scores.getSlotValue(Integer.numberOfTrailingZeros(game.getResult()));
            assertTrue(best >= (variant == 2 ? 200 : 61));
            assertEquals(game.scores.findBestSlot(true), game.getResult());
        }
    }
}
