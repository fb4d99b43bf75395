package com.melnorex.engine.util;

import com.dorvolio.engine.Color;
import com.b.a.chess.Position;
import com.game.engine.chess.board.Square;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Piece;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;

/**
 * Functions for counting pieces on the board.
 */
public final class PieceCounter {

    /**
     * Counts the number of pieces on the board of a given color, EXCLUDING
     * the king and pawns.
     */
    public static int countPieces(final Position pos, final Color color) {
        // Empty squares, kings and pawns fail the instanceof test, so a null piece is never
        // dereferenced.
        int n = 0;
        for (final Square square : Square.all()) {
            final Piece piece = pos.pieceAt(square);
            if (piece instanceof Queen || piece instanceof Rook || piece instanceof Bishop ||
                    piece instanceof Knight) {
                if (piece.color.equals(color)) {
                    n++;
                }
            }
        }
        return n;
    }
}
