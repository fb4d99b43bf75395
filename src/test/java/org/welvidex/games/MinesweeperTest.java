/*
 * Tests Minesweeper on its 8 × 8 board: the neighbour counts, a first click on a mine, flag
 * toggling, winning, losing, and a mine count too large for the board. checkCounts recomputes
 * every neighbour count from isBomb over DIRECTIONS. firstMine finds the first cell index whose
 * mine state matches the argument. saveState and loadState let one test replay from the same
 * start.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;

public class MinesweeperTest {

    private final Minesweeper.MinesweeperInfo info = new Minesweeper.MinesweeperInfo(TileTestKit.registry(13));

    /** Checks that every cell's count matches the mines around it and returns the number of mines. */
    private static int checkCounts(Minesweeper game) {
        int mines = 0;
        for (int row = 0; row < game.getHeight(); row++)
            for (int col = 0; col < game.getWidth(); col++) {
                if (game.isBomb(row, col)) {
                    mines++;
                    continue;
                }
                int around = 0;
                for (int[] d : Minesweeper.DIRECTIONS)
                    if (game.isInBounds(row + d[1], col + d[0]) && game.isBomb(row + d[1], col + d[0]))
                        around++;
                assertEquals(around, game.getNeighborCount(row, col));
            }
        return mines;
    }

    /**
     * Returns the first cell index i, converted through rowOf and columnOf, whose mine state
     * equals the mine argument.
     */
    private int firstMine(Minesweeper game, boolean mine) {
        for (int i = 0; ; i++)
            if (game.isBomb(game.rowOf(i), game.columnOf(i)) == mine)
                return i;
    }

    @Test
    public void firstExploreOnAMineMovesTheMinesAwayAndOpensAnArea() {
        Minesweeper game = new Minesweeper(info.createRunOfSize(1));
        assertEquals(10, checkCounts(game));
        // There are two pending actions per cell, explore and flag, for each of the 64 cells.
        assertEquals(2 * 64, game.getHistory().size);
        int cell = firstMine(game, true);
        int row = game.rowOf(cell), col = game.columnOf(cell);
        // Explores a known mine as the first move. The game goes on with the same 10 mines, and
        // the clicked cell ends opened with no mines around it.
        game.step(game.exploreAction.getIndexed(row, col));
        assertFalse(game.isFinished());
        assertEquals(10, checkCounts(game));
        assertEquals(0, game.getNeighborCount(row, col));
        assertTrue(game.isOpened(row, col));
    }

    @Test
    public void openingEverySafeCellWinsAndAMineLoses() {
        Minesweeper game = new Minesweeper(info.createRunOfSize(1));
        // Keeps a snapshot of the start so the losing case below can replay from the same mine
        // layout.
        int[] start = game.saveState(null);
        int safe = firstMine(game, false);
        // Flagging the same cell twice toggles the flag off again.
        game.step(game.flagAction.getIndexed(game.rowOf(safe), game.columnOf(safe)));
        assertEquals(1, game.countFlags());
        game.step(game.flagAction.getIndexed(game.rowOf(safe), game.columnOf(safe)));
        assertEquals(0, game.countFlags());
        // Skips cells that are already open, since one explore may open a whole area.
        for (int i = 0; i < 64; i++)
            if (!game.isBomb(game.rowOf(i), game.columnOf(i)) && !game.isOpened(game.rowOf(i), game.columnOf(i)))
                game.step(game.exploreAction.getIndexed(game.rowOf(i), game.columnOf(i)));
        assertEquals(1, game.getResult());
        assertTrue(game.getRules().getSlot(0).allSet());

        // After restoring the start, a safe cell is explored first. This makes the later mine
        // explore a second click, not the first.
        game.loadState(start, false, true, false);
        game.step(game.exploreAction.getIndexed(game.rowOf(safe), game.columnOf(safe)));
        int mine = firstMine(game, true);
        game.step(game.exploreAction.getIndexed(game.rowOf(mine), game.columnOf(mine)));
        assertEquals(0, game.getResult());
    }

    @Test
    public void moreMinesThanCellsStillStartsAndLeavesOneCellFree() {
        GameSetup<Minesweeper.MinesweeperInfo> setup = info.createRunOfSize(1);
        // The requested 99 mines are capped at 63, one fewer than the 64 cells.
        setup.options.putInteger("n.mines", 99); // offered range 10-99 on the 8x8 board
        Minesweeper game = new Minesweeper(setup);
        assertEquals(63, checkCounts(game));
        assertEquals(63, game.getMineCount());
        int safe = firstMine(game, false);
        game.step(game.exploreAction.getIndexed(game.rowOf(safe), game.columnOf(safe)));
        // Opening the single free cell leaves no safe cell closed, so the game is won at once.
        assertEquals(1, game.getResult());
    }
}
