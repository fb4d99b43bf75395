/*
 * Counts popup shows minus hides; isActive is true while a show is unmatched, and extra hides push
 * the count below zero.
 */
package org.welvidex.backgammon.widgets;

/**
 * Reference counter
 */

public final class ReferenceCounter implements PopupListener {

    protected int count = 0;

    public final boolean isActive() {
        return count > 0;
    }

    @Override
    public final void onShow() {
        ++count;
    }

    @Override
    public final void onHide() {
        --count;
    }

}
