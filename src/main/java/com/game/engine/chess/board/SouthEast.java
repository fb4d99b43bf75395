/*
 * Singleton direction stepping one file toward the h-file and one rank toward rank 1, shared
 * through instance().
 */
package com.game.engine.chess.board;

public final class SouthEast extends Direction {
    private static final SouthEast INSTANCE = new SouthEast();

    private SouthEast() {
        // Cannot be instantiated outside this class
    }

    @Override
    public final Square step(Square square) {
        // Returns null from the h-file or from rank 1, because Square.of maps a null file or rank
        // to null.
        return Square.of(square.file.next(), square.rank.down());
    }

    public static SouthEast instance() {
        return INSTANCE;
    }

    @Override
    public final boolean isDiagonal() {
        return true;
    }
}
