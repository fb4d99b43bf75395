package org.welvidex.bridge.deal;

import com.badlogic.gdx.utils.Pool;

public final class Card implements Pool.Poolable {
  //Position in game board
  public int row, column;
  //Link holding this card
  Link owner;
  //Next and prev card in a Link
  public Card next;
  Card previous;
  //Set on cards placed by the deal
  boolean fixed;

  Card() {
  }

  /**
   * row, column and fixed are not cleared, so whoever obtains a card must set them.
   */
  @Override public final void reset() {
    owner = null;
    previous = null;
    next = null;
  }

  /**
   * Frees this card and every card after it, using one recursion level per card.
   */
  public final void releaseChain(Pool<Card> pool) {
    if (next != null) next.releaseChain(pool);
    pool.free(this);
  }

  @Override public final String toString() {
    return "C" + formatName();
  }

  public final String formatName() {
    // Columns 0..8 print as 1..9 and higher ones as letters, e.g. row 2, column 10 gives "2.B".
    return Integer.toString(row) + "." + (column < 9? Integer.toString(column + 1):
        Character.valueOf((char)(column + 'A' - 9)));
  }
}
