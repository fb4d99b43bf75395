/*
 * Single query for whether an implementor is currently enabled.
 */
package org.welvidex.backgammon.widgets;

public interface Toggleable {
    boolean isEnabled();
}
