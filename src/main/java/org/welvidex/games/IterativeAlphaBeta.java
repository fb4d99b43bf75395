/*
 * Searches a 24-square mill game for a move, using iterative-deepening alpha-beta with Zobrist
 * hash keys and a transposition cache. advance() packs the live game into one long (two 24-bit
 * boards, a side bit, a pending-removal bit and a hand count) plus a hash key, and records the
 * root moves in generation order. getResult() then reads that state and deepens alphaBeta until
 * the inherited stopped flag is set. alphaBeta, generateMoves and addMoves share the packedState
 * and hashKey fields: each child search overwrites them, and the parent restores them after the
 * recursive call. Children are listed as (state, key) pairs of longs, so an even move-list index i
 * maps to rootMoves entry i / 2.
 */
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
 * The inherited stopped flag ends the search: alphaBeta falls back to evaluate() once it is set,
 * and getResult() discards the unfinished iteration.
 */
public final class IterativeAlphaBeta extends TimeBoundedTask {

    private final NineMensMorrisGame game;
    private final static int UNDEF = -1;

    /**
     * Subtracted from game.getActiveMask() to give the side index that advance() stores at bit 48.
     */
    private final int sideBase = 1;
    /**
     * Low 24 bits hold the side to move's pieces and bits 24-47 the opponent's. Bit 48 is the side
     * index, bit 49 marks a turn that only removes a piece, and the bits from 50 up hold the hand
     * count.
     */
    private long packedState;
    /**
     * Zobrist key of packedState. Every child key is derived from the parent's by XOR, so it is
     * never recomputed from scratch during the search.
     */
    private long hashKey;

    private final int boardMask = 0xffffff;

    /**
     * Kinds of stored score: exact, a lower bound after a beta cutoff, or an upper bound when no
     * move beat alpha.
     */
    private final static int BOUND_EXACT = 0, BOUND_LOWER = 1, BOUND_UPPER = 2;

    private final static int UNDEF_INDEX = -1;
    private final static int SCORE_MIN = -0x7fffffff; // quasiment min malgré le changement de signe
    /**
     * Terminal scores are this value minus the ply distance from the root. A loss found 5 plies
     * down scores -(2147400000 - 5), so faster wins and slower losses rank higher.
     */
    private final static int WIN_SCORE = 2147400000;
    /**
     * Set once an iteration yields a root move on the AI's turn; onExpire() lets the time limit
     * stop the search only after that.
     */
    private boolean forcedResultFound;

    /**
     * Ordering keys parallel to the child indices. It is filled and sorted before any recursive
     * call, so child nodes can reuse it.
     */
    private final IntArray scoreBuffer = new IntArray();
    /**
     * Indexed by the lowest bit that differs between a child state and its parent (0..63). The
     * best move at a node of depth d gains 1 << d here.
     */
    private final int historyTable[] = new int[128];

    private int visitedNodes, leafCount;
    /**
     * One encoded game move per generated root child, in generation order, so a root move-list
     * index i maps to entry i / 2.
     */
    private final IntArray rootMoves = new IntArray();
    /**
     * Same moves with consecutive repeats dropped, such as the several capture children of one
     * placement.
     */
    final IntArray uniqueRootMoves = new IntArray();

    /**
     * One more than the requested depth, because the deepening loop runs while currentDepth <
     * maxDepth.
     */
    private final int maxDepth;
    private int currentDepth;
    /**
     * Even index into the root's move list (state at i, key at i + 1), or -1 until a root search
     * sets it.
     */
    private int rootMoveIndex;
    private int forcedMove;
    /**
     * One key per (color, square), indexed color * 24 + square.
     */
    private final long zobristTable[];
    @SuppressWarnings("FieldCanBeLocal")
    private final long zobristSideTable[];
    /**
     * A is toggled on every ply to encode the side to move; B is toggled in addition when a
     * removal-only turn is played.
     */
    private final long zobristKeyA, zobristKeyB;

