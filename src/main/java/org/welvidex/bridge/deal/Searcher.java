/*
 * Runs one of four depth-limited searches over a DealState to obtain scores per seat, chosen by
 * method in search. Each search asks the game for a chain of candidate moves, applies each one,
 * recurses, undoes it and keeps the result that is best for the seat to move. SearchResult objects
 * are taken from and returned to resultPool. Positions at the start of a round (phase 0) are
 * looked up in and stored to table under game.hashKey. A position with no moves is scored by the
 * evaluator's place, and one at the depth limit or after stopped is set is scored by remove; a
 * single forced move is followed without counting depth.
 */
package org.welvidex.bridge.deal;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Pool;

/**
 * Manages a board position, creates and traverses the game tree
 */
public final class Searcher {

    private static String[] methodNames = {"Max-n", "Shallow max-n", "Speculative max-n", "AB Branch & Bounds",
                    "Paranoid", "Alpha beta"};

    /** Currently Accessed node count */
    public int nodeCount;
    /** Stops expanding nodes when set */
    private boolean stopped = false;
    /** depth limit */
    public int maxDepth = 100;
    /** Game state */
    final public DealState game;
    /** Search mode */
    public int method = 0;
    /**
     * Scores positions; shallowMaxN also uses it through its Bounded form when the evaluator
     * implements that interface.
     */
    private final DealListener evaluator;
    /**
     * Null unless the evaluator implements Bounded; search method 3 dereferences it at every inner
     * node, so that method needs such an evaluator.
     */
    private final Bounded extendedEvaluator;
    /**
     * Every result comes from this pool and is either freed by the method that holds it or passed
     * up as a return value.
     */
    private final Pool<SearchResult> resultPool;
    /**
     * Starts as a table that never hits and stores nothing; it is public, so a working table can
     * be set before searching.
     */
    public TranspositionTable2 table;

    public Searcher(DealState game, DealListener evaluator) {
        this.game = game;
        this.evaluator = evaluator;
        if (evaluator instanceof Bounded) {
            extendedEvaluator = (Bounded) evaluator;
        } else {
            extendedEvaluator = null;
        }
        // New results get score and bound arrays sized to the game's seat count.
        resultPool = new Pool<SearchResult>() {
            @Override
            public SearchResult newObject() {
                return new SearchResult(game.seatCount);
            }
        };
        table = new NullTranspositionTable();
    }

    /** Empty transposition table */
    public void clearTable() {
        table.clear();
    }

    /** Launches a game tree search */
    public SearchResult search() {

        // Counts only expanded nodes, meaning forced moves and inner nodes, not cache hits, leaves
        // or terminal positions.
        nodeCount = 0;

        switch (method) {

        // Method 0 maximizes the mover's own score with no cutoffs, 1 uses speculative bounds, 2
        // uses a threshold vector, and 3 uses shallow bounds with preemption.
        case 0:
            return paranoidSearch(0);

        case 1:
            // The evaluator's getDepth is passed both as the mover's stop score and as max.
            return speculativeMaxN(0, evaluator.getDepth(), evaluator.getDepth());

        case 2:
            // Method 2 starts from an all-zero threshold with sum 0, so no seat is constrained at
            // the root.
            SearchResult noMax = resultPool.obtain();
            noMax.reset();
            return maxNWindow(0, 0, noMax, evaluator.getDepth());

        case 3:
            return shallowMaxN(0, 0, evaluator.getDepth(), evaluator.getDepth());

        }
        throw new GdxRuntimeException("Unimplemented search method");
    }

