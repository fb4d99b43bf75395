/*
 * Holds a fixed position and passes mask up to MoveSelector; pickMove ignores its argument and
 * always returns -1.
 */
package org.welvidex.search;

import org.welvidex.backgammon.model.Match;

public class TerminalPosition<T extends Match<?>> extends MoveSelector {

    public final T position;

    public TerminalPosition(T position, int mask) {
        super(mask);
        this.position = position;
    }

    @Override
    public int pickMove(int startNodeIndex) {
        return -1;
    }
}