    // @formatter:off
    private final int rowMasks[] = {
        1 << 0 | 1 << 1 | 1 << 2,
        1 << 0 | 1 << 1 | 1 << 2,
        1 << 0 | 1 << 1 | 1 << 2,
        1 << 3 | 1 << 4 | 1 << 5,
        1 << 3 | 1 << 4 | 1 << 5,
        1 << 3 | 1 << 4 | 1 << 5,
        1 << 6 | 1 << 7 | 1 << 8,
        1 << 6 | 1 << 7 | 1 << 8,
        1 << 6 | 1 << 7 | 1 << 8,
        1 << 9 | 1 << 10 | 1 << 11,
        1 << 9 | 1 << 10 | 1 << 11,
        1 << 9 | 1 << 10 | 1 << 11,
        1 << 12 | 1 << 13 | 1 << 14,
        1 << 12 | 1 << 13 | 1 << 14,
        1 << 12 | 1 << 13 | 1 << 14,
        1 << 15 | 1 << 16 | 1 << 17,
        1 << 15 | 1 << 16 | 1 << 17,
        1 << 15 | 1 << 16 | 1 << 17,
        1 << 18 | 1 << 19 | 1 << 20,
        1 << 18 | 1 << 19 | 1 << 20,
        1 << 18 | 1 << 19 | 1 << 20,
        1 << 21 | 1 << 22 | 1 << 23,
        1 << 21 | 1 << 22 | 1 << 23,
        1 << 21 | 1 << 22 | 1 << 23,
    };

    /**
     * For each square, the other line through it; for example, square 4 maps to {1, 4, 7}.
     */
    private final int threatMasks[] = {
        1 << 0 | 1 << 9 | 1 << 21,
        1 << 1 | 1 << 4 | 1 << 7,
        1 << 2 | 1 << 14 | 1 << 23,
        1 << 3 | 1 << 10 | 1 << 18,
        1 << 1 | 1 << 4 | 1 << 7,
        1 << 5 | 1 << 13 | 1 << 20,
        1 << 6 | 1 << 11 | 1 << 15,
        1 << 1 | 1 << 4 | 1 << 7,
        1 << 8 | 1 << 12 | 1 << 17,
        1 << 0 | 1 << 9 | 1 << 21,
        1 << 3 | 1 << 10 | 1 << 18,
        1 << 6 | 1 << 11 | 1 << 15,
        1 << 8 | 1 << 12 | 1 << 17,
        1 << 5 | 1 << 13 | 1 << 20,
        1 << 2 | 1 << 14 | 1 << 23,
        1 << 6 | 1 << 11 | 1 << 15,
        1 << 16 | 1 << 19 | 1 << 22,
        1 << 8 | 1 << 12 | 1 << 17,
        1 << 3 | 1 << 10 | 1 << 18,
        1 << 16 | 1 << 19 | 1 << 22,
        1 << 5 | 1 << 13 | 1 << 20,
        1 << 0 | 1 << 9 | 1 << 21,
        1 << 16 | 1 << 19 | 1 << 22,
        1 << 2 | 1 << 14 | 1 << 23,
    };
    // @formatter:on

    private final Pool<LongArray> longArrayPool;
    /**
     * Each node obtains its own move and index lists, since the parent's lists stay in use while
     * its children search. The lists are returned after use.
     */
    private final Pool<IntArray> intArrayPool;

    private final SearchCache table;

    public IterativeAlphaBeta(final NineMensMorrisGame game,
                              final int timeLimit, final int maxDepth, final int maxNodes,
                              boolean withTable) {
        // The parent receives the time and node limits that drive the stopped flag.
        super(timeLimit, maxNodes);

        this.maxDepth = maxDepth + 1;
        this.game = game;

        // Les clés zobrist de l'état du jeu
        final RandomXS128 rng = new RandomXS128(-5142362538902201237L, 6896018824095082067L);

        // Zobrist
        zobristTable = new long[24 * 2];
        zobristSideTable = new long[19];
        // Fixed seeds give the same Zobrist keys on every run.
        zobristKeyA = rng.nextLong();
        zobristKeyB = rng.nextLong();
        for (int i = 0; i < zobristTable.length; i++)
            zobristTable[i] = rng.nextLong();
        for (int i = 0; i < zobristSideTable.length; i++)
            zobristSideTable[i] = rng.nextLong();

        this.longArrayPool = new Pool() {
            @Override
            public final Object newObject() {
                return new LongArray(24);
            }
        };
        this.intArrayPool = new Pool() {
            @Override
            public final Object newObject() {
                return new IntArray(24);
            }
        };

        // Without a table, the null cache is used, so probes and stores take the same code path.
        if (!withTable) {
            this.table = new NullSearchCache();
        } else {
            final long reservedMem = 26738688L;
            final long maxMem = Runtime.getRuntime().maxMemory();
            final long freeMem = maxMem - MemoryUsage.usedBytes();

            // Compares the remaining heap headroom, max heap minus bytes in use, with the fixed
            // reserve before allocating the table.
            if (freeMem < reservedMem) {
                Gdx.app.log("IterativeAlphaBeta",
                        "Memory is too low to allocate a transposition table of 8704 ko ; transposition table disabled.");
                this.table = new NullSearchCache();
            } else {
                this.table = new TranspositionTable();
            }
        }
    }

