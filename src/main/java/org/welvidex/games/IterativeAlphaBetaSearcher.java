/*
 * Chooses moves for a ReversiGame by searching private bitboards: two 64-bit disc masks and a
 * Zobrist key that advance() rebuilds from the board's card table. getResult() first tries an
 * opening book, replayed in four board orientations. In the first plies it picks a random move.
 * Otherwise it runs iterative deepening with aspiration windows over a negamax alpha-beta search
 * that uses null-window re-searches and a transposition table. collectMoves emits each legal move
 * as three longs (own discs, opponent discs, key), which alphaBeta copies straight into the shared
 * state and restores after each child. Leaves get a weighted positional score, and finished games
 * get finalScore's large offset.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.LongArray;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import java.io.IOException;
import java.io.InputStream;

import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.search.NullSearchCache;
import org.welvidex.search.QuickSort;
import org.welvidex.search.SearchCache;
import org.welvidex.search.TimeBoundedTask;
import org.welvidex.search.TranspositionTable;
import org.welvidex.util.MemoryUsage;

/**
 * alphaBeta, collectMoves and mobility all change stones, zobrist and side in place and restore
 * them on return, so an instance supports only one search at a time.
 */
public final class IterativeAlphaBetaSearcher extends TimeBoundedTask {
    /**
     * Bit distance of a one-square step in each of the eight directions; directions 0 to 3 apply
     * it as a left shift and 4 to 7 as an unsigned right shift.
     */
    private static final int[] shifts;
    /**
     * One weight per square index, read by sumTable for move ordering and the positional term; the
     * four corner indices 0, 7, 56 and 63 hold the largest weight, 99.
     */
    private static final int[] positionTable;
    private boolean hasResult;
    private int nodeCount;
    private int leafCount;
    /**
     * Offset into the root move list, a multiple of 3, of the best move found at the current
     * iteration's root, or -1; getResult also uses it briefly to hold the opening-book square.
     */
    private int bestMove;
    /**
     * Move taken from the board history when that history holds exactly one entry; getResult
     * returns it directly when it is this side's turn.
     */
    private int forcedMove;
    /**
     * Depth of the current deepening iteration; alphaBeta treats a call whose depth equals it as
     * the root.
     */
    private int maxDepth;
    /**
     * XOR of zobristTable entries for every disc, plus zobristWhite when side is 1; it is updated
     * incrementally during the search.
     */
    private long zobrist;
    /**
     * Index, 0 or 1, into stones of the side to move; the search flips it for each ply and flips
     * it back.
     */
    private int side;
    private final int playerCount;
    /**
     * Shared by every recursion level; this is sound only because each level fills it and sorts
     * with it before recursing and never reads it afterwards.
     */
    private final IntArray moveScores;
    /**
     * Disc bitboards per colour; bit n is set when square n (row * 8 + col) holds that colour.
     */
    private final long[] stones;
    /**
     * Eight blocks of 64 masks, indexed dir * 64 + square; each mask holds the squares on the
     * board along that ray, so a shifted bit that wraps across an edge is masked to zero.
     */
    private final long[] flips;
    /**
     * Four pairs of colour bitboards, one pair per board orientation, at bases 0, 2, 4 and 6.
     */
    private final long[] openingBoards;
    private int materialWeight;
    private int frontierWeight;
    private int mobilityWeight;
    private int positionWeight;
    private int stabilityWeight;
    /**
     * Upper bound for the deepening loop, which runs depths 1 to topDepth - 1.
     */
    private final int topDepth;
    private final ReversiGame board;
    /**
     * Keyed by square + colour * 64, matching stones' colour index.
     */
    private final long[] zobristTable;
    private final long zobristWhite;
    private final Pool<LongArray> longArrayPool;
    private final Pool<IntArray> intArrayPool;
    /**
     * Length of the longest book line; when no line is longer than the count of moves played, the
     * book is skipped without scanning.
     */
    private int maxOpeningLength;
    private Array<byte[]> openings;
    private final SearchCache transpositionTable;

