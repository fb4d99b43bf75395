/*
 * Builds chess move lists for the side to move. generateMoves walks every square, skips empty
 * squares and enemy pieces, and sends each own piece to a type-specific helper that appends to one
 * shared list. Bishops, rooks and queens go through addAlongDirections and addRayMoves. Kings and
 * knights check precomputed target lists in addTargetMoves. Pawns use colour-specific push code
 * plus the diagonal capture helpers. legalMoves filters that list by making each move on the given
 * Position, testing isKingAttacked, then undoing it, so the position is changed temporarily and
 * every makeMove is paired with undoMove.
 */
package com.b.a.chess;

import com.dorvolio.engine.Color;
import com.game.engine.chess.board.Direction;
import com.game.engine.chess.board.Directions;
import com.game.engine.chess.board.File;
import com.game.engine.chess.board.KingAttacks;
import com.game.engine.chess.board.KnightAttacks;
import com.game.engine.chess.board.North;
import com.game.engine.chess.board.NorthEast;
import com.game.engine.chess.board.NorthWest;
import com.game.engine.chess.board.Rank;
import com.game.engine.chess.board.South;
import com.game.engine.chess.board.SouthEast;
import com.game.engine.chess.board.SouthWest;
import com.game.engine.chess.board.Square;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.King;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Piece;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;

import java.util.ArrayList;
import java.util.List;

public final class MoveGenerator {
    private MoveGenerator() {
        // Prevent outside initialization
    }

    /**
     * Adds a move to each target square that is empty (only when capturesOnly is false) or holds
     * an opponent piece. Squares with own pieces are skipped, and the captured piece, or null,
     * becomes the Move's third argument.
     */
    private static void addTargetMoves(List<Move> moves, Position position, Square from, List<Square> targets,
                                       boolean capturesOnly) {
        assert from != null;
        Piece piece = position.pieceAt(from);
        assert piece != null;
        // The opponent is derived from the moving piece's colour, not from position.sideToMove.
        Color opponent = Color.opposite(piece.color);
        for (Square to : targets) {
            Piece target = position.pieceAt(to);
            if ((target == null && !capturesOnly) || (target != null && target.color.equals(opponent))) {
                moves.add(new Move(from, to, target));
            }
        }
    }

    private static void addBishopMoves(Position position, Square from, List<Move> moves, boolean capturesOnly) {
        addAlongDirections(Directions.diagonals(), position, from, moves, capturesOnly);
    }

    /**
     * Called for black pawns. It captures a white piece one step in the given direction, and
     * landing on rank 1 yields four moves, promoting to black queen, rook, bishop and knight.
     * Captures are added regardless of capturesOnly.
     */
    private static void addWhitePawnCapture(Direction direction, Position position, Square from, List<Move> moves) {
        Square to = direction.step(from);
        if (to != null) {
            Piece target = position.pieceAt(to);
            if (target != null && target.color.isWhite()) {
                if (to.rank.equals(Rank.RANK_1)) {
                    moves.add(new Move(from, to, target, Queen.black));
                    moves.add(new Move(from, to, target, Rook.black));
                    moves.add(new Move(from, to, target, Bishop.black));
                    moves.add(new Move(from, to, target, Knight.black));
                } else {
                    moves.add(new Move(from, to, target));
                }
            } else if (to.equals(position.enPassantSquare)) {
                // The captured pawn sits one rank above the en passant square; for example, square
                // e3 gives e4.
                Square captured = Square.of(position.enPassantSquare.file, position.enPassantSquare.rank.up());
                moves.add(new Move(from, to, position.pieceAt(captured)));
            }
        }
    }

    /**
     * Walks from the start square one step at a time until step returns null at the board edge or
     * a piece is met. With a rook on a1 heading north and its own piece on a4, it adds a2 and a3
     * and then stops.
     */
    private static void addRayMoves(Direction direction, Position position, Square from, List<Move> moves,
                                    boolean capturesOnly) {
        Color opponent = Color.opposite(position.pieceAt(from).color);
        Square to = direction.step(from);
        while (to != null) {
            Piece target = position.pieceAt(to);
            if ((target == null && !capturesOnly) || (target != null && target.color.equals(opponent))) {
                moves.add(new Move(from, to, target));
            }

            // Any occupied square ends the ray, whether own or enemy, so sliding pieces never pass
            // through pieces.
            if (target != null) {
                break;
            }

            to = direction.step(to);
        }
    }

