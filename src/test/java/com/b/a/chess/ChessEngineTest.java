/*
 * Tests the chess engine's move generation, its game status checks and its search. position()
 * builds a Position from FEN, perft() counts the leaves of the legal move tree by making and
 * undoing each move, and play() applies moves written in coordinate notation.
 */
package com.b.a.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvolio.engine.Color;
import com.dorvolio.engine.hash.TranspositionTable;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.King;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Piece;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;
import com.dorvolio.engine.search.SearchInfo;
import com.dorvolio.engine.search.Searcher;
import com.game.engine.chess.board.File;
import com.game.engine.chess.board.Rank;
import com.game.engine.chess.board.Square;
import com.melnorex.engine.util.GameStatus;
import com.melnorex.engine.util.StatusChecker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChessEngineTest {

    /** Builds a position from the board, side, castling and en passant fields of a FEN string. */
    static Position position(String fen) {
        // Only fields 0 to 3 are read (placement, side, castling and en passant), and the move
        // counters are ignored.
        String[] f = fen.split(" ");
        Position pos = Position.INSTANCE.copy();
        pos.clear();
        // FEN lists the eighth rank first, so ranks[0] goes to Rank index 0, which matches how the
        // en passant square is read below.
        String[] ranks = f[0].split("/");
        for (int r = 0; r < 8; r++) {
            int file = 0;
            for (char c : ranks[r].toCharArray()) {
                if (Character.isDigit(c)) {
                    // A digit skips that many empty squares: in 3pPp2 the pieces land on files 3,
                    // 4 and 5.
                    file += c - '0';
                    continue;
                }
                boolean white = Character.isUpperCase(c);
                Piece p;
                switch (Character.toLowerCase(c)) {
                    case 'p': p = white ? Pawn.white : Pawn.black; break;
                    case 'n': p = white ? Knight.white : Knight.black; break;
                    case 'b': p = white ? Bishop.white : Bishop.black; break;
                    case 'r': p = white ? Rook.white : Rook.black; break;
                    case 'q': p = white ? Queen.white : Queen.black; break;
                    default: p = white ? King.white : King.black;
                }
                pos.putPiece(p, Square.of(File.fromIndex(file++), Rank.fromIndex(r)));
            }
        }
        if (f[1].equals("b")) {
            pos.switchSide();
        }
        if (f[2].contains("K")) pos.grantCastlingRight(CastlingRight.WHITE_KINGSIDE);
        if (f[2].contains("Q")) pos.grantCastlingRight(CastlingRight.WHITE_QUEENSIDE);
        if (f[2].contains("k")) pos.grantCastlingRight(CastlingRight.BLACK_KINGSIDE);
        if (f[2].contains("q")) pos.grantCastlingRight(CastlingRight.BLACK_QUEENSIDE);
        if (!f[3].equals("-")) {
            // A square such as f6 becomes file 5 and rank index 2, since '8' minus '6' is 2.
            pos.setEnPassantSquare(Square.of(File.fromIndex(f[3].charAt(0) - 'a'), Rank.fromIndex('8' - f[3].charAt(1))));
        }
        return pos;
    }

    static long perft(Position pos, int depth) {
        List<Move> moves = MoveGenerator.legalMoves(pos);
        // Depth 1 counts the legal moves without playing them, so depth must be 1 or more.
        if (depth == 1) {
            return moves.size();
        }
        long n = 0;
        for (Move m : moves) {
            pos.makeMove(m);
            n += perft(pos, depth - 1);
            // Each move is undone before the next one is made, so pos ends as it began; the side
            // to move is checked for this.
            pos.undoMove();
        }
        return n;
    }

    @Test
    public void legalMovesFromTheStartPosition() {
        Position pos = Position.INSTANCE.copy();
        assertEquals(20, perft(pos, 1));
        assertEquals(400, perft(pos, 2));
        assertEquals(8902, perft(pos, 3));
        assertEquals(Color.WHITE, pos.sideToMove);
    }

    @Test
    public void legalMovesWithCastlingEnPassantAndPromotion() {
        // White's a7 pawn and black's b2 pawn can both promote, and only black keeps its castling
        // rights.
        Position pos = position("r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq - 0 1");
        assertEquals(6, perft(pos, 1));
        assertEquals(264, perft(pos, 2));
        assertEquals(9467, perft(pos, 3));
        // The same position from black's side, with the en passant square of a double step.
        Position ep = position("rnbqkbnr/ppp1p1pp/8/3pPp2/8/8/PPPP1PPP/RNBQKBNR w KQkq f6 0 3");
        // Black has just played f7f5, so the pawn on e5 may take en passant on f6.
        assertEquals(31, perft(ep, 1));
    }

    @Test
    public void checkmateStalemateAndDrawsAreRecognised() {
        Position mate = Position.INSTANCE.copy();
        for (String m : new String[] {"f2f3", "e7e5", "g2g4", "d8h4"}) {
            // Fool's mate: black's queen mates on h4 after four plies.
            play(mate, m);
        }
        assertEquals(GameStatus.CHECKMATED, StatusChecker.getStatus(mate));
        // Black's lone king on h8 is not in check and has no free square, and king and knight
        // against king cannot mate.
        assertEquals(GameStatus.STALEMATED, StatusChecker.getStatus(position("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1")));
        assertEquals(GameStatus.DRAW_MATERIAL, StatusChecker.getStatus(position("8/8/4k3/8/8/3NK3/8/8 w - - 0 1")));
        assertEquals(GameStatus.INPROGRESS, StatusChecker.getStatus(Position.INSTANCE.copy()));
        Position rep = Position.INSTANCE.copy();
        // Two rounds of knight moves out and back bring the start position up for the third time.
        for (int i = 0; i < 2; i++) {
            for (String m : new String[] {"g1f3", "g8f6", "f3g1", "f6g8"}) {
                play(rep, m);
            }
        }
        assertEquals(GameStatus.DRAW_REP, StatusChecker.getStatus(rep));
    }

    @Test
    public void searchFindsMateInOne() {
        Position pos = position("6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1");
        // Searcher keeps static state, so the table is cleared and the time and abort flags are
        // reset before the search.
        TranspositionTable.getInstance().clear();
        List<Move> pv = new ArrayList<>();
        Searcher.unlimitedTime = true;
        Searcher.aborted = false;
        // Depth 2 is enough for the mate Rd8, since black's king on g8 is shut in by its own f7,
        // g7 and h7 pawns.
        int score = Searcher.searchRoot(pv, -50000, 50000, pos, 2, new SearchInfo());
        assertTrue(score > 29500);
        assertEquals("d1d8", pv.get(0).toString());
    }

    private static void play(Position pos, String move) {
        for (Move m : MoveGenerator.legalMoves(pos)) {
            if (m.toString().equals(move)) {
                pos.makeMove(m);
                return;
            }
        }
        // A move that is not in the legal list fails the test here instead of being skipped.
        throw new AssertionError("illegal move " + move);
    }
}