    static {
        shifts = new int[]{9, 8, 7, 1, 1, 7, 8, 9};
        positionTable = new int[]{99, -8, 8, 6, 6, 8, -8, 99, -8, -24, -4, -3, -3, -4, -24, -8, 8, 3, 7, 4, 4, 7, 3, 8, 6, -3, 4, 0, 0, 4, -3, 6, 6, -3, 4, 0, 0, 4, -3, 6, 8, 3, 7, 4, 4, 7, 3, 8, -8, -24, -4, -3, -3, -4, -24, -8, 99, -8, 8, 6, 6, 8, -8, 99};
    }

    /**
     * Builds the ray masks, Zobrist keys, opening book and cache, then calls advance() so the
     * bitboards reflect the board from the start.
     */
    public IterativeAlphaBetaSearcher(ReversiGame board, int softMaxSeconds, int hardMaxSeconds, int softMaxNodes) {
        super(softMaxSeconds, softMaxNodes);
        this.playerCount = 1;
        this.moveScores = new IntArray();
        this.stones = new long[2];
        this.flips = new long[512];
        this.openingBoards = new long[8];
        this.materialWeight = 1;
        this.frontierWeight = 128;
        this.mobilityWeight = 128;
        this.positionWeight = 256;
        this.stabilityWeight = 0;
        // topDepth is hardMaxSeconds + 1, so that argument ends up as the deepest iteration the
        // loop can reach.
        this.topDepth = hardMaxSeconds + 1;
        this.board = board;
        // Fixed seeds make the Zobrist keys identical for every instance.
        RandomXS128 random = new RandomXS128(-5142362538902201237L, 6896018824095082067L);
        this.zobristTable = new long[128];
        this.zobristWhite = random.nextLong();

        for (int index = 0; index < this.zobristTable.length; ++index) {
            this.zobristTable[index] = random.nextLong();
        }

        this.longArrayPool = new Pool<LongArray>() {
            @Override
            public final LongArray newObject() {
                return new LongArray();
            }
        };
        this.intArrayPool = new Pool<IntArray>() {
            @Override
            public final IntArray newObject() {
                return new IntArray();
            }
        };

        try {
            // Book format: one count byte, then for each line one length byte followed by that
            // many square bytes, each square encoded as row * 8 + col.
            InputStream stream = com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/res/reversi.openings").read();
            int count = stream.read();
            this.maxOpeningLength = 0;
            this.openings = new Array<>(count);

            for (int line = 0; line < count; ++line) {
                int length = stream.read();
                byte[] opening = new byte[length];

                for (int ply = 0; ply < length; ++ply) {
                    opening[ply] = (byte) stream.read();
                }

                this.openings.add(opening);
                if (opening.length > this.maxOpeningLength) {
                    this.maxOpeningLength = opening.length;
                }
            }

            stream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
            this.openings.clear();
        }

        // {dx, dy} steps in the same order as shifts; for example, direction 2 is (-1, 1), one row
        // up and one column left, which is +7 bits.
        int[][] directions = new int[][]{{1, 1}, {0, 1}, {-1, 1}, {1, 0}, {-1, 0}, {1, -1}, {0, -1}, {-1, -1}};

        // Precompute, for every direction and square, the mask of squares lying on that ray
        for (int dir = 0; dir < 8; ++dir) {
            int shift = shifts[dir];

            for (int col = 0; col < 8; ++col) {
                for (int row = 0; row < 8; ++row) {
                    // Squares are numbered row * 8 + col, so for direction 0 the first ray bit is
                    // square + 9.
                    int square = row * 8 + col;
                    long bit = 1L << square;
                    int x = directions[dir][0] + col;
                    int y = directions[dir][1] + row;
                    long ray;
                    if (dir < 4) {
                        ray = bit << shift;
                    } else {
                        ray = bit >>> shift;
                    }

                    // x and y start at the first neighbour, so the mask excludes the square
                    // itself; for square 7 (row 0, col 7) in direction 3 the neighbour column is
                    // 8, so the mask stays 0.
                    while (x >= 0 && x < 8 && y >= 0 && y < 8) {
                        this.flips[square + dir * 64] |= ray;
                        x += directions[dir][0];
                        y += directions[dir][1];
                        if (dir < 4) {
                            ray <<= shift;
                        } else {
                            ray >>>= shift;
                        }
                    }
                }
            }
        }

        // The cache is enabled only if the JVM's maximum heap minus the bytes in use is at least
        // 26738688 bytes; otherwise a NullSearchCache takes its place.
        long freeMemory = Runtime.getRuntime().maxMemory()
                - MemoryUsage.usedBytes();
        if (freeMemory < 26738688L) {
            com.badlogic.gdx.Gdx.app.log("IterativeAlphaBeta",
                    "Memory is too low to allocate a transposition table of " + 8704 + " ko ; transposition table disabled.");
            this.transpositionTable = new NullSearchCache();
        } else {
            this.transpositionTable = new TranspositionTable();
        }

        this.advance();
    }

