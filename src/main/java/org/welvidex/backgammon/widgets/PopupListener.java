/*
 * Callbacks that a Popup runs after it is shown and when its hide begins.
 */
package org.welvidex.backgammon.widgets;

public interface PopupListener {
    void onShow();

    void onHide();
}
