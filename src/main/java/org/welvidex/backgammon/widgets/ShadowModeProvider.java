/*
 * Exposes an integer shadow mode through a single getter.
 */
package org.welvidex.backgammon.widgets;

public interface ShadowModeProvider {

    int getShadowMode();
}
