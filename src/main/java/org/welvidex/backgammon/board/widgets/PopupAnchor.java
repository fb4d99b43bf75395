package org.welvidex.backgammon.board.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import org.welvidex.backgammon.widgets.PopupListener;

/**
 * Ties a popup to the view it covers: while the popup shows, the view takes no touches, and it
 * gets back the touchability it had once the popup starts hiding.
 */
public final class PopupAnchor implements PopupListener {
    private final Actor anchor;
    private Touchable saved;

    public PopupAnchor(Actor anchor) {
        this.anchor = anchor;
    }

    @Override
    public void onShow() {
        if (saved == null) saved = anchor.getTouchable();
        anchor.setTouchable(Touchable.disabled);
    }

    @Override
    public void onHide() {
        if (saved != null) anchor.setTouchable(saved);
        saved = null;
    }
}
