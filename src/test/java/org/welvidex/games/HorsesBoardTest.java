/*
 * Checks the horse race board game with a scripted sequence and with a full game between built-in
 * move selectors. The scripted test reads horse positions through the card table and moves horses
 * with the move helper. Where the test sets up a position, it places horses directly and then
 * calls setDirty(false) before the next scripted move.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.search.MoveSelector;

public class HorsesBoardTest {

    private final HorsesBoard.HorsesSettings settings = new HorsesBoard.HorsesSettings(DiceTestKit.registry(), DiceTestKit.bundle());

    /**
     * Finds the horse's node by its element id, then converts the node's key into the slot number
     * where it stands.
     */
    private static int cell(HorsesBoard g, int horse) {
        return g.cardTable.slotOf(g.cardTable.findElementById(horse).key);
    }

    /**
     * Makes two steps in a fixed order: first the die outcome from the move tracker, then the
     * rules move of that horse to the target cell.
     */
    private static void move(HorsesBoard g, int horse, int to, int die) {
        g.step(g.moveTracker.getIndexed(0, die));
        g.step(g.rules.getIndexed(g.cardTable.findElementById(horse), to, false, 0));
    }

    @Test
    public void aSixLeavesTheStableAndRollsAgainAndLandingCapturesAndTheLastHorseHomeWins() {
        HorsesBoard g = new HorsesBoard(settings.createRunOfSize(2));
        assertEquals("two horses each in the stables, the others parked", 81, cell(g, 0));
        assertEquals(86, cell(g, 5));
        assertEquals(101, cell(g, 2));
        assertEquals(6, g.getHistory().size);
        // A roll of 3 when every horse is still stabled leaves nothing to move, so the active mask
        // passes to the second side.
        g.step(g.moveTracker.getIndexed(0, 3));
        assertEquals("no six: the turn passes", 2, g.getActiveMask());

        move(g, 4, 28, 6);
        assertEquals(28, cell(g, 4));
        assertEquals("a six rolls again", 2, g.getActiveMask());
        // Puts horse 4 straight onto cell 3. From there a roll of 3 carries it to cell 6, where
        // horse 0 lands with two sixes.
        g.cardTable.relocateElement(g.cardTable.findElementById(4), 3);
        g.setDirty(false);
        move(g, 4, 6, 3);
        move(g, 0, 0, 6);
        move(g, 0, 6, 6);
        assertEquals("the horse landed on goes back to its stable", 85, cell(g, 4));

        SlotMap.SlotNode h1 = g.cardTable.findElementById(1);
        // Puts horse 0 on cell 97 and horse 1 on cell 61. Horse 1 is then moved with a six, and
        // the test expects it to end on 97 as well, which gives result 1.
        g.cardTable.relocateElement(g.cardTable.findElementById(0), 97);
        g.cardTable.relocateElement(h1, 61);
        g.setDirty(false);
        move(g, 1, 80, 6);
        assertEquals(97, cell(g, 1));
        assertEquals(1, g.getResult());
    }

    @Test
    public void aisPlayAWholeGame() {
        HorsesBoard g = new HorsesBoard(settings.createRunOfSize(2));
        MoveSelector[] ai = {(MoveSelector) settings.createHelper(0, g, 0), (MoveSelector) settings.createHelper(0, g, 1)};
        // The 20000 bound caps the number of steps the playout may take. Either side may finish
        // first.
        DiceTestKit.playOut(g, ai, 20000);
        assertTrue(g.getResult() == 1 || g.getResult() == 2);
    }
}
