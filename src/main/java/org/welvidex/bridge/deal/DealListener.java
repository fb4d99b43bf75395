/*
 * Callbacks for place and remove events on a game, plus a depth.
 */
package org.welvidex.bridge.deal;

public interface DealListener {
  void place(DealState game, SearchResult currentMaterial);
  void remove(DealState game, SearchResult currentMaterial);
  int getDepth();
}
