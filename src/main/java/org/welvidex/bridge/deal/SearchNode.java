/*
 * Applies and reverts one move of a round-based game on a DealState. The nodes of the moves played
 * so far form a stack through game.currentChain and previous, while sibling candidate moves are
 * chained through next and returned to pool by recycle or recycleChain. Each apply updates the
 * best link of the round so far. The move that completes a round credits that link's seat, updates
 * the hash, and removes or shortens the link of every move in the round, merging the column
 * neighbours of one seat when a link between them disappears. undo must be called in exact reverse
 * order of apply, because it relies on the pointers and flags that apply leaves behind.
 */
package org.welvidex.bridge.deal;

import com.badlogic.gdx.utils.Pool;

/**
 * A move in the game tree, kept in a linked list of sibling moves
 */
public final class SearchNode implements Pool.Poolable {

    /**
     * Doubly linked list of slots, each holding a search node
     */
    public static final class NodeRing {
        /**
         * The node this slot holds; apply overwrites it each time a round completes.
         */
        SearchNode node;
        NodeRing prev;
        NodeRing next;

        /**
         * Builds seatCount slots linked both ways and returns the first; the first slot's prev and
         * the last slot's next stay null here. seatCount must be at least 1, since with zero tail
         * stays null and the second loop dereferences it.
         */
        public static NodeRing create(int seatCount) {
            NodeRing tail = null;

            // First pass links each new slot back to the one made before it, so tail ends up as
            // the last slot.
            for (int i = 0; i < seatCount; i++) {
                NodeRing node = new NodeRing();
                node.prev = tail;
                tail = node;
            }

            // Second pass walks back from the last slot, setting each predecessor's next, and
            // stops at the first slot.
            while (tail.prev != null) {
                tail.prev.next = tail;
                tail = tail.prev;
            }
            return tail;
        }

    }

    /**
     * Current state of the game
     */
    public DealState game;
    /**
     * Play option of the current move
     */
    public Link link;
    /**
     * Whether the link was merged with its column neighbours when applied
     */
    private boolean merged;
    /**
     * Whether applying only consumed one of the link's moves instead of removing the link
     */
    private boolean exhausted;

    public Pool<SearchNode> pool; // Pool the node returns to when recycled
    /**
     * Link that currently wins the round, inherited from previous and possibly replaced by this
     * move.
     */
    public Link bestLink;

    /**
     * Hash key from before the round-closing update; undo restores it in one step instead of
     * reversing each XOR.
     */
    private long savedHash;
    /**
     * Next sibling candidate move in the chain built for one position.
     */
    public SearchNode next;
    /**
     * Row of the first link played in the current round
     */
    public int value;
    /**
     * Node applied before this one, forming the stack headed by game.currentChain.
     */
    public SearchNode previous;

    @Override
    public void reset() {
        // Clears only the chain and link references; game and pool are kept, and value and the
        // flags are set again by the next apply.
        previous = next = null;
        link = bestLink = null;
    }

