package org.welvidex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.IntArray;

import java.util.ArrayList;
import java.util.List;

import org.welvidex.search.TimeBoundedTask;

/**
 * Searches on its own engine board, which is synced from the game on each advance.
 */
public class ChessAi extends TimeBoundedTask {

    public static boolean verbose = false;

    private final ChessGame game;
    private final int maxDepth;
    private int forcedMove;
    private final com.b.a.a.b_2 board;

    public ChessAi(ChessGame game, int seat, int maxDepth, int timeBudget, int chessLevel) {
        super(seat, timeBudget);

        this.game = game;
        this.maxDepth = maxDepth;

        // These are static fields, so all ChessAi instances share them and the last one
        // constructed sets them for all. f_3 is derived: 20 + 10*6 = 80 here, 100 + 50*6 = 400
        // below, and 900 + 1000 + 600 + 640 = 3140 at level 3 and up.
        if (chessLevel <= 0) {
            com.b.a.b.a_2.a = 20;
            com.b.a.b.a_2.b = 10;
            com.b.a.b.a_2.c_3 = 10;
            com.b.a.b.a_2.d_3 = 10;
            com.b.a.b.a_2.e = 10;
            com.b.a.b.a_2.f_3 = com.b.a.b.a_2.a + com.b.a.b.a_2.b * 2
                    + com.b.a.b.a_2.c_3 * 2 + com.b.a.b.a_2.d_3 * 2;

            com.b.a.b.a_2.g_3 = 0;
            com.b.a.b.a_2.h = 0;
            com.b.a.b.a_2.i = 0;
            com.b.a.b.a_2.j_3 = 0;
            com.b.a.b.a_2.k_3 = 0;

            com.b.a.b.a_2
                    .l = com.b.a.b.a_2.m = com.b.a.b.a_2.n_2 = 0;
            com.b.a.b.a_2.o = 0;
            com.b.a.b.a_2.p = 0;
            com.b.a.b.a_2.q = 0;
        } else if (chessLevel < 3) {
            com.b.a.b.a_2.a = 100;
            com.b.a.b.a_2.b = 50;
            com.b.a.b.a_2.c_3 = 50;
            com.b.a.b.a_2.d_3 = 50;
            com.b.a.b.a_2.e = 10;
            com.b.a.b.a_2.f_3 = com.b.a.b.a_2.a + com.b.a.b.a_2.b * 2 + com.b.a.b.a_2.c_3 * 2 + com.b.a.b.a_2.d_3 * 2;
            com.b.a.b.a_2.g_3 = 0;
            com.b.a.b.a_2.h = 0;
            com.b.a.b.a_2.i = 0;
            com.b.a.b.a_2.j_3 = 0;
            com.b.a.b.a_2.k_3 = 0;
            com.b.a.b.a_2.l = com.b.a.b.a_2.m = com.b.a.b.a_2.n_2 = 0;
            com.b.a.b.a_2.o = 0;
            com.b.a.b.a_2.p = 0;
            com.b.a.b.a_2.q = 0;
        } else {
            com.b.a.b.a_2.a = 900;
            com.b.a.b.a_2.b = 500;
            com.b.a.b.a_2.c_3 = 300;
            com.b.a.b.a_2.d_3 = 320;
            com.b.a.b.a_2.e = 100;
            com.b.a.b.a_2.f_3 = com.b.a.b.a_2.a + com.b.a.b.a_2.b * 2 + com.b.a.b.a_2.c_3 * 2 + com.b.a.b.a_2.d_3 * 2;
            com.b.a.b.a_2.g_3 = 50;
            com.b.a.b.a_2.h = 80;
            com.b.a.b.a_2.i = 25;
            com.b.a.b.a_2.j_3 = 15;
            com.b.a.b.a_2.k_3 = 20;
            com.b.a.b.a_2.l = -20;
            com.b.a.b.a_2.m = com.b.a.b.a_2.n_2 = -10;
            com.b.a.b.a_2.o = -20;
            com.b.a.b.a_2.p = -30;
            com.b.a.b.a_2.q = -50;
        }
        board = com.b.a.a.b_2.a.c();
    }

