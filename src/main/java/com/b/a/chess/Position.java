/*
 * Keeps the board as a square-to-piece map, along with per-piece counts, cached king squares, four
 * castling bits, the en passant square, and two Zobrist keys (one for the whole position and one
 * for pawns only) that are updated incrementally. putPiece and removePiece are the only routines
 * that change the map and the counts, and each XORs the same piece-square key, so placing and then
 * lifting a piece cancels out in both hashes. makeMove pushes an Undo snapshot of the clock,
 * castling bits, en passant square and hash before changing anything. undoMove pops that snapshot,
 * so calls must pair in last-in, first-out order. Both methods flip the side to move, and undoMove
 * finally overwrites the hash with the saved key.
 */
package com.b.a.chess;

import com.dorvolio.engine.Color;
import com.dorvolio.engine.hash.ZobristKeys;
import com.game.engine.chess.board.File;
import com.game.engine.chess.board.Rank;
import com.game.engine.chess.board.Square;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.King;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Piece;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance of the board and the pieces on it.
 */
public final class Position {
    /**
     * Undo records in move order; the last entry belongs to the most recent makeMove.
     */
    public List<Undo> history = new ArrayList<Undo>(); // The history of moves
    /**
     * Incremented by makeMove and decremented by undoMove; reset and the constructor set it to
     * zero.
     */
    public int ply;
    /**
     * Counts moves since the last capture or pawn move; makeMove also zeroes it for castling and
     * for a rook leaving a corner square.
     */
    public int halfmoveClock;
    public Color sideToMove;
    /**
     * Non-null only right after a two-square pawn advance; while it is set, its key is XORed into
     * hash.
     */
    public Square enPassantSquare;

    /**
     * Cached king locations kept by putPiece and makeMove; with assertions on, the king-square
     * getters check them against a full board scan.
     */
    private Square whiteKing;
    private Square blackKing;
    private Map<Square, Piece> pieces = new HashMap<Square, Piece>();
    /**
     * Must hold an entry for every piece before putPiece or removePiece runs, since both unbox the
     * stored count; reset seeds all twelve with zero.
     */
    private Map<Piece, Integer> pieceCounts = new HashMap<Piece, Integer>();
    /**
     * A set bit means the right is still held: grantCastlingRight sets bits and
     * revokeCastlingRight clears them.
     */
    private Flags castling = new Flags();
    /**
     * Combines the keys for pieces on squares, the side to move, the held castling rights and any
     * en passant square.
     */
    private long hash;
    /**
     * Holds only pawn piece-square keys; putPiece and removePiece toggle it alongside hash.
     */
    private long pawnHash;

    /**
     * Private, so outside code gets a position only through INSTANCE or copy(); reset leaves it in
     * the starting position.
     */
    private Position() {
        reset();
    }

    public final synchronized Position copy() {
        // The new object first runs reset, so every field copied below overwrites the starting
        // position.
        final Position clonedInstance=new Position();
        clonedInstance.history.clear();
        // The new list holds the same Undo objects as this one.
        clonedInstance.history.addAll(history);
        clonedInstance.pieces.clear();
        for (Square square : pieces.keySet()) {
            clonedInstance.pieces.put(square, pieces.get(square));
        }
        // The bits are copied directly rather than through grant or revoke, so no castling keys
        // are toggled; the copied hash already includes them.
        clonedInstance.castling.bits=castling.bits;
        clonedInstance.sideToMove=sideToMove;
        clonedInstance.enPassantSquare=enPassantSquare;
        clonedInstance.whiteKing=whiteKing;
        clonedInstance.blackKing=blackKing;
        clonedInstance.halfmoveClock=halfmoveClock;
        clonedInstance.ply=ply;
        clonedInstance.hash=hash;
        clonedInstance.pawnHash=pawnHash;
        for (Piece piece : pieceCounts.keySet()) {
            clonedInstance.pieceCounts.put(piece, pieceCounts.get(piece));
        }
        return clonedInstance;
    }

    public final void setEnPassantSquare(Square square) {
        assert(square != null);
        this.enPassantSquare = square;
        // XORs the given square's key into hash so the key matches the field.
        hash ^= ZobristKeys.enPassantKey(square);
    }

