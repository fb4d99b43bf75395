/*
 * Plays Zanzibar through its encoded moves: rolls by dice values, locks, the mark move that ends a
 * turn and the next-deal move that settles a round. The active seat is read from the lowest set
 * bit of the active mask, and chip counts from the rules' slot values. The tests follow rounds, a
 * tied roll-off and a whole game among AIs.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.search.MoveSelector;

public class ZanzibarGameTest {

    private final ZanzibarGame.ZanzibarProfile profile = new ZanzibarGame.ZanzibarProfile(DiceTestKit.registry());

    /**
     * Index of the lowest bit set in the active mask; for example, mask 4 gives seat 2.
     */
    private static int seat(ZanzibarGame g) {
        return Integer.numberOfTrailingZeros(g.getActiveMask());
    }

    @Test
    public void bestCombinationPaysTheWorstUntilItsChipsAreGone() {
        ZanzibarGame g = new ZanzibarGame(profile.createRunOfSize(2));
        // With two seats, 1 - a is the other one.
        int a = seat(g), b = 1 - a;
        assertEquals("21 chips dealt, the richest starts", 11, g.getRules().getSlotValue(a));
        assertEquals(10, g.getRules().getSlotValue(b));
        // 216 is 6^3, every outcome of three dice, offered for the first roll.
        assertEquals(216, g.getHistory().size);

        g.step(g.rollAction.getIndexed(4, 2, 1));
        // After a roll, locking die 0 is on offer, but the opener marks at once instead.
        assertTrue(g.containsPending(g.lockAction.setLocked(0, true)));
        g.step(g.markIndex);
        assertEquals("the opener's one roll sets the limit", b, seat(g));
        g.step(g.rollAction.getIndexed(3, 3, 2));
        assertEquals("the last roll marks at once", g.nextDealIndex, g.getHistory().first());
        g.step(g.nextDealIndex);
        // 11 - 10 leaves 1 chip for a, and 10 + 10 gives b 20.
        assertEquals("4-2-1 pays 10 chips", 1, g.getRules().getSlotValue(a));
        assertEquals(20, g.getRules().getSlotValue(b));
        assertEquals("the loser opens", b, seat(g));

        // Now a's 1-1-1 beats b's 3-3-2, so a pays its last chip; left with none, a is the seat
        // whose bit getResult returns.
        g.step(g.rollAction.getIndexed(3, 3, 2));
        g.step(g.markIndex);
        g.step(g.rollAction.getIndexed(1, 1, 1));
        g.step(g.nextDealIndex);
        assertEquals(1 << a, g.getResult());
    }

    @Test
    public void roundEndedByAnEarlyMarkLeavesTheLowestOnlyTheSettlement() {
        ZanzibarGame g = new ZanzibarGame(profile.createRunOfSize(2));
        g.step(g.rollAction.getIndexed(3, 3, 2));
        g.step(g.rollAction.getIndexed(6, 6, 6));
        g.step(g.markIndex);
        // The opener's two rolls are the limit; the other player stops after one.
        g.step(g.rollAction.getIndexed(3, 2, 2));
        g.step(g.markIndex);
        // Once both seats have marked, the next deal is the only move left.
        assertEquals(1, g.getHistory().size);
        assertEquals(g.nextDealIndex, g.getHistory().first());
    }

    @Test
    public void tiedRollOffIsRolledAgainByTheTiedPlayers() {
        GameSetup<ZanzibarGame.ZanzibarProfile> setup = profile.createRunOfSize(3);
        setup.options.putBoolean("auto.charge", false);
        ZanzibarGame g = new ZanzibarGame(setup);
        // Each of the three seats rolls once, and the two 2-1-1 rolls tie; those seats roll again,
        // tie on 6-1-1, and then 2 against 3 settles it.
        g.step(g.rollAction.getIndexed(5, 1, 1));
        g.step(g.rollAction.getIndexed(2, 1, 1));
        g.step(g.rollAction.getIndexed(2, 1, 1));
        assertEquals(1, seat(g));
        g.step(g.rollAction.getIndexed(6, 1, 1));
        g.step(g.rollAction.getIndexed(6, 1, 1));
        assertEquals("the 5 lost the first roll-off", 1, seat(g));
        g.step(g.rollAction.getIndexed(2, 1, 1));
        g.step(g.rollAction.getIndexed(3, 1, 1));
        assertEquals(g.nextDealIndex, g.getHistory().first());
        g.step(g.nextDealIndex);
        assertEquals("the lowest die opens the pot phase", 1, seat(g));
        assertEquals(1, g.onFinish());
    }

    @Test
    public void aisPlayAWholeGame() {
        ZanzibarGame g = new ZanzibarGame(profile.createRunOfSize(3));
        // Seats 0 and 2 play at level 1 and seat 1 at level 0; the move cap of 5000 makes the test
        // fail rather than run forever.
        MoveSelector[] ai = {(MoveSelector) profile.createHelper(1, g, 0), (MoveSelector) profile.createHelper(0, g, 1),
            (MoveSelector) profile.createHelper(1, g, 2)};
        DiceTestKit.playOut(g, ai, 5000);
        // The winner's seat is the lowest bit of the result and, as in the first test, it holds no
        // chips.
        assertEquals(0, g.getRules().getSlotValue(Integer.numberOfTrailingZeros(g.getResult())));
    }
}