    /** Compute the effect of move on the game, put it on the stack */
    public void apply() {

        // Pushes this node on the game's stack of applied moves; undo pops it by restoring
        // previous.
        previous = game.currentChain;
        game.currentChain = this;

        // Phase 0: first move of a round
        if (game.phase == 0) {
            // The first link of a round fixes the round's row and is the best so far; for example,
            // a lead in row 2 sets value to 2 and bestLink to this link.
            value = link.row;
            bestLink = link;
            // Passes the turn to the next seat, wrapping to 0 past the last seat.
            if (++game.activeSeat >= game.seatCount) {
                game.activeSeat = 0;
            }
            game.phase = 1;
            return;
        }

        // Later moves start from the previous node's best link and round row, so each node holds
        // the round's state after its own move, and undo needs no restore for these fields.
        bestLink = previous.bestLink;
        value = previous.value;

        // A link in the best link's row wins only with a higher column, and a link in row
        // game.lastSeat beats a best link in any other row; any other link leaves the best
        // unchanged. For example, with the best at row 1 column 3, a link at row 1 column 5 takes
        // over but one at row 1 column 2 does not.
        if (link.row == bestLink.row) {
            if (link.column > bestLink.column) {
                bestLink = link;
            }
        } else if (link.row == game.lastSeat) {
            bestLink = link;
        }

        // phase counts the moves played in the round, so reaching seatCount means every seat has
        // moved.
        if (++game.phase == game.seatCount) {
            // The round winner has been designated
            int ownerId = game.seatOwnerCounts[bestLink.square.index];
            // Seat that would move next if the round did not end; its side-to-move key is removed
            // from the hash. For example, with 4 seats and activeSeat 3 this wraps to 0.
            int seatIndex = game.activeSeat + 1;

            if (seatIndex >= game.seatCount) {
                seatIndex -= game.seatCount;
            }
            // Saved before any hash change, so undo can restore the key in one step.
            savedHash = game.hashKey;
            game.hashKey ^= game.pieceKey(bestLink.square.index, ownerId);
            game.hashKey ^= game.seatKeys[seatIndex];
            ownerId++;
            game.maxSeatCount--;
            game.seatOwnerCounts[bestLink.square.index] = ownerId;
            // The winning link's seat moves first in the next round, and phase returns to 0.
            game.activeSeat = bestLink.square.index;
            game.phase = 0;
            game.hashKey ^= game.seatKeys[game.activeSeat];
            game.hashKey ^= game.pieceKey(bestLink.square.index, ownerId);

            // Update the links of every move of the round
            NodeRing ownerNode = game.fallback;
            SearchNode childNode = this;
            for (int i = 0; i < game.seatCount; ++i) {
                ownerNode.node = childNode;
                ownerNode = ownerNode.next;
                childNode = childNode.previous;
            }

            // Each step moves back through prev before reading, so the slots are read in reverse
            // of the fill order, starting from the earliest move of the round.
            for (int i = 0; i < game.seatCount; ++i) {
                ownerNode = ownerNode.prev;
                SearchNode searchNode = ownerNode.node;
                Link linkNode = searchNode.link;

                // Seat that played the link; it selects that seat's cells even after merges have
                // been followed.
                int ownerSeat = linkNode.square.index;

                // A link absorbed by a merge is played through the link it was merged into, which
                // now holds its moves.
                while (linkNode.mergedLink != null) {
                    linkNode = linkNode.mergedLink;
                }

                // With only its top move left, the link is removed from the board; otherwise only
                // its top move is used up (else branch).
                if (linkNode.moves.next == null) {
                    searchNode.exhausted = false;
                    // XORs out this link's cell entry for one move; it is not XORed back in
                    // because the link leaves the board.
                    game.hashKey ^= game.cellKey(ownerSeat, linkNode.row, linkNode.column, 1);
                    // If the links before and after it in the column belong to the same seat,
                    // removing it makes them adjacent, and they merge into the earlier one.
                    if (linkNode.nextInColumn != null && linkNode.prevInColumn != null
                                    && linkNode.nextInColumn.square == linkNode.prevInColumn.square) {
                        searchNode.merged = true;

                        Link first = linkNode.prevInColumn;
                        Link next = linkNode.nextInColumn;
                        // Removes both neighbours' cells from the hash before their move lists
                        // change.
                        game.hashKey ^= game.cellKey(first.square.index, first.row, first.column, first.countMoves());
                        game.hashKey ^= game.cellKey(next.square.index, next.row, next.column, next.countMoves());
                        // Fusion des options
                        next.mergedLink = first;
                        // Saves the previous pointer of next's top move, which the append below
                        // overwrites; undo puts it back.
                        next.mergedMove = next.moves.previous;
                        // Finds the last move of first and appends next's list after it, so first
                        // holds both lists with its own moves on top; for example, 2 moves and 3
                        // moves give 5.
                        Card moveNode = first.moves;
                        while (moveNode.next != null) {
                            moveNode = moveNode.next;
                        }
                        moveNode.next = next.moves;
                        moveNode.next.previous = moveNode;
                        // XORs in first's cell with its combined move count.
                        game.hashKey ^= game.cellKey(first.square.index, first.row, first.column, first.countMoves());

                        // first takes over next's column and row successors, which drops next from
                        // both lists while next keeps its own pointers for undo.
                        first.nextInColumn = next.nextInColumn;
                        first.nextInRow = next.nextInRow;

                        if (first.nextInColumn != null) {
                            first.nextInColumn.prevInColumn = first;
                        }
                        if (first.nextInRow != null) {
                            first.nextInRow.prevInRow = first;
                        }

                        // The links after the merge shift left in the column; each one's column is
                        // recomputed from its predecessor, and its hash entry moves from the old
                        // column to the new one.
                        while ((first = first.nextInColumn) != null) {
                            game.hashKey ^= game.cellKey(first.square.index, first.row, first.column, first
                                            .countMoves());
                            first.column = (first.prevInColumn == null ? 0 : first.prevInColumn.column + 1);
                            game.hashKey ^= game.cellKey(first.square.index, first.row, first.column, first
                                            .countMoves());
                        }

                        // Removes the played link from its seat's row list; its column pointers
                        // are left as they are, so undo can find first and next again.
                        if (linkNode.prevInRow != null) {
                            linkNode.prevInRow.nextInRow = linkNode.nextInRow;
                        }
                        if (linkNode.nextInRow != null) {
                            linkNode.nextInRow.prevInRow = linkNode.prevInRow;
                        }
                        // Advances the list heads if they pointed at the removed link.
                        if (game.cellChains[linkNode.row] == linkNode) {
                            game.cellChains[linkNode.row] = linkNode.nextInColumn;
                        }
                        if (game.seats[ownerSeat].cells[linkNode.row] == linkNode) {
                            game.seats[ownerSeat].cells[linkNode.row] = linkNode.nextInRow;
                        }
                        // Skips the plain removal below, which the merge path has already covered.
                        continue;
                    }
                    // Plain removal: unlinks the link from both lists but leaves its own pointers
                    // intact, so undo can splice it back in.
                    searchNode.merged = false;
                    if (linkNode.prevInColumn != null) {
                        linkNode.prevInColumn.nextInColumn = linkNode.nextInColumn;
                    }
                    if (linkNode.nextInColumn != null) {
                        linkNode.nextInColumn.prevInColumn = linkNode.prevInColumn;
                    }
                    if (linkNode.prevInRow != null) {
                        linkNode.prevInRow.nextInRow = linkNode.nextInRow;
                    }
                    if (linkNode.nextInRow != null) {
                        linkNode.nextInRow.prevInRow = linkNode.prevInRow;
                    }

                    if (game.cellChains[linkNode.row] == linkNode) {
                        game.cellChains[linkNode.row] = linkNode.nextInColumn;
                    }
                    if (game.seats[ownerSeat].cells[linkNode.row] == linkNode) {
                        game.seats[ownerSeat].cells[linkNode.row] = linkNode.nextInRow;
                    }

                    // Renumbers the links after it in the column and moves each hash entry to its
                    // new column; for example, columns 0,1,2,3 with column 1 removed become 0,1,2.
                    while ((linkNode = linkNode.nextInColumn) != null) {
                        game.hashKey ^= game.cellKey(linkNode.square.index, linkNode.row, linkNode.column, linkNode
                                        .countMoves());
                        linkNode.column = (linkNode.prevInColumn == null ? 0 : linkNode.prevInColumn.column + 1);
                        game.hashKey ^= game.cellKey(linkNode.square.index, linkNode.row, linkNode.column, linkNode
                                        .countMoves());
                    }

                } else {
                    // The link keeps its place and only its top move is used; undo restores that
                    // move through the previous pointer of the new top.
                    searchNode.exhausted = true;
                    int moveCount = linkNode.countMoves();
                    linkNode.moves = linkNode.moves.next;
                    // Replaces the cell entry for moveCount moves with one for moveCount minus
                    // one.
                    game.hashKey ^= game.cellKey(ownerSeat, linkNode.row, linkNode.column, moveCount);
                    game.hashKey ^= game.cellKey(ownerSeat, linkNode.row, linkNode.column, moveCount - 1);
                }
            }
        } else {
            // Not the last move of the round, so the next seat moves, wrapping to 0.
            game.activeSeat++;
            if (game.activeSeat >= game.seatCount) {
                game.activeSeat = 0;
            }
        }
    }