    /**
     * Switch the side to move and update the hash accordingly
     */
    public final void switchSide() {
        // The old side's key is XORed out before the new one is XORed in. For example, with White
        // to move, sideKey(WHITE) leaves hash and sideKey(BLACK) joins it.
        hash ^= ZobristKeys.sideKey(sideToMove);
        sideToMove = Color.opposite(sideToMove);
        hash ^= ZobristKeys.sideKey(sideToMove);
    }

    /**
     * Scans every square until the given king is found; it is used only inside the assertions that
     * check the cached king squares.
     */
    private Square squareOf(King king) {
        Square ret = null;
        for (Square square : Square.all()) {
            if (king.equals(pieceAt(square))) {
                ret = square;
                break;
            }
        }
        assert (ret != null);
        return ret;
    }

    /**
     * Returns the lifted piece, or null for an empty square, in which case counts and hashes stay
     * untouched.
     */
    private Piece removePiece(Square square) {
        final Piece piece = pieceAt(square);
        if (piece != null) {
            pieces.remove(square);
            pieceCounts.put(piece, pieceCounts.get(piece) - 1);
            // This is the same key putPiece XORed in, so it removes exactly that contribution.
            hash ^= ZobristKeys.pieceSquareKey(square, piece);
            if (piece instanceof Pawn) {
                pawnHash ^= ZobristKeys.pieceSquareKey(square, piece);
            }
        }
        return piece;
    }

    /**
     * A null piece is ignored. The square should be empty: an occupant would be overwritten
     * without its count or hash key being removed. A king's square is tracked.
     */
    public final void putPiece(Piece piece, Square square) {
        if (piece != null) {
            if (piece instanceof King) {
                if (piece.isWhite()) {
                    whiteKing = square;
                } else {
                    blackKing = square;
                }
            }
            pieces.put(square, piece);
            pieceCounts.put(piece, pieceCounts.get(piece) + 1);
            hash ^= ZobristKeys.pieceSquareKey(square, piece);
            if (piece instanceof Pawn) {
                pawnHash ^= ZobristKeys.pieceSquareKey(square, piece);
            }
        }
    }

    /**
     * Bits 1, 2, 4 and 8 map to the white kingside, white queenside, black kingside and black
     * queenside rights. A key is toggled only when its bit was set, so revoking an already lost
     * right is harmless, which makeMove relies on.
     */
    private void revokeCastlingRight(final CastlingRight castlingRight) {
        if (castlingRight == CastlingRight.WHITE_KINGSIDE) {
            if (castling.hasBit1()) {
                castling.clearBit1();
                hash ^= ZobristKeys.castlingKey(castlingRight);
            }
        } else if (castlingRight == CastlingRight.WHITE_QUEENSIDE) {
            if (castling.hasBit2()) {
                castling.clearBit2();
                hash ^= ZobristKeys.castlingKey(castlingRight);
            }
        } else if (castlingRight == CastlingRight.BLACK_KINGSIDE) {
            if (castling.hasBit4()) {
                castling.clearBit4();
                hash ^= ZobristKeys.castlingKey(castlingRight);
            }
        } else if (castlingRight == CastlingRight.BLACK_QUEENSIDE) {
            if (castling.hasBit8()) {
                castling.clearBit8();
                hash ^= ZobristKeys.castlingKey(castlingRight);
            }
        } else {
            throw new IllegalArgumentException("illegal castling right: " + castlingRight);
        }
    }

    /**
     * Sets the right's bit; like revokeCastlingRight it toggles the key only on a real change.
     */
    public final void grantCastlingRight(final CastlingRight castlingRight) {
        if (castlingRight == CastlingRight.WHITE_KINGSIDE) {
            if (!castling.hasBit1()) {
                castling.bits |= 0x1;
                hash ^= ZobristKeys.castlingKey(castlingRight);
            }
        } else if (castlingRight == CastlingRight.WHITE_QUEENSIDE) {
            if (!castling.hasBit2()) {
                castling.bits |= 0x2;
                hash ^= ZobristKeys.castlingKey(castlingRight);
            }
        } else if (castlingRight == CastlingRight.BLACK_KINGSIDE) {
            if (!castling.hasBit4()) {
                castling.bits |= 0x4;
                hash ^= ZobristKeys.castlingKey(castlingRight);
            }
        } else {
            if (castlingRight == CastlingRight.BLACK_QUEENSIDE) {
                if (!castling.hasBit8()) {
                    castling.bits |= 0x8;
                    hash ^= ZobristKeys.castlingKey(castlingRight);
                }
            } else {
                throw new IllegalArgumentException("illegal castling right: " + castlingRight);
            }
        }
    }