    @Override
    public final void advance() {
        // Récupère l'état du jeu en bitboard pour calculer le hashkey.
        this.packedState = 0;
        this.hashKey = 0;
        // Side index of the player to move; it becomes bit 48 and selects which color goes in the
        // low board.
        final int sideToMove = game.getActiveMask() - sideBase;
        final int boardIndex = sideToMove;
        int usedHand = 0;
        // On-board pieces go to bit (color ^ side) * 24 + slot. With side 1, a color-1 piece on
        // slot 5 sets bit 5 and a color-0 piece sets bit 29. The hash uses the absolute color
        // instead.
        for (int i = 0; i < game.cardTable.elements.size; ++i) {
            final SlotMap.SlotNode p = game.cardTable.getElement(i);
            final int slot = game.cardTable.slotOf(p.key);

            if (slot < 24) {
                final int color = NineMensMorrisGame.ringOfSquare(p.index);
                packedState |= (long) (1) << ((color ^ boardIndex) * 24 + slot);
                hashKey ^= zobristTable[color * 24 + slot];
            }
            else if (NineMensMorrisGame.isHandSlot(slot)) {
                // Pieces still in a hand slot are only counted; the count becomes the hand field
                // at bit 50.
                usedHand++;
            }
        }

        packedState |= (long) boardIndex << 48;
        if (game.isBlackTurn()) packedState |= (long) 1 << 49;
        packedState |= (long) usedHand << 50;

        // Matches the side toggle that generateMoves applies with zobristKeyA on each ply.
        if (boardIndex == 1) hashKey ^= zobristKeyA;

        // Recherche les mouvements à la racine de l'arbre
        rootMoves.clear();
        uniqueRootMoves.clear();
        final LongArray moves = longArrayPool.obtain();
        generateMoves(moves);
        final int nMoves = moves.size;
        // Steps by 2 because each child takes two slots: state, then hash key.
        for (int i = 0; i < nMoves; i += 2) {
            final long move = moves.get(i); // L'état après le mouvement
            // Determine le mouvement effectué
            int whiteNow = sideBits(packedState, sideToMove);
            int whiteNext = sideBits(move, sideToMove);
            final int opponent = sideToMove ^ 1;
            final int blackNow = sideBits(packedState, opponent);
            final int blackNext = sideBits(move, opponent);
            // Squares where the mover's board changed. With 0 bits, only an opponent piece
            // vanished; with 1, a piece was placed; with 2, a piece went from one square to
            // another.
            final int removedBit = whiteNow ^ whiteNext;

            final int pop = Integer.bitCount(removedBit);
            if (pop == 0) {
                // No own piece moved: an opponent piece is removed.
                int sq1 = Integer.numberOfTrailingZeros(blackNext ^ blackNow);
                sq1 = game.rules.getIndexed(game.cardTable.slots[sq1], NineMensMorrisGame.blackHandSlots[opponent], 0);
                rootMoves.add(sq1);
                uniqueRootMoves.add(sq1);
            }
            else if (pop == 1) {
                // Placing a piece
                final int sq1 = Integer.numberOfTrailingZeros(removedBit); // case ou le pion doit être placé
                // Set to 1 when the child also removed an opponent piece, so the encoded move
                // carries the capture.
                final int opponentTrap = blackNow == blackNext ? 0 : 1; // Si le mouvement retire une pièce adverse
                final int whiteHand = NineMensMorrisGame.whiteHandSlots[sideToMove];
                int move1 = game.rules.getIndexed(game.cardTable.slots[whiteHand], sq1, opponentTrap);
                rootMoves.add(move1);
                // A placement that closes a mill yields one child per removable piece, all
                // encoding the same move; only the first is kept here.
                if (uniqueRootMoves.size == 0 || uniqueRootMoves.get(uniqueRootMoves.size - 1) != move1)
                    uniqueRootMoves.add(move1);
            }
            else if (pop == 2) {
                final int sq1 = Integer.numberOfTrailingZeros(whiteNow & removedBit);
                final int sq2 = Integer.numberOfTrailingZeros(removedBit & whiteNext);
                final int opponentTrap = blackNow == blackNext ? 0 : 1;
                int move1 = game.rules.getIndexed(game.cardTable.slots[sq1], sq2, opponentTrap);
                rootMoves.add(move1);
                if (uniqueRootMoves.size == 0 || uniqueRootMoves.get(uniqueRootMoves.size - 1) != move1)
                    uniqueRootMoves.add(move1);
            }
        }

        moves.clear();
        longArrayPool.free(moves);

        // With a single history entry, its first value becomes the move, and getResult() returns
        // it on the AI's turn without searching.
        if (game.getHistory().size == 1) {
            this.forcedMove = game.getHistory().first();
        } else {
            this.forcedMove = UNDEF;
        }
    }