    @Override
    public final void advance() {
        // The board's active mask is 1 or 2 here, and subtracting 1 gives the colour index used
        // for stones.
        this.side = this.board.getActiveMask() - 1;
        // With one history entry only forcedMove is set, and stones and zobrist keep their earlier
        // values.
        if (this.board.getHistory().size == 1) {
            this.forcedMove = this.board.getHistory().first();
        } else {
            this.forcedMove = -1;
            this.zobrist = 0L;
            this.stones[1] = 0L;
            this.stones[0] = 0L;

            for (int i = 0; i < 64; ++i) {
                SlotMap.SlotNode node = this.board.cardTable.getElement(i);
                int square = this.board.cardTable.slotOf(node.key);
                // Nodes in slot 64 are left out; every other slot is used directly as the bit
                // index.
                if (square != 64) {
                    int color = ReversiGame.colorIndexOf(node);
                    this.stones[color] |= 1L << square;
                    this.zobrist ^=
                            this.zobristTable[square + color * 64];
                }
            }

            if (this.side == 1) {
                this.zobrist ^= this.zobristWhite;
            }

        }
    }

    @Override
    public final void onExpire() {
        // An expiry is ignored until a completed iteration has produced a move, so the task is not
        // stopped empty-handed.
        if (this.hasResult) {
            super.onExpire();
        }

    }

