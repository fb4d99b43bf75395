/*
 * A deal listener that also reports a minimum and a maximum.
 */
package org.welvidex.bridge.deal;

public interface Bounded extends DealListener {
  int getMin();
  int getMax();
}