    /**
     * Ignoring expiry until a move exists keeps getResult() from ending with no searched move.
     */
    @Override
    public final void onExpire() {
        // N'arrête la recherche qu'une fois un coup trouvé
        if (forcedResultFound) {
            super.onExpire();
        }
    }

    @Override
    public final int getResult() {
        // Cleared at the start of each search so that onExpire() waits for this search's first
        // result.
        this.forcedResultFound = false;

        // Détermine enfin si l'AI doit jouer.
        final boolean iaturn = ((int) (packedState >> 48) & 1) == bitIndex;

        // The forced move skips the search entirely, including the cache aging and history reset
        // below.
        if (iaturn && this.forcedMove != UNDEF) {
            return this.forcedMove;
        }

        table.nextAge();
        // Efface l'historique précédent.
        Arrays.fill(historyTable, 0);

        int bestMove = -1;

        int score = 0, alpha, beta;

        // Iterative deepening decide de la profondeur
        for (currentDepth = 1; currentDepth < maxDepth; ++currentDepth) {
            TimeUtils.nanoTime();
            leafCount = 0;
            visitedNodes = 0;
            // rootMoveIndex is set by the root node of this iteration, or stays -1 if the root
            // returns early.
            rootMoveIndex = -1;

            // Aspiration search: a null window around the previous score, widened only on failure.
            // With a previous score of 40, the window is (39, 40); a result of 25 reruns with
            // (SCORE_MIN, 40), and if that fails high, it reruns with a full window.
            if (currentDepth > 1) {
                // Aspiration window around the previous score
                alpha = score - 1;
                beta = score;
                score = alphaBeta(alpha, beta, currentDepth);
                if (score <= alpha) {
                    alpha = SCORE_MIN;
                    score = alphaBeta(alpha, beta, currentDepth);
                    if (score >= beta) {
                        alpha = SCORE_MIN;
                        beta = Integer.MAX_VALUE;
                        score = alphaBeta(alpha, beta, currentDepth);
                    }
                } else if (score >= beta) {
                    beta = Integer.MAX_VALUE;
                    score = alphaBeta(alpha, beta, currentDepth);
                    if (score <= alpha) {
                        alpha = SCORE_MIN;
                        beta = Integer.MAX_VALUE;
                        score = alphaBeta(alpha, beta, currentDepth);
                    }
                }
            } else {
                // -SCORE_MIN equals Integer.MAX_VALUE, so the negated windows passed to children
                // stay within int range.
                alpha = SCORE_MIN;
                beta = Integer.MAX_VALUE;
                score = alphaBeta(alpha, beta, currentDepth);
            }

            // An interrupted iteration is discarded; bestMove keeps the value from the last
            // completed depth.
            if (this.stopped) break;

            if (iaturn && rootMoveIndex != -1 && rootMoveIndex / 2 < rootMoves.size) {

                bestMove = rootMoves.get(rootMoveIndex / 2);
                this.forcedResultFound = true;

                // Scores past WIN_SCORE - 64 are forced wins or losses within 63 plies, which
                // deeper iterations leave unchanged.
                if (Math.abs(score) > WIN_SCORE - 64) break;
            }
        }

        // Fallback when no iteration produced a root move on the AI's turn.
        if (!forcedResultFound && iaturn) {
            bestMove = rootMoves.random();
        }

        return bestMove;
    }

    ///////////////////////////////////////// ZOBRIST HASHING MISE EN PLACE ET EVALUATION /////////////////////////////

