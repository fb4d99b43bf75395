/*
 * Singleton direction stepping one file toward the h-file and one rank toward rank 8, shared
 * through instance().
 */
package com.game.engine.chess.board;

public final class NorthEast extends Direction {
    private static final NorthEast INSTANCE = new NorthEast();

    private NorthEast() {
        // Cannot be instantiated outside this class
    }

    @Override
    public final Square step(Square square) {
        // Returns null from the h-file or from rank 8, because Square.of maps a null file or rank
        // to null.
        return Square.of(square.file.next(), square.rank.up());
    }

    public static NorthEast instance() {
        return INSTANCE;
    }

    @Override
    public final boolean isDiagonal() {
        return true;
    }
}
