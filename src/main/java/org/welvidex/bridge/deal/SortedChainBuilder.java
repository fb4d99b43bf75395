/*
 * Reorders ChainCollector's candidate list with an in-place merge sort on the nodes' next
 * pointers. Leads and follows use ScoreComparator, which puts column-ending links first; other
 * turns use RankComparator, which orders by column position. pruneChain merges runs of doubling
 * size, sortHalf sorts the next run, and merge joins two counted runs. Head and tail pass between
 * them through a pooled NodePair.
 */
package org.welvidex.bridge.deal;

import com.badlogic.gdx.utils.Pool;

public final class SortedChainBuilder extends ChainCollector {

  /**
   * A temporary node holder
   */
  static final class NodePair {

    SearchNode head, tail;

    private NodePair() {
    }
  }

  /**
   * Compare two nodes and order them
   */
  interface NodeComparator {

    int compare(SearchNode a, SearchNode b);
  }

  /**
   * Order by position in the column
   */
  static final class RankComparator implements NodeComparator {

    private RankComparator() {
    }

    @Override
    public final int compare(SearchNode a, SearchNode b) {
      return a.link.column - b.link.column;
    }
  }

  /**
   * Order column ends first, then by position in the column
   */
  static final class ScoreComparator implements NodeComparator {

    private ScoreComparator() {
    }

    @Override
    public final int compare(SearchNode a, SearchNode b) {
      //Links ending their column come first
      if (a.link.nextInColumn == null) return -100000;
      if (b.link.nextInColumn == null) return 100000;
      return a.link.column - b.link.column;
    }
  }

  /**
   * NodePair carries both the head of a sorted run and the node after it between calls, and goes
   * back to the pool once sorting ends.
   */
  private Pool<NodePair> pairPool = new Pool<NodePair>() {
    @Override public final NodePair newObject() {
      return new NodePair();
    }
  };
  private final NodeComparator leadBuilder = new ScoreComparator();
  private final NodeComparator followBuilder = new ScoreComparator();
  private final NodeComparator trumpBuilder = new RankComparator();

  @Override
  public final SearchNode create(DealState state) {
    SearchNode node = super.create(state);
    if (state.phase == 0) {
      if (node != null) node = pruneChain(state, leadBuilder, node);
    } else
      //Try to follow
      if (state.seats[state.activeSeat].cells[state.currentChain.value] != null) {
        if (node != null) node = pruneChain(state, leadBuilder, node);
      }//Else explore all
      else if (node != null) node = pruneChain(state, trumpBuilder, node);
    return node;
  }

  /**
   * For columns 3, 1, 2: run [3] merges with [1] into 1, 3, then with run [2] into 1, 2, 3, while
   * inSize goes 1, 2, 4.
   */
  private SearchNode pruneChain(DealState state, NodeComparator cmp, SearchNode chain) {
    NodePair pair = pairPool.obtain();
    SearchNode list = chain;
    int inSize = 1;
    chain = chain.next;
    while (chain != null) {
      pair.head = chain;
      sortHalf(state, cmp, inSize, pair);
      merge(cmp, list, inSize, pair.head, inSize, pair);
      list = pair.head;
      chain = pair.tail;
      inSize <<= 1;
    }
    pairPool.free(pair);
    return list;
  }

  /**
   * Sorts size nodes from pair.head, or fewer if the list ends first, leaving the sorted run in
   * pair.head and the next unsorted node in pair.tail.
   */
  private static void sortHalf(DealState state, NodeComparator cmp, int size, NodePair pair) {
    if (size < 2) pair.tail = pair.head.next;
    else {
      int lsize = size / 2;
      sortHalf(state, cmp, lsize, pair);
      if (pair.tail != null) {
        SearchNode a = pair.head;
        pair.head = pair.tail;
        sortHalf(state, cmp, lsize, pair);
        merge(cmp, a, lsize, pair.head, lsize, pair);
      }
    }
  }

  /**
   * Runs are bounded by counts, not by null ends, so a run's last node may still point onward;
   * whatever follows b is re-attached after the merged end.
   */
  private static void merge(NodeComparator cmp, SearchNode a, int asize, SearchNode b, int bsize, NodePair pair) {
    SearchNode head = null, end = null;
    int addB = 0;
    while ((asize + bsize) > 0) {
      if (bsize == 0) {
        addB = 0;
      } else if (asize == 0) {
        addB = 1;
      } else {
        // Ties take from a, which keeps equal nodes in their prior order.
        addB = (cmp.compare(a, b) <= 0)? 0:1;
      }
      SearchNode sel;
      if (addB == 1) {
        sel = b;
        b = b.next;
        --bsize;
      } else {
        sel = a;
        a = a.next;
        --asize;
      }
      if (head == null) {
        head = sel;
      } else {
        end.next = sel;
      }
      if (b == null) bsize = 0;
      end = sel;
    }
    end.next = b;
    pair.head = head;
    pair.tail = end.next;
  }
}