    @Override
    public final int getResult() {
        this.hasResult = false;
        // bitIndex comes from TimeBoundedTask and marks whose turn this task is searching for.
        boolean toMove = this.side == this.bitIndex;
        // When it is not this side's turn, result is never set, so the search could only fill the
        // cache; with the null cache there is nothing to gain and -1 is returned.
        if (!toMove &&
                ClassReflection.isInstance(NullSearchCache.class, this.transpositionTable)) {
            return -1;
        }
        if (toMove && this.forcedMove != -1) {
            return this.forcedMove;
        }
        if (toMove) {
            // Four discs start on the board and each move adds one, so this counts the moves
            // played if no side has passed.
            int played = Long.bitCount(this.stones[0]) + Long.bitCount(this.stones[1]) - 4;
            int openingMove;
            opening:
            {
                if (this.maxOpeningLength > played) {
                    // Shuffling makes the first matching line a random one among all lines that
                    // fit.
                    this.openings.shuffle();
                    int size = this.openings.size;

                    for (int index = 0; index < size; ++index) {
                        byte[] line = this.openings.get(index);
                        if (line.length > played) {
                            // Replay the line in its four symmetric orientations
                            this.openingBoards[6] = this.openingBoards[4] = this.openingBoards[2] = this.openingBoards[0] = 68853694464L;
                            this.openingBoards[7] = this.openingBoards[5] = this.openingBoards[3] = this.openingBoards[1] =
                                    34628173824L;

                            for (int ply = 0; ply < played; ++ply) {
                                byte square = line[ply];
                                int col = square & 7;
                                int row = square / 8;
                                // Even plies are colour 0, so colour 0 is taken to move first in
                                // book lines.
                                int color = ply & 1;
                                this.playOpeningMove(0, color, square);
                                // Example for square 19 (row 2, col 3): the transposed square is
                                // 26, the anti-transposed square below is 37 and the rotated one
                                // is 44.
                                this.playOpeningMove(2, color, row + col * 8);
                                int flippedRow = 7 - row;
                                int flippedCol = 7 - col;
                                this.playOpeningMove(4, color, flippedRow + flippedCol * 8);
                                this.playOpeningMove(6, color, flippedCol + flippedRow * 8);
                            }

                            // Each of the four mappings is its own inverse, so the book's next
                            // move is mapped back to the live board with the same formula used to
                            // replay the line.
                            openingMove = line[played];
                            int col = openingMove & 7;
                            int row = openingMove / 8;
                            if (this.stones[0] == this.openingBoards[0] &&
                                    this.stones[1] == this.openingBoards[1]) {
                                break opening;
                            }

                            if (this.stones[0] == this.openingBoards[2] && this.stones[1] == this.openingBoards[3]) {
                                openingMove = row + col * 8;
                                break opening;
                            }

                            if (this.stones[0] == this.openingBoards[4] && this.stones[1] == this.openingBoards[5]) {
                                openingMove = 7 - row + (7 - col) * 8;
                                break opening;
                            }

                            if (this.stones[0] == this.openingBoards[6] && this.stones[1] == this.openingBoards[7]) {
                                openingMove = 7 - col + (7 - row) * 8;
                                break opening;
                            }
                        }
                    }
                }

                // Reached only when no line matches any orientation, since every match breaks out
                // of the labelled block first.
                openingMove = -1;
            }

            this.bestMove = openingMove;
            if (this.bestMove != -1) {
                // Converts the chosen square into the board's move index.
                return this.board.rules.getIndexed(this.board.cardTable.slots[64], this.bestMove, false);
            }
        }

        // Root move list; its order must match the one alphaBeta builds at the root, because
        // bestMove is an offset into it.
        LongArray moves = this.longArrayPool.obtain();
        this.collectMoves(moves);
        if (toMove && moves.size == 0) {
            this.longArrayPool.free(moves);
            return this.board.passIndex;
        }
        // With at most eight discs on the board, a random legal move is played instead of
        // searching.
        if (toMove && Long.bitCount(this.stones[0] | this.stones[1]) <= 8) {
            long empty = -1L ^ (this.stones[0] | this.stones[1]);
            // random(n - 1) is inclusive, so any of the n moves can be chosen; ANDing with empty
            // leaves only the newly placed bit, because flipped discs were already occupied.
            int square = Long.numberOfTrailingZeros(moves.get(MathUtils.random(moves.size / 3 - 1) * 3)
                    & empty);
            return this.board.rules.getIndexed(this.board.cardTable.slots[64], square, false);
        }

        // Aged on every call, so entries of earlier root positions are the first replaced.
        this.transpositionTable.nextAge();
        this.maxDepth = 1;
        int score = 0;
        int result = -1;
        // Iterative deepening with a narrow aspiration window around the previous score
        while (this.maxDepth < this.topDepth) {
            TimeUtils.nanoTime();
            this.leafCount = 0;
            this.nodeCount = 0;
            this.bestMove = -1;
            // The first iteration has no previous score, so it searches the full window;
            // -2147483647 is used instead of Integer.MIN_VALUE so negating it cannot overflow.
            if (this.maxDepth == 1) {
                score = this.alphaBeta(-2147483647, Integer.MAX_VALUE, this.maxDepth);
            } else {
                // Example: if the previous score is 40, the probe window is (39, 40); a result of
                // 35 fails low and triggers a search of (-inf, 40), while 52 fails high and
                // triggers a search of (39, +inf).
                int lower = score - 1;
                int probe = this.alphaBeta(lower, score, this.maxDepth);
                if (probe <= lower) {
                    // A fail-high on this re-search contradicts the probe, so a full-window search
                    // settles the value.
                    int retry = this.alphaBeta(-2147483647, score, this.maxDepth);
                    if (retry >= score) {
                        score = this.alphaBeta(-2147483647, Integer.MAX_VALUE, this.maxDepth);
                    } else {
                        score = retry;
                    }
                } else if (probe >= score) {
                    // The retry keeps the lower edge; if it now fails low, the results disagree
                    // and a full search runs.
                    score = this.alphaBeta(lower, Integer.MAX_VALUE, this.maxDepth);
                    if (score <= lower) {
                        score = this.alphaBeta(-2147483647, Integer.MAX_VALUE, this.maxDepth);
                    }
                } else {
                    score = probe;
                }
            }

            // An iteration cut short is discarded, so result keeps the move from the last
            // completed depth.
            if (this.stopped) {
                break;
            }

            if (toMove && this.bestMove != -1) {
                // The move's own-disc bitboard minus the previously occupied squares leaves just
                // the placed disc.
                long placed = ~(this.stones[0] | this.stones[1]) & moves.get(this.bestMove);
                result = this.board.rules.getIndexed(this.board.cardTable.slots[64], Long.numberOfTrailingZeros(placed), false);
                this.hasResult = true;
                // finalScore's decided-game values lie beyond this threshold, so a proven win or
                // loss ends the deepening.
                if (Math.abs(score) > 2147399936) {
                    break;
                }
            }

            ++this.maxDepth;
        }

        moves.clear();
        this.longArrayPool.free(moves);
        return result;
    }

