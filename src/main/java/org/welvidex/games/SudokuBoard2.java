/*
 * Holds a square grid of Cell2 objects whose side is size squared, and narrows each empty cell's
 * candidate bitmask using the row, column and region it sits in. The passes cover basic exclusion,
 * naked pairs and triples, hidden singles and hidden pairs. Each pass scans every cell and returns
 * whether any eliminate or setCandidates call reported a change, passing its depth argument
 * through to the cell, so a caller can repeat passes until all return false. collectHints rebuilds
 * candidates and turns every remaining (row, column, value) choice into a four-column exact-cover
 * row for DancingLinks. applyHints solves that cover and writes the chosen values into the cells'
 * value field.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.Array;
import org.welvidex.backgammon.model.DancingLinks;

public final class SudokuBoard2 {

    /**
     * Side length of one region; regions are size by size blocks.
     */
    public final int size;
    /**
     * Side length of the board and the number of values, size squared: 9 for size 3, giving 81
     * cells.
     */
    public final int cellCount;
    /**
     * Indexed [row][column], written [y][x] in the scans; the constructor fills every entry.
     */
    final Cell2[][] cells;


    public SudokuBoard2(final int size) {
        this.size = size;
        this.cellCount = size * size;

        // Each cell is built with cellCount, the number of values it can take.
        cells = new Cell2[cellCount][cellCount];
        for (int i = 0; i < cellCount; i++)
            for (int j = 0; j < cellCount; j++)
                cells[i][j] = new Cell2(cellCount);
    }

    public final void setValue(final int row, final int column, final int value) {
        cells[row][column].setValue(value);
    }

    /**
     * Returns the cell's fixedValue field, the one the elimination passes read from set cells.
     */
    public final int getValue(final int row, final int column) {
        return cells[row][column].fixedValue;
    }

    /**
     * Returns the cell's value field, the one applyHints writes and placeForcedValue passes to
     * setValue.
     */
    public final int getFixed(final int row, final int column) {
        return cells[row][column].value;
    }

    /**
     * Eliminate alternatives values for all cells in the board
     *
     * @return true if any cell has changed
     */
    final boolean eliminateCandidates(final int depth) {
        boolean hasChanged = false;

        for (int y = 0; y < cellCount; y++) {
            for (int x = 0; x < cellCount; x++) {
                if (cells[y][x].isEmpty()) {
                    // candidates gathers every value already set in the cell's row, column and
                    // region as bit v; it is the mask of values to remove, not to keep.
                    int candidates = 0;
                    for (int i = 0; i < cellCount; i++)
                        if (cells[y][i].isSet())
                            candidates |= (1 << cells[y][i].fixedValue);
                    for (int i = 0; i < cellCount; i++)
                        if (cells[i][x].isSet())
                            candidates |= (1 << cells[i][x].fixedValue);

                    // For size 3 and cell y=4, x=7, regionY is 1 and regionX is 2, so the block
                    // loops cover rows 3 to 5 and columns 6 to 8.
                    final int regionX = x / size;
                    final int regionY = y / size;

                    for (int i = regionY * size; i < regionY * size + size; i++) {
                        for (int j = regionX * size; j < regionX * size + size; j++) {
                            if (cells[i][j].isSet())
                                candidates |= (1 << cells[i][j].fixedValue);
                        }
                    }

                    // The right shift moves value v from bit v to bit v-1, the layout
                    // hasCandidate(val + 1) uses: values 3 and 5 set give 0b101000, shifted to
                    // 0b10100.
                    hasChanged |= cells[y][x].eliminate(candidates >> 1, depth);
                }
            }
        }
        return hasChanged;
    }

    /**
     * Fixes the first empty cell to its current value
     */
    final boolean placeForcedValue() {
        for (int y = 0; y < cellCount; y++) {
            for (int x = 0; x < cellCount; x++) {
                if (cells[y][x].isEmpty()) {
                    // Commits whatever the value field holds, such as a value written by
                    // applyHints; only the first empty cell in row-major order is fixed per call,
                    // and true tells the caller another call may place more.
                    cells[y][x].setValue(cells[y][x].value);
                    cells[y][x].recordDepth(9);
                    return true;
                }
            }
        }
        // False once no cell is empty.
        return false;
    }

    /**
     * Calls resetCandidates on every cell; collectHints runs this ahead of eliminateCandidates
     * before building the cover.
     */
    final void resetCandidates() {
        for (int y = 0; y < cellCount; y++)
            for (int x = 0; x < cellCount; x++)
                cells[y][x].resetCandidates();
    }

    /**
     * Naked pairs: two cells of a unit sharing the same two candidates remove them from the rest of the unit
     */
    final boolean eliminateNakedPairs(final int depth) {
        boolean hasChanged = false;
        for (int y = 0; y < cellCount; y++) {
            for (int x = 0; x < cellCount; x++) {
                if (cells[y][x].isSet()) {
                    continue;
                }
                // Only a cell with exactly two candidates can anchor a pair; locks is that two-bit
                // mask.
                if (Integer.bitCount(cells[y][x].candidates) == 2) {
                    final int locks = cells[y][x].candidates;
                    for (int i = 0; i < cellCount; i++) {
                        if (x == i) {
                            continue;
                        }
                        // A partner must be empty and hold the identical mask; the first partner
                        // clears locks from every other cell of the row, and the break stops the
                        // search after it.
                        if (cells[y][i].isEmpty() && cells[y][i].candidates == locks) {
                            for (int k = 0; k < cellCount; k++) {
                                if (k == x || k == i) {
                                    continue;
                                }
                                hasChanged |= cells[y][k].eliminate(locks, depth);
                            }
                            break;
                        }
                    }
                    // Same search down the column, with i as the partner's row.
                    for (int i = 0; i < cellCount; i++) {
                        if (y == i) {
                            continue;
                        }
                        if (cells[i][x].isEmpty() && cells[i][x].candidates == locks) {
                            for (int k = 0; k < cellCount; k++) {
                                if (k == y || k == i) {
                                    continue;
                                }
                                hasChanged |= cells[k][x].eliminate(locks, depth);
                            }
                            break;
                        }
                    }

                    final int regionX = (x / size);
                    final int regionY = (y / size);
                    // In the region the anchor and partner are skipped when clearing; the break
                    // leaves only the inner j loop, so the i loop goes on looking for partners in
                    // later rows of the block.
                    for (int i = regionY * size; i < regionY * size + size; i++) {
                        for (int j = regionX * size; j < regionX * size + size; j++) {
                            if ((y == i) && (x == j))
                                continue;
                            if (cells[i][j].isEmpty() && cells[i][j].candidates == locks) {
                                for (int n = regionY * size; n < regionY * size + size; n++) {
                                    for (int m = regionX * size; m < regionX * size + size; m++) {
                                        if (((n == y) && (m == x)) || ((n == i) && (m == j)))
                                            continue;

                                        hasChanged |= cells[n][m].eliminate(locks, depth);
                                    }
                                }
                                break;
                            }
                        }
                    }

                }
            }
        }
        return hasChanged;
    }

    /**
     * Naked triples: three cells of a unit whose candidates fit in the same three values remove them from the rest of the unit
     */
    final boolean eliminateNakedTriples(final int depth) {
        boolean hasChanged = false;
        for (int y = 0; y < cellCount; y++) {
            for (int x = 0; x < cellCount; x++) {
                if (cells[y][x].isSet()) {
                    continue;
                }
                // The anchor needs exactly three candidates; the other two members may have two or
                // three, as long as they fit inside locks.
                if (Integer.bitCount(cells[y][x].candidates) == 3) {
                    final int locks = cells[y][x].candidates;
                    boolean found = false;
                    for (int i = 0; i < cellCount && !found; i++) {// i = x
                        if (i == x || cells[y][i].isSet()) {
                            continue;
                        }
                        // (c & locks) == c tests that a cell's candidates are a subset of locks:
                        // with locks {1,2,3}, a cell {1,3} passes and {1,4} fails.
                        if ((cells[y][i].candidates & locks) == cells[y][i].candidates) {
                            for (int j = 0; j < cellCount && !found; j++) {// j = x

                                if ((j == x) || (j == i) || cells[y][j].isSet())
                                    continue;
                                if ((cells[y][j].candidates & locks) == cells[y][j].candidates) {
                                    for (int k = 0; k < cellCount; k++) {// k = x
                                        if ((k == x) || (k == i) || (k == j))
                                            continue;
                                        hasChanged |= cells[y][k].eliminate(locks, depth);
                                    }
                                    // found stops both search loops after the first triple, so
                                    // each unit applies at most one triple for this anchor.
                                    found = true;
                                }
                            }
                        }
                    }

                    // found is cleared so the column search runs whatever the row search did.
                    found = false;
                    for (int i = 0; i < cellCount && !found; i++) { // i = y
                        if (i == y || cells[i][x].isSet())
                            continue;
                        if ((cells[i][x].candidates & locks) == cells[i][x].candidates) {
                            for (int j = 0; j < cellCount && !found; j++) {// j = y
                                if ((j == y) || (j == i) || cells[j][x].isSet())
                                    continue;
                                if ((cells[j][x].candidates & locks) == cells[j][x].candidates) {
                                    for (int k = 0; k < cellCount; k++) {// k = y
                                        if ((k == y) || (k == i) || (k == j))
                                            continue;
                                        hasChanged |= cells[k][x].eliminate(locks, depth);
                                    }
                                    found = true;
                                }
                            }
                        }
                    }

                    final int regionX = (x / size);
                    final int regionY = (y / size);

                    found = false;
                    // The region search picks two more cells (i, j) and (k, l) in the block; the
                    // found checks in all four loop conditions end the search once a triple has
                    // cleared the rest of the block.
                    for (int i = regionY * size; i < regionY * size + size && !found; i++) {
                        for (int j = regionX * size; j < regionX * size + size && !found; j++) {
                            if ((i == y) && (j == x))
                                continue;
                            if (cells[i][j].isSet())
                                continue;
                            if ((cells[i][j].candidates & locks) == cells[i][j].candidates) {
                                for (int k = regionY * size; k < regionY * size + size && !found; k++) {
                                    for (int l = regionX * size; l < regionX * size + size && !found; l++) {
                                        if ((k == y) && (l == x))
                                            continue;
                                        if ((k == i) && (l == j))
                                            continue;
                                        if (cells[k][l].isSet())
                                            continue;

                                        if ((cells[k][l].candidates & locks) == cells[k][l].candidates) {
                                            for (int n = regionY * size; n < regionY * size + size; n++) {
                                                for (int m = regionX * size; m < regionX * size + size; m++) {
                                                    if (((n == y) && (m == x)) || ((n == i) && (m == j)) || ((n == k) && (m == l)))
                                                        continue;
                                                    hasChanged |= cells[n][m].eliminate(locks, depth);
                                                }
                                            }
                                            found = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return hasChanged;
    }


    /**
     * Hidden singles: keeps a candidate that no other empty cell of the row, column or region can take
     */
    final boolean eliminateHiddenSubsets(final int depth) {
        boolean hasChanged = false;
        for (int y = 0; y < cellCount; y++) {
            for (int x = 0; x < cellCount; x++) {
                // Skips set cells and cells already down to one candidate.
                if (!cells[y][x].isEmpty() || Integer.bitCount(cells[y][x].candidates) <= 1) {
                    continue;
                }

                int candidates = cells[y][x].candidates;
                int allCandidates = 0;
                for (int i = 0; i < cellCount; i++) {
                    if (x == i) {
                        continue;
                    }
                    if (!cells[y][i].isEmpty())
                        continue;
                    allCandidates |= cells[y][i].candidates;
                }
                // Keeps the anchor's candidates that no other empty row cell has: anchor {2,5,7}
                // against a row union of {2,7,8} leaves {5}.
                allCandidates = candidates & (~allCandidates);
                // Exactly one leftover means that value can only go here, so setCandidates narrows
                // the cell to it and continue skips the column and region checks; zero or several
                // leftovers fall through to the next unit.
                if (Integer.bitCount(allCandidates) == 1) {
                    hasChanged |= cells[y][x].setCandidates(allCandidates, depth);
                    continue;
                }
                // Same test over the column.
                allCandidates = 0;
                for (int i = 0; i < cellCount; i++) {
                    if (y == i) {
                        continue;
                    }
                    if (!cells[i][x].isEmpty())
                        continue;
                    allCandidates |= cells[i][x].candidates;
                }
                allCandidates = candidates & (~allCandidates);
                if (Integer.bitCount(allCandidates) == 1) {
                    hasChanged |= cells[y][x].setCandidates(allCandidates, depth);
                    continue;
                }

                final int regionX = (x / size);
                final int regionY = (y / size);
                // Same test over the region, skipping the anchor itself.
                allCandidates = 0;
                for (int i = regionY * size; i < regionY * size + size; i++) {
                    for (int j = regionX * size; j < regionX * size + size; j++) {
                        if ((y == i) && (x == j))
                            continue;
                        if (!cells[i][j].isEmpty())
                            continue;
                        allCandidates |= cells[i][j].candidates;
                    }
                }
                allCandidates = candidates & (~allCandidates);
                if (Integer.bitCount(allCandidates) == 1) {
                    hasChanged |= cells[y][x].setCandidates(allCandidates, depth);
                    continue;
                }
            }
        }
        return hasChanged;
    }

    /**
     * Hidden pairs: two candidates found only in two cells of a unit become the only candidates of those cells
     */
    final boolean eliminateLockedCandidates(final int depth) {
        boolean hasChanged = false;

        for (int y = 0; y < cellCount; y++) {
            for (int x = 0; x < cellCount; x++) {
                // Anchors need more than two candidates; a cell already at two has nothing to
                // shed.
                if (!cells[y][x].isEmpty() || Integer.bitCount(cells[y][x].candidates) <= 2) {
                    continue;
                }
                // locks starts as the anchor's candidates and shrinks to a found pair, so later
                // partners in the row, column and region must share that same pair.
                int locks = cells[y][x].candidates;
                for (int i = 0; i < cellCount; i++) {
                    if (x == i) {
                        continue;
                    }
                    if (!cells[y][i].isEmpty())
                        continue;

                    int candidates = 0;
                    // A partner must share at least two candidates with locks.
                    if (Integer.bitCount(locks & cells[y][i].candidates) < 2) {
                        continue;
                    }
                    // candidates becomes the union over the row's other empty cells, leaving out
                    // anchor and partner.
                    for (int j = 0; j < cellCount; j++) {
                        if ((x == j) || (i == j)) {
                            continue;
                        }
                        if (!cells[y][j].isEmpty())
                            continue;
                        candidates |= cells[y][j].candidates;
                    }
                    // Keeps the shared values no other row cell can take: anchor {1,4,6}, partner
                    // {4,6,9} and an others union of {1,2,3,5,7,8,9} give {4,6}, and both cells
                    // are cut to {4,6}.
                    candidates = (locks & cells[y][i].candidates) & (~candidates);
                    // Only an exact pair is applied; one or three leftovers leave both cells
                    // unchanged.
                    if (Integer.bitCount(candidates) == 2) {
                        hasChanged |= cells[y][x].setCandidates(candidates, depth);
                        hasChanged |= cells[y][i].setCandidates(candidates, depth);
                        locks = candidates;
                    }
                }
                // Same search down the column, using locks as narrowed by the row.
                for (int i = 0; i < cellCount; i++) {
                    if (y == i) {
                        continue;
                    }
                    if (!cells[i][x].isEmpty())
                        continue;

                    int candidates = 0;
                    if (Integer.bitCount(locks & cells[i][x].candidates) < 2) {
                        continue;
                    }
                    for (int j = 0; j < cellCount; j++) {
                        if ((y == j) || (i == j)) {
                            continue;
                        }
                        if (!cells[j][x].isEmpty())
                            continue;
                        candidates |= cells[j][x].candidates;
                    }
                    candidates = (locks & cells[i][x].candidates) & (~candidates);
                    if (Integer.bitCount(candidates) == 2) {
                        hasChanged |= cells[y][x].setCandidates(candidates, depth);
                        hasChanged |= cells[i][x].setCandidates(candidates, depth);
                        locks = candidates;
                    }
                }

                final int regionX = x / size;
                final int regionY = y / size;
                // Same search within the region, comparing against every other empty block cell.
                for (int i = regionY * size; i < regionY * size + size; i++) {
                    for (int j = regionX * size; j < regionX * size + size; j++) {
                        if ((y == i) && (x == j))
                            continue;
                        if (!cells[i][j].isEmpty())
                            continue;

                        int candidates = 0;
                        if (Integer.bitCount(locks & cells[i][j].candidates) < 2) {
                            continue;
                        }
                        for (int k = regionY * size; k < regionY * size + size; k++) {
                            for (int l = regionX * size; l < regionX * size + size; l++) {
                                if (((y == k) && (x == l)) || ((i == k) && (j == l)))
                                    continue;
                                if (!cells[k][l].isEmpty())
                                    continue;

                                candidates |= cells[k][l].candidates;
                            }
                        }
                        candidates = (locks & cells[i][j].candidates) & (~candidates);
                        if (Integer.bitCount(candidates) == 2) {
                            hasChanged |= cells[y][x].setCandidates(candidates, depth);
                            hasChanged |= cells[i][j].setCandidates(candidates, depth);
                            locks = candidates;
                        }
                    }
                }
            }
        }
        return hasChanged;
    }

    /**
     * Does nothing if no cell is empty; a null solver result leaves the board unchanged, and
     * otherwise only the value field of each chosen cell is written.
     */
    public final void applyHints() {
        if (isSolved())
            return;
        final DancingLinks<Hint> dlx = collectHints();
        final Array<Hint> s = dlx.solve();
        if (s != null) {
            for (Hint h : s) {
                cells[h.row][h.col].value = h.value;
            }
        }
    }

    public final DancingLinks<Hint> collectHints() {
        resetCandidates();
        eliminateCandidates(0);

        // Four constraint groups of cellCount squared columns each: 324 columns for a 9 by 9
        // board.
        DancingLinks<Hint> dlx = new DancingLinks<>(cellCount * 4 * cellCount);

        for (int r = 0; r < cellCount; ++r) {
            for (int c = 0; c < cellCount; ++c) {
                // Empty cells add one row per remaining candidate, while set cells add only their
                // fixedValue, so every cover has to keep them.
                if (cells[r][c].isEmpty()) {
                    for (int val = 0; val < cellCount; val++) {
                        if (cells[r][c].hasCandidate(val + 1)) {
                            addHint(dlx, r, c, val + 1);
                        }
                    }
                } else {
                    addHint(dlx, r, c, cells[r][c].fixedValue);
                }
            }
        }
        return dlx;
    }

    /**
     * Maps one placement to its four constraint columns, with groups starting at 0, 81, 162 and
     * 243 for cellCount 9; the row, column and region offsets subtract 1 because candidate runs
     * from 1. Row 0, column 0, value 1 hits 0, 81, 162 and 243; row 4, column 7, value 5 is in
     * region 5 and hits 43, 121, 229 and 292.
     */
    private void addHint(DancingLinks<Hint> dlx, int row, int column, int candidate) {
        final Hint hint = new Hint(row, column, candidate);

        final int columnCellFixed = cellCount * row + column;//exactly one number per cell
        final int columnRowFixed = cellCount * cellCount - 1 + cellCount * row + candidate;
        final int columnColumnFixed = cellCount * cellCount * 2 - 1 + cellCount * column + candidate;
        final int columnRegionFixed = cellCount * cellCount * 3 - 1 + cellCount * (((row / size) * size) + (column / size)) + candidate;

        // Each addRow receives the result of the previous call, starting from null, so the four
        // columns are added as one chain for the same hint.
        dlx.addRow(dlx.addRow(dlx.addRow(dlx.addRow(null, columnCellFixed, hint), columnRowFixed, hint), columnColumnFixed, hint), columnRegionFixed, hint);
    }

    /**
     * True when no cell reports isEmpty, including a board with no cells.
     */
    private boolean isSolved() {
        for (int r = 0; r < cellCount; ++r) {
            for (int c = 0; c < cellCount; ++c) {
                if (cells[r][c].isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    public final int countOpenCells() {
        int count = 0;
        for (int r = 0; r < cellCount; ++r) {
            for (int c = 0; c < cellCount; ++c) {
                if (cells[r][c].isEmpty()) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Counts empty cells whose candidate mask has a single bit, the cells applyLastCandidate can
     * place.
     */
    final int countSingles() {
        int n = 0;
        for (int r = 0; r < cellCount; ++r) {
            for (int c = 0; c < cellCount; ++c) {
                if (cells[r][c].isEmpty() && Integer.bitCount(cells[r][c].candidates) == 1) {
                    ++n;
                }
            }
        }
        return n;
    }

    /**
     * Places only the first such cell in row-major order and returns 1, or 0 when none is left, so
     * callers can add up calls or loop until 0.
     */
    final int applyLastCandidate() {
        for (int r = 0; r < cellCount; ++r) {
            for (int c = 0; c < cellCount; ++c) {
                if (cells[r][c].isEmpty() && Integer.bitCount(cells[r][c].candidates) == 1) {
                    // With bitCount 1, the lowest candidate is the only one.
                    cells[r][c].setValue(cells[r][c].lowestCandidate());
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Row, column and value carried by each exact-cover row; for empty cells value runs from 1 to
     * cellCount.
     */
    final static class Hint {
        final int row, col, value;

        public Hint(int row, int col, int value) {
            this.row = row;
            this.col = col;
            this.value = value;
        }
    }
}
