/*
 * A click listener that, on click, cancels ongoing touch focus, plays a click and opens a dark
 * popup on the clicked actor's stage saying the content is locked. The static builder can also be
 * called on its own: it shows the popup, fills it with a table holding an UnlockPrompt above the
 * localized "locked.content" text, and closes the popup on any click inside it.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.I18NBundle;

import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.util.Analytics;
import org.welvidex.util.SoundManager;

public final class LockedOverlayListener extends ClickListener {

    private final SoundManager screen;
    private final Skin skin;
    private final I18NBundle bundle;
    private final Analytics context;
    private final String title;

    public LockedOverlayListener(SoundManager screen, Skin skin, I18NBundle bundle, String title, Analytics context) {
        this.screen = screen;
        this.skin = skin;
        this.bundle = bundle;
        this.context = context;
        this.title = title;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // Clears touch focus for every listener on the stage, so no actor under the new popup
        // keeps tracking the current press.
        event.getStage().cancelTouchFocusExcept(null, null);
        screen.playClick();
        buildLockedPanel(screen, skin, bundle, title, context, event.getStage());
    }

    public static Popup buildLockedPanel(
            SoundManager screen, final Skin skin, I18NBundle bundle, String title, Analytics context,
            Stage stage) {
        final Popup popup = new Popup(skin.getDrawable("dark-gray"));
        // The popup is on the stage before content is added; the panel then fills it through
        // setFillParent.
        popup.showOnStage(stage);
        // Clicks on the prompt or label bubble up to this listener unless stopped, so any click
        // inside closes the popup.
        popup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                screen.playClick();
                popup.hidePromotion();
            }
        });
        Table panel = new Table(skin);
        panel.setFillParent(true);
        popup.addActor(panel);
        UnlockPrompt prompt = new UnlockPrompt(skin, bundle, screen, title, context);
        // The prompt's cell expands and centers it in the upper area; the label takes the
        // remaining expanded cell, aligned to its top.
        panel.add(prompt).expand().center().row();
        Label label = new SnappingLabel(bundle.get("locked.content"), panel.getSkin());
        panel.add(label).center().top().expand();
        return popup;
    }

}