    /**
     * Negamax: returns the score from the perspective of side, within (alpha, beta), and records
     * the root's best offset in bestMove.
     */
    private int alphaBeta(int alpha, int beta, int depth) {
        int opponent = 1 - this.side;
        int hashMove;
        int lower;
        // A hit counts only if it was searched at least as deep as now; its stored move is still
        // used for ordering when the bounds don't end the node.
        if (this.transpositionTable.contains(this.zobrist) && this.transpositionTable.getDepth() >= depth) {
            hashMove = this.transpositionTable.getMove();
            int bound = this.transpositionTable.getBound();
            int value = this.transpositionTable.getValue();
            // Bound 0 is exact, 1 a lower bound (stored after a beta cutoff) and 2 an upper bound
            // (stored after failing low), matching the store calls below.
            if (bound == 0) {
                if (depth == this.maxDepth && hashMove != -1) {
                    this.bestMove = hashMove;
                }

                return value;
            }

            if (bound == 1) {
                if (value > alpha) {
                    lower = value;
                } else {
                    lower = alpha;
                }
            } else if (value < beta) {
                // An upper bound below beta narrows the window from above.
                lower = alpha;
                beta = value;
            } else {
                lower = alpha;
            }

            if (lower >= beta) {
                if (depth == this.maxDepth && hashMove != -1) {
                    this.bestMove = hashMove;
                }

                return value;
            }
        } else {
            lower = alpha;
            hashMove = -1;
        }

        // A board where either colour has no discs, or every square is filled, is a finished game
        // and scored exactly.
        if (this.stones[0] != 0L && this.stones[1] != 0L &&
                (this.stones[0] | this.stones[1]) != -1L) {
            // Depth 0, or a stop request, ends the recursion with the heuristic value; a stopped
            // search's values are discarded by getResult.
            if (!this.stopped && depth != 0) {
                LongArray moves = this.longArrayPool.obtain();
                this.collectMoves(moves);
                // The pass still uses one ply; when the opponent has no move either, the game is
                // over and scored exactly.
                if (moves.size == 0) {
                    // No legal move: pass to the opponent
                    this.longArrayPool.free(moves);
                    this.side ^= 1;
                    // mobility() counts moves for side, which has just been switched to the
                    // opponent.
                    int replies = this.mobility();
                    if (replies == 0) {
                        this.side ^= 1;
                        return this.finalScore();
                    }
                    // Only the side term of the key changes on a pass, because the discs stay the
                    // same.
                    this.zobrist ^= this.zobristWhite;
                    int value = -this.alphaBeta(-beta, -lower, depth - 1);
                    this.zobrist ^= this.zobristWhite;
                    this.side ^= 1;
                    return value;
                }

                IntArray order = this.intArrayPool.obtain();
                this.moveScores.clear();

                for (int offset = 0; offset < moves.size; offset += 3) {
                    order.add(offset);
                    // hashMove is an offset stored at this same position, and collectMoves lists
                    // moves in ascending square order, so it names the same move here.
                    if (hashMove == offset) {
                        this.moveScores.add(128);
                    } else {
                        // Other moves are scored by the positional sum of the resulting own discs
                        // minus that of the opponent's discs.
                        this.moveScores.add(sumTable(moves.get(offset), positionTable) - sumTable(moves.get(offset + 1), positionTable));
                    }
                }

                // The offsets and their scores are passed as parallel arrays so that the most
                // promising moves are searched first.
                QuickSort.sortDescending(order.items,
                        this.moveScores.items,
                        0, order.size - 1);
                // Saved once, because each child overwrites stones and zobrist wholesale from its
                // move entry.
                long savedFirst = this.stones[0];
                long savedSecond = this.stones[1];
                long savedZobrist = this.zobrist;
                int childDepth = depth - 1;
                int size = order.size;
                // Starts at -2147483647 so that the first child, whatever its value, becomes best.
                int best = -2147483647;
                int bestOffset = -1;

                for (int i = 0; i < size; ++i) {
                    int offset = order.get(i);
                    // Each move entry already holds both resulting bitboards, so no move is
                    // replayed.
                    this.stones[this.side] = moves.get(offset);
                    this.stones[opponent] = moves.get(offset + 1);
                    this.zobrist = moves.get(offset + 2);
                    this.side ^= 1;
                    // The move entry's key has no side term, so it is toggled here to match the
                    // flipped side.
                    this.zobrist ^= this.zobristWhite;
                    int value;
                    if (i == 0) {
                        // Only the first, best-ordered move gets the full window.
                        value = -this.alphaBeta(-beta, -lower, childDepth);
                    } else {
                        // Null-window search, re-searched when it falls inside the window
                        int negatedLower = -lower;
                        value = -this.alphaBeta(negatedLower - 1, negatedLower, childDepth);
                        if (value > lower && value < beta) {
                            value = -this.alphaBeta(-beta, negatedLower, childDepth);
                        }
                    }

                    // State is restored before the cutoff test, so an early break still leaves the
                    // caller's position intact.
                    this.stones[0] = savedFirst;
                    this.stones[1] = savedSecond;
                    this.zobrist = savedZobrist;
                    this.side ^= 1;
                    // best tracks the highest child value, even below lower, so a fail-low node
                    // stores a real upper bound.
                    if (value > best) {
                        if (value > lower) {
                            lower = value;
                            best = lower;
                        } else {
                            best = value;
                        }

                        bestOffset = offset;
                    }

                    // Beta cutoff: the opponent already has a better option elsewhere, so the
                    // remaining moves are skipped.
                    if (value >= beta) {
                        break;
                    }
                }

                moves.clear();
                this.longArrayPool.free(moves);
                order.clear();
                this.intArrayPool.free(order);
                // zobrist has been restored, so the entry is stored under this node's key unless
                // the search was stopped; the bound type is judged against the original alpha and beta.
                if (!this.stopped) {
                    if (best <= alpha) {
                        this.transpositionTable.store(this.zobrist, depth, 2, best, bestOffset);
                    } else if (best >= beta) {
                        this.transpositionTable.store(this.zobrist, depth, 1, best, bestOffset);
                    } else {
                        this.transpositionTable.store(this.zobrist, depth, 0, best, bestOffset);
                    }
                }

                // Only the root publishes its choice, and getResult reads it after each iteration.
                if (depth == this.maxDepth) {
                    this.bestMove = bestOffset;
                }

                return best;
            }
            return this.evaluate();
        }
        return this.finalScore();
    }

