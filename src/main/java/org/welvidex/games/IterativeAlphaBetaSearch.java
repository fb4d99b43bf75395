/*
 * Chooses a move by iterative-deepening negamax with alpha-beta pruning, a transposition table and
 * aspiration windows. advance must run before getResult: it packs the game's pieces into bitboards
 * (stateBits, occupied) plus a Zobrist hash, and getResult then deepens alphaBeta one ply at a
 * time. alphaBeta and generateMoves share that mutable state: generateMoves emits each successor
 * as four longs, and alphaBeta installs them, recurses and restores the saved words afterwards.
 * After each completed depth the chosen successor is compared with the current bitboards to
 * recover which piece moved and where, and that is mapped to the game's move index.
 */
package org.welvidex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.LongArray;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Arrays;

import org.welvidex.backgammon.model.Directions;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.search.NullSearchCache;
import org.welvidex.search.QuickSort;
import org.welvidex.search.SearchCache;
import org.welvidex.search.TimeBoundedTask;
import org.welvidex.search.TranspositionTable;
import org.welvidex.util.MemoryUsage;

/**
 * An implementation of negamax with alpha-beta pruning.
 * Maintains a transposition table and uses iterative deepening.
 * Principal variation search is used to progressively narrow the alpha-beta window.
 */
public final class IterativeAlphaBetaSearch extends TimeBoundedTask {

    /**
     * Ordering scores parallel to the move offsets sorted in alphaBeta; all plies share it, so
     * each node clears and refills it before its sort, and deeper calls overwrite it only after
     * that sort is done.
     */
    private final IntArray moveScores = new IntArray();

    private final Pool<LongArray> longArrays;
    private final Pool<IntArray> intArrays;
    private final long sideKey;
    private final int boardWidth;
    private final int initialDepth;

    /**
     * Move-ordering counters; alphaBeta reads and bumps only slot 0, adding 1 << depth whenever a
     * node finds a best move, and getResult zeroes the array before each search.
     */
    private final int history[] = new int[128];
    private int depth;
    private final int maxDepth;
    private boolean moveFound;
    private int extensions;
    private int nodes;
    /**
     * True when the neutral piece has already moved this turn, so generateMoves produces piece
     * moves for side; false means the neutral piece must move first.
     */
    private boolean reversed;
    // 6 bits (y << 3 | x) per piece; the neutral piece is kept at bit 42 of the first word
    private long stateBits[] = new long[2];
    /**
     * Bitboard with bit (y << 3 | x) set for each occupied square of any owner.
     */
    private long occupied;
    private long hash;
    private int side;
    private int bestIndex;
    /**
     * Single recorded move to return without searching, or -1 when the search must run.
     */
    private int forcedMove;
    private final SearchCache table;
    private final NeutronGame position;
    private final long reversedKey;
    /**
     * 192 keys in three blocks of 64 squares, addressed as (owner + 1) * 64 + square: block 0 for
     * the neutral piece, block 1 for side 0, block 2 for side 1.
     */
    private final long[] zobristKeys;

    /**
     * Creates the search for the given position.
     */
    public IterativeAlphaBetaSearch(NeutronGame position, int expiry, int expiryNodes, int expiryExtensions) {
        super(expiry, expiryExtensions);
        this.initialDepth = 1;
        // Depths run from 1 up to expiryNodes inclusive, because the loop in getResult stops
        // before maxDepth.
        this.maxDepth = expiryNodes + 1;
        this.position = position;
        boardWidth = position.size;

        // Fixed seeds make the Zobrist keys the same on every run, so equal positions hash alike
        // across searches.
        RandomXS128 rand = new RandomXS128(-5142362538902201237L, 6896018824095082067L);
        zobristKeys = new long[192];
        sideKey = rand.nextLong();
        reversedKey = rand.nextLong();
        for (int i = 0; i < zobristKeys.length; i++)
            zobristKeys[i] = rand.nextLong();

        longArrays = new Pool<LongArray>() {
            @Override
            public LongArray newObject() {
                return new LongArray();
            }
        };
        intArrays = new Pool<IntArray>() {
            @Override
            public IntArray newObject() {
                return new IntArray();
            }
        };

        long availableMemory = Runtime.getRuntime().maxMemory() - MemoryUsage.usedBytes();
        // Below this free-heap threshold a NullSearchCache is used instead of allocating the
        // transposition table.
        if (availableMemory < 26738688L) {
            Gdx.app.log("IterativeAlphaBeta", "Memory is too low to allocate a transposition table of 8704 ko ; transposition table disabled.");
            table = new NullSearchCache();
        } else {
            table = new TranspositionTable();
        }
    }

