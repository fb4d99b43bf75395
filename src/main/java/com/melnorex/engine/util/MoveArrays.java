package com.melnorex.engine.util;

import com.b.a.chess.Move;
import com.b.a.chess.MoveGenerator;
import com.b.a.chess.Position;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MoveArrays {

    private static final Log log = LogFactory.getLog(MoveArrays.class);

    private MoveArrays() {
    }

    /**
     * Swaps the given move to the beginning of the array.
     */
    public static void moveToFront(final Move[] moves, final Move prevMove) {
        // Starts at 1 because a move at index 0 needs no swap. If prevMove is absent the array is
        // unchanged. Elements must be non-null, since equals is called on them.
        for (int i = 1; i < moves.length; i++) {
            if (moves[i].equals(prevMove)) {
                swap(moves, 0, i);
                return;
            }
        }
    }

    public static void swap(final Move[] moves, final int a, final int b) {
        final Move temp = moves[a];
        moves[a] = moves[b];
        moves[b] = temp;
    }

    /**
     * Returns the index in an array of moves where the given move exists starting from
     * begin index, or -1 if the target move is not found.
     */
    public static int indexOf(final Move[] moves, final Move target, final int begin) {
        // A begin at or past the length returns -1.
        for (int i = begin; i < moves.length; ++i) {
            if (moves[i].equals(target)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a value indicating whether the line given for a specified position
     * is a valid line, i.e. whether all moves in the array are legal moves for
     * one position followed by the other.
     */
    public static boolean isLegalLine(final List<Move> line, final Position pos) {
        // Works on a copy so pos is never changed; an empty line counts as legal.
        final Position tmp = pos.copy();
        for (final Move move : line) {
            if (MoveGenerator.legalMoves(tmp).contains(move)) {
                tmp.makeMove(move);
            }
            else {
                log.debug("# invalid line!");
                return false;
            }
        }
        return true;
    }
}
