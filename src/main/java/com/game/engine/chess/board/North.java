/*
 * Singleton direction that steps one rank toward rank 8 on the same file, shared through
 * instance().
 */
package com.game.engine.chess.board;

public final class North extends Direction {
    private static final North INSTANCE = new North();

    private North() {
        // Cannot be instantiated outside this class
    }

    @Override
    public final Square step(Square square) {
        // On rank 8, up() returns null, so step returns null.
        return Square.of(square.file, square.rank.up());
    }

    public static North instance() {
        return INSTANCE;
    }

    @Override
    public final boolean isDiagonal() {
        return false;
    }
}