    @Override
    public void advance() {
        // side indexes stateBits and the key blocks, so a mask of 1 gives side 0 and 2 gives side
        // 1.
        side = position.getActiveMask() - 1;
        // With exactly one recorded move the bitboards are not rebuilt, and getResult can return
        // that move without searching.
        if (position.getHistory().size == 1) {
            forcedMove = position.getHistory().first();
        } else {
            forcedMove = -1;
            int c = 0, c2 = 0;
            // Without the flag the position starts in the piece-moving phase; with it the neutral
            // piece must move first.
            reversed = !position.hasFlag();

            // cells
            occupied = stateBits[0] = stateBits[1] = hash = 0;
            // Each piece writes its 6-bit square into the packed words: the neutral piece at bit
            // 42 of word 0, side 0 pieces from bit 0 of word 0 and side 1 pieces from bit 0 of
            // word 1, six bits apart in card-table order. For example, a side 1 piece at x=2, y=3
            // is square 26 and is hashed with key 128 + 26.
            for (int i = 0; i < position.cardTable.elements.size; i++) {
                SlotMap.SlotNode n = position.cardTable.getElement(i);
                int index = position.cardTable.slotOf(n.key);
                int x = index % position.size;
                int y = index / position.size;
                int z = NeutronGame.ownerOf(n);
                long square = y << 3 | x;

                hash ^= zobristKeys[(z + 1) * 64 + (int) square];
                occupied |= 1L << (int) square;

                if (z == -1) {
                    stateBits[0] |= square << 42;
                } else if (z == 0) {
                    stateBits[0] |= square << c;
                    c += 6;
                } else {
                    stateBits[1] |= square << c2;
                    c2 += 6;
                }
            }

            // Side and phase keys are mixed in last so the hash matches those updated
            // incrementally in alphaBeta.
            if (side == 1) hash ^= sideKey;
            if (reversed) hash ^= reversedKey;
        }
    }

    @Override
    public void onExpire() {
        // Expiry reaches the base task only once getResult has found a move.
        if (moveFound) super.onExpire();
    }

