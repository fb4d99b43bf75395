package com.game.engine.chess.board;

/**
 * Enum to represent all the <code>Files</code> on a chess board,
 * and contains utils methods to navigate <code>File</code>s
 * and identifying {@link Square}s not possible on a chessboard.
 */
public enum File {
    FILE_A(0, "a"),
    FILE_B(1, "b"),
    FILE_C(2, "c"),
    FILE_D(3, "d"),
    FILE_E(4, "e"),
    FILE_F(5, "f"),
    FILE_G(6, "g"),
    FILE_H(7, "h");

    public int index;
    String symbol;
    /**
     * BY_INDEX is filled by matching each index, so fromIndex does not depend on declaration
     * order.
     */
    private static File[] BY_INDEX = new File[8];

    static {
        for (int i = 0; i < 8; i++) {
            for (File f : File.values()) {
                if (f.index == i) {
                    BY_INDEX[i] = f;
                }
            }
        }
    }

    File(int index, String symbol) {
        this.index = index;
        this.symbol = symbol;
    }

    /**
     * Returns the next {@link File} to the right of this {@link File}.
     * Non-existing {@link File}s (such as the next file to the right of FILE_H)
     * is represented as <code>null</code> references.
     *
     * @return A {@link File} or <code>null</code> if asked for a {@link File}
     * that is not possible on a chessboard.
     */
    public final File next() {
        // FILE_H is the right edge; the null returned here is what makes eastward steps leave the
        // board as null squares.
        if (index == FILE_H.index) {
            return null;
        }
        int ni = index + 1;
        File next = File.fromIndex(ni);
        return next;
    }

    /**
     * Returns the previous {@link File} to the left of this {@link File}.
     * Non-existing {@link File}s (such as the previous file to the left of FILE_A)
     * is represented as <code>null</code> references.
     *
     * @return A {@link File} or <code>null</code> if asked for a {@link File}
     * that is not possible on a chessboard.
     */
    public final File previous() {
        // FILE_A is the left edge; the null returned here ends westward steps.
        if (index == FILE_A.index) {
            return null;
        }
        int ni = index - 1;
        File prev = File.fromIndex(ni);
        return prev;
    }

    public static File fromIndex(int index) {
        // The range check runs only with assertions enabled; otherwise an index outside 0..7
        // throws ArrayIndexOutOfBoundsException.
        assert (index >= 0 && index <= 7);
        return BY_INDEX[index];
    }

    /**
     * Compares indices, so FILE_C.isAfter(FILE_A) is true and FILE_A.isAfter(FILE_A) is false.
     */
    public final boolean isAfter(File other) {
        return index > other.index;
    }

    public final boolean isBefore(File other) {
        return index < other.index;
    }
}
