/*
 * Picks the active seat's candidate links. In phase 0, or when the seat holds nothing in the
 * colour given by currentChain.value, it takes every column's row; otherwise it takes only that
 * colour's row.
 */
package org.welvidex.bridge.deal;

public class ChainCollector extends ChainBuilder {

  @Override
  public SearchNode create(DealState state) {
    Seat activeSeat = state.seats[state.activeSeat];
    int c;
    SearchNode first = null;
    //First move
    if (state.phase == 0) {
      for (c = 0; c < state.columns; c++) first = buildChain(state, first, activeSeat.cells[c]);
    } else {
      Link link = activeSeat.cells[state.currentChain.value];
      //Try to follow
      if (link != null) first = buildChain(state, null, link);
      else {//Else explore all
        for (c = 0; c < state.columns; c++) first = buildChain(state, first, activeSeat.cells[c]);
      }
    }
    return first;
  }
}
