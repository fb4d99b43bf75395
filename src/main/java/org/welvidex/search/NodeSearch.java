/*
 * Runs a breadth-first expansion of game states from the current state of problem, bounded by time
 * and by a node cap. It then picks a move by tracing the best-scoring reached node back to the
 * root. Nodes are pooled and compared by state content. Closed nodes persist across calls, so a
 * later search can reuse the tree. A principal variation saved by the previous call can return a
 * move with no search when its next step is still pending.
 */
package org.welvidex.search;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Arrays;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.CompositeAction;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;

public abstract class NodeSearch<V extends Preset<V>, T extends Match<V>> extends TimeBoundedTask {

    private final Action<V, T> problem;
    /**
     * Holds every node taken from open until clearNodes, with duplicates found by state content.
     */
    private final ObjectSet<SearchNode> closed;
    /**
     * FIFO queue: nodes are removed from index 0 and children are appended.
     */
    private final Array<SearchNode> open;
    private final IntArray moves;
    /**
     * States reached after the chosen move, stored with null parents; the next call compares them
     * with its root.
     */
    private final Array<SearchNode> principalVariation;
    private int                    expanded;

    protected NodeSearch(Action<V, T> problem, int bitIndex) {
        super(bitIndex, 500);
        this.problem = problem;
        closed = new ObjectSet<>();
        open = new Array<>();
        moves = new IntArray();
        principalVariation = new Array<>();
    }
    
    /**
     * Returns every closed and open node to the pool; principal variation nodes are freed
     * separately.
     */
    private void clearNodes() {
    	for(SearchNode n : closed)
    		nodePool.free(n);
    	closed.clear();
    	nodePool.freeAll(open);
    	open.clear();
    }

    @Override
    public final void advance() {
        problem.onFinish();
    }

    protected abstract int evaluate(T parent);

    protected void collectMoves(T parent, IntArray moves) {
        // Default move source: every value in the parent's history.
        moves.addAll(parent.getHistory());
    }

    /**
     * Pooled tree node holding a state copy, the move from its parent, a status and a score. hash
     * is computed in init, so state must not change afterwards.
     */
    static final class SearchNode {
        static final int UNKNOWN = 0;
        static final int OPEN = 1;
        static final int CLOSED = 2;

        int[] state;
        SearchNode parent;
        int move;
        int status;
        int score;
        private int hash;

        /**
         * Counts the steps up to targetNode: 0 when it is the direct parent, 1 for a grandchild. A
         * chain that ends without meeting it reports at least MAX_DISTANCE.
         */
        final int distanceTo(SearchNode targetNode) {
            if (this.parent == targetNode) {
                return 0;
            } else if (this.parent == null) {
                return MAX_DISTANCE;
            } else {
                return this.parent.distanceTo(targetNode) + 1;
            }
        }

        final boolean sameStateAs(SearchNode other) {
            // Checks the cached hashes first, so most mismatches skip the array comparison.
            return hash == other.hash && Arrays.equals(state, other.state);
        }

        final void init(SearchNode parent, int move, Action<?, ?> problem) {
            this.parent = parent;
            this.move = move;
            this.state = problem.saveState(state);
            // Hashing happens after Match.clearFlags, so hash and equality both see the cleared
            // array.
            Match.clearFlags(state);
            hash = Arrays.hashCode(state);
        }

        @Override
        public final int hashCode() {
            return hash;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            SearchNode other = (SearchNode) o;

            // Ignores hash and compares arrays only; this stays consistent with hashCode because
            // equal arrays hash alike.
            return Arrays.equals(state, other.state);
        }
    }

    private final Pool<SearchNode> nodePool = new Pool<SearchNode>() {
        @Override
        public final SearchNode newObject() {
            return new SearchNode();
        }
    };

