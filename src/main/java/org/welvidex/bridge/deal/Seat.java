/*
 * A seat's index and, for each of four colours, the head link of its row.
 */
package org.welvidex.bridge.deal;

public final class Seat {

  public final Link[] cells;
  public final int index;

  public Seat(int index) {
    this.index = index;
    this.cells = new Link[4];
  }

  @Override public final String toString() {
    return "Seat #" + index;
  }
}
