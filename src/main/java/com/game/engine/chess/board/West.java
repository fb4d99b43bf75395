/*
 * Singleton direction that steps one file toward the a-file on the same rank, shared through
 * instance().
 */
package com.game.engine.chess.board;

public final class West extends Direction {
    private static final West INSTANCE = new West();

    private West() {
        // Cannot be instantiated outside this class
    }

    @Override
    public final Square step(Square square) {
        // From the a-file, previous() returns null and Square.of turns that into a null square.
        return Square.of(square.file.previous(), square.rank);
    }

    public static West instance() {
        return INSTANCE;
    }

    @Override
    public final boolean isDiagonal() {
        return false;
    }
}