    /**
     * Returns null when the node is pruned, so callers must handle a missing result. pos is the
     * seat that moved into this position, min is the parent's threshold vector, and max is the
     * score total the bounds are taken from.
     */
    private SearchResult maxNWindow(int depth, int pos, SearchResult min, int max) {

        SearchResult maxNode;
        SearchNode newSearch = game.buildChain();
        // Only round starts are cached, where the hash key describes the position between rounds.
        boolean useCache = (game.phase == 0);
        long hashKey = 0;
        if (useCache) {
            hashKey ^= game.hashKey;
        }
        // On a hit the candidate chain is discarded, and a pooled result is filled from the
        // table's last retrieval.
        if (useCache && table.probe(hashKey, newSearch)) {
            if (newSearch != null) {
                newSearch.recycleChain();
            }
            maxNode = resultPool.obtain();
            maxNode.moveColumn = table.getMoveValue();
            maxNode.moveRow = table.getMoveIndex();
            System.arraycopy(table.getScores(), 0, maxNode.scores, 0, maxNode.scores.length);
            System.arraycopy(table.getBounds(), 0, maxNode.bounds, 0, maxNode.bounds.length);
            return maxNode;
        }

        if (newSearch == null) {
            // Terminal position
            return evaluateTerminal();

        } else if (newSearch.next == null) {
            // A forced move is followed at the same depth, so a run of forced moves does not use
            // up the depth limit; the recursion may return null, which is passed on.
            nodeCount++;
            Card opt = newSearch.link.moves;
            newSearch.apply();
            maxNode = maxNWindow(depth, pos, min, max);
            newSearch.undo();
            newSearch.recycle();
            if (maxNode != null) {
                maxNode.moveRow = opt.row;
                maxNode.moveColumn = opt.column;
                if (useCache) {
                    // game.maxSeatCount is stored as the remaining count for this entry.
                    table.store(hashKey, maxNode.moveRow, maxNode.moveColumn, game.maxSeatCount, maxNode.scores,
                                    maxNode.bounds);
                }
            }
            return maxNode;

        } else if (stopped || depth >= maxDepth) {
            // Leaf node
            newSearch.recycleChain();
            maxNode = evaluateLeaf();
            return maxNode;
        }
        // Inner node
        nodeCount++;
        int newDepth = depth + 1;
        SearchNode current = newSearch;
        int color = game.activeSeat;
        // Threshold vector handed to each child as its min, rebuilt after every improvement of
        // bestEval.
        SearchResult alloc = resultPool.obtain();
        alloc.reset();

        SearchResult bestEval = null;
        SearchResult bestEvalWithConstraint = null;
        // Children that returned null, kept so they can be searched again if the threshold
        // changes.
        SearchNode cuttedNodes = null;
        boolean constrained = false;

        while (current != null) {

            Card opt = current.link.moves;
            current.apply();
            SearchResult result = maxNWindow(newDepth, color, alloc, max);
            current.undo();

            SearchNode tmp = current.next;
            constrained = false;

            // A pruned child is pushed on cuttedNodes instead of being recycled.
            if (result == null) {
                current.next = cuttedNodes;
                cuttedNodes = current;
                current = tmp;

            } else {

                if (bestEval == null) {

                    bestEval = result;
                    bestEval.moveRow = opt.row;
                    bestEval.moveColumn = opt.column;
                    current.recycle();
                    constrained = true;
                    current = tmp;

                } else if (bestEval.scores[color] >= result.scores[color]) {
                    // La nouvelle branche est sous-optimale
                    resultPool.free(result);
                    // A result no better for the mover is freed at once; on ties the earlier child
                    // is kept.
                    current.recycle();
                    current = tmp;

                } else {
                    resultPool.free(bestEval);
                    bestEval = result;
                    bestEval.moveRow = opt.row;
                    bestEval.moveColumn = opt.column;
                    // When the new best beats the parent's threshold for pos, the pruned children
                    // are appended to the remaining siblings, or become them, to be searched again
                    // against the new threshold.
                    if (cuttedNodes != null && bestEval.scores[pos] > min.scores[pos]) {
                        if (tmp == null) {
                            tmp = cuttedNodes;
                        } else {
                            SearchNode lookahead = tmp;
                            while (lookahead.next != null) {
                                lookahead = lookahead.next;
                            }
                            lookahead.next = cuttedNodes;
                        }
                        cuttedNodes = null;
                    }
                    current.recycle();
                    constrained = true;
                    current = tmp;
                }
            }
            // After a first or improved best: stop at max minus the parent's threshold for pos,
            // prune when above max minus the threshold sum, and otherwise rebuild alloc. For
            // example, with max 10 and min.scores[pos] 4, a best of 6 or more stops the loop; with
            // min.sum 7, a best of 4 makes the node return null.
            if (constrained) {
                // Borne sup atteinte ?
                if (bestEval.scores[color] >= max - min.scores[pos]) {
                    if (current != null) {
                        current.recycleChain();
                    }
                    // Shallow cutoff: the remaining siblings are freed, and bestEval is still
                    // stored and returned.
                    break;
                }
                // Elagage Branch-and-Bounds
                if (bestEval.scores[color] > max - min.sum) {
                    if (current != null) {
                        current.recycleChain();
                    }
                    if (cuttedNodes != null) {
                        cuttedNodes.recycleChain();
                    }
                    resultPool.free(alloc);
                    // Prune: everything still held for siblings and for alloc goes back to the
                    // pools, and the parent gets null.
                    return null;
                }
                // Mise a jour du seuil
                alloc.sum = 0;
                // The mover's entry takes bestEval's score; any other seat keeps the parent's
                // threshold only where bestEval exceeds it, else 0, and sum adds up the entries.
                // For example, bestEval {5,3}, min {0,2} and color 0 give alloc {5,2} with sum 7.
                for (int i = 0; i < game.seatCount; i++) {
                    int bestScore = 0;
                    if (i == color) {
                        bestScore = bestEval.scores[i];
                    } else if (bestEval.scores[i] > min.scores[i]) {
                        bestScore = min.scores[i];
                    }
                    alloc.scores[i] = bestScore;
                    alloc.sum += bestScore;
                }
            }
        }

        // Children still pruned at the end are freed without being searched.
        if (cuttedNodes != null) {
            cuttedNodes.recycleChain();
        }
        resultPool.free(alloc);

        // The result is stored before returning, with game.maxSeatCount as the remaining count.
        if (useCache) {
            table.store(hashKey, bestEval.moveRow, bestEval.moveColumn, game.maxSeatCount, bestEval.scores,
                            bestEval.bounds);
        }

        return bestEval;
    }

