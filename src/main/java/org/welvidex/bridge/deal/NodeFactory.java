/*
 * Declares a single operation that creates a SearchNode from a root DealState.
 */
package org.welvidex.bridge.deal;

public interface NodeFactory {

    SearchNode create(DealState root);
}
