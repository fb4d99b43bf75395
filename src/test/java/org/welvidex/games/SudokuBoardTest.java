/*
 * Tests sudoku for size 2 (4x4) and size 3 (9x9). A new puzzle's givens must match its stored
 * solution and leave at least one empty cell. Fed to a DancingLinks solver, they must have exactly
 * one solution. On the 9x9 board, a wrong digit is flagged without ending the game, and filling
 * every empty cell with its solution digit wins.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.DancingLinks;

public class SudokuBoardTest {

    private final SudokuBoard.SudokuMode mode = new SudokuBoard.SudokuMode(TileTestKit.registry(9));

    @Test
    public void newPuzzleHasExactlyOneSolutionMatchingItsGivens() {
        for (int size = 2; size <= 3; size++) {
            // The size is written as a preference before the run is created from the mode.
            mode.putPrefValue("size", size);
            SudokuBoard game = new SudokuBoard(mode.createRunOfSize(1));
            int n = game.getGridSize();
            SudokuBoard2 givens = new SudokuBoard2(size);
            for (int col = 0; col < n; col++)
                for (int row = 0; row < n; row++)
                    if (game.isFixed(col, row)) {
                        givens.setValue(col, row, game.getValue(col, row));
                        assertEquals(game.getSolution(col, row), game.getValue(col, row));
                    }
            DancingLinks<?> solver = givens.collectHints();
            solver.recording = 0;
            // solutions is zeroed so that the assertion below counts only this search.
            solver.solutions = 0;
            solver.search();
            assertEquals(1, solver.solutions);
            assertTrue(game.countEmpty() > 0);
        }
    }

    @Test
    public void fillingTheSolutionWinsWhileAWrongDigitDoesNot() {
        mode.putPrefValue("size", 3);
        SudokuBoard game = new SudokuBoard(mode.createRunOfSize(1));
        int open = -1;
        // Cells are scanned in row order until the first one that isn't fixed. cell % 9 is the
        // column and cell / 9 the row.
        for (int cell = 0; open < 0; cell++)
            if (!game.isFixed(cell % 9, cell / 9))
                open = cell;
        int col = open % 9, row = open / 9;

        game.step(game.candidateRemover.getIndexed(col, row, 4));
        // After candidate 4 is removed, the cell state reads 1 << 3 = 8, so digit 4 maps to bit 3.
        assertEquals(1 << 3, game.getCellState(col, row));
        // Adding 1 to solution % 9 always gives a different digit in 1-9. For example, 9 becomes 1
        // and 3 becomes 4.
        int wrong = game.getSolution(col, row) % 9 + 1;
        game.step(game.valueSetter.getIndexed(col, row, wrong));
        assertTrue(game.isWrong(col, row));
        assertFalse(game.isFinished());

        game.step(game.valueSetter.getIndexed(col, row, game.getSolution(col, row)));
        for (int c = 0; c < 9; c++)
            for (int r = 0; r < 9; r++)
                if (game.getValue(c, r) == 0) {
                    int move = game.valueSetter.getIndexed(c, r, game.getSolution(c, r));
                    // Each solution digit for an empty cell must be among the offered moves before
                    // it is stepped.
                    assertTrue(game.containsPending(move));
                    game.step(move);
                }
        assertEquals(1, game.getResult());
        assertTrue(game.getRules().getSlot(0).allSet());
    }
}