    /**
     * Keeps a pseudo-legal move only if isKingAttacked returns false after the move is made.
     * undoMove runs for every move, so the position ends as it began.
     */
    public static List<Move> legalMoves(Position position) {
        List<Move> moves = generateMoves(position, false);
        List<Move> legal = new ArrayList<>();
        for (Move move : moves) {
            position.makeMove(move);
            if (!position.isKingAttacked()) {
                legal.add(move);
            }
            position.undoMove();
        }
        return legal;
    }

    /**
     * Called for white pawns. It captures black pieces, promotes to white pieces on rank 8, and
     * for en passant takes the pawn one rank below the en passant square; for example, d6 gives
     * d5.
     */
    private static void addBlackPawnCapture(Direction direction, Position position, Square from, List<Move> moves) {
        Square to = direction.step(from);
        if (to != null) {
            Piece target = position.pieceAt(to);
            if (target != null && target.color.isBlack()) {
                if (to.rank.equals(Rank.RANK_8)) {
                    moves.add(new Move(from, to, target, Queen.white));
                    moves.add(new Move(from, to, target, Rook.white));
                    moves.add(new Move(from, to, target, Bishop.white));
                    moves.add(new Move(from, to, target, Knight.white));
                } else {
                    moves.add(new Move(from, to, target));
                }
            } else if (to.equals(position.enPassantSquare)) {
                Square captured = Square.of(position.enPassantSquare.file, position.enPassantSquare.rank.down());
                moves.add(new Move(from, to, position.pieceAt(captured)));
            }
        }
    }

    /**
     * Same as generateMoves with capturesOnly false; moves that leave the own king attacked are
     * not removed.
     */
    public static List<Move> pseudoLegalMoves(Position position) {
        return generateMoves(position, false);
    }

    /**
     * Adds moves of a king from a square on a board position to a give move list. All "magic" castling moves will be
     * generated by the method.
     *
     * @param position     the position
     * @param from         the from square of the king
     * @param moves        list where moves will be added
     * @param capturesOnly if moves added should only be capture moves
     */
    @SuppressWarnings("Duplicates")
    private static void addKingMoves(Position position, Square from, List<Move> moves, boolean capturesOnly) {
        // Normal king moves
        addTargetMoves(moves, position, from, KingAttacks.neighborList(from), capturesOnly);

        // Castling
        if (!capturesOnly) {
            // No occupancy or attack test happens here: a castling move is added whenever
            // canCastle returns true for that right.
            if (position.sideToMove.isWhite()) {
                // The origin is fixed to e1 (e8 for black) rather than taken from the from
                // parameter.
                Square origin = Square.of(File.FILE_E, Rank.RANK_1);
                if (position.canCastle(CastlingRight.WHITE_KINGSIDE)) {
                    moves.add(new Move(origin, Square.of(File.FILE_G, Rank.RANK_1), null));
                }
                if (position.canCastle(CastlingRight.WHITE_QUEENSIDE)) {
                    moves.add(new Move(origin, Square.of(File.FILE_C, Rank.RANK_1), null));
                }
            } else {
                Square origin = Square.of(File.FILE_E, Rank.RANK_8);
                if (position.canCastle(CastlingRight.BLACK_KINGSIDE)) {
                    moves.add(new Move(origin, Square.of(File.FILE_G, Rank.RANK_8), null));
                }
                if (position.canCastle(CastlingRight.BLACK_QUEENSIDE)) {
                    moves.add(new Move(origin, Square.of(File.FILE_C, Rank.RANK_8), null));
                }
            }
        }
    }

    private static void addKnightMoves(Position position, Square from, List<Move> moves, boolean capturesOnly) {
        addTargetMoves(moves, position, from, KnightAttacks.jumpsFrom(from), capturesOnly);
    }

