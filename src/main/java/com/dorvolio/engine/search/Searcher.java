/*
 * Runs a negamax alpha-beta search: searchRoot walks the legal root moves and calls negamax, which
 * recurses through pseudo-legal moves and hands over to quiescence once height reaches zero. The
 * static fields are state shared by every call. negamax and quiescence both bump nodesSinceCheck,
 * and once it passes 10000 they compare the clock with deadline and may set aborted, after which
 * every level returns 0 as it unwinds. The transposition table, the killer table and the previous
 * best line in SearchInfo feed MoveSelector's ordering, and negamax writes table entries and
 * killers back.
 */
package com.dorvolio.engine.search;

import com.dorvolio.engine.eval.Evaluator;
import com.dorvolio.engine.hash.BoundType;
import com.dorvolio.engine.hash.TableEntry;
import com.dorvolio.engine.hash.TranspositionTable;
import com.b.a.chess.InsufficientMaterial;
import com.b.a.chess.Move;
import com.b.a.chess.MoveGenerator;
import com.b.a.chess.Position;
import com.game.engine.chess.board.Square;
import com.dorvolio.engine.logging.SearchLogger;
import com.melnorex.engine.util.StatusChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Searcher {

    private static final Log log = LogFactory.getLog(Searcher.class);

    /**
     * Passed unchanged to the search logger whenever the root improves; never updated in this
     * class.
     */
    public static long elapsed = 0L;

    /**
     * Absolute time limit in milliseconds, compared with System.currentTimeMillis during the
     * periodic time check.
     */
    public static long deadline = 0L;

    /**
     * Shared by negamax and quiescence; the clock is read only once this exceeds 10000, and it is
     * reset to 0 if time remains.
     */
    public static long nodesSinceCheck = 0L;

    public static boolean unlimitedTime = false;

    /**
     * Set on timeout and never cleared in this class; each caller checks it after undoMove, so the
     * position is restored before returning 0.
     */
    public static boolean aborted = false;

    private Searcher() {
    }

    /**
     * Perform negamax search from the root node with alpha-beta pruning.
     */
    public static int searchRoot(final List<Move> principalVariation, final int alpha,
                                 final int beta, final Position pos, final int height,
                                 final SearchInfo info) {
        assert height > 0;
        assert beta > alpha;
        info.incrementNodes();
        // Refilled by recordRootMove with the first move tried at each principal variation node.
        info.rootMoves.clear();

        final List<Move> moveList = MoveGenerator.legalMoves(pos);
        final TableEntry entry = TranspositionTable.getInstance().probe(pos.getHash());

        int bestValue = alpha;
        final List<Move> line = new ArrayList<>();
        int reply = 0;

        final int moveCount = moveList.size();
        // The first move of the previous best line is tried first; an empty line gives the
        // selector no hint.
        final Move pvMove = (info.principalVariation.size() > 0 ? info.principalVariation.get(0) : null);
        final Move hashed = (entry == null ? null : entry.move);
        final MoveSelector selector = new MoveSelector(pos, moveList, pvMove, hashed, null, null);

        for (int i = 0; i < moveCount; i++) {
            final Move move = selector.nextMove(i);
            // pvNode is passed as true here, so only the move at i == 0 is added to rootMoves.
            recordRootMove(true, i, info, move);
            pos.makeMove(move);
            final boolean check = pos.isOpponentKingAttacked();
            // A one-ply check extension keeps the child at the same height, e.g. height 4 with ext
            // 1 searches the child at 4 instead of 3.
            final int ext = ExtensionRules.checkExtension(pos, move, check);
            assert ext >= 0 && ext <= 1; // no super extensions
            // the first move is searched as a principal variation node
            if (i == 0) {
                reply = -negamax(line, -beta, -bestValue, pos, height - 1 + ext, 1, true, check, false, info);
            } else {
                // Later root moves are searched as non-PV nodes and may try a null move only when
                // they were not extended.
                reply = -negamax(line, -beta, -bestValue, pos, height - 1 + ext, 1, false, check, ext == 0, info);
            }
            pos.undoMove();
            // At height 1 an abort does not stop the root loop; deeper searches drop their partial
            // result and return 0.
            if (height > 1 && aborted) {
                return 0;
            }
            if (reply > bestValue) {
                if (reply >= beta) {
                    // Fail-hard: a reply at or above beta is clipped to beta and the principal
                    // variation is left unchanged.
                    return beta;
                }
                bestValue = reply;
                setPrincipalVariation(principalVariation, move, line);
                SearchLogger.logSearch(principalVariation, height, bestValue, elapsed, info.nodes);
            }
        }

        // Root moves are all legal, so moveCount 0 means mate (-30000) when in check, else
        // stalemate (0).
        bestValue = adjustMateScore(pos, bestValue, moveCount, 0);

        return bestValue;
    }

    private static void setPrincipalVariation(final List<Move> variation, final Move move,
                                              final List<Move> line) {
        // Builds each level's best line from the child's buffer, so the root ends up with the
        // whole variation.
        variation.clear();
        variation.add(move);
        variation.addAll(line);
    }

    /**
     * Performs negamax recursive algo.
     */
    private static int negamax(final List<Move> variation, final int alpha, final int beta, final Position pos,
                               final int height, final int ply, final boolean pvNode,
                               final boolean wasInCheck, final boolean canNull, final SearchInfo info) {

        assert ply > 0;
        assert alpha < beta;
        assert wasInCheck == pos.isOpponentKingAttacked();
        // Emptied first, so a node that returns early reports an empty line.
        variation.clear();
        info.incrementNodes();
        if (height <= 0) {
            assert !wasInCheck;
            return quiescence(alpha, beta, wasInCheck, pos, info);
        }
        // The clock is read only about once every ten thousand calls, not at every node.
        if (!unlimitedTime && nodesSinceCheck > 10000) {
            if (System.currentTimeMillis() > deadline) {
                aborted = true;
                log.debug("# Aborting search depth=" + height + ", ply=" + ply + " on time...");
                return 0;
            }
            else {
                nodesSinceCheck = 0;
            }
        }
        else {
            ++nodesSinceCheck;
        }
        // Ensure game isn't over from this position yet
        if (StatusChecker.isThreefoldRepetition(pos) || pos.halfmoveClock >= 100) {
            // The current hash found twice in history, or a halfmove clock of 100, scores as a
            // draw before any table lookup.
            return 0;
        }
        final TranspositionTable table = TranspositionTable.getInstance();
        TableEntry entry = table.probe(pos.getHash());
        // transposition table cutoffs
        if (entry != null && entry.depth >= height) {
            // Entries cut off only when searched at least as deep as the remaining height; an
            // exact score that stays below beta falls through to a normal search.
            if (entry.bound == BoundType.EXACT) {
                if (entry.score >= beta) {
                    ++info.exactHits;
                    return beta;
                }
            }
            else if (entry.bound == BoundType.UPPER_BOUND) {
                if (entry.score <= alpha) {
                    ++info.upperBoundHits;
                    return alpha;
                }
            }
            else if (entry.bound == BoundType.LOWER_BOUND) {
                // A lower-bound entry returns its stored score directly, whatever alpha and beta
                // are.
                ++info.lowerBoundHits;
                return entry.score;
            }
        }

        // Null Move Heuristic
        if (!pvNode && !wasInCheck && canNull && height >= 3 && beta < 50000 && !InsufficientMaterial.isInsufficientMaterial(pos)) {
            // The side to move passes; the en passant square is removed and restored afterwards,
            // so the position is unchanged on return.
            final Square prevSquare = pos.takeEnPassantSquare();
            pos.switchSide();
            // Height minus 4 with a floor of 1: height 6 searches at 2, and heights 3 to 5 search
            // at 1.
            int reduction = height - 4;
            if (reduction <= 0) {
                reduction = 1;
            }
            // The null window (-beta, -beta + 1) only asks whether passing still reaches beta;
            // canNull false stops the reply from passing again.
            final int reply = -negamax(variation, -beta + 0, -beta + 1, pos, reduction, ply, false, false, false, info);
            pos.switchSide();
            if (prevSquare != null) {
                pos.setEnPassantSquare(prevSquare);
            }

            if (aborted) {
                return 0;
            }
            if (reply >= beta) {
                return beta;
            }
        }

        // Pseudo-legal moves are filtered after makeMove by testing the mover's king, so moveCount
        // counts only legal moves.
        final List<Move> pseudomoves = MoveGenerator.pseudoLegalMoves(pos);
        final List<Move> line = new ArrayList<>(50);
        int bestValue = alpha;
        Move bestMove = null;
        int reply = 0;
        int moveCount = 0;
        final int numMoves = pseudomoves.size();
        final Move pvMove = (pvNode && info.principalVariation.size() > ply ?
                                 info.principalVariation.get(ply) : null);
        final Move hashedMove = (entry == null ? null : entry.move);
        final MoveSelector selector = new MoveSelector(pos, pseudomoves, pvMove, hashedMove,
                                                       KillerTable.getInstance().firstKillers[ply],
                                                       KillerTable.getInstance().secondKillers[ply]);
        for (int i = 0; i < numMoves; ++i) {
            final Move move = selector.nextMove(i);
            // Runs before the legality test, and moveCount stays 0 until a legal move is searched.
            recordRootMove(pvNode, moveCount, info, move);
            pos.makeMove(move);
            if (pos.isKingAttacked()) {
                pos.undoMove();
                continue;
            }
            final boolean isCheck = pos.isOpponentKingAttacked();
            final int ext = ExtensionRules.checkExtension(pos, move, isCheck);
            assert ext >= 0 && ext <= 1; // no super extensions
            // The first move is searched with the full window
            if (moveCount == 0) {
                reply = -negamax(line, -beta, -bestValue, pos, height - 1 + ext, ply + 1, pvNode, isCheck, !pvNode, info);
            }
            else {
                // Reduction needs the fifth or later legal move, height 3 or more, and a quiet,
                // non-killer, non-checking, unextended move at a non-PV node that is not in check.
                if (moveCount >= 4 && height >= 3 && !pvNode && !wasInCheck && !isCheck && ext == 0
                    && move.capture == null && move.promotion == null
                    && !move.equals(KillerTable.getInstance().firstKillers[ply])
                    && !move.equals(KillerTable.getInstance().secondKillers[ply])) {
                    // reduced search on moves which have an apparently small chance of being good,
                    // based on time honored heuristics
                    reply = -negamax(line, -(bestValue + 1), -bestValue, pos, height - 2, ply + 1, false, false, true, info);
                }
                else {
                    // Moves that don't qualify get bestValue + 1 as their reply, so the test below
                    // always sends them to the full search.
                    reply = bestValue + 1;
                }
                // if reply > bestValue, the move needs to be searched to full depth with the full window
                if (reply > bestValue) {
                    // For example, with bestValue 20, a reduced reply of 21 or more is searched
                    // again here, while 20 or less keeps the reduced result.
                    reply = -negamax(line, -beta, -bestValue, pos, height - 1 + ext, ply + 1, false, isCheck, ext == 0, info);
                }
            }
            ++moveCount;
            pos.undoMove();
            if (aborted) {
                return 0;
            }
            if (reply > bestValue) {
                // Fail-Hard Beta Cutoff
                if (reply >= beta) {
                    bestValue = beta;
                    // Store reply to be used for hashed move.
                    table.store(BoundType.EXACT, pos.getHash(), bestValue, height, move);
                    // Killer heuristic update
                    if (move.capture == null && move.promotion == null) {
                        // A new quiet cutting move becomes the first killer and pushes the old
                        // first to second; if it was second the two swap, and if it was first
                        // nothing changes.
                        final KillerTable table2 = KillerTable.getInstance();
                        assert move != null;
                        assert move.capture == null;
                        if (!move.equals(table2.firstKillers[ply])) {
                            if (!move.equals(table2.secondKillers[ply])) {
                                table2.secondKillers[ply] = table2.firstKillers[ply];
                                table2.firstKillers[ply] = move;
                            }
                            else {
                                // move swaps with top of killer list to keep most recent at top
                                final Move prev = table2.firstKillers[ply];
                                table2.firstKillers[ply] = table2.secondKillers[ply];
                                table2.secondKillers[ply] = prev;
                            }
                        }
                    }
                    return bestValue;
                }
                else {
                    bestValue = reply;
                    bestMove = move;
                    setPrincipalVariation(variation, move, line);
                }
            }
        }
        assert moveCount == MoveGenerator.legalMoves(pos).size(); // ensure all moves were checked
        assert bestValue >= alpha;

        bestValue = adjustMateScore(pos, bestValue, moveCount, ply);
        // If alpha was not improved the score is stored as an upper bound.
        final int bound = (bestMove == null ? BoundType.UPPER_BOUND : BoundType.LOWER_BOUND);
        // Stored with the full remaining height, so later probes at this height or shallower can
        // use it.
        table.store(bound, pos.getHash(), bestValue, height, bestMove);

        return bestValue;
    }

    /**
     * @param alpha The maximum score that the player to move is assured of via a previously
     *                  searched move.
     * @param beta  The minimum score that the player not to move is assured of via a previously
     *                  searched move.
     * @return The static evaluation or the best capture score, bounded by alpha and beta.
     * @inv beta > alpha
     */
    private static int quiescence(int alpha, final int beta, final boolean wasInCheck,
                                  final Position pos, final SearchInfo info) {
        assert alpha < beta;
        if (!unlimitedTime && nodesSinceCheck > 10000) {
            if (System.currentTimeMillis() > deadline) {
                log.debug("# Aborting qsearch on time...");
                aborted = true;
                return 0;
            }
            else {
                nodesSinceCheck = 0;
            }
        }
        else {
            ++nodesSinceCheck;
        }

        // stand pat and score cutoffs
        int standPat, moveScore;
        // The side to move may decline every capture, so the static eval is a floor; e.g. eval 50
        // with beta 40 returns 40 at once.
        standPat = Evaluator.evaluate(pos);
        if (standPat > alpha) {
            if (standPat >= beta) {
                return beta;
            }
            else {
                alpha = standPat;
            }
        }

        // captures and promotions
        final List<Move> captures = MoveGenerator.generateMoves(pos, true);
        // Captures and promotions only (as asserted below), ordered by MoveOrderComparator before
        // searching.
        Collections.sort(captures, new MoveOrderComparator(pos));

        for (final Move capture : captures) {
            assert capture.capture != null || capture.promotion != null;
            pos.makeMove(capture);
            if (pos.isKingAttacked()) {
                pos.undoMove();
                continue;
            }
            // the static exchange eval is only done when the capturing piece is worth more
            // than the captured one
            if (!wasInCheck && capture.promotion == null && Evaluator.pieceValue(pos.pieceAt(capture.to))
                                                            > Evaluator.pieceValue(capture.capture)
                && StaticExchangeEvaluator.staticExchangeScore(pos, capture) < 0) {
                // When not in check, a non-promoting capture by a more valuable piece is dropped
                // if its exchange score is negative, e.g. a queen taking a defended pawn.
                pos.undoMove();
                continue;
            }
            ++info.qNodes;
            // Deeper levels get wasInCheck false, so the exchange filter always applies there.
            moveScore = -quiescence(-beta, -alpha, false, pos, info);
            pos.undoMove();
            if (aborted) {
                return 0;
            }
            if (moveScore > alpha) {
                if (moveScore >= beta) {
                    return beta;
                }
                else {
                    alpha = moveScore;
                }
            }
        }

        // for quiescence, we return the lower bound of the evaluation
        // it is likely to be increased after additional quiescence search
        return alpha;
    }

    private static void recordRootMove(final boolean pvNode, final int moveCount, final SearchInfo info, final Move move) {
        // only the first move searched at a principal variation node is recorded
        if (pvNode && moveCount == 0) {
            info.rootMoves.add(move);
        }
    }

    /**
     * The score changes only when moveCount is 0: mated at ply 3 gives -29997, which the parent
     * sees as 29997 and prefers to a mate at ply 5 worth 29995.
     */
    private static int adjustMateScore(Position pos, int bestValue, int moveCount, int ply) {
        if (0 == moveCount) {
            if (pos.isOpponentKingAttacked()) {
                // add ply to make sure shorter mates are chosen over longer ones
                bestValue = -(30000 - ply);
            }
            else {
                bestValue = 0;
            }
        }
        return bestValue;
    }

}