    /** Remove the effect of the move from the game. */
    public void undo() {

        // phase 0 after apply means this move closed a round; any other phase means it only
        // advanced the round, which changed neither the hash nor the links.
        if (game.phase != 0) {
            // Steps the phase back and gives the turn back to the seat that played this link.
            game.phase--;
            game.activeSeat = link.square.index;

        } else {
            // Restores the key saved by apply, which covers every XOR made while closing the
            // round.
            game.hashKey = savedHash;
            // Returns to the state just before the last move of the round.
            game.phase = game.seatCount - 1;
            game.activeSeat = link.square.index;
            // Reverts the winner's count and maxSeatCount, each of which apply changed once.
            game.seatOwnerCounts[bestLink.square.index]--;
            game.maxSeatCount++;

            // Visits the round's nodes from this one back through previous, the reverse of the
            // order apply handled them in, so each link returns to the lists as they were when it
            // was removed.
            SearchNode searchNode = this;
            for (int c = 0; c < game.seatCount; c++) {
                Link linkNode = searchNode.link;
                int winnerSeat = linkNode.square.index;

                // Follows merges as apply did; merges made by later moves of this round have
                // already been undone, so the same link is reached.
                while (linkNode.mergedLink != null) {
                    linkNode = linkNode.mergedLink;
                }

                if (searchNode.exhausted) {
                    // Puts back the top move that apply used up.
                    linkNode.moves = linkNode.moves.previous;

                } else {
                    if (searchNode.merged) {
                        // The removed link still points at the two links that were merged around
                        // it.
                        Link firstNode = linkNode.prevInColumn;
                        Link nextNode = linkNode.nextInColumn;

                        // Detaches next's moves from the end of first's list and restores next's
                        // saved previous pointer.
                        nextNode.mergedLink = null;
                        nextNode.moves.previous.next = null;
                        nextNode.moves.previous = nextNode.mergedMove;

                        // Relinks first to the removed link in the column and to next in the row,
                        // then points next's successors back at next.
                        firstNode.nextInColumn = linkNode;
                        firstNode.nextInRow = nextNode;
                        if (nextNode.nextInColumn != null) {
                            nextNode.nextInColumn.prevInColumn = nextNode;
                        }
                        if (nextNode.nextInRow != null) {
                            nextNode.nextInRow.prevInRow = nextNode;
                        }
                        // Recomputes columns from first onward, since the merge had shifted the
                        // links after it.
                        while (firstNode != null) {
                            firstNode.column = (firstNode.prevInColumn == null ? 0 : firstNode.prevInColumn.column + 1);
                            firstNode = firstNode.nextInColumn;
                        }

                    } else {
                        if (linkNode.prevInColumn != null) {
                            linkNode.prevInColumn.nextInColumn = linkNode;
                        }
                        if (linkNode.nextInColumn != null) {
                            linkNode.nextInColumn.prevInColumn = linkNode;
                        }
                    }
                    // Link reinsertion
                    if (linkNode.prevInRow != null) {
                        linkNode.prevInRow.nextInRow = linkNode;
                    }
                    if (linkNode.nextInRow != null) {
                        linkNode.nextInRow.prevInRow = linkNode;
                    }

                    // Makes the link the list head again if the head is its successor or the list
                    // is empty.
                    if (game.cellChains[linkNode.row] == linkNode.nextInColumn
                                    || game.cellChains[linkNode.row] == null) {
                        game.cellChains[linkNode.row] = linkNode;
                    }
                    if (game.seats[winnerSeat].cells[linkNode.row] == linkNode.nextInRow
                                    || game.seats[winnerSeat].cells[linkNode.row] == null) {
                        game.seats[winnerSeat].cells[linkNode.row] = linkNode;
                    }

                    // Recomputes columns from the restored link onward; the hash needs no update
                    // because it was restored at the start.
                    while (linkNode != null) {
                        linkNode.column = (linkNode.prevInColumn == null ? 0 : linkNode.prevInColumn.column + 1);
                        linkNode = linkNode.nextInColumn;
                    }
                }
                searchNode = searchNode.previous;
            }
        }
        // Pops this node from the game's stack of applied moves.
        game.currentChain = previous;
    }

    /**
     * Frees this node only; its next siblings are left untouched.
     */
    public void recycle() {
        pool.free(this);
    }

    /**
     * Frees this node and every node after it through next, the last one first; the recursion
     * depth grows with the length of the chain.
     */
    public void recycleChain() {
        if (next != null) {
            next.recycleChain();
        }
        pool.free(this);
    }
}
