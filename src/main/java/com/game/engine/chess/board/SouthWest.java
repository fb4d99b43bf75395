/*
 * Singleton direction stepping one file toward the a-file and one rank toward rank 1, shared
 * through instance().
 */
package com.game.engine.chess.board;

public final class SouthWest extends Direction {
    private static final SouthWest INSTANCE = new SouthWest();

    private SouthWest() {
        // Cannot be instantiated outside this class
    }

    @Override
    public final Square step(Square square) {
        // Returns null from the a-file or from rank 1, because Square.of maps a null file or rank
        // to null.
        return Square.of(square.file.previous(), square.rank.down());
    }

    public static SouthWest instance() {
        return INSTANCE;
    }

    @Override
    public final boolean isDiagonal() {
        return true;
    }
}