    /**
     * Adds, for every legal move of the side to play, the resulting own stones,
     * opponent stones and zobrist key (without the side toggle).
     */
    private void collectMoves(LongArray moves) {
        // Reuses zobrist as scratch, updating it while flipping discs and restoring it for each
        // square, so it is unchanged on return.
        int opponent = this.side ^ 1;
        int dir = 0;
        long empty = ~(this.stones[0] | this.stones[1]);
        long own = this.stones[this.side];
        long opp = this.stones[opponent];
        long savedZobrist = this.zobrist;
        int ownBase = this.side * 64;
        int oppBase = opponent * 64;

        while (empty != 0L) {
            // Negating and ANDing isolates the lowest set bit; for example, 0b1100 gives 0b0100,
            // so empty squares are visited in ascending order.
            long bit = -empty & empty;
            int square = Long.numberOfTrailingZeros(bit);
            empty ^= bit;
            long newOwn = own;
            long newOpp = opp;
            boolean legal = false;

            for (; dir < 8; ++dir) {
                int shift = shifts[dir];
                int delta;
                if (dir < 4) {
                    delta = shift;
                } else {
                    delta = -shift;
                }

                long ray = this.flips[dir * 64 + square];
                long directionZobrist = this.zobrist;
                // The ray mask zeroes a step that would wrap past a board edge.
                long cursor = (dir < 4 ? bit << shift : bit >>> shift) & ray;
                int target = square + delta;
                long candidateOwn;
                long previousOpp;
                boolean flipped;
                // Example: own disc on square 2, opponent on 1, placing on 0 in direction 3:
                // cursor is square 1 (opponent), next is square 2, the walk stops, and square 2 is
                // own, so square 1 flips.
                if ((newOpp & cursor) != 0L) {
                    candidateOwn = newOwn | cursor;
                    previousOpp = newOpp;
                    // For each flipped square the key drops the opponent's entry and adds the
                    // mover's.
                    this.zobrist ^= this.zobristTable[oppBase + target];
                    this.zobrist ^= this.zobristTable[ownBase + target];
                    target += delta;
                    long next = (dir < 4 ? cursor << shift : cursor >>> shift) & ray;
                    newOpp &= ~cursor;

                    // Walks on while the ray keeps hitting opponent discs, flipping them
                    // tentatively.
                    while ((newOpp & next) != 0L) {
                        candidateOwn |= next;
                        newOpp &= ~next;
                        this.zobrist ^= this.zobristTable[oppBase + target];
                        this.zobrist ^= this.zobristTable[ownBase + target];
                        next = (dir < 4 ? next << shift : next >>> shift) & ray;
                        target += delta;
                    }

                    // The run counts only if it ends on an own disc; ending on an empty square or
                    // the edge undoes it.
                    if ((candidateOwn & next) != 0L) {
                        flipped = true;
                        legal = true;
                    } else {
                        flipped = false;
                    }
                } else {
                    previousOpp = newOpp;
                    candidateOwn = newOwn;
                    flipped = false;
                }

                // A failed direction restores the key and opponent mask from before it, and keeps
                // any flips from earlier directions.
                if (!flipped) {
                    this.zobrist = directionZobrist;
                    newOpp = previousOpp;
                } else {
                    newOwn = candidateOwn;
                }
            }

            if (legal) {
                // Three longs per legal move, so offsets are multiples of 3 and the count is size
                // / 3.
                moves.add(newOwn | bit);
                moves.add(newOpp);
                moves.add(this.zobrist ^ this.zobristTable[ownBase + square]);
            }

            this.zobrist = savedZobrist;
            dir = 0;
        }

    }

