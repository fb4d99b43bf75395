/*
 * Single-method callback that receives a boolean visibility state.
 */
package org.welvidex.backgammon.widgets;

public interface VisibilityListener {
    void onVisibilityChanged(boolean visible);
}
