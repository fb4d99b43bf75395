package org.welvidex.backgammon.model;

/**
 * Unit steps {dx, dy} between neighbouring points of a square grid.
 */
public final class Directions {

    /**
     * The eight steps of a king: the four orthogonal ones, then the four diagonals. On an
     * Alquerque board these are the lines through an even point (column + row even).
     */
    public static final int[][] OFFSETS = {
        {1, 0}, {0, 1}, {-1, 0}, {0, -1},
        {1, 1}, {-1, 1}, {-1, -1}, {1, -1}
    };

    /**
     * The four orthogonal steps, the only lines through an odd point of an Alquerque board.
     */
    public static final int[][] ORTHOGONAL_OFFSETS = {
        {1, 0}, {0, 1}, {-1, 0}, {0, -1}
    };

    private Directions() {
    }
}
