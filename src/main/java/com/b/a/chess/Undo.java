/*
 * Groups a move with the fifty-move counter, castling-rights bits, en passant square and Zobrist
 * key stored alongside it. Only move and zobristKey are public; the other fields are
 * package-private.
 */
package com.b.a.chess;

import com.game.engine.chess.board.Square;

public final class Undo {
    public Move move;
    int fiftyCounter;
    int castlingRights;
    Square epSquare;
    public long zobristKey;

    public Undo(Move move, int fiftyCounter, int castlingRights, Square epSquare, long zobristKey) {
        this.move = move;
        this.fiftyCounter = fiftyCounter;
        this.castlingRights = castlingRights;
        this.epSquare = epSquare;
        this.zobristKey = zobristKey;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof Undo)) {
            return false;
        }
        Undo other = (Undo) o;
        if (!move.equals(other.move)) {
            return false;
        }
        if (fiftyCounter != other.fiftyCounter) {
            return false;
        }
        if (castlingRights != other.castlingRights) {
            return false;
        }
        // A null en passant square is equal only to another null one.
        if (epSquare == null) {
            if (other.epSquare != null) {
                return false;
            }
        } else if (!epSquare.equals(other.epSquare)) {
            return false;
        }
        return zobristKey == other.zobristKey;
    }

    @Override
    public final int hashCode() {
        // The cast applies to zobristKey before the multiply, so only the key's low 32 bits
        // contribute. The int arithmetic wraps on overflow.
        return ((((((int) zobristKey * 17 + move.hashCode()) * 19 + (epSquare == null ? 0 : epSquare.hashCode()))
                * 23 + castlingRights) * 31) + fiftyCounter);
    }

    @Override
    public final String toString() {
        return "Undo [move=" + move + ", fiftyCounter=" + fiftyCounter + ", castlingRights=" + castlingRights
                + ", epSquare=" + epSquare + ", zobristKey=" + zobristKey + "]";
    }
}
