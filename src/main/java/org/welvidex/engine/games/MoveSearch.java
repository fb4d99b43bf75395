/*
 * Picks a move on a squares board by modelling it as cells joined by shared sides and running a
 * time-bounded, iterative-deepening alpha-beta search over the unmarked sides. The constructor
 * builds the side and cell graph once. advance() must run before getResult(): it copies the
 * board's marked edges, records an immediate move for the first cell that already has three marked
 * sides, and loads the current scores. getResult() deepens the search with aspiration windows,
 * where alphaBeta() plays each open side in place, lets markChain() take any chain it opens for
 * the next player, recurses, and undoes every change. Leaves are scored by evaluateLead(), or by
 * evaluateStatic() once no side is open, and the open list, marked flags, scores and player to
 * move are fields that every recursive call changes and restores.
 */
package org.welvidex.engine.games;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;
import org.welvidex.games.SquaresGame;
import org.welvidex.search.TimeBoundedTask;

public final class MoveSearch extends TimeBoundedTask {
    private final SquaresGame board;
    private final Pool<IntArray> arrayPool;
    /**
     * Indices of all unmarked sides. Search removes entries as it plays them and appends them back
     * on undo, so their order changes but their set is restored.
     */
    private final IntArray openSides;
    private final Cell2[] cells;
    private final Side[] sides;
    private final int width;
    private final int height;
    private final int startDepth;
    /**
     * Stored one above the argument because the deepening loop stops before reaching depthLimit.
     */
    private final int maxDepth;
    private int playerCount;
    /**
     * Depth of the current deepening iteration, which lets alphaBeta recognise its top-level call.
     */
    private int depth;
    /**
     * Player to move in the simulated position; during search it alternates between the mover and
     * the next player.
     */
    private int currentPlayer;
    /**
     * Simulated scores, seeded from the rules in advance() and restored after each tried move.
     */
    private int[] playerScores;
    private int evalCount;
    private int visitCount;
    /**
     * Side chosen by the top-level call of the latest alphaBeta run, or -1.
     */
    private int bestSide;
    /**
     * Move found by advance() without searching, or -1 when a search is needed.
     */
    private int chosenMove;
    /**
     * Set once a finished iteration has produced a move; onExpire() ignores expiry until then.
     */
    private boolean hasBestMove;