    /**
     * min is the score at which the mover stops searching. Each child gets max minus the current
     * best, or max where the same seat moves again; a node cut off this way is not stored.
     */
    private SearchResult speculativeMaxN(int depth, int min, int max) {
        SearchResult maxNode;
        SearchNode newSearch = game.buildChain();
        boolean useCache = (game.phase == 0);
        long hashKey = 0;
        if (useCache) {
            hashKey ^= game.hashKey;
        }
        if (useCache && table.probe(hashKey, newSearch)) {
            if (newSearch != null) {
                newSearch.recycleChain();
            }
            maxNode = resultPool.obtain();
            maxNode.moveColumn = table.getMoveValue();
            maxNode.moveRow = table.getMoveIndex();
            System.arraycopy(table.getScores(), 0, maxNode.scores, 0, maxNode.scores.length);
            System.arraycopy(table.getBounds(), 0, maxNode.bounds, 0, maxNode.bounds.length);
            return maxNode;
        }

        if (newSearch == null) {
            // Position terminale
            return evaluateTerminal();

        } else if (newSearch.next == null) {
            nodeCount++;
            Card opt = newSearch.link.moves;
            newSearch.apply();
            // With a single move there is nothing to compare, so the child is searched with max as
            // its stop score.
            maxNode = speculativeMaxN(depth, max, max);
            newSearch.undo();
            newSearch.recycle();
            maxNode.moveRow = opt.row;
            maxNode.moveColumn = opt.column;
            if (useCache) {
                table.store(hashKey, maxNode.moveRow, maxNode.moveColumn, game.maxSeatCount, maxNode.scores,
                                maxNode.bounds);
            }
            return maxNode;

        } else if (stopped || depth >= maxDepth) {
            // Feuille
            newSearch.recycleChain();
            maxNode = evaluateLeaf();
            return maxNode;
        }
        // Noeud inner
        nodeCount++;
        SearchNode newListItem = newSearch;
        int color = game.activeSeat;
        int newDepth = depth + 1;
        // Stop score for children whose mover differs; it starts at max and becomes max minus the
        // best score found so far.
        int newMin = max;
        SearchResult bestEval = null;

        while (newListItem != null) {
            Card opt = newListItem.link.moves;
            newListItem.apply();
            // game.activeSeat is read after apply, so it is the seat that moves in the child; if
            // that is this node's mover again, the child gets max instead. For example, max 13 and
            // a best of 5 give other seats 8.
            SearchResult result = speculativeMaxN(newDepth, game.activeSeat == color ? max : newMin, max);
            newListItem.undo();
            if (bestEval == null) {
                bestEval = result;
                bestEval.moveRow = opt.row;
                bestEval.moveColumn = opt.column;
                // Borne sup necessaire ?
                if (result.scores[color] >= min) {
                    // Reaching min ends the search early: the current node and the untried
                    // siblings are freed, and the result is returned without being stored.
                    newListItem.recycleChain();
                    return bestEval;
                }
                newMin = max - bestEval.scores[color];
            } else if (result.scores[color] <= bestEval.scores[color]) {
                // Nouvelle branche sous-optimale
                resultPool.free(result);
            } else {
                resultPool.free(bestEval);
                bestEval = result;
                bestEval.moveRow = opt.row;
                bestEval.moveColumn = opt.column;

                // Nouvelle borne sup necessaire ?
                if (result.scores[color] >= min) {
                    newListItem.recycleChain();
                    return bestEval;
                }
                newMin = max - bestEval.scores[color];
            }
            // The tried node is freed only after its next sibling has been read.
            SearchNode oldListItem = newListItem;
            newListItem = newListItem.next;
            oldListItem.recycle();
        }
        // Only results from a full scan of the children reach the table.
        if (useCache) {
            table.store(hashKey, bestEval.moveRow, bestEval.moveColumn, game.maxSeatCount, bestEval.scores,
                            bestEval.bounds);
        }

        return bestEval;
    }

