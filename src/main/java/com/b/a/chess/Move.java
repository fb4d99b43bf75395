/*
 * Represents one chess move as its start and destination squares, plus an optional captured piece
 * and an optional promotion piece, either of which may be null. The public constructors chain
 * through the private two-square one, so a promotion move always passes through the capture
 * constructor first. equals, hashCode and toString are all derived from these four public, mutable
 * fields.
 */
package com.b.a.chess;

import com.game.engine.chess.board.Square;
import com.dorvolio.engine.pieces.Piece;

/**
 * A chess move
 */
public final class Move {

    /** The starting square for the move */
    public Square from;

    /** The destination square of the move */
    public Square to;

    /** The type of piece captured during the move */
    public Piece capture;

    /** The type of piece promoted to during the move */
    public Piece promotion;

    /**
     * Only reachable through the public constructors, which leave capture and promotion null
     * unless they are given.
     */
    private Move(Square from, Square to) {
        this.from = from;
        this.to = to;
    }

    public Move(Square from, Square to, Piece capture) {
        this(from, to);
        this.capture = capture;
    }

    public Move(Square from, Square to, Piece capture, Piece promotion) {
        this(from, to, capture);
        this.promotion = promotion;
    }

    @Override
    public final String toString() {
        // The text is the two squares' own strings joined; a promotion adds "=" and the promotion
        // piece's string, while a capture adds nothing.
        final String ret = from.toString() + to.toString();
        return promotion != null ? ret + "=" + promotion.toString() : ret;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Move)) return false;
        Move otherMove = (Move) other;
        if (!otherMove.from.equals(this.from)) return false;
        if (!otherMove.to.equals(this.to)) return false;
        // A null capture or promotion matches only another null, and a non-null one is compared
        // with equals.
        if (otherMove.capture == null) {
            if (this.capture != null) return false;
        } else if (!otherMove.capture.equals(this.capture)) return false;

        if (otherMove.promotion == null) {
            if (this.promotion != null) return false;
        } else if (!otherMove.promotion.equals(this.promotion)) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Adds both nullable fields as zero when absent. For example, with from hashing to 1, to
        // to 2, and no capture or promotion: ((1 + 13) * 17 + 2) = 240, then 240 * 31 * 37 =
        // 275280.
        return ((((from.hashCode() + 13) * 17 + to.hashCode()) * 31
                + (capture == null ? 0 : capture.hashCode())) * 37
                + (promotion != null ? promotion.hashCode() : 0));
    }
}