    /**
     * Reads the piece at from before placing it at to and then empties from. When from equals to,
     * the method does nothing, because placing and then removing on the same square would delete
     * the piece.
     */
    private void movePiece(Square from, Square to) {
        if (!from.equals(to)) {
            putPiece(pieceAt(from), to);
            removePiece(from);
        }
    }

    public final void makeMove(Move move) {
        // The snapshot is taken before any change, so undoMove can restore the pre-move clock,
        // castling bits, en passant square and hash exactly.
        final Undo undo = new Undo(move, halfmoveClock, castling.bits,
                                   enPassantSquare, hash);
        history.add(undo);
        ply++;
        if (move.capture == null) {
            halfmoveClock++;
        } else {
            halfmoveClock = 0;

            /* drop castling rights of the rook */
            if (move.to.equals(Square.of(File.FILE_H, Rank.RANK_1))) {
                revokeCastlingRight(CastlingRight.WHITE_KINGSIDE);
            } else if (move.to.equals(Square.of(File.FILE_A, Rank.RANK_1))) {
                revokeCastlingRight(CastlingRight.WHITE_QUEENSIDE);
            }
            if (move.to.equals(Square.of(File.FILE_H, Rank.RANK_8))) {
                revokeCastlingRight(CastlingRight.BLACK_KINGSIDE);
            } else if (move.to.equals(Square.of(File.FILE_A, Rank.RANK_8))) {
                revokeCastlingRight(CastlingRight.BLACK_QUEENSIDE);
            }
        }

        // The mover is lifted first; every branch below places it again, or places its promotion
        // piece instead.
        final Piece piece = removePiece(move.from);
        // This clears the old en passant square and XORs its key out before any new square is set.
        // The old value is kept for the en passant test below.
        final Square previousEnPassantSquare = takeEnPassantSquare();
        if (piece instanceof Pawn) {
            halfmoveClock = 0;

            if (piece.isWhite()) {
                if (move.from.rank.equals(Rank.RANK_2) && move.to.rank.equals(Rank.RANK_4)) {
                    /* advance two squares and set en passant square */
                    putPiece(piece, move.to);
                    // The en passant square is the one the pawn skipped. For example, a white pawn
                    // going from e2 to e4 sets e3.
                    enPassantSquare = Square.of(move.to.file, move.to.rank.down());
                    hash ^= ZobristKeys.enPassantKey(enPassantSquare);
                } else {
                    // When a pawn lands on the square remembered from the previous move, it is
                    // taken as an en passant capture. The pawn being captured stands one rank
                    // below for White, so a white capture to d6 removes the pawn on d5.
                    if (move.to.equals(previousEnPassantSquare)) {
                        /* capture en passant */
                        removePiece(Square.of(previousEnPassantSquare.file, previousEnPassantSquare.rank.down()));
                        putPiece(piece, move.to);
                    } else if (move.to.rank.equals(Rank.RANK_8)) {
                        /* promotion */
                        removePiece(move.to);
                        putPiece(move.promotion, move.to);
                    } else {
                        removePiece(move.to);
                        putPiece(piece, move.to);
                    }
                }
            } else {
                if (move.from.rank.equals(Rank.RANK_7) && move.to.rank.equals(Rank.RANK_5)) {
                    /* advance two squares and set en passant square */
                    putPiece(piece, move.to);
                    // For Black the skipped square is one rank up; for example, a pawn going from
                    // d7 to d5 sets d6.
                    enPassantSquare = Square.of(move.to.file, move.to.rank.up());
                    hash ^= ZobristKeys.enPassantKey(enPassantSquare);
                } else {
                    if (move.to.equals(previousEnPassantSquare)) {
                        /* capture en passant */
                        removePiece(Square.of(previousEnPassantSquare.file, previousEnPassantSquare.rank.up()));
                        putPiece(piece, move.to);
                    } else if (move.to.rank.equals(Rank.RANK_1)) {
                        /* promotion */
                        removePiece(move.to);
                        putPiece(move.promotion, move.to);
                    } else {
                        removePiece(move.to);
                        putPiece(piece, move.to);
                    }
                }
            }
        } else {
            // A non-pawn capture is removed from the destination before the mover lands there, so
            // putPiece never overwrites an occupant.
            if (move.capture != null) {
                removePiece(move.to);
            }
            putPiece(piece, move.to);

            if (piece instanceof King) {
                // Which king moved is decided by sideToMove, so this relies on makeMove being
                // called before switchSide flips it.
                if (sideToMove.isWhite()) {
                    this.whiteKing = move.to;
                    /* no castling after king has moved */
                    revokeCastlingRight(CastlingRight.WHITE_KINGSIDE);
                    revokeCastlingRight(CastlingRight.WHITE_QUEENSIDE);
                    if (move.from.equals(Square.of(File.FILE_E, Rank.RANK_1))) {
                        // Castling is recognised purely from the king's start and end squares. For
                        // example, e1 to g1 also moves the rook from h1 to f1.
                        if (move.to.equals(Square.of(File.FILE_G, Rank.RANK_1))) {
                            halfmoveClock = 0;
                            movePiece(Square.of(File.FILE_H, Rank.RANK_1), Square.of(File.FILE_F, Rank.RANK_1));
                        } else if (move.to.equals(Square.of(File.FILE_C, Rank.RANK_1))) {
                            halfmoveClock = 0;
                            movePiece(Square.of(File.FILE_A, Rank.RANK_1), Square.of(File.FILE_D, Rank.RANK_1));
                        }
                    }
                } else {
                    this.blackKing = move.to;
                    /* no castling after king has moved */
                    revokeCastlingRight(CastlingRight.BLACK_KINGSIDE);
                    revokeCastlingRight(CastlingRight.BLACK_QUEENSIDE);
                    if (move.from.equals(Square.of(File.FILE_E, Rank.RANK_8))) {
                        if (move.to.equals(Square.of(File.FILE_G, Rank.RANK_8))) {
                            halfmoveClock = 0;
                            movePiece(Square.of(File.FILE_H, Rank.RANK_8), Square.of(File.FILE_F, Rank.RANK_8));
                        } else if (move.to.equals(Square.of(File.FILE_C, Rank.RANK_8))) {
                            halfmoveClock = 0;
                            movePiece(Square.of(File.FILE_A, Rank.RANK_8), Square.of(File.FILE_D, Rank.RANK_8));
                        }
                    }
                }
            } else if (piece instanceof Rook) {
                if (sideToMove.isWhite()) {
                    // Moving a rook off a corner square drops that side's right; any later revoke
                    // of the same right changes nothing.
                    if (move.from.equals(Square.of(File.FILE_H, Rank.RANK_1))) {
                        halfmoveClock = 0;
                        revokeCastlingRight(CastlingRight.WHITE_KINGSIDE);
                    } else if (move.from.equals(Square.of(File.FILE_A, Rank.RANK_1))) {
                        halfmoveClock = 0;
                        revokeCastlingRight(CastlingRight.WHITE_QUEENSIDE);
                    }
                } else {
                    if (move.from.equals(Square.of(File.FILE_H, Rank.RANK_8))) {
                        halfmoveClock = 0;
                        revokeCastlingRight(CastlingRight.BLACK_KINGSIDE);
                    } else if (move.from.equals(Square.of(File.FILE_A, Rank.RANK_8))) {
                        halfmoveClock = 0;
                        revokeCastlingRight(CastlingRight.BLACK_QUEENSIDE);
                    }
                }
            }
        }
        // Flipping the side last means the king and rook branches above still see the mover as
        // sideToMove.
        switchSide();
    }