    /**
     * teammate is the seat that moved into this position, min is the score at which the mover
     * stops, and max is the score total; this method needs extendedEvaluator to be set.
     */
    private SearchResult shallowMaxN(int depth, int teammate, int min, int max) {
        SearchResult maxNode;
        SearchNode newSearch = game.buildChain();
        boolean useCache = (game.phase == 0);
        long hashKey = 0;
        if (useCache) {
            hashKey ^= game.hashKey;
        }
        if (useCache && table.probe(hashKey, newSearch)) {
            if (newSearch != null) {
                newSearch.recycleChain();
            }
            maxNode = resultPool.obtain();
            maxNode.moveColumn = table.getMoveValue();
            maxNode.moveRow = table.getMoveIndex();
            System.arraycopy(table.getScores(), 0, maxNode.scores, 0, maxNode.scores.length);
            System.arraycopy(table.getBounds(), 0, maxNode.bounds, 0, maxNode.bounds.length);
            return maxNode;
        }

        if (newSearch == null) {
            // Position terminale
            return evaluateTerminal();

        } else if (newSearch.next == null) {
            nodeCount++;
            Card bestCard = newSearch.link.moves;
            int color = game.activeSeat;
            newSearch.apply();
            // The forced move's child gets max as its stop score, with this node's mover as
            // teammate.
            maxNode = shallowMaxN(depth, color, max, max);
            newSearch.undo();
            newSearch.recycle();
            maxNode.moveRow = bestCard.row;
            maxNode.moveColumn = bestCard.column;
            if (useCache) {
                table.store(hashKey, maxNode.moveRow, maxNode.moveColumn, game.maxSeatCount, maxNode.scores,
                                maxNode.bounds);
            }
            return maxNode;

        } else if (stopped || depth >= maxDepth) {
            // Feuille
            newSearch.recycleChain();
            maxNode = evaluateLeaf();
            return maxNode;
        }
        // Noeud inner
        nodeCount++;
        SearchNode newListItem = newSearch;
        int newDepth = depth + 1;
        int color = game.activeSeat;
        // Sum of the evaluator's minimum for every seat other than the mover and teammate,
        // computed once after the first child.
        int guaranteedPoints = 0;
        // Stop score passed to children, tightened to max minus the best score so far.
        int newMax = max;
        SearchResult bestEval = null;

        while (newListItem != null) {

            Card opt = newListItem.link.moves;
            newListItem.apply();
            // Each child receives this mover as teammate and newMax as its stop score.
            SearchResult result = shallowMaxN(newDepth, color, newMax, max);
            newListItem.undo();

            if (bestEval == null) {
                bestEval = result;
                bestEval.moveRow = opt.row;
                bestEval.moveColumn = opt.column;
                // Borne sup necessaire ?
                if (bestEval.scores[color] >= min) {
                    newListItem.recycleChain();
                    break;
                }
                newMax = max - bestEval.scores[color];

                // Calcul des points garantis
                for (int i = 0; i < game.seatCount; i++) {
                    // game.activeSeat equals color again here because undo gave the turn back; for
                    // example, 4 seats, mover 0, teammate 2 and getMin 1 give 2 points.
                    if (i != game.activeSeat && i != teammate) {
                        guaranteedPoints += extendedEvaluator.getMin();
                    }
                }
                // Preemption
                if (result.scores[color] >= min - guaranteedPoints || result.scores[color] == extendedEvaluator
                                .getMax()) {
                    // Preemption stops once the score reaches min minus guaranteedPoints or equals
                    // the evaluator's getMax; for example, min 7 with 2 guaranteed points stops at
                    // a score of 5.
                    newListItem.recycleChain();
                    break;
                }

            } else if (result.scores[color] <= bestEval.scores[color]) {
                // Nouvelle branche sous-optimale
                resultPool.free(result);

            } else {
                resultPool.free(bestEval);
                bestEval = result;
                bestEval.moveRow = opt.row;
                bestEval.moveColumn = opt.column;
                // Nouvelle borne sup necessaire ?
                if (bestEval.scores[color] >= min) {
                    newListItem.recycleChain();
                    break;
                }
                // Preemption
                if (result.scores[color] >= min - guaranteedPoints || result.scores[color] == extendedEvaluator
                                .getMax()) {
                    newListItem.recycleChain();
                    break;
                }
                // The children's stop score is tightened only after both checks fail.
                newMax = max - bestEval.scores[color];
            }
            SearchNode oldListItem = newListItem;
            newListItem = newListItem.next;
            oldListItem.recycle();
        }
        // Unlike speculativeMaxN, results cut short by break are stored here as well.
        if (useCache) {
            table.store(hashKey, bestEval.moveRow, bestEval.moveColumn, game.maxSeatCount, bestEval.scores,
                            bestEval.bounds);
        }

        return bestEval;
    }

