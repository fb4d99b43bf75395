/*
 * Picks a move for one player by iterative-deepening alpha-beta over a private copy of the game
 * board. advance copies the live board's state into the copy and its move list into rootMoves.
 * getResult then deepens from depth 1, using aspiration windows around the previous score, and
 * calls search recursively; search applies each move to searchBoard and restores the saved
 * position afterwards. The root move of each finished iteration is kept only when the searching
 * player is to move, and findRootMove turns it back into one of the live board's moves through
 * mapIndex.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Arrays;

import org.welvidex.backgammon.model.IntArrayPool;
import org.welvidex.search.NullSearchCache;
import org.welvidex.search.QuickSort;
import org.welvidex.search.SearchCache;
import org.welvidex.search.TimeBoundedTask;
import org.welvidex.search.TranspositionTable;
import org.welvidex.util.MemoryUsage;

public final class AlphaBetaSearch2 extends TimeBoundedTask {

    private final ChineseCheckersBoard game;
    private final ChineseCheckersBoard searchBoard;
    private final IntArrayPool moveBuffer;

    private final int maxDepth;
    private final int minDepth = 1;

    private final IntArray orderedIndices = new IntArray();
    private final SearchCache cache;
    private final Pool<IntArray> intArrayPool;

    private final int[] history = new int[128];
    private final IntArray rootMoves = new IntArray();

    private int currentDepth;
    private int nodeCount;
    private int bestMove;
    private boolean hasBestMove;
    private int searchDepthCount;

    public AlphaBetaSearch2(ChineseCheckersBoard board, int player, int timeLimitMs) {
        super(player, timeLimitMs);
        maxDepth = 4;
        this.game = board;
        // The search mutates this copy; game is only read for its state, its move list and
        // mapIndex.
        searchBoard = ChineseCheckersBoard.copyOf(board);
        moveBuffer = new IntArrayPool(searchBoard);
        intArrayPool = new Pool<IntArray>() {
            @Override
            protected IntArray newObject() {
                return new IntArray();
            }
        };

        // If free heap, maximum memory less used bytes, is below this fixed threshold, a
        // NullSearchCache takes the place of the transposition table.
        if (Runtime.getRuntime().maxMemory() - MemoryUsage.usedBytes() < 26738688L) {
            com.badlogic.gdx.Gdx.app.log("IterativeAlphaBeta", "Memory is too low to allocate a transposition table of 8704 ko ; transposition table disabled.");
            cache = new NullSearchCache();
        } else {
            cache = new TranspositionTable();
        }
    }

    @Override
    public final void advance() {
        // The state travels through a pooled int buffer, which goes back to the pool once
        // loadState has read it; rootMoves is refreshed so findRootMove answers with moves of the
        // live board.
        int[] state = moveBuffer.obtain();
        state = game.saveState(state);
        searchBoard.loadState(state, false, true, true);
        moveBuffer.free(state);

        rootMoves.clear();
        rootMoves.addAll(game.getHistory());
    }

    @Override
    public final void onExpire() {
        // A time-out is not passed on until an iteration has stored a move in hasBestMove.
        if (hasBestMove) super.onExpire();
    }

    @Override
    public final int getResult() {
        hasBestMove = false;

        // owned means the searcher is to move; only then are root moves kept, and depth then grows
        // by two per iteration. A lone available move is returned without searching.
        final boolean owned = searchBoard.getActiveMask() == mask;
        if (owned && searchBoard.getHistory().size == 1) {
            return findRootMove(searchBoard.getHistory().first());
        }

        cache.nextAge();
        Arrays.fill(history, 0);

        int value;
        currentDepth = 1;
        value = 0;
        int best = -1;
        // With maxDepth 4, an owned search runs depths 1 and 3, and any other runs depths 1, 2 and
        // 3.
        while (currentDepth < maxDepth) {
            TimeUtils.nanoTime();
            searchDepthCount = 0;
            nodeCount = 0;
            bestMove = -1;

            if (currentDepth == 1) {
                value = search(-2147483647, 2147483647, currentDepth);
            } else {
                // Null window around the previous value, widened on failure
                int alpha = value - 1;
                int beta = value;

                // Example: a previous value of 50 gives the window (49, 50). A result of 49 or
                // less fails low and is searched again on (-inf, 50); 50 or more fails high and is
                // searched again on (49, +inf). If that second search lands on the other side, a
                // full-range search settles it.
                final int firstScore = search(alpha, beta, currentDepth);
                if (firstScore <= alpha) {
                    alpha = -2147483647;
                    beta = value;
                    value = search(alpha, beta, currentDepth);

                    if (value >= beta) {
                        alpha = -2147483647;
                        beta = 2147483647;
                        value = search(alpha, beta, currentDepth);
                    }
                } else if (firstScore >= beta) {
                    alpha = value - 1;
                    beta = 2147483647;
                    value = search(alpha, beta, currentDepth);

                    if (value <= alpha) {
                        alpha = -2147483647;
                        beta = 2147483647;
                        value = search(alpha, beta, currentDepth);
                    }
                } else {
                    value = firstScore;
                }
            }

            // An interrupted iteration is discarded, so best keeps the move from the last complete
            // depth.
            if (stopped)
                break;

            if (owned && bestMove != -1) {
                best = bestMove;
                hasBestMove = true;
                // Only the win and loss scores from search, 2147400000 less the ply count, are
                // this large, so a decided game stops the deepening.
                if (Math.abs(value) > 2147399936) break;
            }

            currentDepth += owned ? 2 : 1;
        }
        return findRootMove(best);
    }

    /**
     * Search moves come from the copy, which has no composite-move table, so each live root move
     * is mapped through mapIndex and compared; -1 comes back when none matches.
     */
    private int findRootMove(int move) {
        for (int i = 0; i < rootMoves.size; i++) {
            int rootMove = rootMoves.get(i);
            if (game.mapIndex(rootMove) == move) {
                return rootMove;
            }
        }
        return -1;
    }

    private int search(int alpha, int beta, int depth) {
        // A finished game scores 2147400000 less the plies from the root, so a sooner win ranks
        // higher and a sooner loss lower; at currentDepth 3, a win at depth 1 scores 2147399998.
        final int winner = searchBoard.getResult();
        if (winner != -1) {
            if ((mask & winner) == mask) {
                return 2147400000 - (currentDepth - depth);
            }
            return -(2147400000 - (currentDepth - depth));
        }
        if (stopped || depth == 0) {
            return evaluate();
        }

        // The loop walks a pooled copy of the move list, not the board's own list, while the board
        // is stepped and restored.
        IntArray actions = intArrayPool.obtain();
        actions.addAll(searchBoard.getHistory());

        // scores holds the indices 0 to n-1 into actions, put in order by QuickSort.sortDescending
        // together with orderedIndices; the loop visits actions in that order.
        IntArray scores = intArrayPool.obtain();
        orderedIndices.clear();
        for (int i = 0; i < actions.size; i++) {
            scores.add(i);
            if (i == -1) {
                orderedIndices.add(134217728);
            } else {
                orderedIndices.add(0);
            }
        }

        QuickSort.sortDescending(scores.items, orderedIndices.items, 0, scores.size - 1);

        // The position is saved once and reloaded after every child, so each move starts from the
        // same state.
        int[] position = searchBoard.saveState(moveBuffer.obtain());

        final int nextDepth = depth - 1;

        int bestValue = -2147483647;
        int index = -1;
        final int count = scores.size;
        for (int i = 0; i < count; ++i) {
            int move = actions.get(scores.get(i));

            // A move that lowers the static score below its value before the move is not searched
            // further and gets a fixed -10000000.
            int before = evaluate();

            searchBoard.step(move);
            // The turn is handed back to the searcher after each move, so the child is expanded
            // with the searcher's moves; the negated call runs only if the active mask still
            // differs from mask.
            searchBoard.setActiveMask(mask);

            int value;
            if (evaluate() < before) value = -10000000;
            else if (searchBoard.getActiveMask() == mask) value = search(alpha, beta, nextDepth);
            else value = -search(-beta, -alpha, nextDepth);

            searchBoard.loadState(position, false, true, true);

            // bestValue keeps the maximum; once a value passes alpha, alpha rises with it,
            // narrowing later siblings' window, and index follows the best move.
            if (value > bestValue) {
                if (value <= alpha) {
                    bestValue = value;
                } else {
                    bestValue = alpha = value;
                }
                index = move;
            }

            // A value at or above beta cuts off the remaining moves.
            if (value >= beta) break;
        }

        moveBuffer.free(position);

        actions.clear();
        intArrayPool.free(actions);
        scores.clear();
        intArrayPool.free(scores);

        // Only the top level records its choice, as a move of the copied board.
        if (depth == currentDepth)
            bestMove = index;

        return bestValue;
    }

    private int evaluate() {
        // The board score for bitIndex is taken from the searcher's side and negated when someone
        // else is to move.
        if (searchBoard.getActiveMask() == mask) {
            final int score = searchBoard.evaluate(bitIndex);
            return score;
        } else {
            final int score = searchBoard.evaluate(bitIndex);
            return -score;
        }
    }

}
