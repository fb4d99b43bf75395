/*
 * Singleton direction that steps one file toward the h-file on the same rank, shared through
 * instance().
 */
package com.game.engine.chess.board;

public final class East extends Direction {
    private static final East INSTANCE = new East();

    private East() {
        // Cannot be instantiated outside this class
    }

    @Override
    public final Square step(Square square) {
        // From the h-file, next() returns null and Square.of turns that into a null square.
        return Square.of(square.file.next(), square.rank);
    }

    public static East instance() {
        return INSTANCE;
    }

    @Override
    public final boolean isDiagonal() {
        return false;
    }
}