    /**
     * Returns the optimal move.
     * Performs iterative deepening search and uses the transposition table to improve move ordering.
     */
    @Override
    public int getResult() {
        moveFound = false;
        // The move is reconstructed only when side equals bitIndex; otherwise bestMove stays -1.
        boolean lastMoveTurnEnded = side == bitIndex;
        if (lastMoveTurnEnded && forcedMove != -1) {
            return forcedMove;
        }

        int estimate = 0, bestMove = -1;
        table.nextAge();
        Arrays.fill(history, 0);
        for (depth = initialDepth; depth < maxDepth; depth++) {
            TimeUtils.nanoTime();
            extensions = nodes = 0;
            bestIndex = -1;

            // Depth 1 uses the full window; deeper iterations first try a zero-width window just
            // below the previous estimate, then widen the failing side and, if the result lands on
            // the opposite bound, fall back to the full window. E.g. a previous estimate of 10
            // tries (9, 10); a result of 5 re-searches (MIN + 1, 10).
            switch (depth) {
                case 1:
                    // Integer.MIN_VALUE + 1 keeps the bound negatable, since negating
                    // Integer.MIN_VALUE overflows back to itself.
                    estimate = alphaBeta(Integer.MIN_VALUE + 1, Integer.MAX_VALUE, depth);
                    break;
                default:
                    int aw = estimate - 1, bw = estimate;
                    estimate = alphaBeta(aw, bw, depth);
                    if (estimate <= aw) {
                        estimate = alphaBeta(Integer.MIN_VALUE + 1, bw, depth);
                        if (estimate >= bw) {
                            estimate = alphaBeta(Integer.MIN_VALUE + 1, Integer.MAX_VALUE, depth);
                        }
                    } else if (estimate >= bw) {
                        estimate = alphaBeta(aw, Integer.MAX_VALUE, depth);
                        if (estimate <= aw) {
                            estimate = alphaBeta(Integer.MIN_VALUE + 1, Integer.MAX_VALUE, depth);
                        }
                    }
                    break;
            }

            // A depth cut short by the stop is discarded, so the move from the last completed
            // depth is returned.
            if (stopped) break;

            if (lastMoveTurnEnded && bestIndex != -1) {
                bestMove = bestIndex;
                // The root moves are regenerated so bestIndex, an offset into the four-long
                // entries, can be read back as the successor's packed words.
                LongArray moves = longArrays.obtain();
                generateMoves(moves);
                long from = moves.get(bestMove);
                long to = moves.get(bestMove + 1);
                // Side 0 pieces share word 0 with the neutral piece, so for that side the
                // comparison uses word 0.
                if (bitIndex == 0) to = from;
                moves.clear();
                longArrays.free(moves);

                // deduce last move
                int activeNode = (int) (stateBits[0] >>> 42 & 0x3F);
                int targetNode = (int) (from >>> 42 & 0x3F);
                int x = -1, y = -1;
                SlotMap.SlotNode n = null;
                if (activeNode == targetNode) {
                    for (int i = 0; i < boardWidth; i++) {
                        int a = (int) (stateBits[bitIndex] >>> (i * 6) & 0x3F);
                        int b = (int) (to >>> (i * 6) & 0x3F);
                        if (a != b) {
                            n = position.nodeAt(bitIndex, i);
                            x = b & 7;
                            y = b >>> 3;
                            break;
                        }
                    }
                } else {
                    x = targetNode & 7;
                    y = targetNode >>> 3;
                    n = position.rootNode();
                }

                // If no field differed, n stays null and the move becomes -1.
                bestMove = n == null ? -1 : position.rules.getIndexed(n, position.index(x, y), false);
                moveFound = true;
                // Decided scores are 2147400000 minus the ply distance, so a magnitude above
                // 2147399936 means a won or lost line within 64 plies and deeper search stops.
                if (Math.abs(estimate) > 2147399936) {
                    break;
                }
            }
        }

        return bestMove;
    }


