package com.melnorex.engine.util;

import com.b.a.chess.Move;
import com.b.a.chess.MoveGenerator;
import com.b.a.chess.Position;
import com.b.a.chess.Undo;
import com.game.engine.chess.board.Square;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Piece;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stateless utility class that determines the status of a game.
 */
public final class StatusChecker {

    /**
     * Returns the current game status.
     */
    public static GameStatus getStatus(final Position pos) {
        // first evaluate if there are any legal moves
        final List<Move> moves = MoveGenerator.legalMoves(pos);
        // No legal moves means mate or stalemate, decided before any draw rule.
        if (moves.size() == 0) {
            if (pos.isOpponentKingAttacked()) {
                return GameStatus.CHECKMATED;
            }
            else {
                return GameStatus.STALEMATED;
            }
        }

        // next check for insufficient material, then a draw by repetition or 50-move rule
        boolean insufficientMaterial = false;
        int whiteBishops = 0;
        int blackBishops = 0;
        int knights = 0;
        // Any pawn, rook or queen ends the loop early and leaves insufficientMaterial false.
        final Iterator<Square> squares = Square.all().iterator();
        while (true) {
            if (!squares.hasNext()) {
                // Insufficient only for bare kings, a single knight, or bishops all on one square
                // color. For example, a knight plus a bishop counts as sufficient.
                if ((knights > 0 && (knights > 1 || whiteBishops > 0 || blackBishops > 0))
                            || (whiteBishops > 0 && blackBishops > 0)) {
                    insufficientMaterial = false;
                }
                else {
                    insufficientMaterial = true;
                }
                break;
            }
            final Square square = squares.next();
            final Piece piece = pos.pieceAt(square);
            if (piece instanceof Pawn || piece instanceof Rook || piece instanceof Queen) {
                // at least one of these pieces on the board means material is sufficient
                break;
            }
            if (piece instanceof Knight) {
                ++knights;
            }
            // bishops are counted by the color of their square
            if (piece instanceof Bishop) {
                // Squares whose rank and file indexes share parity have one color; only the split
                // matters here.
                final boolean isSameColor = square.rank.index % 2 == square.file.index % 2;
                if (isSameColor) {
                    ++whiteBishops;
                }
                else {
                    ++blackBishops;
                }
            }
        }

        if (insufficientMaterial) {
            return GameStatus.DRAW_MATERIAL;
        }

        if (isThreefoldRepetition(pos)) {
            return GameStatus.DRAW_REP;
        }
        else if (pos.halfmoveClock >= 100) {
            return GameStatus.DRAW_BY_50;
        }
        else {
            return GameStatus.INPROGRESS;
        }
    }

    private static int countPositionOccurrences(final Position pos) {
        final long key = pos.getHash();
        int count = 0;
        for (final Undo undo : Collections.unmodifiableList(pos.history)) {
            if (undo.zobristKey == key) {
                count++;
            }
        }
        return count;
    }

    /**
     * Indicates whether the current position has occurred 3 times at minimum.
     */
    public static boolean isThreefoldRepetition(final Position pos) {
        // True when at least two history entries carry the current hash.
        return countPositionOccurrences(pos) >= 2;
    }
}
