/*
 * A World usable as a GameModule whose setEnabled does nothing and cannot be overridden.
 */
package org.welvidex.backgammon.model;

import org.welvidex.ball.World;

public class Toggleable extends World implements GameModule {
    @Override
    public final void setEnabled(boolean enabled) {
    }
}
