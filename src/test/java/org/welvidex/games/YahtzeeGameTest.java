/*
 * Drives Yahtzee through the move encoders the game exposes: roll outcomes by dice values, a lock
 * by die and flag, and a mark by score line. After each step it checks the number of offered
 * moves, the dice, the locks and the scores. One test lets the level-0 strategy play two cards to
 * the end through DiceTestKit.playOut.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.search.MoveSelector;

public class YahtzeeGameTest {

    private final YahtzeeGame.GameInfo info = new YahtzeeGame.GameInfo(DiceTestKit.registry());

    @Test
    public void rollLockAndMarkScoreLinesAndASecondYahtzeeEarnsTheBonus() {
        YahtzeeGame g = new YahtzeeGame(info.createRunOfSize(1));
        assertEquals("only the first roll: 6^5 outcomes", 7776, g.getHistory().size);
        g.step(g.rollAction.getIndexed(5, 5, 5, 5, 5));
        assertEquals(5, g.getDie(4));
        g.step(g.lockAction.encode(0, true));
        assertEquals("5 locks, 6^4 rolls keeping die 0, 13 lines", 5 + 1296 + 13, g.getHistory().size);
        g.step(g.markAction.getAt(11));
        assertEquals(50, g.getScore(0, 11));
        assertEquals(-1, g.getDie(0));
        assertFalse(g.isLocked(0));

        g.step(g.rollAction.getIndexed(6, 6, 6, 6, 6));
        assertEquals(150, g.getScore(0, 11));
        g.step(g.markAction.getAt(12));
        assertEquals(30, g.getScore(0, 12));
        assertFalse(g.containsPending(g.markAction.getAt(12)));
    }

    @Test
    public void strategyPlaysTwoCardsToTheEndAndTheBestTotalWins() {
        YahtzeeGame g = new YahtzeeGame(info.createRunOfSize(2));
        MoveSelector[] ai = {(MoveSelector) info.createHelper(0, g, 0), (MoveSelector) info.createHelper(0, g, 1)};
        DiceTestKit.playOut(g, ai, 2000);
        int t0 = g.getRules().getSlotValue(0), t1 = g.getRules().getSlotValue(1);
        assertEquals(g.getScore(0, 17), t0);
        assertEquals(g.getScore(1, 17), t1);
        assertEquals(t0 == t1 ? 0 : t0 > t1 ? 1 : 2, g.getResult());
        assertTrue(t0 > 0 && t1 > 0);
    }

    @Test
    public void rerollingAllLockedYahtzeeDiceEarnsNoFurtherBonus() {
        YahtzeeGame g = new YahtzeeGame(info.createRunOfSize(1));
        g.step(g.rollAction.getIndexed(5, 5, 5, 5, 5));
        g.step(g.markAction.getAt(11));
        g.step(g.rollAction.getIndexed(6, 6, 6, 6, 6));
        assertEquals(150, g.getScore(0, 11));
        // Locking all five dice keeps the 6s of the bonus roll, so the next roll repeats the same
        // five of a kind; the score staying at 150 shows it is not counted again.
        for (int i = 0; i < 5; i++)
            g.step(g.lockAction.encode(i, true));
        g.step(g.rollAction.getIndexed(6, 6, 6, 6, 6));
        assertEquals(150, g.getScore(0, 11));
    }
}