    @Override
    public final void advance() {
        // Scans the whole history, and the last draw entry with mask 3 becomes the forced reply.
        game.syncBoard(board);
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
        // getResult checks this same static flag after each depth to stop early.
        com.b.a.f.g.e_3 = true;
    }

    @Override
    public final int getResult() {
        int ix = board.c_3.c;
        if (seat == ix) {
            return -1;
        }

        // A pending mask 3 draw entry is returned before any search.
        if (forcedMove != -1) {
            return forcedMove;
        }

        com.b.a.f.g.e_3 = false;

        List<com.b.a.a.d> moves = com.b.a.a.e.a(board);
        Gdx.app.c("Chess4jAI", "# position has " + moves.size() + " move(s)");

        // A single move is returned without searching and without being applied to this board. The
        // next advance resyncs the board.
        if (moves.size() == 1) {
            return game.evaluateMove(moves.get(0));
        }

        com.b.a.c.c.a().c();
        List<com.b.a.a.d> pv = new ArrayList<>();
        com.b.a.f.h info = new com.b.a.f.h();

        com.b.a.f.g.d = false;
        com.b.a.f.g.e_3 = false;
        com.b.a.f.g.a = System.currentTimeMillis();
        com.b.a.f.g.b = (com.b.a.f.g.a = System.currentTimeMillis()) + budgetMillis;

        int score = 0;
        int alpha;
        int beta;
        boolean timeout = false;
        int depth = 0;

        do {
            depth++;

            // narrow aspiration window around the previous score after the first plies
            if (depth > 2) {
                alpha = score - com.b.a.b.a_2.e / 3;
                beta = score + com.b.a.b.a_2.e / 3;
            } else {
                alpha = -50000;
                beta = 50000;
            }
            score = com.b.a.f.g.a(pv, alpha, beta, board, depth, info);

            // A score outside the window is searched again at the same depth with the full ±50000
            // window, unless stopped.
            if ((score <= alpha || score >= beta) && !com.b.a.f.g.e_3) {
                Gdx.app.c("Chess4jAI", "# research depth " + depth + "! alpha=" + alpha + ", beta=" + beta + ", score=" + score);
                score = com.b.a.f.g.a(pv, -50000, 50000, board, depth, info);
            }
            assert pv.size() > 0;
            if (com.b.a.f.g.e_3) {
                break;
            }

            if (verbose) {
                com.b.a.d.b_2.a(pv, depth, score, com.b.a.f.g.a, info.d);
            }
            info.f.clear();
            info.f.addAll(pv);

            // A score beyond ±29500 counts as mate, and no deeper search starts.
            if (Math.abs(score) > 29500) {
                Gdx.app.c("Chess4jAI", "# stopping iterative search because mate found");
                timeout = true;
            }

            // maxDepth 0 (level 0) sets no depth cap, so only mate or time stops the search.
            if (maxDepth > 0 && depth >= maxDepth) {
                Gdx.app.c("Chess4jAI", "# stopping iterative search on depth");
                timeout = true;
            }
            // No new depth starts once half the budget has passed, for example after 4000 ms of
            // 8000.
            if ((System.currentTimeMillis() - com.b.a.f.g.a) > budgetMillis / 2) {
                Gdx.app.c("Chess4jAI", "# stopping iterative search because half time expired.");
                timeout = true;
            }
        } while (!timeout);

        assert pv.size() > 0;
        assert com.b.a.g.d.a(pv, board);
        com.b.a.a.d m = pv.get(0);


        // The chosen move is played on this board before its id is returned.
        board.a(m);


        Gdx.app.a("Chess4jAI", "move " + m);

        com.b.a.g.b_2 gameStatus = com.b.a.g.c.a(board);
        if (gameStatus != com.b.a.g.b_2.INPROGRESS) {
            com.b.a.d.a_2.a(gameStatus);
        }
        return game.evaluateMove(m);
    }
}