    private int alphaBeta(int alpha, int beta, final int depth) {
        final int originalAlpha = alpha;

        // The root is the node at full iteration depth; only it writes rootMoveIndex.
        final boolean root = depth == currentDepth;
        int entryMove = UNDEF_INDEX;

        // A cached entry is used only if it was searched at least as deep as this node needs.
        if (table.contains(hashKey) && table.getDepth() >= depth) {
            entryMove = table.getMove();
            final int bound = table.getBound();
            final int entryVal = table.getValue();
            switch (bound) {
                case BOUND_EXACT:
                    // The stored index refers to this position's move list, which generateMoves
                    // rebuilds in the same order from the same state.
                    if (root && entryMove != UNDEF_INDEX) {
                        rootMoveIndex = entryMove;
                    }
                    return entryVal;

                case BOUND_LOWER:
                    if (entryVal > alpha) {
                        alpha = entryVal;
                    }
                    break;

                case BOUND_UPPER:
                default:
                    if (entryVal < beta) {
                        beta = entryVal;
                    }
                    break;
            }

            // The bounds from the table already close the window, so the stored value stands
            // without a search.
            if (alpha >= beta) {
                if (root && entryMove != UNDEF_INDEX) {
                    rootMoveIndex = entryMove;
                }

                return entryVal;
            }
        }

        // No piece left in hand: a side down to two pieces has lost
        final long handMask = 0x7c000000000000L;
        // With empty hands, the side to move loses at two pieces and wins when the opponent has
        // two, scored by ply distance. Three pieces each scores as a draw.
        if ((packedState & handMask) == 0) {
            final int whiteTokens = Integer.bitCount((int) packedState & boardMask);
            if (whiteTokens == 2) return -(WIN_SCORE - (currentDepth - depth));

            final int blackTokens = Integer.bitCount((int) (packedState >>> 24) & boardMask);
            if (blackTokens == 2) return WIN_SCORE - (currentDepth - depth);

            if (whiteTokens == 3 && blackTokens == 3) return 0;
        }

        // Depth 0 or an expired budget both return the static score, so an interrupted search
        // unwinds immediately.
        if (stopped || depth == 0) {
            return evaluate();
        }

        final LongArray moves = longArrayPool.obtain();
        generateMoves(moves);
        final int nMoves = moves.size;
        // A side with no legal move loses, scored as at the ply it was found.
        if (nMoves == 0) {
            // no legal move
            longArrayPool.free(moves);
            return -(WIN_SCORE - (currentDepth - depth)); // return worst score
        }

        final IntArray indices = intArrayPool.obtain();

        scoreBuffer.clear();
        // Indices are even move-list positions, matching rootMoveIndex and the entryMove value
        // stored in the table.
        for (int i = 0; i < nMoves; i += 2) {

            indices.add(i);

            // The cached best move gets the ordering key 1 << 27; other moves use their history
            // score.
            if (entryMove == i) { // means that 'entryMove' is valid
                scoreBuffer.add(1 << 27);
            } else {
                final long move = moves.get(i);
                // The lowest changed bit between child and parent identifies the move for the
                // history table.
                final int sq = Long.numberOfTrailingZeros(move ^ packedState);
                final int score = historyTable[sq];
                scoreBuffer.add(score);
            }
        }

        // Reorders the index list by the parallel score buffer.
        QuickSort.sortDescending(indices.items, scoreBuffer.items, 0, indices.size - 1);

        // Save current context
        final long initialHashKey = hashKey;
        final long initialState = packedState;

        int bestScore = SCORE_MIN;
        int bestMoveIndex = UNDEF_INDEX;

        final int depth1 = depth - 1;
        final int nMovesIndices = indices.size;
        // Principal variation search: the first move gets the full window, and later moves are
        // first proven worse with a null window.
        for (int index = 0; index < nMovesIndices; ++index) {
            final int i = indices.get(index);

            packedState = moves.get(i);
            hashKey = moves.get(i + 1);

            int score;
            if (index == 0) {
                // assume this is the pv node
                score = -alphaBeta(-beta, -alpha, depth1);
            } else {
                // search a null window first
                score = -alphaBeta(-alpha - 1, -alpha, depth1);
                // A result strictly inside (alpha, beta) means the null window was too narrow, so
                // the move is searched again with the full window.
                if (score > alpha && score < beta) {
                    // failed : do normal search
                    score = -alphaBeta(-beta, -alpha, depth1);
                    if (score > alpha) alpha = score;
                }
            }

            // Recover the initialContext
            packedState = initialState;
            hashKey = initialHashKey;

            if (score > bestScore) {
                bestMoveIndex = i;
                bestScore = score;
                if (score > alpha) alpha = score;
            }

            // Beta cutoff: the opponent avoids this position, so the remaining moves are skipped.
            if (score >= beta) {
                break;
            }
        }

        // Deeper nodes earn more: a best move at depth 4 adds 16 and one at depth 1 adds 2.
        if (bestMoveIndex >= 0) {
            final int sq = Long.numberOfTrailingZeros(moves.get(bestMoveIndex) ^ packedState);
            historyTable[sq] += 1 << depth; // history heuristic
        }

        moves.clear();
        longArrayPool.free(moves);
        indices.clear();
        intArrayPool.free(indices);

        // The stored bound is judged against the window the node was entered with, not the alpha
        // raised during the loop.
        if (bestScore <= originalAlpha) {
            // Node a (fail-low)
            table.store(hashKey, depth, BOUND_UPPER, bestScore, bestMoveIndex);
        } else if (bestScore >= beta) {
            // Node b (fail-high)
            table.store(hashKey, depth, BOUND_LOWER, bestScore, bestMoveIndex);
        } else {
            // Node c (Exact)
            table.store(hashKey, depth, BOUND_EXACT, bestScore, bestMoveIndex);
        }

        // Even index into the root move list; getResult() halves it to read rootMoves.
        if (root) rootMoveIndex = bestMoveIndex;

        return bestScore;
    }

