/*
 * Singleton direction that steps one rank toward rank 1 on the same file, shared through
 * instance().
 */
package com.game.engine.chess.board;

public final class South extends Direction {
    private static final South INSTANCE = new South();

    private South() {
        // Cannot be instantiated outside this class
    }

    @Override
    public final Square step(Square square) {
        // On rank 1, down() returns null, so step returns null.
        return Square.of(square.file, square.rank.down());
    }

    public static South instance() {
        return INSTANCE;
    }

    @Override
    public final boolean isDiagonal() {
        return false;
    }
}
