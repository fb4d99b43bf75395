/*
 * JUnit tests of two-player chess driven by coordinate strings such as "e2e4". Each string is
 * turned into a table cell and matched against the offered moves. The tests cover the opening move
 * count, mate, stalemate, castling and promotion, and the repetition draw offer with its refuse
 * and accept answers. They also cover resuming a saved game and the search helper returning a move
 * only on its own turn.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.IntArray;

import org.junit.Test;
import org.welvidex.search.TimeBoundedTask;

public class ChessGameTest {

    private static final ChessGame.ChessLevels levels = new ChessGame.ChessLevels(Cards.registry());

    private static ChessGame newGame() {
        return new ChessGame(levels.createRunOfSize(2));
    }

    /** Table cell of a square such as "e2": files are x, rank 1 is y 0. */
    private static int cell(String sq) {
        // Files a–h give 0–7 and each rank adds 8: "e2" is 4 + 1 * 8 = 12.
        return (sq.charAt(0) - 'a') + (sq.charAt(1) - '1') * 8;
    }

    /** Plays the listed move from..to (with the promotion kind, 0 for none). */
    private static void play(ChessGame game, String from, String to, int promo) {
        IntArray moves = game.getHistory();
        for (int i = 0; i < moves.size; i++) {
            int m = moves.get(i);
            // The hasValue filter leaves out listed moves of other kinds, such as draw offers; the
            // flags must equal promo, so 0 picks the plain move.
            if (game.rules.hasValue(m) && game.rules.getPileIndex(m) == cell(from)
                    && game.rules.getTarget(m) == cell(to) && game.rules.getFlags(m) == promo) {
                game.step(m);
                return;
            }
        }
        // Fails the test when no offered move matches.
        throw new AssertionError("not offered: " + from + to);
    }

    private static void playLine(ChessGame game, String line) {
        for (String mv : line.split(" ")) {
            // Tokens are split on single spaces, and each token must be four characters: source
            // then target.
            play(game, mv.substring(0, 2), mv.substring(2, 4), 0);
        }
    }

    private static int kindAt(ChessGame game, String sq) {
        // Reads the kind from the index of the element on top of the square's slot.
        return ChessGame.pieceKind(game.cardTable.slots[cell(sq)].index);
    }

    private static int drawOffer(ChessGame game) {
        IntArray moves = game.getHistory();
        for (int i = 0; i < moves.size; i++) {
            // Returns the first listed move that drawTracker recognises, or -1 if there is none.
            if (game.drawTracker.hasValue(moves.get(i))) {
                return moves.get(i);
            }
        }
        return -1;
    }

    @Test
    public void newGameOffersTheTwentyOpeningMoves() {
        ChessGame game = newGame();
        assertEquals(20, game.getHistory().size);
        assertEquals(1, game.getActiveMask());
        assertEquals(-1, drawOffer(game));
    }

    @Test
    public void checkmateWinsForTheMatingSide() {
        ChessGame game = newGame();
        // After f3, e5 and g4, the queen move d8h4 gives mate.
        playLine(game, "f2f3 e7e5 g2g4");
        play(game, "d8", "h4", 0);
        assertTrue(game.isCheck());
        // A result of 2 means the second side, which moved the queen, wins.
        assertEquals(2, game.getResult());
    }

    @Test
    public void stalemateIsADraw() {
        ChessGame game = newGame();
        playLine(game, "e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 "
                + "b7b8 d3h7 b8c8 f7g6");
        assertFalse(game.isFinished());
        // The queen move to e6 leaves Black without a legal move and not in check.
        play(game, "c8", "e6", 0);
        assertEquals(0, game.getResult());
    }

    @Test
    public void castlingMovesTheRookToo() {
        ChessGame game = newGame();
        playLine(game, "e2e4 e7e5 g1f3 b8c6 f1c4 f8c5 e1g1");
        // After castling, the king's kind (5) is on g1 and the rook's kind (1) on f1.
        assertEquals(5, kindAt(game, "g1"));
        assertEquals(1, kindAt(game, "f1"));
        assertTrue(game.cardTable.isSlotEmpty(cell("h1")));
        assertEquals(2, game.getActiveMask());
    }

    @Test
    public void promotionSwapsThePawnForTheChosenPiece() {
        ChessGame game = newGame();
        playLine(game, "a2a4 b7b5 a4b5 a7a6 b5a6 c8b7 a6a7 e7e6");
        // Four choices per promotion square: rook, knight, bishop and queen.
        int offered = 0;
        IntArray moves = game.getHistory();
        for (int i = 0; i < moves.size; i++) {
            if (game.rules.getTarget(moves.get(i)) == cell("b8")) offered++;
        }
        assertEquals(4, offered);
        // Promotion flag 2 picks the knight, which the next assertions read back as kind 2 for
        // side 0.
        play(game, "a7", "b8", 2);
        assertEquals(2, kindAt(game, "b8"));
        assertEquals(0, ChessGame.sideOf(game.cardTable.slots[cell("b8")].index));
        // The engine board follows the table: the rook can take the new knight.
        play(game, "a8", "b8", 0);
        assertEquals(1, kindAt(game, "b8"));
        assertEquals(1, ChessGame.sideOf(game.cardTable.slots[cell("b8")].index));
    }

    @Test
    public void repetitionIsOfferedAsADrawTheOpponentRefusesOrAccepts() {
        ChessGame game = newGame();
        String shuffle = "g1f3 g8f6 f3g1 f6g8 ";
        // Playing the knight shuffle twice repeats the starting position, which brings the draw
        // offer.
        playLine(game, (shuffle + shuffle).trim());
        int offer = drawOffer(game);
        assertTrue(offer != -1);
        assertEquals(2, game.drawTracker.getCause(offer));
        game.step(offer);
        // The opponent answers: accept (mask 3) or refuse (mask 0). Refusing gives the turn back.
        assertEquals(2, game.getHistory().size);
        // getIndexed(0, 2) is the refusal, answer mask 0, for cause 2.
        game.step(game.drawTracker.getIndexed(0, 2));
        assertEquals(1, game.getActiveMask());
        assertEquals(21, game.getHistory().size);
        game.step(offer);
        // Mask 3 with cause 2 is the acceptance, offered after the same offer is made again.
        int accept = game.drawTracker.getIndexed(3, 2);
        assertTrue(game.getHistory().contains(accept));
        // The computer always accepts.
        TimeBoundedTask ai = (TimeBoundedTask) levels.createHelper(0, game, 1);
        ai.advance();
        assertEquals(accept, ai.getResult());
        game.step(accept);
        assertEquals(0, game.getResult());
    }

    @Test
    public void aSavedGameResumesWithTheSameMoves() {
        ChessGame game = newGame();
        playLine(game, "e2e4 d7d5 e4d5 g8f6 f1b5");
        ChessGame resumed = newGame();
        // The restored game must show the same side to move, the same check and the same move
        // list.
        resumed.loadState(game.saveState(null), false, true, false);
        assertEquals(2, resumed.getActiveMask());
        assertTrue(resumed.isCheck());
        assertEquals(game.getHistory().size, resumed.getHistory().size);
        for (int i = 0; i < game.getHistory().size; i++) {
            assertTrue(resumed.getHistory().contains(game.getHistory().get(i)));
        }
    }

    @Test
    public void aiReturnsALegalMoveOnItsTurnOnly() {
        ChessGame game = newGame();
        playLine(game, "e2e4 e7e5");
        TimeBoundedTask ai = (TimeBoundedTask) levels.createHelper(1, game, 0);
        ai.advance();
        int move = ai.getResult();
        assertTrue(game.getHistory().contains(move));
        game.step(move);
        // Not its turn: no move.
        ai.advance();
        // After its move the side to move changes, so advance gives -1.
        assertEquals(-1, ai.getResult());
    }
}
