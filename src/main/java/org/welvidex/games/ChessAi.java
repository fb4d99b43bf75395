/*
 * Chooses the computer's chess move for one seat within a time budget, by iterative deepening with
 * the engine's Searcher. The constructor writes the engine's static evaluation weights for the
 * chosen level and copies the engine position. advance brings that copy in line with the game
 * table and looks for a draw-tracker entry in the game's history. getResult returns that entry if
 * one was found; otherwise it searches the copy and turns the first principal-variation move into
 * the game's action id through ChessGame.evaluateMove. getResult relies on advance having run
 * first, because forcedMove is set to -1 only there.
 */
package org.welvidex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.IntArray;

import java.util.ArrayList;
import java.util.List;

import org.welvidex.search.TimeBoundedTask;
import com.b.a.chess.Move;
import com.b.a.chess.MoveGenerator;
import com.b.a.chess.Position;
import com.dorvolio.engine.eval.Evaluator;
import com.dorvolio.engine.hash.TranspositionTable;
import com.dorvolio.engine.logging.GameStatusLogger;
import com.dorvolio.engine.logging.SearchLogger;
import com.dorvolio.engine.search.SearchInfo;
import com.dorvolio.engine.search.Searcher;
import com.melnorex.engine.util.GameStatus;
import com.melnorex.engine.util.MoveArrays;
import com.melnorex.engine.util.StatusChecker;

public class ChessAi extends TimeBoundedTask {

    /**
     * When true, each completed depth is written through SearchLogger with its line, score, start
     * time and node count.
     */
    public static boolean verbose = false;

    private final ChessGame game;
    private final int maxDepth;
    /**
     * Draw-tracker action id with validation mask 3 found by advance, or -1 when there is none;
     * getResult returns it without searching.
     */
    private int forcedMove;
    /**
     * Private engine position that advance syncs from the table and getResult plays its chosen
     * move on, so a later syncBoard can often match it with its cheap checks instead of rebuilding
     * it.
     */
    private final Position board;

    /**
     * seat and timeBudget go to the TimeBoundedTask base. A maxDepth of 0 or less leaves depth
     * unbounded, so only a mate score or time ends the search. chessLevel selects one of three
     * weight sets: 0 or below, 1 to 2, or 3 and up.
     */
    public ChessAi(ChessGame game, int seat, int maxDepth, int timeBudget, int chessLevel) {
        super(seat, timeBudget);

        this.game = game;
        this.maxDepth = maxDepth;

        // These are static fields, so all ChessAi instances share them and the last one
        // constructed sets them for all. pieceMaterial is derived: 20 + 10*6 = 80 here, 100 + 50*6 = 400
        // below, and 900 + 1000 + 600 + 640 = 3140 at level 3 and up.
        if (chessLevel <= 0) {
            Evaluator.queenValue = 20;
            Evaluator.rookValue = 10;
            Evaluator.knightValue = 10;
            Evaluator.bishopValue = 10;
            Evaluator.pawnValue = 10;
            Evaluator.pieceMaterial = Evaluator.queenValue + Evaluator.rookValue * 2
                    + Evaluator.knightValue * 2 + Evaluator.bishopValue * 2;

            Evaluator.bishopPair = 0;
            Evaluator.passedPawn = 0;
            Evaluator.rookOpenFile = 0;
            Evaluator.rookOnSeventh = 0;
            Evaluator.centerPawn = 0;

            Evaluator
                    .isolatedPawn = Evaluator.doubledPawn = Evaluator.knightOnRim = 0;
            Evaluator.undevelopedPiece = 0;
            Evaluator.kingInCenter = 0;
            Evaluator.kingAdvanced = 0;
        } else if (chessLevel < 3) {
            Evaluator.queenValue = 100;
            Evaluator.rookValue = 50;
            Evaluator.knightValue = 50;
            Evaluator.bishopValue = 50;
            Evaluator.pawnValue = 10;
            Evaluator.pieceMaterial = Evaluator.queenValue + Evaluator.rookValue * 2 + Evaluator.knightValue * 2 + Evaluator.bishopValue * 2;
            Evaluator.bishopPair = 0;
            Evaluator.passedPawn = 0;
            Evaluator.rookOpenFile = 0;
            Evaluator.rookOnSeventh = 0;
            Evaluator.centerPawn = 0;
            Evaluator.isolatedPawn = Evaluator.doubledPawn = Evaluator.knightOnRim = 0;
            Evaluator.undevelopedPiece = 0;
            Evaluator.kingInCenter = 0;
            Evaluator.kingAdvanced = 0;
        } else {
            Evaluator.queenValue = 900;
            Evaluator.rookValue = 500;
            Evaluator.knightValue = 300;
            Evaluator.bishopValue = 320;
            Evaluator.pawnValue = 100;
            Evaluator.pieceMaterial = Evaluator.queenValue + Evaluator.rookValue * 2 + Evaluator.knightValue * 2 + Evaluator.bishopValue * 2;
            Evaluator.bishopPair = 50;
            Evaluator.passedPawn = 80;
            Evaluator.rookOpenFile = 25;
            Evaluator.rookOnSeventh = 15;
            Evaluator.centerPawn = 20;
            Evaluator.isolatedPawn = -20;
            Evaluator.doubledPawn = Evaluator.knightOnRim = -10;
            Evaluator.undevelopedPiece = -20;
            Evaluator.kingInCenter = -30;
            Evaluator.kingAdvanced = -50;
        }
        board = Position.INSTANCE.copy();
    }