    private int mobilityWeight = 16;
    private int countWeight = 1024;
    private int pairWeight = 1;

    /**
     * Any weight set to 0 skips its term in evaluate() entirely.
     */
    public void setWeights(final int pairWeight, final int mobilityWeight, final int countWeight) {
        this.pairWeight = pairWeight;
        this.mobilityWeight = mobilityWeight;
        this.countWeight = countWeight;
    }

    /**
     * Scores from the side to move's view (low board minus high board). With mobility 10 vs 7,
     * pieces 6 vs 5, an odd hand count and no mills, the result is 16 * 3 + 1024 * (1 + 1) = 2096.
     */
    private int evaluate() {
        final int whitePack = (int) packedState & boardMask;
        final int blackPack = (int) (packedState >>> 24) & boardMask;
        int score = 0;

        if (mobilityWeight != 0) {
            final int mobilityP0 = countMoveTargets(whitePack, blackPack);
            final int mobilityP1 = countMoveTargets(blackPack, whitePack);
            score += mobilityWeight * (mobilityP0 - mobilityP1);
        }

        if (countWeight != 0) {
            final int pileP0 = Integer.bitCount(whitePack);
            final int pileP1 = Integer.bitCount(blackPack);
            // Only the lowest bit of the hand count is added, so a count of 3 adds 1 and a count
            // of 4 adds 0.
            final int reserveP0 = (int) (packedState >>> 50) & 1; // low bit of the hand count
            score += countWeight * (pileP0 - pileP1 + reserveP0);
        }

        if (pairWeight != 0) {
            int p0Pairs = countMills(whitePack); // mills of the side to move
            int p1Pairs = countMills(blackPack); // mills of the other side
            score += pairWeight * (p0Pairs - p1Pairs);
        }

        return score;
    }

    /**
     * Each square on a completed line reports true, so a single full row yields 3 / 3 = 1. A
     * square on two full lines is counted once.
     */
    private int countMills(final int packedBitBoard) {
        int result = 0;
        for (int i = 0; i < 24; ++i) {
            final boolean b = isMill(packedBitBoard, i);
            if (b) result++;
        }
        return result / 3;
    }

    /**
     * Counts (piece, empty target) pairs. If square 4 has neighbors 1, 3, 5 and 7 and squares 3
     * and 7 are occupied, it adds 2. With exactly three pieces, each piece counts every empty
     * square.
     */
    private int countMoveTargets(final int pieces, final int bitBoard) {
        int freeSlots = (pieces | bitBoard);
        freeSlots = ~freeSlots;
        freeSlots &= boardMask;

        final int[] patterns = Integer.bitCount(pieces) == 3 ? fullPatterns : partialPatterns;

        int mobility = 0;
        for (int ppieces = pieces; ppieces != 0; ) {
            final int col = ppieces & -ppieces;
            ppieces ^= col;
            final int loc = patterns[Integer.numberOfTrailingZeros(col)];
            for (int movables = loc & freeSlots; movables != 0; ++mobility) {
                final int move = movables & -movables;
                movables ^= move;
            }
        }
        return mobility;
    }

