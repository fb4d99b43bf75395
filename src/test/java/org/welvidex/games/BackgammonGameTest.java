/*
 * JUnit tests of two-player backgammon built with a match length option. They cover the opening
 * roll, which decides who starts, and the legality of moves under the dice. They also cover the
 * doubling cube's take and drop branches, bearing off to a backgammon win, and a whole match
 * between two AIs. One saved state is restored so both answers to the same double can be played
 * from the same position.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.search.MoveSelector;

public class BackgammonGameTest {

    private final BackgammonGame.BackgammonSettings settings = new BackgammonGame.BackgammonSettings(DiceTestKit.registry());

    private BackgammonGame newGame(int points) {
        GameSetup<BackgammonGame.BackgammonSettings> setup = settings.createRunOfSize(2);
        // n.points is the match length; the cube test uses 3 so that a dropped double does not end
        // the match.
        setup.options.putInteger("n.points", points);
        return new BackgammonGame(setup);
    }

    /** Plays the opening roll: player 0 rolls 5, player 1 rolls 3, so player 0 moves 5-3. */
    private static void openFiveThree(BackgammonGame g) {
        // Each opening roll is one step choosing a die value: the first call gives player 0 a 5,
        // the second gives player 1 a 3.
        g.step(g.dice.getIndexed(0, 5));
        g.step(g.dice.getIndexed(0, 3));
    }

    @Test
    public void newGameSetsUpCheckersAndOpeningRollDecidesWhoStarts() {
        BackgammonGame g = newGame(1);
        int[] counts = {2, 5, 3, 5};
        int[] points = {0, 11, 16, 18};
        for (int i = 0; i < 4; i++) {
            assertEquals(counts[i], g.cardTable.getSlotCount(points[i]));
            // The layout is mirrored: a count on point p is also found on point 23 - p, for
            // example 2 on both 0 and 23.
            assertEquals(counts[i], g.cardTable.getSlotCount(23 - points[i]));
        }
        assertEquals(6, g.getHistory().size);
        openFiveThree(g);
        assertEquals(1, g.getActiveMask());
        assertEquals(5, g.getDie(0));
        assertEquals(3, g.getDie(1));
        // 0 -> 3 and 16 -> 21 are open; 0 -> 5 lands on the opponent's point
        assertTrue(g.containsPending(g.rules.getIndexed(g.cardTable.getSlotHead(0), 3, false, 3)));
        assertTrue(g.containsPending(g.rules.getIndexed(g.cardTable.getSlotHead(16), 21, false, 5)));
        assertFalse(g.containsPending(g.rules.getIndexed(g.cardTable.getSlotHead(0), 5, false, 5)));

        MoveSelector ai = (MoveSelector) settings.createHelper(0, g, 0);
        int first = ai.pickMove(0);
        assertTrue(g.containsPending(first));
        g.step(first);
        g.step(ai.pickMove(0));
        // Two AI moves use both dice, so the active mask moves from 1 to 2.
        assertEquals("both dice played: the turn passes", 2, g.getActiveMask());
        assertEquals(0, g.getDie(0));
    }

    @Test
    public void doublingCubeIsOfferedTakenAndDropped() {
        BackgammonGame g = newGame(3);
        openFiveThree(g);
        // Plays player 0's two opening moves so that player 1 is on roll and may double.
        g.step(g.getHistory().first());
        g.step(g.getHistory().first());
        int dbl = g.cubeAction.getAt(g.cubeAction.doubleCube);
        assertEquals(2, g.getActiveMask());
        assertTrue(g.containsPending(dbl));
        g.step(dbl);
        assertEquals("the opponent answers", 1, g.getActiveMask());
        MoveSelector ai = (MoveSelector) settings.createHelper(0, g, 0);
        int answer = ai.pickMove(0);
        assertTrue(answer == g.cubeAction.getAt(g.cubeAction.takeCube) || answer == g.cubeAction.getAt(g.cubeAction.dropCube));
        // Saved before answering so that the drop branch can start again from the same position
        // after the take is tested.
        int[] saved = g.saveState(null);

        g.step(g.cubeAction.getAt(g.cubeAction.takeCube));
        assertEquals(2, g.getCubeValue());
        assertEquals(0, g.getCubeOwner());
        assertEquals("the doubler rolls and may not redouble", 2, g.getActiveMask());
        assertFalse(g.containsPending(dbl));

        // Restores the position where the double awaits an answer, undoing the take.
        g.loadState(saved, false, true, false);
        g.step(g.cubeAction.getAt(g.cubeAction.dropCube));
        assertEquals(2, g.getWinState());
        assertEquals(1, g.getHistory().size);
        g.step(g.nextDeal);
        // Player 1 scores 1, the cube value before the double.
        assertEquals("the dropper pays the cube before the double", 1, g.scores.getSlotValue(1));
        assertFalse(g.isFinished());
        assertEquals("a new deal starts with the opening roll", 2, g.cardTable.getSlotCount(0));
        assertTrue(g.isCubeOwned());
    }

    @Test
    public void bearingOffEndsTheMatchWithABackgammon() {
        BackgammonGame g = newGame(1);
        // The board values are set before the checkers are moved to match them.
        g.board.setValue(2, 0);
        g.board.setValue(0, 3);
        g.board.setValue(1, 5);
        for (int i = 0; i < 15; i++)
            g.cardTable.relocateElement(g.cardTable.findElementById(i), i == 0 ? 22 : i == 1 ? 20 : 24);
        g.setDirty(false);
        // Only the five bears off (from 20): the three may not bear off from 22 while 20 is
        // occupied, and 20 -> 23 is the opponent's point.
        assertEquals(1, g.getHistory().size);
        int five = g.rules.getIndexed(g.cardTable.getSlotHead(20), 24, false, 5);
        assertTrue(g.containsPending(five));
        g.step(five);
        assertEquals("a higher die bears off the farthest checker", 1, g.getHistory().size);
        // The one remaining move bears off the three from 22 with the higher die.
        g.step(g.getHistory().first());
        // The thirteen set there plus the two borne off make 15.
        assertEquals(15, g.cardTable.getSlotCount(24));
        assertEquals(g.nextDeal, g.getHistory().first());
        g.step(g.nextDeal);
        assertEquals("opponent checkers still in the winner's home", 3, g.scores.getSlotValue(0));
        assertEquals(1, g.getResult());
    }

    @Test
    public void aiPlaysAWholeMatch() {
        BackgammonGame g = newGame(1);
        MoveSelector[] ai = {(MoveSelector) settings.createHelper(0, g, 0), (MoveSelector) settings.createHelper(0, g, 1)};
        // Plays up to 5000 steps, with each seat's AI moving for it.
        DiceTestKit.playOut(g, ai, 5000);
        assertTrue(g.getResult() == 1 || g.getResult() == 2);
    }
}