    public MoveSearch(SquaresGame board, int thinkingTimeMs, int maxDepth, int baseLimit) {
        super(thinkingTimeMs, baseLimit);
        startDepth = 1;
        this.board = board;
        this.maxDepth = maxDepth + 1;
        playerCount = board.config.players.size;
        // The factory reads sides.length lazily, which is assigned before the first obtain().
        arrayPool = new Pool<IntArray>() {
            @Override
            public final IntArray newObject() {
                return new IntArray(sides.length);
            }
        };
        playerScores = new int[board.config.players.size];
        width = board.rows();
        height = board.cols();

        // Two families of sides, for example width 2 and height 3 gives 3*3 + 4*2 = 17 sides.
        this.sides = new Side[height * (width + 1) + (height + 1) * width];
        this.cells = new Cell2[width * height];

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                cells[y * width + x] = new Cell2();
            }
        }

        // Create horizontal sides
        for (int y = 0; y < height; y++) {
            // Each row gets width+1 sides; the first and last lie on the border and have only one
            // neighbouring cell, the other reference staying null.
            for (int x = 0; x <= width; x++) {
                final Side side = new Side();
                // Border sides start marked and advance() never resets them, so they never enter
                // openSides and markChain never reaches their null neighbour.
                side.marked = x == 0 || x == width ? 1 : 0;
                if (x > 0) {
                    // The weight is the board's move code for this side and is what getResult()
                    // returns.
                    side.weight = board.placer.encode(x - 1, y, false);
                }
                if (x > 0) {
                    cells[y * width + (x - 1)].right = side;
                    side.cellA = cells[y * width + (x - 1)];
                }
                if (x < width) {
                    cells[y * width + x].left = side;
                    side.cellB = cells[y * width + x];
                }
                // For width 2, the side at x=1, y=2 gets index 1 + 2*3 = 7.
                side.index = x + y * (width + 1);
                sides[side.index] = side;
            }
        }

        // Create vertical sides
        for (int x = 0; x < width; x++) {
            for (int y = 0; y <= height; y++) {
                final Side side = new Side();
                side.marked = y == 0 || y == height ? 1 : 0;
                if (y > 0) {
                    side.weight = board.placer.encode(x, y - 1, true);
                }
                if (y > 0) {
                    cells[(y - 1) * width + x].top = side;
                    side.cellA = cells[(y - 1) * width + x];
                }
                if (y < height) {
                    cells[y * width + x].bottom = side;
                    side.cellB = cells[y * width + x];
                }
                // Offset past the first family; for width 2, height 3, x=1, y=2 gives 9 + 1 + 4 =
                // 14.
                side.index = (height * (width + 1)) + x + (y * width);
                sides[side.index] = side;
            }
        }

        // List of all remaining empty sides
        openSides = new IntArray(sides.length);
    }

    @Override
    public final void advance() {
        // Index of the lowest set bit of the active mask, for example mask 0b100 gives player 2.
        currentPlayer = Integer.numberOfTrailingZeros(board.getActiveMask());

        // With exactly one history entry, that entry becomes the move and the rest of the setup is
        // skipped.
        if (board.getHistory().size == 1) {
            chosenMove = board.getHistory().first();
            return;
        }

        chosenMove = -1;

        // Reset open sides
        openSides.clear();
        // Only interior sides are refreshed; the x+1 skips the left border side of each row and x
        // < width-1 skips the right one.
        for (int x = 0; x < width - 1; x++) {
            for (int y = 0; y < height; y++) {
                int sideIndex = x + 1 + y * (width + 1);
                sides[sideIndex].marked = board.getMiddleEdge(x, y) != -1 ? 1 : 0;
                if (sides[sideIndex].marked == 0)
                    openSides.add(sideIndex);
            }
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height - 1; y++) {
                // The y+1 skips the first border side in each column and y < height-1 the last.
                int sideIndex = height * (width + 1) + x + (y + 1) * width;
                sides[sideIndex].marked = board.getHorizontalEdge(x, y) != -1 ? 1 : 0;
                if (sides[sideIndex].marked == 0)
                    openSides.add(sideIndex);
            }
        }

        // Check if player claim a chain
        IntArray stack = arrayPool.obtain();
        // For the root the open side is returned as-is; for other players the chain it opens is
        // also marked, which removes those sides from openSides.
        boolean isRoot = currentPlayer == bitIndex;
        for (int x = 0; x < width && chosenMove == -1; x++) {
            for (int y = 0; y < height && chosenMove == -1; y++) {
                Cell2 currentCell = cells[x + y * width];
                if (currentCell.markedCount() == 3) {
                    // Nside Available --> One Nside away from possible chain
                    if (currentCell.right.marked == 0) {
                        chosenMove = currentCell.right.weight;
                        if (!isRoot)
                            markChain(currentCell.right.index, stack);
                    } else if (currentCell.left.marked == 0) {
                        chosenMove = currentCell.left.weight;
                        if (!isRoot)
                            markChain(currentCell.left.index, stack);
                    } else if (currentCell.top.marked == 0) {
                        chosenMove = currentCell.top.weight;
                        if (!isRoot)
                            markChain(currentCell.top.index, stack);
                    } else if (currentCell.bottom.marked == 0) {
                        chosenMove = currentCell.bottom.weight;
                        if (!isRoot)
                            markChain(currentCell.bottom.index, stack);
                    }
                }
            }
        }
        stack.clear();
        arrayPool.free(stack);

        // Scores are loaded after the chain scan, so any increments markChain made there are
        // overwritten by the rules' values.
        for (int i = 0; i < board.config.players.size; i++) {
            int score = board.getRules().getSlotValue(i);
            playerScores[i] = score;
        }

        // Shuffling changes the order moves are tried; since only a strictly better score replaces
        // the best side, ties resolve to whichever comes first.
        openSides.shuffle();
    }

    @Override
    public final void onExpire() {
        // Expiry is passed to the superclass only when a completed iteration has produced a move.
        if (hasBestMove)
            super.onExpire();
    }

    @Override
    public final int getResult() {
        hasBestMove = false;

        if (currentPlayer != bitIndex) // Wait root's turn
            return -1;
        if (chosenMove != -1) // Instant move
            return chosenMove;

        int bestMove = -1;
        int stableEvaluation = 0;
        int alpha;
        int beta;
        // Shallow search while many sides are still open
        int depthLimit = openSides.size > sides.length * 6 / 10 ? 4 : maxDepth;
        for (depth = 1; depth < depthLimit; depth++) {
            TimeUtils.nanoTime();
            evalCount = 0;
            visitCount = 0;
            bestSide = -1;

            // The first depth uses a full window; later ones start from a one-point window just
            // below the previous value and widen on a fail-low or fail-high, opening fully if the
            // widened search then fails the other way.
            if (depth == 1) {
                alpha = -Integer.MAX_VALUE;
                beta = Integer.MAX_VALUE;
                stableEvaluation = alphaBeta(alpha, beta, depth);
            } else {
                alpha = stableEvaluation - 1;
                beta = stableEvaluation;
                stableEvaluation = alphaBeta(alpha, beta, depth);
                if (stableEvaluation <= alpha) {
                    alpha = -Integer.MAX_VALUE;
                    stableEvaluation = alphaBeta(alpha, beta, depth);
                    if (stableEvaluation >= beta) {
                        alpha = -Integer.MAX_VALUE;
                        beta = Integer.MAX_VALUE;
                        stableEvaluation = alphaBeta(alpha, beta, depth);
                    }
                } else if (stableEvaluation >= beta) {
                    beta = Integer.MAX_VALUE;
                    stableEvaluation = alphaBeta(alpha, beta, depth);
                    if (stableEvaluation <= alpha) {
                        alpha = -Integer.MAX_VALUE;
                        beta = Integer.MAX_VALUE;
                        stableEvaluation = alphaBeta(alpha, beta, depth);
                    }
                }
            }

            // A stopped iteration is discarded, so bestMove stays from the last completed depth.
            if (stopped)
                break;

            if (bestSide != -1) {
                bestMove = sides[bestSide].weight;
                hasBestMove = true;
                // A value this large comes only from evaluateStatic, meaning a finished game was
                // reached, so deeper search is skipped.
                if (Math.abs(stableEvaluation) >= 2147400000)
                    break;
            }
        }
        return bestMove;
    }

    private int alphaBeta(int alpha, int beta, int depth) {
        if (openSides.size == 0) // no available turns available
            return evaluateStatic();
        // Stopped searches still return a value, which getResult() then discards.
        if (stopped || depth == 0)
            return evaluateLead();

        // The root maximises; every other player minimises.
        int bestScore = currentPlayer == bitIndex ? -Integer.MAX_VALUE : Integer.MAX_VALUE;
        int currentDepth = depth - 1;
        int bestSide = -1;
        int root = currentPlayer;
        // The next player wraps around, for example with 3 players mover 2 is followed by 0.
        int oponent = currentPlayer == playerCount - 1 ? 0 : currentPlayer + 1;
        // Only these two scores change at this level, as deeper calls restore their own.
        int baseRootScore = playerScores[root];
        int baseOponentScore = playerScores[oponent];

        // Copy from master array
        IntArray tempIndices = arrayPool.obtain();
        // Iterating a copy because playing and undoing moves mutates openSides.
        tempIndices.addAll(openSides);
        IntArray tempLine = arrayPool.obtain();
        for (int count = 0, length = tempIndices.size; count < length; count++) {
            int currentSide = tempIndices.get(count);
            tempLine.clear();
            Side side = sides[currentSide];
            side.marked = 1;
            tempLine.add(currentSide);
            openSides.removeValue(currentSide); // O(n)

            // Apply the move for the current player
            int nSideA = side.cellA.markedCount();
            int nSideB = side.cellB.markedCount();
            if (nSideA == 4)
                playerScores[currentPlayer]++;
            if (nSideB == 4)
                playerScores[currentPlayer]++;
            // The turn passes before chains are taken, so markChain credits the next player, who
            // also moves next in the recursion.
            currentPlayer = oponent;
            if (nSideA == 3) {
                if (side.cellA.right.marked == 0) {
                    markChain(side.cellA.right.index, tempLine);
                } else if (side.cellA.left.marked == 0) {
                    markChain(side.cellA.left.index, tempLine);
                } else if (side.cellA.top.marked == 0) {
                    markChain(side.cellA.top.index, tempLine);
                } else if (side.cellA.bottom.marked == 0) {
                    markChain(side.cellA.bottom.index, tempLine);
                }
            }
            if (nSideB == 3) {
                if (side.cellB.right.marked == 0) {
                    markChain(side.cellB.right.index, tempLine);
                } else if (side.cellB.left.marked == 0) {
                    markChain(side.cellB.left.index, tempLine);
                } else if (side.cellB.top.marked == 0) {
                    markChain(side.cellB.top.index, tempLine);
                } else if (side.cellB.bottom.marked == 0) {
                    markChain(side.cellB.bottom.index, tempLine);
                }
            }

            // Different node position based on current alpha-beta boundaries
            int evaluationScore;
            // Principal variation search: the first move gets the full window, later ones a null
            // window that is re-searched only when the result lands strictly inside alpha..beta.
            if (count == 0) {
                // First node # PRINCIPAL VARIATION (PV) - WINDOW [ALPHA, BETA]
                evaluationScore = alphaBeta(alpha, beta, currentDepth);
            } else {
                // Rest of the nodes NULL WINDOW Search (PVS) - WINDOW [ALPHA, ALPHA + 1]
                evaluationScore = alphaBeta(alpha, alpha + 1, currentDepth);
                if ((evaluationScore > alpha) && (evaluationScore < beta)) {
                    // # RE-SEARCH with the full window, value lies between alpha and beta
                    evaluationScore = alphaBeta(alpha, beta, currentDepth);
                }
            }

            // Reset the board state for next move(s)
            currentPlayer = root;
            // Undo: every side marked by this move and its chains is reopened and the player and
            // the two scores are restored.
            openSides.addAll(tempLine);
            playerScores[currentPlayer] = baseRootScore;
            playerScores[oponent] = baseOponentScore;
            for (int c = 0, l = tempLine.size; c < l; c++) {
                sides[tempLine.get(c)].marked = 0;
            }

            // Standard Alpha-Beta Bound Update
            if (currentPlayer == bitIndex) {
                if (evaluationScore > bestScore) {
                    // Value is either outside of alpha-beta boundary or it is exact PV node value that has not failed
                    bestScore = evaluationScore > alpha ? (alpha = evaluationScore) : evaluationScore;
                    bestSide = currentSide;
                }
                if (evaluationScore >= beta)
                    break; // if value is above beta bound then stop search and return value
            } else {
                if (evaluationScore < bestScore) {
                    // Value is either outside of alpha-beta boundary or it is exact PV node value that has not failed
                    bestScore = evaluationScore < beta ? (beta = evaluationScore) : evaluationScore;
                    bestSide = currentSide;
                }
                if (evaluationScore <= alpha)
                    break; // if value is below alpha bound then alpha needs no update since it needs to be above anyway also break the search
            }
        }
        tempIndices.clear();
        arrayPool.free(tempIndices);
        tempLine.clear();
        arrayPool.free(tempLine);

        // Only the top call has depth equal to the iteration depth, so only it publishes its
        // chosen side.
        if (depth == this.depth)
            this.bestSide = bestSide;

        return bestScore;
    }

    /**
     * Marks a side and keeps taking the sides it exposes, crediting each closed cell to
     * currentPlayer; cellA's next side is followed by recursion and cellB's by looping. Every
     * marked index is added to tempLine so the caller can undo it. Example: a side that closes
     * cellA and leaves cellB with three marked sides scores one point and moves on to cellB's open
     * side.
     */
    private void markChain(int sideIndex, IntArray tempLine) {
        Side side;
        do {
            side = sides[sideIndex];
            // Stops at a side already taken, which also ends cycles around closed loops.
            if (side.marked == 1)
                return;

            side.marked = 1;
            openSides.removeValue(sideIndex);
            tempLine.add(sideIndex);

            int nSide = side.cellA.markedCount();
            if (nSide == 4)
                playerScores[currentPlayer]++;
            else if (nSide == 3) {
                if (side.cellA.right.marked == 0) {
                    markChain(side.cellA.right.index, tempLine);
                } else if (side.cellA.left.marked == 0) {
                    markChain(side.cellA.left.index, tempLine);
                } else if (side.cellA.top.marked == 0) {
                    markChain(side.cellA.top.index, tempLine);
                } else if (side.cellA.bottom.marked == 0) {
                    markChain(side.cellA.bottom.index, tempLine);
                }
            }

            nSide = side.cellB.markedCount();
            if (nSide == 4)
                playerScores[currentPlayer]++;
            else if (nSide == 3) {
                if (side.cellB.right.marked == 0) {
                    sideIndex = side.cellB.right.index;
                } else if (side.cellB.left.marked == 0) {
                    sideIndex = side.cellB.left.index;
                } else if (side.cellB.top.marked == 0) {
                    sideIndex = side.cellB.top.index;
                } else if (side.cellB.bottom.marked == 0) {
                    sideIndex = side.cellB.bottom.index;
                } else
                    break;
            } else
                break;
        } while (true);
    }

    private int evaluateStatic() {
        int maxScore = 0;
        int secondMaxScore = 0;
        int dups = 0;
        for (int i = playerScores.length, s; i-- > 0; ) {
            s = playerScores[i];
            if (s > maxScore) {
                maxScore = s;
                dups = 1;
            } else if (s == maxScore)
                dups++;
            // The best rival score starts at 0, so a root leading rivals who all have 0 is
            // compared against 0.
            if (i != bitIndex && s > secondMaxScore)
                secondMaxScore = s;
        }
        // A tie for the top score that includes the root is worth 0. Otherwise the offset puts every finished game beyond
        // any lead value. For example, root 5 and best rival 3 gives 2147400002, and the reverse
        // gives -2147400002. The offset leaves room for margins up to 83647.
        return dups > 1 && playerScores[bitIndex] == maxScore ? 0 : playerScores[bitIndex] == maxScore ? playerScores[bitIndex] + 2147400000 - secondMaxScore
                : -(secondMaxScore + 2147400000 - playerScores[bitIndex]);
    }

    private int evaluateLead() {
        // Two players: root minus the other, where bitIndex^1 maps 0 to 1 and 1 to 0.
        if (playerCount == 2) // Optimization for 2p
            return playerScores[bitIndex] - playerScores[bitIndex ^ 1];

        // Otherwise the lead over the best rival, for example root 4 with rivals 6 and 2 gives -2.
        int secondMaxScore = 0;
        for (int i = 0; i < playerScores.length; i++) {
            int s = playerScores[i];
            if (i != bitIndex && s > secondMaxScore)
                secondMaxScore = s;
        }
        return playerScores[bitIndex] - secondMaxScore;
    }

    static final class Cell2 {
        Side top;
        Side bottom;
        Side left;
        Side right;

        private Cell2() {
        }

        /**
         * Sum of the four 0/1 flags, from 0 to 4.
         */
        public final int markedCount() {
            return top.marked + bottom.marked + left.marked + right.marked;
        }
    }

    static final class Side {
        /**
         * Used as a 0/1 number so cells can sum their sides.
         */
        int marked;
        int index;
        /**
         * Board move code; stays 0 for sides built without encoding.
         */
        int weight;

        /**
         * Cells on either side; one is null on border sides.
         */
        Cell2 cellA;
        Cell2 cellB;

        private Side() {
        }

        @Override
        public final String toString() {
            return String.format("Side #%d [Marked: %d, NSide A: %s, NSide B: %s]", index, marked,
                    cellA == null ? "none" : String.valueOf(cellA.markedCount()),
                    cellB == null ? "none" : String.valueOf(cellB.markedCount()));
        }
    }
}
