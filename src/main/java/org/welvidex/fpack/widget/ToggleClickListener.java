/*
 * Plays a click sound, then flips the active state of the actor this listener is attached to; that
 * actor must implement Toggleable2 or the cast fails.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import org.welvidex.backgammon.widgets.Toggleable2;
import org.welvidex.util.SoundManager;

public final class ToggleClickListener extends ClickListener {
    final SoundManager soundManager;

    public ToggleClickListener(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        soundManager.playClick();
        Toggleable2 clicked = (Toggleable2) event.getListenerActor();
        clicked.setActive(!clicked.isActive());
    }
}