    /**
     * Searches every child with no bounds and keeps the one that maximizes the mover's own score,
     * keeping the earlier child on ties.
     */
    private SearchResult paranoidSearch(int depth) {

        SearchResult maxNode;
        SearchNode newSearch = game.buildChain();
        boolean useCache = (game.phase == 0);
        long hashKey = 0;
        if (useCache) {
            hashKey ^= game.hashKey;
        }
        if (useCache && table.probe(hashKey, newSearch)) {
            if (newSearch != null) {
                newSearch.recycleChain();
            }
            maxNode = resultPool.obtain();
            maxNode.moveColumn = table.getMoveValue();
            maxNode.moveRow = table.getMoveIndex();
            System.arraycopy(table.getScores(), 0, maxNode.scores, 0, maxNode.scores.length);
            System.arraycopy(table.getBounds(), 0, maxNode.bounds, 0, maxNode.bounds.length);
            return maxNode;
        }

        if (newSearch == null) {
            // Terminal position
            return evaluateTerminal();

        } else if (newSearch.next == null) {
            // Expansion directe
            nodeCount++;
            Card opt = newSearch.link.moves;
            newSearch.apply();
            // A forced move is followed at the same depth, so it does not use up the depth limit.
            maxNode = paranoidSearch(depth);
            newSearch.undo();
            newSearch.recycle();
            maxNode.moveRow = opt.row;
            maxNode.moveColumn = opt.column;
            if (useCache) {
                table.store(hashKey, maxNode.moveRow, maxNode.moveColumn, game.maxSeatCount, maxNode.scores,
                                maxNode.bounds);
            }
            return maxNode;

        } else if (stopped || depth >= maxDepth) {
            newSearch.recycleChain();
            maxNode = evaluateLeaf();
            return maxNode;
        }
        // Noeud inner
        nodeCount++;
        SearchNode newListItem = newSearch;
        int newDepth = depth + 1;
        SearchResult bestEval = null;
        // The mover is read before any child is applied, since apply changes game.activeSeat.
        int color = game.activeSeat;

        while (newListItem != null) {

            Card opt = newListItem.link.moves;
            newListItem.apply();
            SearchResult result = paranoidSearch(newDepth);
            newListItem.undo();
            if (bestEval == null) {
                bestEval = result;
                bestEval.moveRow = opt.row;
                bestEval.moveColumn = opt.column;
            } else if (result.scores[color] <= bestEval.scores[color]) {
                // Branche sous optimale
                resultPool.free(result);
            } else {
                resultPool.free(bestEval);
                bestEval = result;
                bestEval.moveRow = opt.row;
                bestEval.moveColumn = opt.column;
            }
            SearchNode oldListItem = newListItem;
            newListItem = newListItem.next;
            oldListItem.recycle();
        }
        if (useCache) {
            table.store(hashKey, bestEval.moveRow, bestEval.moveColumn, game.maxSeatCount, bestEval.scores,
                            bestEval.bounds);
        }

        return bestEval;
    }

    /**
     * Positions at the depth limit or after a stop are scored by the evaluator's remove into a
     * pooled result.
     */
    private SearchResult evaluateLeaf() {
        SearchResult result = resultPool.obtain();
        evaluator.remove(game, result);
        return result;
    }

    /**
     * Positions with no moves are scored by the evaluator's place into a pooled result.
     */
    private SearchResult evaluateTerminal() {
        SearchResult result = resultPool.obtain();
        evaluator.place(game, result);
        return result;
    }
}