    /**
     * Fail-soft negamax scoring the position for side, where depth counts remaining plies. The
     * hash field is copied first because children overwrite it while this node still needs its own
     * key for the table store.
     */
    private int alphaBeta(int a, int b, int depth) {
        int originalAlpha = a;
        int bestValue;
        int bestMove = -1;
        long hash = this.hash;
        // Table entries count only if they were searched at least as deep as this node.
        boolean ttHit = table.contains(hash) && table.getDepth() >= depth;
        int oldBestMove;
        if (ttHit) {
            oldBestMove = table.getMove();
            int t = table.getBound();
            bestValue = table.getValue();
            // 0: exact, 1: lower bound, 2: upper bound
            if (t == 0) {
                // A table cutoff at the root still records the stored move so getResult can report
                // it.
                if (depth == this.depth && oldBestMove != -1) bestIndex = oldBestMove;
                return bestValue;
            }

            if (t == 1) a = Math.max(a, bestValue);
            else b = Math.min(b, bestValue);

            if (a >= b) {
                if (depth == this.depth && oldBestMove != -1) bestIndex = oldBestMove;
                return bestValue;
            }
        } else {
            oldBestMove = -1;
        }

        boolean activePlayer = side != 0;
        // row of the neutral piece
        int finished = (int) (stateBits[0] >>> 45 & 7);
        // The neutral piece on the last row wins for side 1 and on row 0 for side 0, scored from
        // the side to move; subtracting the ply distance prefers faster wins and slower losses.
        // E.g. at root depth 4, reaching the last row at depth 2 with side 1 to move gives
        // 2147399998.
        if (finished == boardWidth - 1) {
            return (activePlayer ? 1 : -1) * (2147400000 - (this.depth - depth));
        } else if (finished == 0) {
            return (activePlayer ? -1 : 1) * (2147400000 - (this.depth - depth));
        } else if (stopped || depth == 0) {
            // Leaves and stopped nodes score a random value from 0 to 32 inclusive.
            int s = MathUtils.random(32);
            return s;
        }

        LongArray moves = longArrays.obtain();
        generateMoves(moves);

        IntArray items = intArrays.obtain();
        moveScores.clear();
        // move orders
        for (int i = 0; i < moves.size; i += 4) {
            items.add(i);
            if (oldBestMove == i) {
                moveScores.add(134217728);
            } else {
                int hs = history[0];
                moveScores.add(hs);
            }
        }
        QuickSort.sortDescending(items.items, moveScores.items, 0, items.size - 1);

        // The node's own words are saved once and restored after every child, since installing a
        // child overwrites them in place.
        long tmp2 = stateBits[0];
        long tmp3 = stateBits[1];
        long tmp4 = this.hash;
        long tmp5 = this.occupied;
        bestValue = Integer.MIN_VALUE + 1;
        int searchDepth = depth - 1;
        boolean tmp6 = reversed;
        // Children start with the neutral piece to move, because every successor already completes
        // the turn.
        reversed = false;

        int i = items.size;
        for (int j = 0; j < i; j++) {
            int move = items.get(j);

            stateBits[0] = moves.get(move);
            stateBits[1] = moves.get(move + 1);
            occupied = moves.get(move + 2);
            this.hash = moves.get(move + 3);
            side ^= 1;
            // The stored move hash already includes the piece changes; only the side to move and,
            // when leaving the reversed phase, the phase key are toggled here.
            this.hash ^= tmp6 ? sideKey ^ reversedKey : sideKey;

            int score;
            // Principal variation search: the first, best-ordered move gets the full window; later
            // ones get a zero-width probe and are re-searched only when they land strictly inside
            // (a, b).
            if (j == 0) {
                score = -alphaBeta(-b, -a, searchDepth);
            } else {
                int aw = -a;
                score = -alphaBeta(aw - 1, aw, searchDepth);
                if (score > a && score < b) {
                    score = -alphaBeta(-b, aw, searchDepth);
                    if (score > a) a = score;
                }
            }
            stateBits[0] = tmp2;
            stateBits[1] = tmp3;
            occupied = tmp5;
            this.hash = tmp4;
            side ^= 1;

            if (score > bestValue) {
                if (score > a) {
                    a = bestValue = score;
                    bestMove = move;
                } else {
                    bestValue = score;
                    bestMove = move;
                }
            }

            // Fail-high: the opponent avoids this line, so the remaining moves are skipped.
            if (score >= b) {
                break;
            }
        }
        reversed = tmp6;

        if (bestMove >= 0) history[0] += 1 << depth;

        moves.clear();
        longArrays.free(moves);

        items.clear();
        intArrays.free(items);

        // The alpha at entry, not the raised a, decides the bound type, because the children have
        // narrowed a.
        if (bestValue <= originalAlpha) { // A (alpha) is an upper bound
            table.store(hash, depth, 2, bestValue, bestMove);
        } else if (bestValue >= b) { // B (beta) is a lower bound
            table.store(hash, depth, 1, bestValue, bestMove);
        } else {
            table.store(hash, depth, 0, bestValue, bestMove);
        }
        // Only the root call publishes its best offset to getResult.
        if (depth == this.depth) bestIndex = bestMove;
        return bestValue;
    }

