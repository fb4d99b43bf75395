/*
 * Turns rows of links into singly linked lists of pooled search nodes, each pointing back at the
 * deal state and at the pool it came from.
 */
package org.welvidex.bridge.deal;

import com.badlogic.gdx.utils.Pool;

public abstract class ChainBuilder implements NodeFactory {

  protected final Pool<SearchNode> nodePool = new Pool<SearchNode>() {
    @Override
    public final SearchNode newObject() {
      return new SearchNode();
    }
  };

  protected ChainBuilder() {
  }

  //Prepends a search node for each link of the row
  protected final SearchNode buildChain(DealState state, SearchNode root, Link next) {
    while (next != null) {
      SearchNode node = nodePool.obtain();
      node.game = state;
      node.pool = nodePool;
      node.link = next;
      // Prepending reverses the row: links L1 then L2 with root R come out as L2, L1, R.
      node.next = root;
      root = node;
      next = next.nextInRow;
    }
    return root;
  }
}