    @Override
    public final void advance() {
        game.syncBoard(board);
        // Reset on every call. The loop keeps the last qualifying entry, so when several draw
        // entries have mask 3, the latest one in the history wins.
        forcedMove = -1;
        IntArray hist = game.getHistory();
        for (int i = 0, m = hist.size; i < m; i++) {
            int fid = hist.get(i);
            if (game.drawTracker.hasValue(fid) && (game.drawTracker.getValidationMask(fid) == 3)) {
                forcedMove = fid;
            }
        }
    }

    @Override
    public final void requestStop() {
        super.requestStop();
        // Also sets the Searcher's static abort flag, which getResult reads after each searchRoot
        // call to stop deepening.
        Searcher.aborted = true;
    }

    @Override
    public final int getResult() {
        int ix = board.sideToMove.value;
        // Returns -1 without searching when the inherited bitIndex equals the value of the side to
        // move on the synced copy.
        if (bitIndex == ix) {
            return -1;
        }

        if (forcedMove != -1) {
            return forcedMove;
        }

        // Cleared because an earlier requestStop may have left it set, and the loop below would
        // then break after depth 1.
        Searcher.aborted = false;

        List<Move> moves = MoveGenerator.legalMoves(board);
        Gdx.app.debug("Chess4jAI", "# position has " + moves.size() + " move(s)");

        // With a single legal move, nothing is searched and no time is spent.
        if (moves.size() == 1) {
            return game.evaluateMove(moves.get(0));
        }

        TranspositionTable.getInstance().clear();
        List<Move> pv = new ArrayList<>();
        SearchInfo info = new SearchInfo();

        Searcher.unlimitedTime = false;
        Searcher.aborted = false;
        Searcher.elapsed = System.currentTimeMillis();
        // elapsed holds the start time, not a duration. The deadline is that start plus
        // budgetMillis, and the half-budget test below measures from the same start.
        Searcher.deadline = (Searcher.elapsed = System.currentTimeMillis()) + budgetMillis;

        int score = 0;
        int alpha;
        int beta;
        boolean timeout = false;
        int depth = 0;

        do {
            depth++;

            // narrow aspiration window around the previous score after the first plies
            if (depth > 2) {
                // At level 3 and up pawnValue is 100, so the window is score ± 33. At level 0 it
                // is 10, giving ± 3 by integer division.
                alpha = score - Evaluator.pawnValue / 3;
                beta = score + Evaluator.pawnValue / 3;
            } else {
                alpha = -50000;
                beta = 50000;
            }
            score = Searcher.searchRoot(pv, alpha, beta, board, depth, info);

            // A score on or beyond a window bound is only a bound, so that depth is searched again
            // with the full ±50000 window. An aborted search is not repeated.
            if ((score <= alpha || score >= beta) && !Searcher.aborted) {
                Gdx.app.debug("Chess4jAI", "# research depth " + depth + "! alpha=" + alpha + ", beta=" + beta + ", score=" + score);
                score = Searcher.searchRoot(pv, -50000, 50000, board, depth, info);
            }
            assert pv.size() > 0;
            // On abort the loop stops without logging or copying pv into info, and the move is
            // still taken from pv.
            if (Searcher.aborted) {
                break;
            }

            if (verbose) {
                SearchLogger.logSearch(pv, depth, score, Searcher.elapsed, info.nodes);
            }
            // The finished line is copied into the SearchInfo that the next depth's searchRoot
            // receives.
            info.principalVariation.clear();
            info.principalVariation.addAll(pv);

            // A magnitude above 29500 is treated as a mate score, so going deeper stops.
            if (Math.abs(score) > 29500) {
                Gdx.app.debug("Chess4jAI", "# stopping iterative search because mate found");
                timeout = true;
            }

            // Level 0 passes maxDepth 0, so this test never fires there.
            if (maxDepth > 0 && depth >= maxDepth) {
                Gdx.app.debug("Chess4jAI", "# stopping iterative search on depth");
                timeout = true;
            }
            // No new depth starts once more than half the budget has passed, for example after
            // 3000 ms of a 6000 ms budget.
            if ((System.currentTimeMillis() - Searcher.elapsed) > budgetMillis / 2) {
                Gdx.app.debug("Chess4jAI", "# stopping iterative search because half time expired.");
                timeout = true;
            }
        } while (!timeout);

        assert pv.size() > 0;
        assert MoveArrays.isLegalLine(pv, board);
        Move m = pv.get(0);


        // Played on the private copy so that its status can be checked here. The returned action
        // id is what the game itself acts on.
        board.makeMove(m);


        Gdx.app.log("Chess4jAI", "move " + m);

        GameStatus gameStatus = StatusChecker.getStatus(board);
        if (gameStatus != GameStatus.INPROGRESS) {
            GameStatusLogger.logStatus(gameStatus);
        }
        return game.evaluateMove(m);
    }
}
