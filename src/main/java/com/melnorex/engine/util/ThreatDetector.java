/*
 * Classifies a pawn by scanning its file and the two files beside it, and separately checks a file
 * for any pawn. getDiscoveryFlags walks north from rank 2, and isFileControlled walks south from
 * rank 7. Both stop when the step returns null at the board edge, and neither changes the
 * position.
 */
package com.melnorex.engine.util;

import com.dorvolio.engine.eval.Flags;
import com.b.a.chess.Position;
import com.game.engine.chess.board.File;
import com.game.engine.chess.board.North;
import com.game.engine.chess.board.Rank;
import com.game.engine.chess.board.South;
import com.game.engine.chess.board.Square;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Piece;

/**
 * Utility class that inspects the pawns on the board.
 */
public class ThreatDetector {

    /**
     * Requires a pawn on the given square. Bit 1 is set when no enemy pawn stands ahead on this or
     * an adjacent file, 2 when no friendly pawn is on an adjacent file, and 4 when another
     * friendly pawn shares the file; e.g. a lone pawn gets 3.
     */
    public static Flags getDiscoveryFlags(Position pos, Square pawn) {
        Flags flags = new Flags();
        final Piece pawnPiece = pos.pieceAt(pawn);
        assert pawnPiece instanceof Pawn;
        Square square = Square.of(pawn.file, Rank.RANK_2);
        boolean semiPassed = true;
        boolean doubled = false;
        boolean isolated = true;
        // iterate the squares of the pawn's file from the second rank until top of board reached
        do {
            boolean isAhead = false;
            if (pawnPiece.isWhite()) {
                // For white, ahead means a rank index below the pawn's; for black, above.
                isAhead = ((square.rank.index < pawn.rank.index) ? true : false);
            }
            else {
                isAhead = ((square.rank.index > pawn.rank.index) ? true : false);
            }
            // check for other pawns on the same file
            if (!square.rank.equals(pawn.rank)) {
                // The pawn's own rank is skipped so it doesn't count as doubling itself.
                final Piece blockPiece = pos.pieceAt(square);
                if (blockPiece instanceof Pawn) {
                    if (blockPiece.color.equals(pawnPiece.color)) {
                        doubled = true;
                    }
                    else {
                        if (isAhead) {
                            semiPassed = false;
                        }
                    }
                }
            }
            // check on the right
            if (square.file.index < File.FILE_H.index) {
                // The H-file guard keeps next() on the board.
                Piece checkPiece = pos.pieceAt(Square.of(square.file.next(), square.rank));
                if (checkPiece instanceof Pawn) {
                    if (checkPiece.color.equals(pawnPiece.color)) {
                        isolated = false;
                    }
                    else {
                        if (isAhead) {
                            semiPassed = false;
                        }
                    }
                }
            }
            // check on the left
            if (pawn.file.index > File.FILE_A.index) {
                // The pawn's file is the same as the scanned file, since the loop never leaves it.
                Piece checkPiece = pos.pieceAt(Square.of(square.file.previous(), square.rank));
                if (checkPiece instanceof Pawn) {
                    if (checkPiece.color.equals(pawnPiece.color)) {
                        isolated = false;
                    }
                    else {
                        if (isAhead) {
                            semiPassed = false;
                        }
                    }
                }
            }
            square = North.instance().step(square);
        } while (null != square);
        if (semiPassed) {
            flags.flags |= 1;
        }
        if (doubled) {
            flags.flags |= 4;
        }
        if (isolated) {
            flags.flags |= 2;
        }
        return flags;
    }

    /** Returns true if there are any pawns on the given file below the eighth rank. */
    public static boolean isFileControlled(Position pos, File file) {
        boolean controlled = false;
        // Rank 8 is never examined; the first pawn of either colour ends the scan.
        Square square = Square.of(file, Rank.RANK_7);
        do {
            final Piece piece = pos.pieceAt(square);
            if (piece instanceof Pawn) {
                controlled = true;
                break;
            }
            square = South.instance().step(square);
        } while (null != square);
        return controlled;
    }

}