    public final void undoMove() {
        assert history.size() > 0;
        final Undo undo = history.remove(history.size() - 1);
        // Flipping first makes sideToMove the mover again, which the promotion branch uses to
        // choose the pawn's colour.
        switchSide();
        enPassantSquare = undo.epSquare;
        ply--;
        halfmoveClock = undo.fiftyCounter;
        // The bits are restored without toggling castling keys; that is fine here because hash is
        // overwritten from the snapshot at the end.
        castling.bits = undo.castlingRights;
        // Lifts whatever stands on the destination, which is the moved piece or, after a
        // promotion, the promoted piece.
        final Piece piece = removePiece(undo.move.to);
        if (undo.move.promotion != null) {
            // The captured piece goes back on the destination (a null capture is ignored), and a
            // pawn of the mover's colour goes back on the start square.
            putPiece(undo.move.capture,
                     undo.move.to);
            putPiece(sideToMove.equals(Color.WHITE) ? Pawn.white : Pawn.black,
                     undo.move.from);
        } else {
            if (piece instanceof Pawn) {
                if (piece.isWhite()) {
                    // The en passant square has already been restored, so a pawn move that landed
                    // on it is treated as an en passant capture. For White, the captured pawn is
                    // put one rank below, so a pawn on d6 brings back a pawn on d5.
                    if (undo.move.to.equals(enPassantSquare)) {
                        /* en passant capturing */
                        putPiece(undo.move.capture, Square.of(enPassantSquare.file, enPassantSquare.rank.down()));
                        putPiece(piece, undo.move.from);
                    } else {
                        putPiece(undo.move.capture, undo.move.to);
                        putPiece(piece, undo.move.from);
                    }
                } else {
                    if (undo.move.to.equals(enPassantSquare)) {
                        /* en passant capturing */
                        putPiece(undo.move.capture, Square.of(enPassantSquare.file, enPassantSquare.rank.up()));
                        putPiece(piece, undo.move.from);
                    } else {
                        putPiece(undo.move.capture, undo.move.to);
                        putPiece(piece, undo.move.from);
                    }
                }
            } else {
                if (piece instanceof King) {
                    if (piece.isWhite()) {
                        this.whiteKing = undo.move.from;
                        // A castling king brings its rook back too. For example, e1 to g1 moves
                        // the rook from f1 to h1 through movePiece.
                        if (undo.move.from.equals(Square.of(File.FILE_E, Rank.RANK_1))) {
                            /* handle castling */
                            if (undo.move.to.equals(Square.of(File.FILE_G, Rank.RANK_1))) {
                                movePiece(Square.of(File.FILE_F, Rank.RANK_1),
                                          Square.of(File.FILE_H, Rank.RANK_1));
                            } else if (undo.move.to.equals(Square.of(File.FILE_C, Rank.RANK_1))) {
                                movePiece(Square.of(File.FILE_D, Rank.RANK_1),
                                          Square.of(File.FILE_A, Rank.RANK_1));
                            }
                        }
                    } else {
                        this.blackKing = undo.move.from;
                        if (undo.move.from.equals(Square.of(File.FILE_E, Rank.RANK_8))) {
                            /* handle castling */
                            if (undo.move.to.equals(Square.of(File.FILE_G, Rank.RANK_8))) {
                                movePiece(Square.of(File.FILE_F, Rank.RANK_8),
                                          Square.of(File.FILE_H, Rank.RANK_8));
                            } else if (undo.move.to.equals(Square.of(File.FILE_C, Rank.RANK_8))) {
                                movePiece(Square.of(File.FILE_D, Rank.RANK_8),
                                          Square.of(File.FILE_A, Rank.RANK_8));
                            }
                        }
                    }
                }

                /* restore captured piece to the destination square */
                putPiece(undo.move.capture, undo.move.to);
                /*restore moved piece to the original square*/
                putPiece(piece, undo.move.from);
            }
        }
        // Replaces the hash built up by the removals and placements above with the saved pre-move
        // key.
        hash = undo.zobristKey;
    }

