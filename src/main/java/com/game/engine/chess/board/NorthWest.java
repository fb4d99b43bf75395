/*
 * Singleton direction stepping one file toward the a-file and one rank toward rank 8, shared
 * through instance().
 */
package com.game.engine.chess.board;

public final class NorthWest extends Direction {
    private static final NorthWest INSTANCE = new NorthWest();

    private NorthWest() {
        // Cannot be instantiated outside this class
    }

    @Override
    public final Square step(Square square) {
        // Returns null from the a-file or from rank 8, because Square.of maps a null file or rank
        // to null.
        return Square.of(square.file.previous(), square.rank.up());
    }

    public static NorthWest instance() {
        return INSTANCE;
    }

    @Override
    public final boolean isDiagonal() {
        return true;
    }
}
