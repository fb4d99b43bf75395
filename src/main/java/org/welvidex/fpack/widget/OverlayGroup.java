/*
 * Defines a group that fills its parent and ignores touch, holding a game host, a GameSetup
 * adapter, a position vector, an expanded flag that starts true and an index that setIndex only
 * stores, returning early when it is unchanged.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.fpack.FPackGame2;

public final class OverlayGroup extends WidgetGroup {

    private final FPackGame2 host;
    final GameSetup<?> adapter;

    final Vector2 position = new Vector2();

    private int index;

    boolean expanded;

    public OverlayGroup(FPackGame2 host, GameSetup<?> adapter) {
        this.adapter = adapter;
        this.host = host;

        expanded = true;

        setFillParent(true);
        setTouchable(Touchable.disabled);
    }

    public final void setIndex(int index) {
        if (this.index == index) {
            return;
        }
        this.index = index;
    }

}