    /**
     * Turns off the stability term, so countStable runs only if stabilityWeight is changed
     * elsewhere.
     */
    public final void setWeights(int material, int frontier, int mobility, int position) {
        this.materialWeight = material;
        this.frontierWeight = frontier;
        this.mobilityWeight = mobility;
        this.positionWeight = position;
        this.stabilityWeight = 0;
    }

    /**
     * Decided games score 2147400000 plus the disc margin, for example 40 to 24 gives 2147400016,
     * so any decided result outranks the heuristic values the default weights give.
     */
    private int finalScore() {
        int own = Long.bitCount(this.stones[this.side]);
        int opp = Long.bitCount(this.stones[this.side ^ 1]);
        // A side with no discs left loses even if the counts would suggest otherwise; an equal
        // count returns 0.
        if (opp == 0L || own > opp) {
            return own - opp + 2147400000;
        } else {
            return own == 0L || opp > own ? -(opp - own + 2147400000) : 0;
        }
    }

    /**
     * With the default weights, a disc lead of 4, frontier of 2, mobility of 7 and positional
     * score of 10 give 4 + 256 + 896 + 2560 = 3716.
     */
    private int evaluate() {
        if (this.stones[this.side] != 0L && this.stones[this.side ^ 1] != 0L) {
            int score = 0;
            if (this.materialWeight != 0) {
                score = 0 + this.materialWeight * this.discDifference();
            }
            if (this.frontierWeight != 0) {
                score += this.frontierWeight * this.frontier();
            }
            if (this.mobilityWeight != 0) {
                score += this.mobilityWeight * this.mobility();
            }
            if (this.positionWeight != 0) {
                score += this.positionWeight * this.positionalScore(positionTable);
            }
            // Falls back to finalScore when either colour has been wiped out.
            return this.stabilityWeight != 0 ? score + this.stabilityWeight * countStable(this.stones[this.side]) : score;
        }
        return this.finalScore();
    }

    private int discDifference() {
        return Long.bitCount(this.stones[this.side]) - Long.bitCount(this.stones[this.side ^ 1]);
    }

