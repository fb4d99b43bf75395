package com.dorvolio.engine.eval;

import com.b.a.chess.Position;
import com.dorvolio.engine.hash.HashKey;
import com.dorvolio.engine.hash.PawnTable;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.King;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Piece;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;
import com.game.engine.chess.board.Rank;
import com.game.engine.chess.board.Square;
import com.melnorex.engine.util.ThreatDetector;

/**
 * Static evaluation: material plus a few positional terms. The weights are static so the AI can
 * set them per level; with the positional weights at zero only material counts.
 */
public final class Evaluator {

    public static int queenValue = 900;
    public static int rookValue = 500;
    public static int knightValue = 300;
    public static int bishopValue = 320;
    public static int pawnValue = 100;
    /** Non-pawn material of one side at the start; the game phase is measured against it. */
    public static int pieceMaterial = 3140;

    public static int bishopPair = 50;
    /** Full bonus for a passed pawn on the seventh rank, less for one further back. */
    public static int passedPawn = 80;
    public static int rookOpenFile = 25;
    public static int rookOnSeventh = 15;
    public static int centerPawn = 20;
    public static int isolatedPawn = -20;
    public static int doubledPawn = -10;
    public static int knightOnRim = -10;
    /** Knight or bishop still on its first rank, weighed by how much material is left. */
    public static int undevelopedPiece = -20;
    /** King on the d or e file, weighed by how much material is left. */
    public static int kingInCenter = -30;
    /** King beyond its second rank, weighed by how much material is left. */
    public static int kingAdvanced = -50;

    private Evaluator() {
    }

    /**
     * @return the material value of a piece, 0 for none; the king outweighs all other material
     */
    public static int pieceValue(Piece piece) {
        if (piece instanceof Pawn) {
            return pawnValue;
        } else if (piece instanceof Knight) {
            return knightValue;
        } else if (piece instanceof Bishop) {
            return bishopValue;
        } else if (piece instanceof Rook) {
            return rookValue;
        } else if (piece instanceof Queen) {
            return queenValue;
        } else if (piece instanceof King) {
            return 20000;
        }
        return 0;
    }

    /**
     * @return the score of the position seen from the side to move
     */
    public static int evaluate(Position pos) {
        int score = pawnStructure(pos);
        int material = 0;
        final int[] bishops = new int[2];
        final Square[] kings = new Square[2];
        for (Square square : Square.all()) {
            final Piece piece = pos.pieceAt(square);
            if (piece == null || piece instanceof Pawn) {
                continue;
            }
            final int sign = piece.isWhite() ? 1 : -1;
            // Rank index 0 is the eighth rank, so 7 - index counts ranks from the piece's own side.
            final int rank = piece.isWhite() ? 7 - square.rank.index : square.rank.index;
            int value = pieceValue(piece);
            if (piece instanceof King) {
                kings[piece.isWhite() ? 0 : 1] = square;
                continue;
            }
            material += value;
            if (piece instanceof Bishop) {
                bishops[piece.isWhite() ? 0 : 1]++;
            } else if (piece instanceof Rook) {
                if (!ThreatDetector.isFileControlled(pos, square.file)) {
                    value += rookOpenFile;
                }
                if (rank == 6) {
                    value += rookOnSeventh;
                }
            } else if (piece instanceof Knight && (square.file.index == 0 || square.file.index == 7)) {
                value += knightOnRim;
            }
            score += sign * value;
        }
        score += (bishops[0] >= 2 ? bishopPair : 0) - (bishops[1] >= 2 ? bishopPair : 0);
        // 1 with all pieces on the board, 0 with none: development and king safety fade with it.
        final float phase = Math.min(1f, material / (2f * pieceMaterial));
        int opening = 0;
        for (int side = 0; side < 2; side++) {
            final int sign = side == 0 ? 1 : -1;
            final Rank home = side == 0 ? Rank.RANK_1 : Rank.RANK_8;
            for (Square square : Square.onRank(home)) {
                final Piece piece = pos.pieceAt(square);
                if ((piece instanceof Knight || piece instanceof Bishop) && piece.isWhite() == (side == 0)) {
                    opening += sign * undevelopedPiece;
                }
            }
            final Square king = kings[side];
            if (king != null) {
                if (king.file.index == 3 || king.file.index == 4) {
                    opening += sign * kingInCenter;
                }
                final int rank = side == 0 ? 7 - king.rank.index : king.rank.index;
                if (rank > 1) {
                    opening += sign * kingAdvanced;
                }
            }
        }
        score += (int) (opening * phase);
        return pos.sideToMove.isWhite() ? score : -score;
    }

    /**
     * Pawn material and structure from white's view, cached in the pawn table by pawn hash.
     */
    private static int pawnStructure(Position pos) {
        final PawnTable table = PawnTable.getInstance();
        final long key = pos.getPawnHash();
        final int index = PawnTable.indexFor(key);
        table.lookups++;
        final HashKey entry = table.entries[index];
        if (entry != null) {
            if (entry.key == key) {
                table.hits++;
                // The entry's depth field holds the cached score.
                return entry.depth;
            }
            table.collisions++;
        }
        int score = 0;
        for (Square square : Square.all()) {
            final Piece piece = pos.pieceAt(square);
            if (!(piece instanceof Pawn)) {
                continue;
            }
            final int rank = piece.isWhite() ? 7 - square.rank.index : square.rank.index;
            int value = pawnValue;
            final Flags flags = ThreatDetector.getDiscoveryFlags(pos, square);
            if (flags.hasFlag1()) {
                value += passedPawn * (rank - 1) / 5;
            }
            if (flags.hasFlag2()) {
                value += isolatedPawn;
            }
            if (flags.hasFlag4()) {
                value += doubledPawn;
            }
            if ((rank == 3 || rank == 4) && (square.file.index == 3 || square.file.index == 4)) {
                value += centerPawn;
            }
            score += piece.isWhite() ? value : -value;
        }
        table.entries[index] = new HashKey(key, score);
        return score;
    }
}
