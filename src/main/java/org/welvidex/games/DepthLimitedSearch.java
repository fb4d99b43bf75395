/*
 * Picks a move by iterative deepening over a private board copy, scoring each line by how far it
 * brings pieces toward their goal corners. advance copies the live board's state and move list,
 * getResult runs search at depths 0 up to the requested depth, and findRootMove maps the best copy
 * move back to a live one. After every move the searcher is made active again, so a line is a
 * sequence of its own moves whose progress is summed, with a small random term splitting ties.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;

import org.welvidex.backgammon.model.IntArrayPool;
import org.welvidex.search.TimeBoundedTask;

public final class DepthLimitedSearch extends TimeBoundedTask {

    private final ChineseCheckersBoard game;
    private final ChineseCheckersBoard searchBoard;
    private final IntArrayPool moveBuffer;

    private final int maxDepth;
    private final int minDepth = 0;

    private final Pool<IntArray> intArrayPool;

    private final IntArray rootMoves = new IntArray();

    private int currentDepth;
    private int nodeCount;
    private int bestMove;
    private boolean hasBestMove;

    public DepthLimitedSearch(ChineseCheckersBoard board, int player, int depth, int timeLimitMs) {
        super(player, timeLimitMs);
        // One more than the requested depth so getResult runs depths 0 to depth inclusive; depth 2
        // gives 0, 1 and 2.
        maxDepth = depth + 1;
        this.game = board;
        searchBoard = ChineseCheckersBoard.copyOf(board);
        moveBuffer = new IntArrayPool(searchBoard);
        intArrayPool = new Pool<IntArray>() {
            @Override
            protected IntArray newObject() {
                return new IntArray();
            }
        };
    }

    @Override
    public final void advance() {
        int[] state = moveBuffer.obtain();
        state = game.saveState(state);
        searchBoard.loadState(state, false, true, true);
        moveBuffer.free(state);

        rootMoves.clear();
        rootMoves.addAll(game.getHistory());
    }

    @Override
    public final void onExpire() {
        if (hasBestMove) super.onExpire();
    }

    @Override
    public final int getResult() {
        hasBestMove = false;

        // Nothing is searched while another player is to move, and a lone move is returned
        // directly.
        if (searchBoard.getActiveMask() != mask) return -1;
        if (searchBoard.getHistory().size == 1) {
            return findRootMove(searchBoard.getHistory().first());
        }

        currentDepth = 0;
        int best = -1;
        while (currentDepth < maxDepth) {
            TimeUtils.nanoTime();
            nodeCount = 0;
            bestMove = -1;

            final int value = search(currentDepth);
            if (stopped)
                break;
            if (bestMove != -1) {
                best = bestMove;
                hasBestMove = true;
                // Only win and loss scores, 21474000 less the ply count, exceed this, so a decided
                // game ends the deepening.
                if (Math.abs(value) > 21473936) break;
            }
            currentDepth++;
        }

        return findRootMove(best);
    }

    private int findRootMove(int move) {
        for (int i = 0; i < rootMoves.size; i++) {
            int rootMove = rootMoves.get(i);
            if (game.mapIndex(rootMove) == move) {
                return rootMove;
            }
        }
        return -1;
    }

    private int search(int depth) {
        final int winner = searchBoard.getResult();
        if (winner != -1) {
            if ((winner & mask) == mask) {
                return 21474000 - (currentDepth - depth);
            }
            return -(21474000 - (currentDepth - depth));
        }

        int undo = depth - 1;
        int alpha;
        int index;

        if (!stopped && depth != 0) {
            final IntArray actions = intArrayPool.obtain();
            actions.addAll(searchBoard.getHistory());

            final int[] position = searchBoard.saveState(moveBuffer.obtain());

            alpha = -2147483647;
            index = -1;
            for (int i = 0, count = actions.size; i < count; ++i) {
                int action = actions.get(i);

                // Progress is scaled by 16 and a random 0 to 15 is added, so larger progress
                // outranks any random term: progress 2 scores 32 to 47, progress 1 only 16 to 31.
                final int progress = searchBoard.progressOf(action) * 16 + MathUtils.random(15);
                searchBoard.step(action);
                searchBoard.setActiveMask(mask);
                // The child's best score is added to this move's own score, totalling progress
                // along the line.
                final int score = progress + search(undo);
                searchBoard.loadState(position, false, true, true);
                if (score > alpha) {
                    index = action;
                    alpha = score;
                }
            }

            actions.clear();
            intArrayPool.free(actions);
            moveBuffer.free(position);
        } else {
            // At depth 0, or once stopped, moves are scored but never applied, so the board's own
            // list is read without copying.
            final IntArray actions = searchBoard.getHistory();
            alpha = -2147483647;
            index = -1;
            for (int i = 0, count = actions.size; i < count; ++i) {
                int action = actions.get(i);

                final int score = searchBoard.progressOf(action) * 16 + MathUtils.random(15);
                if (score > alpha) {
                    index = action;
                    alpha = score;
                }
            }
        }

        // Only the top level records its choice.
        if (depth == currentDepth) {
            bestMove = index;
        }
        return alpha;
    }

}