    /**
     * Counts the discs that are stable, growing the set from the corners until it stops changing.
     */
    private static int countStable(long discs) {
        long next = discs & 0x8100000000000081L;
        long current = 0L;
        while (true) {
            long previous = current;
            current = next;
            if (current == previous) {
                return Long.bitCount(current);
            }
            long down = current >>> 8 | 0xff00000000000000L;
            long up = current << 8 | 0xffL;
            next = discs & (up | down) & (down << 1 | 0x101010101010101L | (up >>> 1 | 0x8080808080808080L))
                    & (current << 1 | 0x101010101010101L | (current >>> 1 | 0x8080808080808080L))
                    & (0x101010101010101L | up << 1 | (down >>> 1 | 0x8080808080808080L)) | current;
        }
    }

    /**
     * Opponent frontier discs minus own frontier discs (discs next to at least one empty square).
     */
    private int frontier() {
        long occupied = this.stones[0] | this.stones[1];
        // The edge masks count squares beyond the board as filled, so a disc on the edge is
        // frontier only if a real neighbour is empty.
        long down = occupied >>> 8 | 0xff00000000000000L;
        long up = occupied << 8 | 0xffL;
        long frontier = ~((occupied >>> 1 | 0x8080808080808080L) & (down & (down << 1 | 0x101010101010101L)
                & (occupied << 1 | 0x101010101010101L) & (0x101010101010101L | up << 1) & up
                & (up >>> 1 | 0x8080808080808080L)) & (down >>> 1 | 0x8080808080808080L));
        // The sign makes fewer own frontier discs score higher for the side to move.
        return Long.bitCount(this.stones[1 ^ this.side] & frontier) - Long.bitCount(frontier & this.stones[this.side]);
    }

    private int mobility() {
        LongArray moves = this.longArrayPool.obtain();
        this.collectMoves(moves);
        // Builds the full move list just to count it, three longs per move.
        int count = moves.size / 3;
        moves.clear();
        moves.clear();
        this.longArrayPool.free(moves);
        return count;
    }

    /**
     * Own weighted sum minus the opponent's, using the given per-square table.
     */
    private int positionalScore(int[] table) {
        return sumTable(this.stones[this.side], table) - sumTable(this.stones[this.side ^ 1], table);
    }

    private static int sumTable(long bitboard, int[] table) {
        int sum = 0;
        while (bitboard != 0L) {
            // Visits each set bit once, adding the table weight of its square index.
            long bit = -bitboard & bitboard;
            bitboard ^= bit;
            sum += table[Long.numberOfTrailingZeros(bit)];
        }

        return sum;
    }

    /**
     * Plays a move on one of the symmetric opening boards, flipping the captured discs.
     */
    private void playOpeningMove(int base, int color, int square) {
        // Same ray walk as collectMoves but without keys, applied to one of the four orientation
        // pairs selected by base.
        int ownIndex = base + color;
        long bit = 1L << square;
        this.openingBoards[ownIndex] |= bit;
        long own = this.openingBoards[ownIndex];
        int oppIndex = base + (color ^ 1);
        long opp = this.openingBoards[oppIndex];

        for (int dir = 0; dir < 8; ++dir) {
            int shift = shifts[dir];
            long ray = this.flips[dir * 64 + square];
            // A step that would leave the board is masked to zero, so that direction does nothing.
            long cursor = (dir < 4 ? bit << shift : bit >>> shift) & ray;
            long candidateOwn;
            long candidateOpp;
            boolean flipped;
            if ((opp & cursor) != 0L) {
                candidateOwn = own | cursor;
                candidateOpp = opp & ~cursor;
                long next = (dir < 4 ? cursor << shift : cursor >>> shift) & ray;
                for (; (candidateOpp & next) != 0L; candidateOpp &= ~next, next = (dir < 4 ? next << shift : next >>> shift) & ray) {
                    candidateOwn |= next;
                }
                // Flips happen only when the run of opponent discs ends on an own disc.
                flipped = (candidateOwn & next) != 0L;
            } else {
                candidateOwn = own;
                candidateOpp = opp;
                flipped = false;
            }

            if (flipped) {
                own = candidateOwn;
                opp = candidateOpp;
            }
        }

        // The placed bit is ORed in again because own is rebuilt from candidateOwn.
        this.openingBoards[ownIndex] = own | bit;
        this.openingBoards[oppIndex] = opp;
    }
}
