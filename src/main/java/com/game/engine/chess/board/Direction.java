package com.game.engine.chess.board;

public abstract class Direction {
    /**
     * Moves a square one step in the direction represented.
     * Returns null if stepping would yield a square outside the board (such as the file to the right of FILE_H)
     *
     * @param square the square to step from.
     * @return the step taken from the square
     * @throws NullPointerException if <code>square</code> is null
     */
    public abstract Square step(Square square);

    /**
     * True for NorthEast, SouthEast, SouthWest and NorthWest; false for the four orthogonal
     * directions.
     */
    public abstract boolean isDiagonal();
}
