/*
 * Tests shut the box with tiles 1-9. Dice are set by stepping a chosen face for each die; a move
 * then shuts open tiles whose values add up to the roll. When no set of open tiles matches, the
 * turn passes, and the lowest remaining sum wins. The tests also cover a one-die roll that shuts
 * the last tile and wins at once, and three AIs playing a whole game. slots.getAt(k) is the move
 * for the tile of value k + 1.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.search.MoveSelector;

public class ShutTheBoxTest {

    private final ShutTheBox.ShutTheBoxDef def = new ShutTheBox.ShutTheBoxDef(DiceTestKit.registry());

    private static void roll(ShutTheBox g, int d1, int d2) {
        g.step(g.choices.getIndexed(0, d1));
        g.step(g.choices.getIndexed(1, d2));
    }

    @Test
    public void tilesAddingUpToTheDiceAreShutAndTheLowestRemainderWins() {
        ShutTheBox g = new ShutTheBox(def.createRunOfSize(2));
        assertEquals(12, g.getHistory().size);
        roll(g, 3, 4);
        assertEquals("7, 6+1, 5+2, 4+3, 4+2+1", 7, g.getHistory().size);
        MoveSelector highest = (MoveSelector) def.createHelper(1, g, 0);
        // The level-1 helper picks tile 7 alone.
        assertEquals(g.slots.getAt(6), highest.pickMove(0));
        g.step(g.slots.getAt(6));
        // All nine tiles add up to 45, and shutting 7 leaves 38.
        assertEquals(38, g.getScore());
        roll(g, 1, 1);
        // The roll 1 + 1 = 2 is met by tile 2, leaving 36.
        g.step(g.slots.getAt(1));
        roll(g, 1, 1);
        assertEquals("1+1 is no pair of tiles: only the pass", g.fallbackMove, g.getHistory().first());
        assertEquals(1, g.getHistory().size);
        g.step(g.fallbackMove);
        assertEquals(36, g.getRules().getSlotValue(0));
        assertEquals(2, g.getActiveMask());

        roll(g, 1, 1);
        g.step(g.slots.getAt(1));
        roll(g, 1, 1);
        assertEquals("the last player's forced pass ends the game", 1, g.getResult());
        // Seat 1 shut only tile 2, so 45 - 2 = 43. That is more than seat 0's 36, so the result is
        // 1.
        assertEquals(43, g.getRules().getSlotValue(1));
    }

    @Test
    public void lastTileShutWithOneDieWinsAtOnce() {
        ShutTheBox g = new ShutTheBox(def.createRunOfSize(2));
        // The state is written directly so that only tile 1 is left open, as the single move at
        // slot 0 below shows.
        g.boxState.setValue(3, 0x1FE);
        g.setDirty(false);
        // With only a low tile left, one die is rolled.
        assertEquals(1, g.getDiceCount());
        g.step(g.choices.getIndexed(0, 1));
        assertEquals(g.slots.getAt(0), g.getHistory().first());
        g.step(g.slots.getAt(0));
        assertEquals(1, g.getResult());
    }

    @Test
    public void aisPlayAWholeGame() {
        ShutTheBox g = new ShutTheBox(def.createRunOfSize(3));
        MoveSelector[] ai = {(MoveSelector) def.createHelper(0, g, 0), (MoveSelector) def.createHelper(1, g, 1),
            (MoveSelector) def.createHelper(1, g, 2)};
        DiceTestKit.playOut(g, ai, 500);
        assertTrue(g.getResult() >= 0);
    }
}