    /**
     * Appends each successor as four longs (word 0, word 1, occupied, hash), with piece changes
     * already hashed but side and phase keys not yet toggled.
     */
    private void generateMoves(LongArray mv) {
        if (reversed) {
            int exit = position.size * 6;
            // Reads boardWidth consecutive 6-bit fields of side's word, one per piece.
            for (int m = 0; m < exit; m += 6) {
                // get square
                int sq = (int) (stateBits[side] >>> m) & 0x3F;
                int px = sq & 7;
                int py = sq >>> 3;
                // The piece is lifted out of its field, its occupied bit and its hash key, so each
                // direction only adds the destination.
                long cSqr = stateBits[side] & ~(0x3FL << m);
                long cO = occupied ^ 1L << sq;
                long cH = hash ^ zobristKeys[(side + 1) * 64 + sq];

                // A piece slides as far as it can: p, x and y advance together until the next
                // square is off the board or occupied, and only the last empty square b = p - tmp
                // becomes a move; a blocked first step adds nothing. Squares step by xd + yd * 8
                // because of the 8-wide packing.
                for (int dir = 0; dir < 8; dir++) {
                    int xd = Directions.OFFSETS[dir][0];
                    int yd = Directions.OFFSETS[dir][1];
                    int tmp = xd + yd * 8;
                    int p = sq + tmp;
                    int x = px + xd;
                    int y = py + yd;
                    boolean moved = false;
                    while (position.inBounds(x, y) && (occupied & 1L << p) == 0L) {
                        x += xd;
                        y += yd;
                        p += tmp;
                        moved = true;
                    }

                    if (moved) {
                        int b = p - tmp;
                        long r = (long) b << m | cSqr;
                        // Only the moving side's word changes; the other word is copied unchanged.
                        mv.add(side == 0 ? r : stateBits[0]);
                        mv.add(side == 1 ? r : stateBits[1]);
                        mv.add(cO | 1L << b);
                        mv.add(zobristKeys[b + (side + 1) * 64] ^ cH);
                    }
                }
            }
        } else {
            // Setting reversed makes the recursive call generate piece moves from each neutral
            // destination, so every entry combines a neutral slide and a piece slide; the flag is
            // cleared before returning.
            reversed = true;
            // get square
            int sq = (int) (stateBits[0] >>> 42) & 0x3F;
            int px = sq & 7;
            int py = sq >>> 3;
            long cSqr = stateBits[0] & ~(0x3FL << 42);
            long cO = occupied ^ 1L << sq;
            long cH = hash ^ zobristKeys[sq];
            // Each neutral destination is written into the shared fields for the recursive call,
            // so these saved values undo it afterwards.
            long tmp2 = stateBits[0];
            long tmp3 = occupied;
            long tmp4 = hash;

            for (int dir = 0; dir < 8; dir++) {
                int xd = Directions.OFFSETS[dir][0];
                int yd = Directions.OFFSETS[dir][1];
                int tmp = xd + yd * 8;
                int p = sq + tmp;
                int x = px + xd;
                int y = py + yd;
                boolean moved = false;
                while (position.inBounds(x, y) && (occupied & 1L << p) == 0L) {
                    x += xd;
                    y += yd;
                    p += tmp;
                    moved = true;
                }

                if (moved) {
                    int b = p - tmp;
                    stateBits[0] = (long) b << 42 | cSqr;
                    occupied = cO | 1L << b;
                    hash = zobristKeys[b] ^ cH;
                    generateMoves(mv);
                    stateBits[0] = tmp2;
                    occupied = tmp3;
                    hash = tmp4;
                }
            }
            reversed = false;
        }
    }
}