    @SuppressWarnings("Duplicates")
    private static void addPawnMoves(Position position, Square from, List<Move> moves, boolean capturesOnly) {
        // Pawn pushes
        if (position.sideToMove.isWhite()) {
            // White pawns step north toward rank 8; Rank.up lowers the rank index.
            Square to = North.instance().step(from);
            if (position.isEmpty(to)) {
                // Promotion pushes are added even when capturesOnly is true, so capture-only lists
                // still include quiet promotions.
                if (to.rank.equals(Rank.RANK_8)) {
                    moves.add(new Move(from, to, null, Queen.white));
                    moves.add(new Move(from, to, null, Rook.white));
                    moves.add(new Move(from, to, null, Bishop.white));
                    moves.add(new Move(from, to, null, Knight.white));
                } else if (!capturesOnly) {
                    moves.add(new Move(from, to, null));

                    // The double push is nested inside the single-push check, so it needs both
                    // squares empty; for example, e2 needs e3 and then e4 free.
                    if (from.rank.equals(Rank.RANK_2)) {
                        Square twoAhead = North.instance().step(to);
                        if (position.isEmpty(twoAhead)) {
                            moves.add(new Move(from, twoAhead, null));
                        }
                    }
                }
            }

            // White pawns use the helper that targets black pieces; it adds captures and en
            // passant regardless of capturesOnly.
            addBlackPawnCapture(NorthWest.instance(), position, from, moves);
            addBlackPawnCapture(NorthEast.instance(), position, from, moves);
        } else {
            Square to = South.instance().step(from);
            if (position.isEmpty(to)) {
                if (to.rank.equals(Rank.RANK_1)) {
                    moves.add(new Move(from, to, null, Queen.black));
                    moves.add(new Move(from, to, null, Rook.black));
                    moves.add(new Move(from, to, null, Bishop.black));
                    moves.add(new Move(from, to, null, Knight.black));
                } else if (!capturesOnly) {
                    moves.add(new Move(from, to, null));

                    // Black double pushes start only from rank 7 and go south to rank 5.
                    if (from.rank.equals(Rank.RANK_7)) {
                        Square twoBelow = South.instance().step(to);
                        if (position.isEmpty(twoBelow)) {
                            moves.add(new Move(from, twoBelow, null));
                        }
                    }
                }
            }

            addWhitePawnCapture(SouthWest.instance(), position, from, moves);
            addWhitePawnCapture(SouthEast.instance(), position, from, moves);
        }
    }

    /**
     * Generates moves for all pieces of the side to move. Pseudo-legal moves are generated
     * and there is no protection against moving into a check.
     *
     * @param position The position to generate moves from
     * @return a list with the generated moves
     */
    @SuppressWarnings("Duplicates")
    public static List<Move> generateMoves(Position position, boolean capturesOnly) {
        // 100 is only a starting capacity; the list grows if more moves are found.
        ArrayList<Move> moves = new ArrayList<>(100);
        // Square.all lists rank 8 first, a8 to h8, down to h1, so the moves come out in that
        // square order.
        for (Square square : Square.all()) {
            Piece piece = position.pieceAt(square);

            if (piece == null) {
                continue;
            }

            if (!piece.color.equals(position.sideToMove)) {
                continue;
            }

            // A piece matching none of these types adds no moves.
            if (piece instanceof Pawn) {
                addPawnMoves(position, square, moves, capturesOnly);
            } else if (piece instanceof Knight) {
                addKnightMoves(position, square, moves, capturesOnly);
            } else if (piece instanceof Bishop) {
                addBishopMoves(position, square, moves, capturesOnly);
            } else if (piece instanceof Rook) {
                addRookMoves(position, square, moves, capturesOnly);
            } else if (piece instanceof Queen) {
                addQueenMoves(position, square, moves, capturesOnly);
            } else if (piece instanceof King) {
                addKingMoves(position, square, moves, capturesOnly);
            }
        }
        return moves;
    }

    /**
     * The queen uses all eight directions, rooks the four orthogonals and bishops the four
     * diagonals, each through the same ray walk.
     */
    private static void addQueenMoves(Position position, Square from, List<Move> moves, boolean capturesOnly) {
        addAlongDirections(Directions.all(), position, from, moves, capturesOnly);
    }

    private static void addRookMoves(Position position, Square from, List<Move> moves, boolean capturesOnly) {
        addAlongDirections(Directions.orthogonals(), position, from, moves, capturesOnly);
    }

    private static void addAlongDirections(List<Direction> directions, Position position, Square from, List<Move> moves,
                                           boolean capturesOnly) {
        for (Direction direction : directions) {
            addRayMoves(direction, position, from, moves, capturesOnly);
        }
    }
}
