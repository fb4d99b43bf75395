/*
 * Tests the Shisensho tile game. A deal fills all 144 cells, and every offered move pairs two
 * tiles of one tier, removing both. Two games built from the same definition get the same layout.
 * A tile counts as playable only if it is on the border or has a pair. Random play from one saved
 * start is repeated until both a win and a loss have been seen, and each result must match whether
 * the board was emptied.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.IntArray;
import org.junit.Test;
import org.welvidex.backgammon.model.RankCalc;
import org.welvidex.backgammon.model.SlotMap;

public class ShisenshoTest {

    private final Shisensho.ShisenshoDef def = new Shisensho.ShisenshoDef(TileTestKit.registry(5));

    @Test
    public void dealFillsTheBoardAndEveryPairJoinsTilesOfOneTier() {
        Shisensho game = new Shisensho(def.createRunOfSize(1));
        assertEquals(144, game.countRemaining());
        IntArray moves = game.getHistory();
        assertTrue(moves.size > 0);
        for (int i = 0; i < moves.size; i++) {
            int a = game.pairs.firstTile(moves.get(i)), b = game.pairs.secondTile(moves.get(i));
            // RankCalc.tierOf on each tile's element index must agree for the two tiles of any
            // offered pair.
            assertEquals(RankCalc.tierOf(game.cardTable.slots[a].index), RankCalc.tierOf(game.cardTable.slots[b].index));
        }
        game.step(moves.first());
        // One step removes two tiles: 144 - 2 = 142.
        assertEquals(142, game.countRemaining());
    }

    @Test
    public void sameDealNumberGivesTheSameLayout() {
        Shisensho a = new Shisensho(def.createRunOfSize(1)), b = new Shisensho(def.createRunOfSize(1));
        for (int cell = 0; cell < 144; cell++)
            assertEquals(a.cardTable.slots[cell].index, b.cardTable.slots[cell].index);
    }

    @Test
    public void onlyTilesWithAnOpenSideOrAPairArePlayable() {
        Shisensho game = new Shisensho(def.createRunOfSize(1));
        // Cell 0 is the top-left corner, on the border, so it is playable.
        assertTrue(game.isPlayable(game.cardTable.slots[0]));
        boolean enclosedWithoutPair = false;
        // The loops skip the border rows and columns. On the full fresh board, each inner tile has
        // all four neighbours filled, so a tile with no pair must not be playable.
        for (int row = 1; row < Shisensho.ROWS - 1; row++)
            for (int col = 1; col < Shisensho.COLUMNS - 1; col++) {
                SlotMap.SlotNode tile = game.cardTable.slots[row * Shisensho.COLUMNS + col];
                if (game.findSlotWithRank(tile.key) == -1) {
                    assertFalse(game.isPlayable(tile));
                    enclosedWithoutPair = true;
                }
            }
        // This makes sure the deal held at least one such tile, so the check above was actually
        // exercised.
        assertTrue(enclosedWithoutPair);
    }

    @Test
    public void gameEndsWhenNoPairIsLeftAndWinsOnlyOnAnEmptyBoard() {
        Shisensho game = new Shisensho(def.createRunOfSize(1));
        int[] start = game.saveState(null);
        boolean won = false, lost = false;
        // This loop has no cap and ends only once both outcomes have occurred.
        while (!won || !lost) {
            // Each pass reloads the saved start, so every random game begins from the same board.
            game.loadState(start, false, true, false);
            while (!game.isFinished())
                game.step(game.getHistory().random());
            assertEquals(game.countRemaining() == 0 ? 1 : 0, game.getResult());
            won |= game.getResult() == 1;
            lost |= game.getResult() == 0;
        }
    }
}