    /**
     * @return {@code true} if the king of the current side to move is in check
     */
    public final boolean isOpponentKingAttacked() {
        // Finds the king of the side to move and asks Attacks whether the other side attacks its
        // square.
        return Attacks.isAttacked(this, kingSquare(sideToMove), Color.opposite(sideToMove));
    }

    /**
     * @return {@code true} if the king of the opposite side to move is attacked by the current side
     */
    public final boolean isKingAttacked() {
        // Right after makeMove the side has already been flipped, so this tests the king of the
        // side that just moved.
        return Attacks.isAttacked(this, kingSquare(Color.opposite(sideToMove)), sideToMove);
    }

    /**
     * @return {@code true} if the right is held, the squares between king and rook are empty
     *         and neither the king's square nor the square it passes is attacked
     */
    public final boolean canCastle(final CastlingRight castling) {
        // The parameter hides the castling field. Any right other than the first three is handled
        // by the final branch as black queenside.
        boolean ret = false;
        if (castling.equals(CastlingRight.WHITE_KINGSIDE)) {
            if (hasCastlingRight(CastlingRight.WHITE_KINGSIDE)) {
                ret = true;
                if ((!isEmpty(Square.of(File.FILE_F, Rank.RANK_1))) || (!isEmpty(Square.of(File.FILE_G, Rank.RANK_1)))) {
                    ret = false;
                } else {
                    // Attacks are checked only after the squares are found empty. Only the king's
                    // own square and the square next to it toward the rook are tested.
                    final Color attackerSide = Color.opposite(sideToMove);
                    if (Attacks.isAttacked(this, Square.of(File.FILE_E, Rank.RANK_1), attackerSide) || Attacks.isAttacked(this, Square.of(File.FILE_F, Rank.RANK_1), attackerSide)) {
                        ret = false;
                    }
                }
            }
        } else if (castling.equals(CastlingRight.WHITE_QUEENSIDE)) {
            if (hasCastlingRight(CastlingRight.WHITE_QUEENSIDE)) {
                ret = true;
                if ((!isEmpty(Square.of(File.FILE_D, Rank.RANK_1))) || (!isEmpty(Square.of(File.FILE_C, Rank.RANK_1))) || (!isEmpty(Square.of(File.FILE_B, Rank.RANK_1)))) {
                    ret = false;
                } else {
                    final Color attackerSide = Color.opposite(sideToMove);
                    if (Attacks.isAttacked(this, Square.of(File.FILE_E, Rank.RANK_1), attackerSide) || Attacks.isAttacked(this, Square.of(File.FILE_D, Rank.RANK_1), attackerSide)) {
                        ret = false;
                    }
                }
            }
        } else if (castling.equals(CastlingRight.BLACK_KINGSIDE)) {
            if (hasCastlingRight(CastlingRight.BLACK_KINGSIDE)) {
                ret = true;
                if ((!isEmpty(Square.of(File.FILE_F, Rank.RANK_8))) || (!isEmpty(Square.of(File.FILE_G, Rank.RANK_8)))) {
                    ret = false;
                } else {
                    final Color attackerSide = Color.opposite(sideToMove);
                    if (Attacks.isAttacked(this, Square.of(File.FILE_E, Rank.RANK_8), attackerSide) || Attacks.isAttacked(this, Square.of(File.FILE_F, Rank.RANK_8), attackerSide)) {
                        ret = false;
                    }
                }
            }
        } else {
            if (hasCastlingRight(CastlingRight.BLACK_QUEENSIDE)) {
                ret = true;
                if ((!isEmpty(Square.of(File.FILE_D, Rank.RANK_8))) || (!isEmpty(Square.of(File.FILE_C, Rank.RANK_8))) || (!isEmpty(Square.of(File.FILE_B, Rank.RANK_8)))) {
                    ret = false;
                } else {
                    final Color attackerSide = Color.opposite(sideToMove);
                    if (Attacks.isAttacked(this, Square.of(File.FILE_E, Rank.RANK_8), attackerSide) || Attacks.isAttacked(this, Square.of(File.FILE_D, Rank.RANK_8), attackerSide)) {
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * @return {@code true} if the specified square is empty
     */
    public final boolean isEmpty(Square square) {
        // Only squares holding a piece have an entry in the map, so a missing entry means empty.
        return pieces.get(square) == null;
    }

    public final boolean hasCastlingRight(final CastlingRight castlingRight) {
        if (CastlingRight.WHITE_KINGSIDE == castlingRight) {
            return castling.hasBit1();
        } else if (CastlingRight.WHITE_QUEENSIDE == castlingRight) {
            return castling.hasBit2();
        } else if (CastlingRight.BLACK_KINGSIDE == castlingRight) {
            return castling.hasBit4();
        } else if (CastlingRight.BLACK_QUEENSIDE == castlingRight) {
            return castling.hasBit8();
        } else {
            throw new IllegalArgumentException("unknown castling right: " + castlingRight);
        }
    }

    /**
     * @return the number of pieces with this type present on the board
     */
    public final int countOf(Piece piece) {
        // Throws if the piece has no count entry; reset seeds every piece, so all twelve are
        // always present after construction.
        return pieceCounts.get(piece);
    }

    /**
     * @return the current hash key of the position
     */
    public final long getHash() {
        // With assertions enabled, the incremental key is checked against a full recomputation on
        // every call.
        assert hash == ZobristKeys.positionHash(this);
        return hash;
    }

    /**
     * @return the hash of pawn locations for the position
     */
    public final long getPawnHash() {
        // As with getHash, the full pawn recomputation runs only when assertions are on.
        assert pawnHash == ZobristKeys.pawnHash(this);
        return pawnHash;
    }

    public final Square kingSquare(Color color) {
        return color.isWhite() ? whiteKingSquare() : blackKingSquare();
    }

    private Square blackKingSquare() {
        assert (blackKing != null);
        assert (blackKing.equals(squareOf(King.black)));
        return this.blackKing;
    }

    private Square whiteKingSquare() {
        assert (whiteKing != null);
        assert (whiteKing.equals(squareOf(King.white)));
        return this.whiteKing;
    }

    /**
     * @return the piece placed at the {@code square}
     */
    public final Piece pieceAt(Square square) {
        return pieces.get(square);
    }

    /**
     * Remove all the pieces from the board.
     */
    public final void clear() {
        // Pieces are lifted through removePiece so each key cancels out of both hashes and every
        // count drops to zero.
        for (final Square square : Square.all()) {
            removePiece(square);
        }
        takeEnPassantSquare();
        // Revoking every right XORs out the key of each right that was still held; the
        // side-to-move key stays in hash.
        for (final CastlingRight castlingRight : EnumSet.allOf(CastlingRight.class)) {
            revokeCastlingRight(castlingRight);
        }
        halfmoveClock = 0;
        history.clear();
        assert (pieceCounts.get(Pawn.white) == 0);
        assert (pieceCounts.get(Pawn.black) == 0);
        assert (pieceCounts.get(Queen.white) == 0);
        assert (pieceCounts.get(Queen.black) == 0);
        assert (pieceCounts.get(Rook.white) == 0);
        assert (pieceCounts.get(Rook.black) == 0);
        assert (pieceCounts.get(Knight.white) == 0);
        assert (pieceCounts.get(Knight.black) == 0);
        assert (pieceCounts.get(Bishop.white) == 0);
        assert (pieceCounts.get(Bishop.black) == 0);
    }

    /**
     * Returns the old square, or null if there was none. Its key leaves hash only when a square
     * was actually set.
     */
    public final Square takeEnPassantSquare() {
        Square ret = enPassantSquare;
        if (ret != null) {
            hash ^= ZobristKeys.enPassantKey(enPassantSquare);
            enPassantSquare = null;
        }
        return ret;
    }

    /**
     * Reset the board for a new game
     */
    public final void reset() {
        history.clear();
        pieces.clear();

        // Counts must exist before the placements below, because putPiece increments the stored
        // value.
        pieceCounts.put(Rook.black, 0);
        pieceCounts.put(Rook.white, 0);
        pieceCounts.put(Knight.black, 0);
        pieceCounts.put(Knight.white, 0);
        pieceCounts.put(Bishop.black, 0);
        pieceCounts.put(Bishop.white, 0);
        pieceCounts.put(Queen.black, 0);
        pieceCounts.put(Queen.white, 0);
        pieceCounts.put(King.black, 0);
        pieceCounts.put(King.white, 0);
        pieceCounts.put(Pawn.black, 0);
        pieceCounts.put(Pawn.white, 0);
        // Both hashes start from zero so every placement, castling right and side key is XORed
        // into a fresh value.
        hash = 0;
        pawnHash = 0;
        putPiece(Rook.black, Square.of(File.FILE_A, Rank.RANK_8));
        putPiece(Knight.black, Square.of(File.FILE_B, Rank.RANK_8));
        putPiece(Bishop.black, Square.of(File.FILE_C, Rank.RANK_8));
        putPiece(Queen.black, Square.of(File.FILE_D, Rank.RANK_8));
        putPiece(King.black, Square.of(File.FILE_E, Rank.RANK_8));
        putPiece(Bishop.black, Square.of(File.FILE_F, Rank.RANK_8));
        putPiece(Knight.black, Square.of(File.FILE_G, Rank.RANK_8));
        putPiece(Rook.black, Square.of(File.FILE_H, Rank.RANK_8));
        for (Square square : Square.onRank(Rank.RANK_7)) {
            putPiece(Pawn.black, square);
        }
        /* place white pieces on the board */
        for (Square square : Square.onRank(Rank.RANK_2)) {
            putPiece(Pawn.white, square);
        }
        putPiece(Rook.white, Square.of(File.FILE_A, Rank.RANK_1));
        putPiece(Knight.white, Square.of(File.FILE_B, Rank.RANK_1));
        putPiece(Bishop.white, Square.of(File.FILE_C, Rank.RANK_1));
        putPiece(Queen.white, Square.of(File.FILE_D, Rank.RANK_1));
        putPiece(King.white, Square.of(File.FILE_E, Rank.RANK_1));
        putPiece(Bishop.white, Square.of(File.FILE_F, Rank.RANK_1));
        putPiece(Knight.white, Square.of(File.FILE_G, Rank.RANK_1));
        putPiece(Rook.white, Square.of(File.FILE_H, Rank.RANK_1));
        // Starting from zero makes grantCastlingRight set every bit and XOR each right's key in
        // exactly once.
        castling.bits = 0;
        for (final CastlingRight castlingRight : EnumSet.allOf(CastlingRight.class)) {
            grantCastlingRight(castlingRight);
        }

        sideToMove = Color.WHITE;
        // Only the white side key is added, since sideToMove is set directly rather than through
        // switchSide.
        hash ^= ZobristKeys.sideKey(Color.WHITE);
        enPassantSquare = null;
        // Sets the same squares that putPiece already recorded when it placed the kings.
        whiteKing = Square.of(File.FILE_E, Rank.RANK_1);
        blackKing = Square.of(File.FILE_E, Rank.RANK_8);
        ply = 0;
        halfmoveClock = 0;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Position)) {
            return false;
        }
        final Position otherBoard = (Position) other;
        // Compares every field except hash and pawnHash; the history lists must match entry by
        // entry.
        if (!pieces.equals(otherBoard.pieces) ||
                !pieceCounts.equals(otherBoard.pieceCounts) ||
                !castling.equals(otherBoard.castling) ||
                !sideToMove.equals(otherBoard.sideToMove) ||
                ((enPassantSquare == null) ? otherBoard.enPassantSquare != null : !enPassantSquare.equals(otherBoard.enPassantSquare)) ||
                ((blackKing == null) ? otherBoard.blackKing != null : !blackKing.equals(otherBoard.blackKing)) ||
                ((whiteKing == null) ? otherBoard.whiteKing != null : !whiteKing.equals(otherBoard.whiteKing)) ||
                (ply != otherBoard.ply) ||
                (halfmoveClock != otherBoard.halfmoveClock) ||
                !history.equals(otherBoard.history)) {
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final int hashCode() {
        // Uses a subset of the fields compared in equals, so positions that are equal always get
        // the same hash code.
        return (((((((pieces.hashCode() * 17 + castling.hashCode()) * 13 + sideToMove.hashCode()) * 31
                + (enPassantSquare == null ? 0 : enPassantSquare.hashCode())) * 17
                + (whiteKing == null ? 0 : whiteKing.hashCode())) * 13
                + (blackKing == null ? 0 : blackKing.hashCode())) * 17 + ply) * 13 + halfmoveClock) * 31
                + history.hashCode();
    }

    /** The current position of the board to work with */
    public static final Position INSTANCE = new Position();
}