    @Override
    public final int getResult() {
        // budgetMillis is 500 from the constructor, so a search stops taking new nodes after about
        // half a second.
        long budgetGate = TimeUtils.millis() + budgetMillis;
        expanded = 0;

        SearchNode node = nodePool.obtain();
        // The root has no parent and move -1, and holds the current state of problem.
        node.init(null, -1, problem);

        // Peek PV, return if still valid or consume it
        if(principalVariation.size > 0 && principalVariation.peek().sameStateAs(node)) {
            // Do nothing
        } else if(principalVariation.size > 1 && principalVariation.first().sameStateAs(node)) {
            // The first entry matched the root, so it is dropped, and the next entry's move is
            // returned at once if problem still lists it as pending; otherwise the search proceeds
            // without clearing the saved tree.
            nodePool.free(principalVariation.removeIndex(0));
            final SearchNode selectedNode = principalVariation.first();
            if(problem.containsPending(selectedNode.move)) {
                nodePool.free(node);
                return selectedNode.move;
            }
        }
        else {
            // No variation entry matches, so the saved tree is released.
            clearNodes();
        }

        // From here the variation is rebuilt, so any entries left go back to the pool.
        nodePool.freeAll(principalVariation);
        principalVariation.clear();

        // Caps the node count at 8 MiB, using 4 bytes per state int plus 40 fixed; a 26-int state
        // gives 8388608 / 144 = 58254 nodes.
        int theoreticalMaxPathNum = 8 * 1024 * 1024 / (node.state.length * 4 + 20 + 4 + 4 + 4 + 4 + 4);

        // Looks for a closed node whose state content equals the new root.
        SearchNode oldNode = closed.get(node);
        // The previous tree is reused while open+closed nodes stay under 3/4 of the maximum
        if(oldNode != null && (oldNode.parent == null || open.size + closed.size < (theoreticalMaxPathNum*3)/4) && oldNode.status != SearchNode.OPEN){
            // The probe goes back to the pool, and the stored node becomes the root, with its
            // existing open and closed nodes kept.
            nodePool.free(node);
            node = oldNode;
        } else {
        	clearNodes();
            // A fresh root starts UNKNOWN as the only open node.
            node.status = SearchNode.UNKNOWN;
            open.add(node);
        }

        // The root gets a baseline score from problem.parent, which still holds the root state.
        node.score = evaluate(problem.parent);

        // Stops when the queue empties, the node cap is reached or the time budget runs out.
        while (open.size > 0 && open.size + closed.size < theoreticalMaxPathNum && TimeUtils.millis() < budgetGate) {

            SearchNode u = open.removeIndex(0);
            expanded++;

            // add returns false for a state already closed, so a duplicate reached by another path
            // goes back to the pool.
            if (closed.add(u)) {
                problem.loadState(u.state, false, true, true);

                if (problem.isFinished()) {
                    u.status = SearchNode.CLOSED;
                    // A finished state scores plus Integer.MAX_VALUE when getResult equals this
                    // task's mask, and minus Integer.MAX_VALUE otherwise.
                    u.score = problem.getResult() == mask ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
                    continue;
                } else {
                    u.status = SearchNode.OPEN;
                }

                // Collect the moves of the current state
                collectMoves(problem.parent, moves);

                final int begin = open.size;
                final int end = moves.size;
                for (int i = 0; i < end; i++) {
                    final int move = moves.get(i);
                    // step changes the state, so each move after the first starts from a reload;
                    // the first move reuses the load done above.
                    if (i != 0) problem.loadState(u.state, false, true, true);
                    problem.step(move);

                    SearchNode vState = nodePool.obtain();
                    vState.init(u, move, problem);

                    // u becomes UNKNOWN when it is the root or when a child repeats its
                    // grandparent's state; it then keeps its children.
                    if (u.parent == null || vState.sameStateAs(u.parent)) {
                        u.status = SearchNode.UNKNOWN;
                    }

                    open.add(vState);
                }
                if (u.status == SearchNode.OPEN) {
                    // No move leads back to the parent state: drop the children and evaluate this node
                    for (int s = begin; s < open.size; s++) {
                        nodePool.free(open.get(s));
                    }
                    // Setting size truncates open to its length before this expansion; the dropped
                    // nodes were pooled just above.
                    open.size = begin;
                    problem.loadState(u.state, false, true, true);
                    // The child loop left problem at the last child, so the node's own state is
                    // reloaded before it is scored.
                    u.score = evaluate(problem.parent);
                }
                // moves is reused across expansions and must be empty before the next
                // collectMoves.
                moves.clear();
            } else {
                nodePool.free(u);
            }
        }

        // Restores the root position; problem.getHistory then runs on it before any chosen step is
        // applied.
        problem.loadState(node.state, false, true, true);
        problem.getHistory();

        int moveId = -1;

    	SearchNode best = null;
    	int fewDistance = Integer.MAX_VALUE;
    	int greaterScore = -Integer.MAX_VALUE;
        // Among closed nodes with status other than UNKNOWN that reach the root, keeps the highest
        // score and breaks ties by fewer steps; score 7 at distance 2 loses to score 7 at distance
        // 0.
        for (SearchNode candidate : closed) {
            if (candidate.status != SearchNode.UNKNOWN && candidate.distanceTo(node) < MAX_DISTANCE) {
            	if(candidate.score > greaterScore) {
            		fewDistance = candidate.distanceTo(node);
            		greaterScore = candidate.score;
            		best = candidate;
                } else if (candidate.score == greaterScore) {
                	int d = candidate.distanceTo(node);
                	if(d < fewDistance) {
                		fewDistance = d;
                		best = candidate;
                	}
                }
            }
        }
        // Walks up to the root's direct child, whose move is the one returned; a best node with a
        // null parent yields -1.
        if(best != null && best.parent != null) {
	        while (best.parent != node) best = best.parent;
	        moveId = best.move;
        }
          
        BitFieldView action = null;

        if (moveId != -1) {
            // Only a StateCopy whose parent is a TableGame can map moveId to a stored action
            // through its move listener.
            if (problem instanceof StateCopy && ((StateCopy<V,T>) problem).parent instanceof TableGame) {
                TableGame<V> game = (TableGame<V>) ((StateCopy<V,T>) problem).parent;
                action = game.moveListener.getState(moveId);
            }

            if (action != null && action instanceof CompositeAction) {
                // A composite move is replayed step by step, and each state is saved as a
                // variation node; a step that is not pending discards the nodes built so far.
                IntArray steps = new IntArray(((CompositeAction) action).getSteps(moveId));
                for (int i = 0; i < steps.size; i++) {
                    if(!problem.containsPending(steps.get(i))) {
                        nodePool.freeAll(principalVariation);
                        principalVariation.clear();
                    }
                    problem.step(steps.get(i));
                    SearchNode selectedNode = nodePool.obtain();
                    selectedNode.init(null, steps.get(i), problem);
                    principalVariation.add(selectedNode);
                }
            }

            // Otherwise the single move is applied, and the resulting state becomes the only
            // variation entry.
            if (principalVariation.size == 0) {
                problem.step(moveId);
                final SearchNode selectedNode = nodePool.obtain();
                selectedNode.init(null, moveId, problem);
                principalVariation.add(selectedNode);
            }
        }

        // For -1, problem stays at the root state; otherwise it has already been stepped by the
        // chosen move.
        return moveId;
    }

    /**
     * Sentinel for parent chains that never meet the target; longer chains can report slightly
     * more.
     */
    private static final int MAX_DISTANCE = 10000;
}