    // Adjacent squares of each square
    private final int partialPatterns[] = {
        1 << 1 | 1 << 9,
        1 << 0 | 1 << 2 | 1 << 4,
        1 << 1 | 1 << 14,
        1 << 4 | 1 << 10,
        1 << 1 | 1 << 3 | 1 << 5 | 1 << 7,
        1 << 4 | 1 << 13,
        1 << 7 | 1 << 11,
        1 << 4 | 1 << 6 | 1 << 8,
        1 << 7 | 1 << 12,
        1 << 0 | 1 << 10 | 1 << 21,
        1 << 3 | 1 << 9 | 1 << 11 | 1 << 18,
        1 << 6 | 1 << 10 | 1 << 15,
        1 << 8 | 1 << 13 | 1 << 17,
        1 << 5 | 1 << 12 | 1 << 14 | 1 << 20,
        1 << 2 | 1 << 13 | 1 << 23,
        1 << 11 | 1 << 16,
        1 << 15 | 1 << 17 | 1 << 19,
        1 << 12 | 1 << 16,
        1 << 10 | 1 << 19,
        1 << 16 | 1 << 18 | 1 << 20 | 1 << 22,
        1 << 13 | 1 << 19,
        1 << 9 | 1 << 22,
        1 << 19 | 1 << 21 | 1 << 23,
        1 << 14 | 1 << 22,
    };

    // With three pieces left, a piece may go to any square
    private final int fullPatterns[] = {
        -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1,
    };

    /////////////////////////////////////////////// MOUVEMENTS AUTORISES ET MOULINS ///////////////////////////////////
    private void generateMoves(final LongArray childs) {
        // Récupère les bitboards des deux joueurs.
        final int whitePack = (int) packedState & boardMask;
        // Low board is the side to move, high board the opponent, as set by advance() and kept by
        // the board swap in each child.
        final int blackPack = (int) (packedState >>> 24) & boardMask;

        // Quel joueur joue.
        final int whoPack = (int) (packedState >>> 48) & 1;

        // A pending removal produces only capture children; the flag is cleared in them by masking
        // with 0x7d000000000000L, which keeps bit 48 and the hand bits.
        final boolean removeOpponentTurn = (packedState & (long) 1 << 49) != 0;
        if (removeOpponentTurn) {
            // Just remove piece for who
            long state = (packedState & 0x7d000000000000L) ^ ((long) 1 << 48);
            // The boards are swapped, so the opponent, who moves next, sits in the low bits where
            // addMoves clears the removed piece.
            state |= (long) whitePack << 24;
            state |= (long) blackPack;

            long key = hashKey;
            key ^= zobristKeyA;
            key ^= zobristKeyB;

            addMoves(childs, state, key, blackPack, whoPack);
            return; // DO not process other moves
        }

        final int emptyPack = (whitePack | blackPack);
        final int emptySquares = (~emptyPack) & boardMask;
        int usedHands = (int) (packedState >>> 50);

        // While the hand count is nonzero, the only moves are placements on empty squares.
        if (usedHands > 0) {
            // placing a piece
            long stateBase = ((packedState & 0x7d000000000000L) - (1L << 50)) ^ ((long) 1 << 48);
            // The mover's board goes to the high bits and the opponent's to the low bits, matching
            // the flipped side bit.
            stateBase |= (long) whitePack << 24L;
            stateBase |= (long) blackPack;

            // Updates the side and hand-count parts of the key; with 5 in hand, entries 5 and 4
            // are XORed.
            long key = hashKey;
            key ^= zobristKeyA;
            key ^= zobristSideTable[usedHands];
            usedHands--;
            key ^= zobristSideTable[usedHands];

            final int sideOffset = whoPack * 24;

            // dst & -dst isolates the lowest set bit; XOR then clears it, so each empty square is
            // visited once.
            for (int dstBits = emptySquares; dstBits != 0; ) {
                final int dst = dstBits & -dstBits;
                dstBits ^= dst;
                final int destination = Integer.numberOfTrailingZeros(dst);

                final long childState = (long) dst << 24 | stateBase; // add new
                final long childHashKey = key ^ zobristTable[sideOffset + destination];

                // A placement that completes a line through the new square branches into one child
                // per allowed capture.
                if (isMill(dst | whitePack, destination)) {
                    addMoves(childs, childState, childHashKey, blackPack, whoPack);
                } else {
                    childs.add(childState);
                    childs.add(childHashKey);
                }
            }

            return; // DO not process other moves
        }

        // Movement phase: the opponent's board stays in the low bits and the mover's moved board
        // goes high.
        long stateBase = (packedState & 0x7d000000000000L) ^ ((long) 1 << 48);
        stateBase |= blackPack;

        long key = hashKey;
        key ^= zobristKeyA;

        final int sideOffset = whoPack * 24;

        final int pieces = whitePack;
        // With exactly three pieces, a piece may fly to any empty square; otherwise it moves only
        // to adjacent ones.
        final int movementTable[] = Integer.bitCount(pieces) == 3 ? fullPatterns : partialPatterns;
        /// No piece left in hand. Generate simple moves.

        for (int src, srcBits = pieces; srcBits != 0; ) {
            src = srcBits & -srcBits;
            srcBits ^= src;
            final int source = Integer.numberOfTrailingZeros(src);

            for (int dst, dstBits = movementTable[source] & emptySquares; dstBits != 0; ) {
                dst = dstBits & -dstBits;
                dstBits ^= dst;
                final int destination = Integer.numberOfTrailingZeros(dst);

                // ^ binds tighter than |, so this is whitePack without src plus dst; with
                // whitePack 0b11, src 0b1 and dst 0b100, the result is 0b110.
                final int movedPack = dst | whitePack ^ src;
                final long childState = (long) movedPack << 24 | stateBase; // move in pack
                long childHashKey = key;
                childHashKey ^= zobristTable[sideOffset + source];
                childHashKey ^= zobristTable[sideOffset + destination];

                // Only the destination square is tested, since the move can complete only a line
                // through it.
                if (isMill(movedPack, destination)) {
                    addMoves(childs, childState, childHashKey, blackPack, whoPack);
                } else {
                    childs.add(childState);
                    childs.add(childHashKey);
                }
            }
        }
    }

