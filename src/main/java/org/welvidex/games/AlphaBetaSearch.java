package org.welvidex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.LongArray;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Arrays;

import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.search.NullSearchCache;
import org.welvidex.search.QuickSort;
import org.welvidex.search.SearchCache;
import org.welvidex.search.TimeBoundedTask;
import org.welvidex.search.TranspositionTable;
import org.welvidex.util.MemoryUsage;

/**
 * An iterative-deepening alpha\u2013beta search engine for draughts.
 * <p>
 * This class extends {@link TimeBoundedTask}, combining a classic alpha\u2013beta search
 * with an internal {@link SearchCache} (a transposition table or a no-op cache) and a simple
 * quiescence search, using bit-board encoding, zobrist hashing and a static evaluation.
 * <p>
 * <h2>Usage:</h2>
 * <ol>
 *   <li>Call {@link #advance()} to initialize positional data from the game state.</li>
 *   <li>Invoke {@link #getResult()} to perform iterative-deepening search until
 *       time or depth is exhausted, returning the best move found.</li>
 * </ol>
 *
 * <ul>
 *   <li><strong>Board encoding:</strong> Uses 64-bit bit-boards for both sides and king flags.</li>
 *   <li><strong>Transposition:</strong> Leverages Zobrist keys for caching of visited positions.</li>
 *   <li><strong>Quiescence:</strong> Extends search through captures to mitigate horizon effects.</li>
 * </ul>
 */
public final class AlphaBetaSearch extends TimeBoundedTask {

    /**
     * Square table used when the game variant is 0.
     */
    private final static int[] squareIndexEven = new int[]{
        -1, -1, -1, -1, -1, -1,
        0, 2, 4, 6, 8,
        -1, 17, 19, 21, 23, 25,
        32, 34, 36, 38, 40,
        -1, 49, 51, 53, 55, 57,
        64, 66, 68, 70, 72,
        -1, 81, 83, 85, 87, 89,
        96, 98, 100, 102, 104,
        -1, 113, 115, 117, 119, 121,
        128, 130, 132, 134, 136,
        -1, 145, 147, 149, 151, 153,
        -1, -1, -1
    };

    /**
     * Square table used for the other game variants.
     */
    private final static int[] squareIndexOdd = new int[]{
        -1, -1, -1, -1, -1, -1,
        0, 2, 4, 6,
        -1, -1, 17, 19, 21, 23,
        -1, 32, 34, 36, 38,
        -1, -1, 49, 51, 53, 55,
        -1, 64, 66, 68, 70,
        -1, -1, 81, 83, 85, 87,
        -1, 96, 98, 100, 102,
        -1, -1, 113, 115, 117, 119,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1
    };

    /**
     * Shifts used for bit-board move calculations: two upward and two downward diagonals.
     */
    private final static int[] shifts = new int[]{5, 6, 5, 6};

    /**
     * Piece-value tables used when the game variant is 0.
     */
    private final static int[][] pieceValuesFirst = new int[][]{
        // Values by square index for side 0
        {0, 0, 0, 0, 0, 0, 50, 50, 50, 50, 50, 0, 10, 10, 10, 10, 15, 25, 20, 20,
            20, 20, 0, 30, 30, 30, 30, 35, 45, 40, 80, 80, 40, 0, 50, 80, 80, 50,
            55, 65, 60, 60, 60, 60, 0, 70, 70, 70, 70, 75, 85, 80, 80, 80, 80, 0, 100, 100, 100, 100, 150},
        // Values by square index for side 1
        {0, 0, 0, 0, 0, 0, 150, 100, 100, 100, 100, 0, 80, 80, 80, 80, 85, 75, 70, 70,
            70, 70, 0, 60, 60, 60, 60, 65, 55, 50, 80, 80, 50, 0, 40, 80, 80, 40, 45, 35, 30, 30,
            30, 30, 0, 20, 20, 20, 20, 25, 15, 10, 10, 10, 10, 0, 50, 50, 50, 50, 50}
    };

