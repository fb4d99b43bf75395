package com.b.a.chess;

import com.dorvolio.engine.Color;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.King;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Piece;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;
import com.game.engine.chess.board.Direction;
import com.game.engine.chess.board.Directions;
import com.game.engine.chess.board.KingAttacks;
import com.game.engine.chess.board.KnightAttacks;
import com.game.engine.chess.board.Square;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the pieces that attack a square.
 */
public final class Attacks {

    private Attacks() {
    }

    /**
     * @return {@code true} if a piece of color {@code by} attacks {@code square}
     */
    public static boolean isAttacked(Position position, Square square, Color by) {
        return !attackersTo(position, square, by).isEmpty();
    }

    /**
     * @return a new set with the squares of the pieces of {@code color} that attack {@code square} directly
     */
    public static Set<Square> attackersTo(Position position, Square square, Color color) {
        final Set<Square> attackers = new HashSet<Square>();
        // A white pawn attacks upwards, so it stands one rank below the square it attacks.
        final Pawn pawn = color.isWhite() ? Pawn.white : Pawn.black;
        final Square behind = Square.of(square.file, color.isWhite() ? square.rank.down() : square.rank.up());
        if (behind != null) {
            addIf(attackers, position, Square.of(behind.file.previous(), behind.rank), pawn);
            addIf(attackers, position, Square.of(behind.file.next(), behind.rank), pawn);
        }
        final Knight knight = color.isWhite() ? Knight.white : Knight.black;
        for (Square from : KnightAttacks.jumpsFrom(square)) {
            addIf(attackers, position, from, knight);
        }
        final King king = color.isWhite() ? King.white : King.black;
        for (Square from : KingAttacks.neighborList(square)) {
            addIf(attackers, position, from, king);
        }
        for (Direction direction : Directions.all()) {
            final Square from = xRayAttacker(direction, position, square);
            if (from != null && position.pieceAt(from).color == color) {
                attackers.add(from);
            }
        }
        return attackers;
    }

    /**
     * @return the square of the first piece beyond {@code from} in {@code direction} if it is a
     *         queen, or a rook on an orthogonal or a bishop on a diagonal line; else {@code null}
     */
    public static Square xRayAttacker(Direction direction, Position position, Square from) {
        if (direction == null) {
            return null;
        }
        Square square = direction.step(from);
        while (square != null && position.isEmpty(square)) {
            square = direction.step(square);
        }
        if (square == null) {
            return null;
        }
        final Piece piece = position.pieceAt(square);
        final boolean slides = piece instanceof Queen
                || (direction.isDiagonal() ? piece instanceof Bishop : piece instanceof Rook);
        return slides ? square : null;
    }

    private static void addIf(Set<Square> attackers, Position position, Square square, Piece piece) {
        if (square != null && piece.equals(position.pieceAt(square))) {
            attackers.add(square);
        }
    }
}