    /**
     * Adds one child per capturable opponent piece of the given side; removablePieces is the board
     * that sits in the low bits of stateBase.
     */
    private void addMoves(final LongArray childs, final long stateBase, final long keyBase, final int removablePieces, final int side) {
        final int oppositeSide = 1 - side;
        final int sideOffset = oppositeSide * 24;

        // Opponent pieces that are not part of a completed line.
        int nonMillRemovablePieces = 0;
        for (int bits = removablePieces; bits != 0; ) {
            int piece = bits & -bits;
            bits ^= piece;
            final int sq = Integer.numberOfTrailingZeros(piece);
            if (!isMill(removablePieces, sq)) {
                nonMillRemovablePieces |= piece;
            }
        }

        // If we have any piece that is not a part of mill,
        // we must remove them, and they only.
        if (nonMillRemovablePieces != 0) {
            for (int bits = nonMillRemovablePieces; bits != 0; ) {
                int piece = bits & -bits;
                bits ^= piece;
                final int sq = Integer.numberOfTrailingZeros(piece);
                final long childState = stateBase ^ piece;
                final long childHashKey = keyBase ^ zobristTable[sideOffset + sq];
                childs.add(childState);
                childs.add(childHashKey);
            }
        } else {
            for (int bits = removablePieces; bits != 0; ) {
                int piece = bits & -bits;
                bits ^= piece;
                final int sq = Integer.numberOfTrailingZeros(piece);
                final long childState = stateBase ^ piece;
                // For side 0 or 1, this index equals oppositeSide * 24 + sq, the same key as in
                // the branch above.
                final long childHashKey = keyBase ^ zobristTable[side == 0 ? 24 + sq : sq];
                childs.add(childState);
                childs.add(childHashKey);
            }
        }
    }

    /**
     * True when the row triple or the other line through the square is fully occupied in pack.
     */
    private boolean isMill(final int pack, final int destination) {
        return Integer.bitCount(rowMasks[destination] & pack) == 3 || Integer.bitCount(pack & threatMasks[destination]) == 3;
    }

    /**
     * Returns the board of an absolute side: bit 48 of pack says whether the boards are stored
     * swapped relative to that side.
     */
    private static int sideBits(final long pack, final int side) {
        return ((pack & (long) 1 << 48) != 0 ? side ^ 1 : side) == 0 ? (int) pack & 0xffffff : (int) (pack >>> 24) & 0xffffff;
    }
}