    /**
     * Piece-value tables used for the other game variants.
     */
    private final static int[][] pieceValuesSecond = new int[][]{
        // Values by square index for side 0
        {0, 0, 0, 0, 0, 0, 50, 50, 50, 50, 0, 0, 10, 10, 10, 15, 0, 30, 30, 30,
            30, 0, 0, 45, 40, 80, 50, 0, 60, 80, 80, 65, 0, 0, 75, 75, 75, 80, 0, 90, 90, 90,
            90, 0, 0, 100, 100, 100, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // Values by square index for side 1
        {0, 0, 0, 0, 0, 0, 150, 100, 100, 100, 0, 0, 90, 90, 90, 90, 0, 80, 75, 75,
            75, 0, 0, 65, 80, 80, 60, 0, 50, 80, 40, 45, 0, 0, 30, 30, 30, 30, 0, 15, 10, 10,
            10, 0, 0, 50, 50, 50, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    // --- Search state fields

    /**
     * Bitboard of king positions.
     */
    private long kingBits;
    /**
     * Current Zobrist hash of the board.
     */
    private long zobristKey;
    /**
     * Index of the player to move (0 or 1).
     */
    private int sideToMove;
    /**
     * Whether we are generating only capturing moves (1) or all (0);
     * also used to track capture depth.
     */
    private int captureMode;
    /**
     * True once a root move has been found in the current search.
     */
    private boolean hasPrincipalMove;
    /**
     * Counter reset at the start of each iteration.
     */
    private int nodeCount;
    /**
     * Counter reset at the start of each iteration.
     */
    private int evalCount;
    /**
     * Encoded best move found in the current iteration.
     */
    private int bestMove;
    /**
     * Encoded index when game is forced and search is skipped.
     */
    private int forcedMove;
    /**
     * Depth of the current iteration.
     */
    private int depth;

    // --- Heuristic tables, pools, and weights

    /**
     * Constant weight, currently unused.
     */
    private final int baseWeight = 1;
    /**
     * Temporary storage for move ordering scores.
     */
    private final IntArray moveScores = new IntArray();
    /**
     * History scores for moves indexed by square and side.
     */
    private final int[] historyScores = new int[2 * 64];
    /**
     * Mapping from board square to bit index.
     */
    private final int[] indexToMove = new int[154];

    // --- Board representation

    /**
     * Bit-boards: occupancy[0] = pieces of side 0, occupancy[1] = pieces of side 1.
     */
    private final long[] occupancy = new long[2];
    /**
     * Path of squares of the move selected by {@link #maxLineSize}.
     */
    private final IntArray currentLine = new IntArray();
    /**
     * Encoded legal moves at the root.
     */
    private final IntArray rootMoves = new IntArray();
    /**
     * Offset in the move list whose path is copied to {@link #currentLine}; -1 when unused.
     */
    private int maxLineSize = -1;
    /**
     * Temporary stack for path reconstruction.
     */
    private final IntArray pathStack = new IntArray();

    // --- Evaluation weights

    /**
     * Weight of material difference in the evaluation.
     */
    private int materialWeight = 1;
    /**
     * Weight of the piece count difference in the evaluation.
     */
    private int mobilityWeight = 1024;
    /**
     * Weight of the king count difference in the evaluation.
     */
    private int safetyWeight = 4096;

    // --- Search limits

    /**
     * Maximum search depth (exclusive).
     */
    private final int maxDepth;

    // --- Game metadata and zobrist data

    /**
     * Reference to the current game state.
     */
    private final DraughtsGame board;
    /**
     * Active square index mapping (even or odd table).
     */
    private final int[] squares;
    /**
     * Promotion zone masks for colors 0 and 1.
     */
    private final long[] promotionZone;
    /**
     * Piece-value tables for colors 0 and 1.
     */
    private final int[][] pieceValues;
    /**
     * Precomputed zobrist table for piece positions.
     */
    private final long[] zobristTable;
    /**
     * Zobrist key for side-to-move.
     */
    private final long sideKey;
    /**
     * Bitmask of all valid playable squares.
     */
    private final long validSquares;

    // --- Object pools for performance

    /**
     * Pool of LongArray for move generation to minimize GC.
     */
    private final Pool<LongArray> longArrayPool;
    /**
     * Pool of IntArray for move scoring to minimize GC.
     */
    private final Pool<IntArray> intArrayPool;

    // --- Transposition / caching

    /**
     * Search cache implementation (transposition table or no-op).
     */
    private final SearchCache table;

    /**
     * Constructs an AlphaBetaSearch engine bound to a particular game instance.
     *
     * @param game       The {@link DraughtsGame} to search.
     * @param timeLimit  First limit passed to the base task.
     * @param depthLimit Maximum depth to search (inclusive).
     * @param nodeLimit  Second limit passed to the base task.
     * @param useCache   If true, use an internal transposition table; otherwise a no-op cache.
     */
    public AlphaBetaSearch(DraughtsGame game,
                           int timeLimit,
                           int depthLimit,
                           int nodeLimit,
                           boolean useCache) {
        super(timeLimit, nodeLimit);
        // Stored one above the limit because getResult loops while depth < maxDepth, so depthLimit
        // itself is still searched.
        this.maxDepth = depthLimit + 1;
        this.board = game;

        // Initialize square indices and value tables based on board variant.
        this.squares = (game.variant == 0)
            ? squareIndexEven
            : squareIndexOdd;
        this.promotionZone = (game.variant == 0)
            ? new long[]{0x1f00000000000000L, 0x7c0L}
            : new long[]{0x1e00000000000L, 0x3c0L};
        this.pieceValues = (game.variant == 0)
            ? pieceValuesFirst
            : pieceValuesSecond;

        // Setup zobrist hash table with predetermined seed values.
        final RandomXS128 rng = new RandomXS128(-5142362538902201237L, 6896018824095082067L);
        // Key layout is side * 128 + bit, plus 64 for a king: 2 sides × 2 kinds × 64 bits gives
        // the 256 keys. XOR with 0x80 turns an index into the same square for the other side, and
        // XOR with 0xc0 turns it into that side's king.
        zobristTable = new long[256];
        // sideKey is drawn first and the 256 square keys after it. The fixed seed gives every
        // instance the same keys, so changing the seed or the draw order changes every hash.
        sideKey = rng.nextLong();
        for (int i = 0; i < zobristTable.length; i++) {
            zobristTable[i] = rng.nextLong();
        }

        // Build mapping from board square back to bit index.
        Arrays.fill(indexToMove, -1);
        // indexToMove must have more entries than the largest board index in either table. -1
        // marks bits with no board square.
        for (int i = 0; i < squares.length; i++) {
            int sq = squares[i];
            if (sq != -1) {
                indexToMove[sq] = i;

            }
        }
        // Compute mask of valid squares present on this board.
        long mask = 0;
        // validSquares later masks the empty board, so a shift landing on a -1 bit is never
        // treated as a free square.
        for (int b = 0; b < 64; b++) {
            if (squares[b] != -1) {
                mask |= 1L << b;
            }
        }
        validSquares = mask;

        // Initialize object pools
        longArrayPool = new Pool<LongArray>() {
            @Override
            public final LongArray newObject() {
                return new LongArray();
            }
        };
        intArrayPool = new Pool<IntArray>() {
            @Override
            public final IntArray newObject() {
                return new IntArray();
            }
        };

        // Allocate transposition table if requested and enough free memory.
        if (!useCache) {
            table = new NullSearchCache();
        } else {
            long freeMem = Runtime.getRuntime().maxMemory() - MemoryUsage.usedBytes();
            // 26738688 bytes is 3 × 8704 × 1024, three times the table size named in the message.
            if (freeMem < 26738688L) {
                Gdx.app.log("IterativeAlphaBeta",
                    "Memory is too low to allocate a transposition table of 8704 ko ; transposition table disabled.");
                table = new NullSearchCache();
            } else {
                table = new TranspositionTable();
            }
        }
    }

    /**
     * Initializes bitboards and zobrist hash for the current search root.
     * Call this before calling {@link #getResult()}.
     */
    @Override
    public void advance() {
        sideToMove = board.getActiveMask() - 1;
        // With exactly one history entry, that entry is kept as the answer and the board is not
        // encoded.
        if (board.getHistory().size == 1) {
            forcedMove = board.getHistory().first();
            return;
        }
        forcedMove = -1;
        zobristKey = 0;
        occupancy[1] = occupancy[0] = 0;
        kingBits = 0;

        // Populate occupancy, king bits, and zobrist key from board squares.
        for (int i = 0, n = board.cardTable.elements.size; i < n; i++) {
            SlotMap.SlotNode node = board.cardTable.getElement(i);
            int sq = board.cardTable.slotOf(node.key);
            // Only the bottom node of each stack counts as a piece, and squares for which
            // isKingSquare holds are skipped. A node with another on top (next != null) is a king.
            if (node.prev == null && !DraughtsGame.isKingSquare(sq)) {
                int side = DraughtsGame.groupOf(node.index);


                int pieceIdx = indexToMove[sq];
                long bit = 1L << pieceIdx;
                if (node.next != null) {
                    // If piece has next, treat as king.
                    kingBits |= bit;
                    pieceIdx += 64;
                }
                occupancy[side] |= bit;
                // The key index is side * 128 + bit, with the +64 king offset added above.
                zobristKey ^= zobristTable[side * 128 + pieceIdx];
            }
        }
        // Side 1 to move is keyed with sideKey, matching the toggle applied to each move in
        // negamax.
        if (sideToMove == 1)
            zobristKey ^= sideKey;
        // rootMoves is filled in generateMoves order, which getResult relies on when mapping
        // bestMove / 4 back to a move.
        generateRootMoves(rootMoves);
    }

    @Override
    public void onExpire() {
        // Expiry is passed on only once an iteration has produced a root move.
        if (hasPrincipalMove)
            super.onExpire();
    }

    /**
     * Performs iterative-deepening alpha\u2013beta search until one of the limits is reached,
     * returning the best move found as an encoded integer.
     *
     * @return Encoded best move (-1 if none).
     */
    @Override
    public int getResult() {
        hasPrincipalMove = false;
        boolean isLightTurn = sideToMove == bitIndex;
        // A forced entry from advance is returned at once, without touching the table or the
        // history scores.
        if (isLightTurn && forcedMove != -1)
            return forcedMove;
        int bestResult = -1;
        table.nextAge();
        Arrays.fill(historyScores, 0);
        int score = 0;
        // On this side's turn depth grows by 2 per iteration, otherwise by 1.
        for (depth = 1; depth < maxDepth; depth += (isLightTurn ? 2 : 1)) {
            TimeUtils.nanoTime();
            evalCount = 0;
            nodeCount = 0;
            bestMove = -1;
            if (depth == 1) {
                // First iteration uses full window to get initial score.
                score = negamax(-Integer.MAX_VALUE, Integer.MAX_VALUE, depth);
            } else {
                // Aspiration window: try just below previous score.
                int window = 1;
                // The window has width 1, just below the previous score: [score - 1, score]. A
                // fail low reopens the bottom, a fail high reopens the top, and a result that
                // falls out again gets the full window.
                int alpha = score - window;
                int beta = score;
                score = negamax(alpha, beta, depth);
                if (score <= alpha) {
                    // Search below window, retry with full window lower bound.
                    score = negamax(-Integer.MAX_VALUE, beta, depth);
                    if (score >= beta)
                        score = negamax(-Integer.MAX_VALUE, Integer.MAX_VALUE, depth);
                } else if (score >= beta) {
                    // Search above window, retry with full window upper bound.
                    score = negamax(alpha, Integer.MAX_VALUE, depth);
                    if (score <= alpha)
                        score = negamax(-Integer.MAX_VALUE, Integer.MAX_VALUE, depth);
                }
            }
            // End of iteration: if stopped early, break out.
            if (stopped)
                break;
            // bestMove is an offset into the root move list (four longs per move), so dividing by
            // 4 gives the index in rootMoves.
            if (isLightTurn && bestMove != -1) {
                // Update bestResult if a main move (bestMove) was found.
                bestResult = rootMoves.get(bestMove / 4);
                // Mate scores are 2147400000 minus the ply, so anything above 2147399936 is a mate
                // within 64 plies and deeper iterations are skipped.
                hasPrincipalMove = true;
                // If mate detected, no need to search deeper.
                if (Math.abs(score) > 2147399936) {
                    break;
                }
            }
        }

        // Emptied here, so the next search needs a fresh advance() to rebuild the root moves.
        rootMoves.clear();
        return bestResult;
    }

    /**
     * Collects all legal moves at the root node,
     * encoding them as packed move identifiers.
     *
     * @param splitted An {@link IntArray} to store the resulting encoded moves.
     */
    public void generateRootMoves(IntArray splitted) {
        LongArray filteredMoves;
        filteredMoves = longArrayPool.obtain();
        generateMoves(filteredMoves);
        int moveCount = filteredMoves.size / 4;
        board.squares.recycle();
        for (int i = 0; i < moveCount; i++) {
            // Build line up to this move, then encode
            maxLineSize = i * 4;
            filteredMoves.clear();
            generateMoves(filteredMoves);

            // Two squares is a single step or jump and is encoded directly. Longer paths become a
            // move group of consecutive square pairs.
            if (currentLine.size == 2) {
                splitted.add(board.rules.getIndexed(board.cardTable.encodeKey(squares[currentLine.items[0]], 0), squares[currentLine.items[1]]));
            } else {
                int grpIdx = board.squares.getBase();
                splitted.add(grpIdx);
                IntArray group = board.squares.getSteps(grpIdx);
                for (int j = 1; j < currentLine.size; j++) {
                    group.add(board.rules.getIndexed(board.cardTable.encodeKey(squares[currentLine.items[j - 1]], 0), squares[currentLine.items[j]]));
                }
            }
        }
        // -1 turns path capture off for the search.
        maxLineSize = -1;
        filteredMoves.clear();
        longArrayPool.free(filteredMoves);
    }

    /**
     * Copies the current path stack into the {@link #currentLine} array.
     */
    private void syncPathFromStack() {
        currentLine.clear();
        currentLine.addAll(pathStack);
    }

    /**
     * Negamax search with alpha\u2013beta pruning, transposition lookups, and quiescence fallback.
     * <p>
     * This method examines all moves from the current position to the given depth:
     * <ol>
     *   <li>Probe the transposition table for a previous result that can fulfill the window.</li>
     *   <li>If no terminal node, generate and order moves.</li>
     *   <li>Recursively evaluate each child with alternating signs.</li>
     *   <li>Use history scores to improve move ordering.</li>
     *   <li>Store computed bounds back into the transposition table.</li>
     * </ol>
     * </p>
     *
     * @param alpha Alpha bound (lower limit).
     * @param beta  Beta bound (upper limit).
     * @param d     Remaining search depth.
     * @return Evaluation score of this node.
     */
    private int negamax(int alpha,
                        int beta,
                        int d) {
        int originalAlpha = alpha;
        // Determine opponent side index
        int opponent = 1 - sideToMove;

        int ttMove = -1;
        // Transposition table probe: if valid and deep enough, adjust bounds.
        if (table.contains(zobristKey) && table.getDepth() >= d) {
            ttMove = table.getMove();
            int nodeType = table.getBound();
            int storedValue = table.getValue();
            if (nodeType == 0) { // exact
                // At the root (d == depth), a table hit must still set bestMove, or getResult
                // would find no root move for this iteration.
                if (d == depth && ttMove != -1)
                    bestMove = ttMove;
                return storedValue;
            }
            // Adjust alpha/beta based on stored bounds.
            if (nodeType == 1) { // lower bound
                alpha = Math.max(alpha, storedValue);
            } else { // upper bound
                beta = Math.min(beta, storedValue);
            }
            // If window collapsed, return stored value.
            if (alpha >= beta) {
                if (d == depth && ttMove != -1)
                    bestMove = ttMove;
                return storedValue;
            }
        }

        // Check for terminal conditions (no pieces or out of time).
        int bestScore;
        // Mate scores are 2147400000 minus the plies from the root (depth - d), so quicker wins
        // score higher. Example: being left without pieces 3 plies deep scores -2147399997.
        if (occupancy[sideToMove] == 0)
            return -(2147400000 - (depth - d));
        if (occupancy[opponent] == 0)
            return 2147400000 - (depth - d);
        // Pieces are checked before depth, so a wiped-out side scores as mate even at the horizon.
        // After a stop, the remaining nodes fall back to quiescence.
        if (stopped || d == 0) {
            // Leaf node: perform quiescence search
            return quiesce(alpha, beta);
        }

        // Generate all legal moves.
        LongArray rawMoves = longArrayPool.obtain();
        generateMoves(rawMoves);

        // Score and order moves by history heuristics.
        IntArray order = intArrayPool.obtain();
        moveScores.clear();
        for (int i = 0; i < rawMoves.size; i += 4) {
            order.add(i);
            // The table move is stored as an offset into this same list. 1 << 27 ranks it ahead of
            // the history scores.
            if (ttMove == i) {
                moveScores.add(1 << 27);
            } else {
                // New bits minus current bits leaves the landing squares. The lowest one, together
                // with the side, indexes the history table.
                int pieceSq = Long.numberOfTrailingZeros(rawMoves.get(i) & ~occupancy[sideToMove]);
                moveScores.add(historyScores[pieceSq + sideToMove * 64]);
            }
        }
        QuickSort.sortDescending(order.items, moveScores.items, 0, order.size - 1);

        // Backup occupancy and other state before trying moves.
        long savedWhite = occupancy[0];
        long savedBlack = occupancy[1];
        long savedZob = zobristKey;
        long savedKings = kingBits;

        int bestIndex = -1;
        int childDepth = d - 1;
        // -Integer.MAX_VALUE is used rather than MIN_VALUE so that negating it stays in range.
        // With no legal moves this value is returned, which is below every mate score.
        bestScore = -Integer.MAX_VALUE;

        // Try each move in ordered sequence.
        for (int j = 0, sz = order.size; j < sz; j++) {
            int idx = order.get(j);
            // Apply move directly to bitboards
            occupancy[sideToMove] = rawMoves.get(idx);
            occupancy[opponent] = rawMoves.get(idx + 1);
            kingBits = rawMoves.get(idx + 2);
            // Stored move keys leave out the side toggle; XOR with sideKey adds it.
            zobristKey = rawMoves.get(idx + 3) ^ sideKey;
            sideToMove ^= 1;
            int score;

            if (j == 0) {
                // PV move: full window search
                score = -negamax(-beta, -alpha, childDepth);
            } else {
                // Null-window search
                score = -negamax(-alpha - 1, -alpha, childDepth);
                // This is a null window of width 1 at alpha. Only a score strictly inside (alpha,
                // beta) needs the full re-search.
                if (score > alpha && score < beta) {
                    // Re-search with full window if within bounds
                    score = -negamax(-beta, -alpha, childDepth);
                    if (score > alpha)
                        alpha = score;
                }
            }

            // Undo move by restoring occupancy
            occupancy[0] = savedWhite;
            occupancy[1] = savedBlack;
            zobristKey = savedZob;
            kingBits = savedKings;
            sideToMove ^= 1;

            if (score > bestScore) {
                if (score > alpha) {
                    bestScore = alpha = score;
                } else {
                    bestScore = score;
                }
                bestIndex = idx;
            }
            if (score >= beta)
                break;
        }
        // Update history score for best move found at this depth.
        if (bestIndex >= 0) {
            // State is restored by now, so this finds the same landing square that was used for
            // ordering.
            int pieceSq = Long.numberOfTrailingZeros(rawMoves.get(bestIndex) & ~occupancy[sideToMove]);
            int index = pieceSq + sideToMove * 64;
            // Deeper nodes add more weight: 1 << d.
            historyScores[index] += (1 << d);
        }

        // Cleanup pooled arrays.
        rawMoves.clear();
        longArrayPool.free(rawMoves);
        order.clear();
        intArrayPool.free(order);

        // Store result in transposition table (2 = upper bound, 1 = lower bound, 0 = exact).
        if (bestScore <= originalAlpha) {
            // Bounds are judged against the alpha passed in, before the table probe or the loop
            // raised it.
            table.store(zobristKey, d, 2, bestScore, bestIndex);
        } else if (bestScore >= beta) {
            table.store(zobristKey, d, 1, bestScore, bestIndex);
        } else {
            table.store(zobristKey, d, 0, bestScore, bestIndex);
        }

        // If at root depth, record chosen bestMove.
        if (d == depth)
            bestMove = bestIndex;
        return bestScore;
    }

    /**
     * Quiescence search through only capturing moves until a quiet position is reached.
     * Helps avoid the horizon effect at leaf nodes.
     *
     * @param alpha Lower bound.
     * @param beta  Upper bound.
     * @return Evaluation score from the quiescence search.
     */
    private int quiesce(int alpha, int beta) {
        int opponent = sideToMove ^ 1;
        int score;
        // Fail-hard: the stand-pat score may cut off or raise alpha, and returned values stay
        // within [alpha, beta].
        int standPat = evaluate();
        // Stand pat
        if (standPat >= beta)
            return beta;
        if (alpha < standPat)
            alpha = standPat;

        LongArray captures = longArrayPool.obtain();
        generateCaptures(captures);
        long savedWhite = occupancy[0];
        long savedBlack = occupancy[1];
        long savedKings = kingBits;
        // Only occupancy and kings change here. The key is left alone because quiescence never
        // probes or stores the table.
        for (int captureIdx = 0, sz = captures.size; captureIdx < sz; captureIdx += 4) {
            occupancy[sideToMove] = captures.get(captureIdx);
            occupancy[opponent] = captures.get(captureIdx + 1);
            kingBits = captures.get(captureIdx + 2);

            sideToMove ^= 1;
            score = -quiesce(-beta, -alpha);
            occupancy[0] = savedWhite;
            occupancy[1] = savedBlack;
            kingBits = savedKings;
            sideToMove ^= 1;
            if (score > alpha)
                alpha = score;
            if (score >= beta)
                break;
        }
        captures.clear();
        longArrayPool.free(captures);
        return alpha;
    }

    /**
     * Adjusts the evaluation weights for material, piece count, and king count.
     *
     * @param material Weight of material difference.
     * @param mobility Weight of piece count difference.
     * @param safety   Weight of king count difference.
     */
    public void setWeights(int material,
                           int mobility,
                           int safety) {
        materialWeight = material;
        mobilityWeight = mobility;
        safetyWeight = safety;
    }

    /**
     * Static evaluation of the current position from the perspective of the side to move.
     * Combines material, piece count, and king count components.
     *
     * @return Evaluation score (positive if advantage for sideToMove).
     */
    private int evaluate() {
        int score = 0;
        if (materialWeight != 0)
            score += materialWeight * pieceValueDiff();
        if (mobilityWeight != 0)
            score += mobilityWeight * mobilityDiff();
        if (safetyWeight != 0)
            score += safetyWeight * safetyDiff();
        return score;
    }

    /**
     * Computes a weighted piece count difference.
     *
     * @return 2 x (pieces of sideToMove) - (opponent pieces).
     */
    private int mobilityDiff() {
        int opponent = sideToMove ^ 1;
        // Weighted 2:1, so equal counts are not zero: 4 pieces each gives 2 * 4 - 4 = 4, which
        // adds 4096 at the default weight of 1024.
        return 2 * Long.bitCount(occupancy[sideToMove]) - Long.bitCount(occupancy[opponent]);
    }

    /**
     * Computes a heuristic based on the number of kings.
     *
     * @return 2 x (kings of sideToMove) - (kings of opponent).
     */
    private int safetyDiff() {
        int opponent = sideToMove ^ 1;
        // Same 2:1 weighting as mobilityDiff, counting only bits that are also in kingBits.
        return 2 * Long.bitCount(occupancy[sideToMove] & kingBits)
            - Long.bitCount(occupancy[opponent] & kingBits);
    }

    /**
     * Computes the difference in total piece values between sides.
     *
     * @return Sum of piece values for sideToMove minus opponent.
     */
    private int pieceValueDiff() {
        int opponent = sideToMove ^ 1;
        return sumValues(occupancy[sideToMove], pieceValues[sideToMove])
            - sumValues(occupancy[opponent], pieceValues[opponent]);
    }

    /**
     * Helper to sum piece values from a bitboard.
     *
     * @param bb      Bit-board of pieces.
     * @param valTbl  Table of piece values by square index.
     * @return Total material value for indicated pieces.
     */
    private static int sumValues(long bb, int[] valTbl) {
        int sum = 0;
        while (bb != 0) {
            // bb & -bb isolates the lowest set bit.
            long isolated = bb & -bb;
            bb ^= isolated;
            int sq = Long.numberOfTrailingZeros(isolated);
            sum += valTbl[sq];
        }
        return sum;
    }

    /**
     * Generates all legal moves (captures first, then quiet moves if no capture).
     * Fills the provided {@link LongArray} with groups of four values:
     * [sideToMoveBits, opponentBits, kingBits, zobristKey].
     *
     * @param moves An empty {@link LongArray} to populate.
     * @return True if any capture moves were found.
     */
    private boolean generateMoves(LongArray moves) {
        // Compute empty squares available for movement
        long empty = ~(occupancy[0] | occupancy[1]) & validSquares;

        // Captures and king moves first; men steps only if no capture exists
        captureMode = 0;
        // captureMode starts at 0 and ends as the longest capture chain found. collectJumpsBack
        // covers every piece of the side, kings included; collectJumps covers kings only.
        collectJumpsBack(occupancy[sideToMove], empty, 1, moves);
        collectJumps(occupancy[sideToMove] & kingBits, empty, 1, moves);
        // Captures are compulsory: when any exist, no man steps are generated and the list holds
        // only the longest chains.
        if (captureMode > 0)
            return true;
        // Side 0 men step by left shifts, side 1 men by unsigned right shifts.
        if (sideToMove == 0)
            collectSteps(empty, moves);
        else
            collectStepsBack(empty, moves);
        return false;
    }

    /**
     * Generates only moves that capture at least one opponent piece.
     * Used in quiescence search. Fills the provided {@link LongArray}.
     *
     * @param moves An empty {@link LongArray} to populate.
     */
    private void generateCaptures(LongArray moves) {
        // Compute empty squares available for movement
        long empty = ~(occupancy[0] | occupancy[1]) & validSquares;

        // Capture mode: quiet king moves are skipped
        captureMode = 1;
        // Setting captureMode to 1 first suppresses quiet king moves. Men steps are never
        // generated here, so an empty list ends quiescence.
        collectJumpsBack(occupancy[sideToMove], empty, 1, moves);
        collectJumps(occupancy[sideToMove] & kingBits, empty, 1, moves);

    }

    /**
     * Recursively collects king moves and king capture sequences in all four directions.
     *
     * @param bb     Bit-board of kings to process.
     * @param empty  Bit-board of empty squares.
     * @param depth  Recursion depth (1 = single jump).
     * @param moves  Output list of encoded moves (groups of four values).
     */
    private void collectJumps(long bb,
                              long empty,
                              int depth,
                              LongArray moves) {
        long savedZob = zobristKey;
        int colorOffset = sideToMove * 128;
        int dirIndex;
        while (bb != 0) {
            // Isolate least-significant bit
            long isolated = bb & -bb;
            bb ^= isolated;
            int fromSq = Long.numberOfTrailingZeros(isolated);
            // Remove piece from zobrist hash
            zobristKey ^= zobristTable[fromSq + colorOffset + 64];
            // Temporarily remove piece from source
            long savedK = kingBits;
            // The king is lifted off its square and out of kingBits while its paths are explored.
            // It is put back after all four directions are done.
            long keptMask = ~isolated;
            kingBits = savedK & keptMask;
            occupancy[sideToMove] = keptMask & occupancy[sideToMove];
            pathStack.add(fromSq);
            // Evaluate four diagonal directions
            for (dirIndex = 0; dirIndex < 4; dirIndex++) {
                int sh = shifts[dirIndex];
                long step = dirIndex < 2
                    ? isolated << sh
                    : isolated >>> sh;

                // step slides over empty squares. On leaving the loop it is the first occupied or
                // non-playable bit in that direction, or 0 once shifted out of the long.
                while ((step & empty) != 0) {
                    // Quiet king move, recorded only when captures are not required
                    if (captureMode == 0 && depth == 1) {
                        // add move
                        if (moves.size == maxLineSize) {
                            // Quiet king moves are recorded only from the top call and only while
                            // no capture has been found. A capture found later clears them.
                            pathStack.add(Long.numberOfTrailingZeros(step));
                            syncPathFromStack();
                            pathStack.size--;
                        }
                        moves.add(occupancy[sideToMove] | step);
                        moves.add(occupancy[sideToMove ^ 1]);
                        moves.add(kingBits | step);
                        int zz = Long.numberOfTrailingZeros(step) + 64 + colorOffset;
                        moves.add(zobristKey ^ zobristTable[zz]);
                    }
                    // Variants other than 0 stop after one square, so their kings move one step at
                    // a time.
                    if (board.variant != 0)
                        break;
                    if (dirIndex < 2)
                        step <<= sh;
                    else
                        step >>>= sh;
                }
                // Check for adjacent opponent piece to jump over
                if ((occupancy[sideToMove ^ 1] & step) != 0) {
                    long savedBlack = occupancy[sideToMove ^ 1];
                    long savedKings = kingBits;
                    long savedCaptureKey = zobristKey;
                    // remove opponent piece from position
                    occupancy[sideToMove ^ 1] &= ~step;
                    kingBits &= ~step;
                    // remove opponent piece from zobrist hash
                    int capturedIdx = Long.numberOfTrailingZeros(step) + colorOffset;
                    if ((savedKings & step) != 0)
                        zobristKey ^= zobristTable[capturedIdx ^ 0xc0];
                    else
                        zobristKey ^= zobristTable[capturedIdx ^ 0x80];

                    // Landing squares lie beyond the captured piece. Variant 1 tries only the
                    // first one; the others try every empty square up to the next obstacle.
                    step = dirIndex < 2
                        ? step << sh
                        : step >>> sh;
                    // On empty landing square again
                    while ((step & empty) != 0) {
                        long saved = occupancy[sideToMove];
                        long savedKing = kingBits;
                        long savedKey = zobristKey;

                        // The king is placed on the landing square for the recursion, which lifts
                        // it again and looks for further captures from there.
                        occupancy[sideToMove] |= step;
                        kingBits |= step;

                        // Update zobrist for landed piece
                        zobristKey ^= zobristTable[Long.numberOfTrailingZeros(step) + 64 + colorOffset];
                        // Recurse deeper for multiple captures
                        collectJumps(step, empty, depth + 1, moves);

                        // Check if this was the longest capture chain so far
                        if (depth > captureMode) {
                            moves.clear();
                            captureMode = depth;
                        }
                        // A landing is recorded only when no deeper continuation exists, since
                        // captureMode now holds the longest length found.
                        if (depth == captureMode) {
                            // add move
                            if (moves.size == maxLineSize) {
                                pathStack.add(Long.numberOfTrailingZeros(step));
                                syncPathFromStack();
                                pathStack.size--;
                            }
                            moves.add(occupancy[sideToMove]);
                            moves.add(occupancy[sideToMove ^ 1]);
                            moves.add(kingBits);
                            moves.add(zobristKey);
                        }
                        // Backtrack
                        zobristKey = savedKey;
                        occupancy[sideToMove] = saved;
                        kingBits = savedKing;
                        // stop after the first landing square
                        if (board.variant == 1)
                            break;
                        step = dirIndex < 2
                            ? step << sh
                            : step >>> sh;
                    }

                    // Restore opponent piece, kings and key
                    occupancy[sideToMove ^ 1] = savedBlack;
                    kingBits = savedKings;
                    zobristKey = savedCaptureKey;
                }
            }
            // Restore piece at source
            pathStack.size--;
            // kingBits gets the bit back as well, because only kings are passed in here.
            zobristKey = savedZob;
            kingBits |= isolated;
            occupancy[sideToMove] |= isolated;


        }
    }

    /**
     * Recursively collects single-jump capture sequences for the given pieces.
     *
     * @param bb     Bit-board of capturing pieces to process.
     * @param empty  Bit-board of empty squares.
     * @param depth  Recursion depth (1 = single jump).
     * @param moves  Output list of encoded moves (groups of four values).
     */
    private void collectJumpsBack(long bb,
                                  long empty,
                                  int depth,
                                  LongArray moves) {
        long savedWhite = occupancy[0];
        long savedBlack = occupancy[1];
        long savedK = kingBits;
        long savedZob = zobristKey;
        int colorOffset = sideToMove * 128;

        int dirStart, dirEnd;
        // Variant 0 lets every piece capture in all four directions. Other variants use only
        // directions 0 and 1 (left shifts) for side 0, and 2 and 3 (right shifts) for side 1.
        if (board.variant == 0) {
            dirStart = 0;
            dirEnd = 4;
        } else {
            // otherwise only the directions of the side to move
            if (sideToMove == 0) {
                dirStart = 0;
                dirEnd = 2;
            } else {
                dirStart = 2;
                dirEnd = 4;
            }
        }

        for (int i = dirStart; i < dirEnd; i++) {
            int sh = shifts[i];
            int shl = sh * 2;
            long adjacent;
            long emptyShifted;
            if (i < 2) {
                // adjacent keeps the pieces whose neighbour sh bits away in direction i is an
                // opponent. emptyShifted moves the square 2 * sh away back onto the source bit, so
                // move holds exactly the pieces that can jump. Example with sh 5: piece at bit 7,
                // opponent at 12, empty at 17.
                adjacent = bb & (occupancy[sideToMove ^ 1] >>> sh);
                emptyShifted = empty >>> shl;
            } else {
                adjacent = bb & (occupancy[sideToMove ^ 1] << sh);
                emptyShifted = empty << shl;
            }

            long move = adjacent & emptyShifted;
            while (move != 0) {
                long isolated = -move & move;
                int fromSq = Long.numberOfTrailingZeros(isolated);
                move ^= isolated;

                // Compute new positions after jump and capture mask
                long newDest;
                long capMask;
                if (i < 2) {
                    newDest = isolated << shl;
                    capMask = ~(isolated << sh);
                } else {
                    newDest = isolated >>> shl;
                    capMask = ~(isolated >>> sh);
                }

                // Apply move and capture
                occupancy[sideToMove] &= 0xffffffffffffffffL ^ isolated;
                occupancy[sideToMove] |= newDest;

                // The captured piece leaves the opponent's board and kingBits before recursing, so
                // a chain can't jump it twice. empty is not updated, so neither the vacated source
                // nor a captured square becomes a landing square later in the chain.
                occupancy[sideToMove ^ 1] &= capMask;
                kingBits &= capMask;

                // The captured piece's key sits in the opponent's half (^ 0x80), or in its king
                // slots (^ 0xc0) when capMask has just cleared a king bit, which kingBits !=
                // savedK detects. In the upward example above the captured man's index is 12 ^
                // 0x80 = 140.
                zobristKey ^= zobristTable[fromSq + colorOffset];
                // remove captured piece, as a king if a king was taken
                if (kingBits != savedK)
                    zobristKey ^= zobristTable[(fromSq + (i < 2 ? sh : -sh) + colorOffset) ^ 0xc0];
                else
                    zobristKey ^= zobristTable[(fromSq + (i < 2 ? sh : -sh) + colorOffset) ^ 0x80];

                int landIdx = fromSq + (i < 2 ? shl : -shl) + colorOffset;
                zobristKey ^= zobristTable[landIdx];

                pathStack.add(fromSq);
                // Recurse for multiple jumps
                collectJumpsBack(newDest, empty, depth + 1, moves);
                pathStack.size--;
                // Track the deepest capture chain
                if (depth > captureMode) {
                    moves.clear();
                    captureMode = depth;
                }
                // If at capture mode depth, record final state
                if (depth == captureMode) {
                    // Promotion is applied only to the final landing square of a recorded chain. A
                    // man passing through the zone mid-chain stays a man.
                    if ((newDest & promotionZone[sideToMove]) != 0) {
                        zobristKey ^= zobristTable[landIdx]; // remove pion
                        kingBits |= newDest;
                        zobristKey ^= zobristTable[landIdx + 64]; // add dame
                    }
                    // The path is checked before the add, so it belongs to the entry about to land
                    // at offset maxLineSize. It holds every source square plus the final landing.
                    if (moves.size == maxLineSize) {
                        pathStack.add(fromSq);
                        pathStack.add(fromSq + (i < 2 ? shl : -shl));
                        syncPathFromStack();
                        pathStack.size -= 2;
                    }
                    // add a new move
                    moves.add(occupancy[sideToMove]);
                    moves.add(occupancy[sideToMove ^ 1]);
                    moves.add(kingBits);
                    moves.add(zobristKey);
                }
                // Restore all boards
                occupancy[0] = savedWhite;
                occupancy[1] = savedBlack;
                kingBits = savedK;
                zobristKey = savedZob;
            }
        }
    }


    /**
     * Collects single-step quiet moves of men for side 0.
     *
     * @param bb Bit-board of empty squares.
     * @param moves Output list of encoded moves.
     */
    private void collectSteps(long bb,
                              LongArray moves) {
        int colorOffset = sideToMove * 128;
        long onlyMan = occupancy[sideToMove] & ~kingBits;
        long savedWhite = occupancy[sideToMove];
        long savedBlack = occupancy[sideToMove ^ 1];

        // Both step directions
        for (int sh = 5; sh <= 6; sh++) {
            // men with an empty square one step ahead
            long move = (bb >>> sh) & onlyMan;
            // move holds the men whose square sh bits above is empty.
            while (move != 0) {
                long isolated = -move & move;
                int fromSq = Long.numberOfTrailingZeros(isolated);
                long landDest = isolated << sh;
                // Keys here omit the side-to-move toggle; negamax XORs in sideKey when the move is
                // made.
                long moveKey = zobristKey ^ zobristTable[fromSq + colorOffset];

                move ^= isolated;  // Remove processed square
                long savedK = kingBits;
                // Check promotion
                if ((landDest & promotionZone[sideToMove]) != 0) {
                    // On promotion the landing bit joins kingBits and takes the king key (+64)
                    // instead of the man key.
                    savedK |= landDest;// add dame
                    moveKey ^= zobristTable[fromSq + sh + colorOffset + 64];
                } else {
                    moveKey ^= zobristTable[fromSq + sh + colorOffset];
                }

                // The path is checked before the add, so it belongs to the entry written at offset
                // maxLineSize.
                if (moves.size == maxLineSize) {
                    pathStack.add(fromSq);
                    pathStack.add(fromSq + sh);
                    syncPathFromStack();
                    pathStack.size -= 2;
                }
                // Each move is four longs: the mover's bits, the opponent's bits, the kings, and
                // the key.
                moves.add((~isolated & savedWhite) | landDest);

                moves.add(savedBlack);
                moves.add(savedK);

                moves.add(moveKey);

            }
        }
    }

    /**
     * Collects single-step quiet moves of men for side 1.
     *
     * @param bb Bit-board of empty squares.
     * @param moves Output list of encoded moves.
     */
    private void collectStepsBack(long bb, LongArray moves) {
        int colorOffset = sideToMove * 128;
        long onlyMan = occupancy[sideToMove] & ~kingBits;
        long savedWhite = occupancy[sideToMove];
        long savedBlack = occupancy[sideToMove ^ 1];

        for (int sh = 5; sh <= 6; sh++) {
            // Mirror of collectSteps: men whose square sh bits below is empty.
            long move = (bb << sh) & onlyMan;
            while (move != 0) {
                long isolated = -move & move;
                int fromSq = Long.numberOfTrailingZeros(isolated);
                long landDest = isolated >>> sh;
                long moveKey = zobristKey ^ zobristTable[fromSq + colorOffset];
                move ^= isolated;

                long savedK = kingBits;
                if ((landDest & promotionZone[sideToMove]) != 0) {
                    savedK |= landDest; // add dame
                    moveKey ^= zobristTable[fromSq - sh + colorOffset + 64];
                } else {
                    moveKey ^= zobristTable[fromSq - sh + colorOffset];
                }

                if (moves.size == maxLineSize) {
                    pathStack.add(fromSq);
                    pathStack.add(fromSq - sh);
                    syncPathFromStack();
                    pathStack.size -= 2;
                }
                moves.add((~isolated & savedWhite) | landDest);

                moves.add(savedBlack);
                moves.add(savedK);

                moves.add(moveKey);
            }
        }
    }
}
