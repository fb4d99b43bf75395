/*
 * A clickable panel with a lock icon, a title and two text lines; it animates in whenever it is
 * laid out and opens an unlock link when tapped. Its preferred size follows the widths of the icon
 * and the title, and each layout pass restarts the staged entrance of the icon and labels.
 * animateOut() shrinks the whole panel to nothing.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.util.Analytics;
import org.welvidex.util.SoundManager;
import org.welvidex.dpifont.SnappingLabel;

public final class UnlockPrompt extends WidgetGroup {

    private Image icon;
    private Label titleLabel, line1Label, line2Label;

    public UnlockPrompt(final Skin skin, I18NBundle bundle, final SoundManager soundManager, final String uri, final Analytics analytics) {
        icon = new Image(skin.getDrawable("lock"), Scaling.fit);
        icon.setOrigin(Align.center);
        addActor(icon);

        titleLabel = new SnappingLabel(bundle.get("unlock.title"), skin);
        addActor(titleLabel);

        line1Label = new SnappingLabel(bundle.get("unlock.line.1"), skin, "default-15");
        addActor(line1Label);

        line2Label = new SnappingLabel(bundle.get("unlock.line.2"), skin, "default-15");
        addActor(line2Label);

        addListener(new ClickListener() {


            @Override
            public void clicked(InputEvent event, float x, float y) {
                if ( analytics != null ) {
                    // The event is logged before the click sound and the link, and only when an
                    // analytics service was supplied.
                    analytics.logEventWithParams("ui_button_press","unlock_to_full","",0L);
                }
                soundManager.playClick();
                // With no link, the tap is only logged.
                if(uri != null)
                    Gdx.net.openURI(uri);
                else
                    Gdx.app.log("UnlockToFull", "Unlock to full requested but no unlock uri");
            }
        });

        // pack() sizes the group to its preferred size; setting the origin afterwards centers it
        // in that size, so animateOut() shrinks toward the middle.
        pack();
        setOrigin(Align.center);
    }

    @Override
    public float getPrefWidth() {
        // The title is packed first so that its width matches its text.
        titleLabel.pack();
        return icon.getWidth() + titleLabel.getWidth();
    }

    @Override
    public float getPrefHeight() {
        // The height is 80% of the width; for example, 400 wide gives 320 high.
        return getPrefWidth() * 0.8f;
    }

    @Override
    public void layout() {
        // Every layout pass, including the one pack() triggers, restarts the entrance animation
        // from scratch.
        animateIn();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);

    }

    public void animateIn() {
        final float w = getWidth();
        final float h = getHeight();

        // The icon grows from nothing at the center to 1.5 times its size with a bounce over one
        // second, then over another second moves to the top-left corner while shrinking to half
        // size.
        icon.setScale(0);
        icon.setPosition(w * 0.5f, h * 0.5f, Align.center);
        icon.clearActions();
        icon.addAction(Actions.sequence(Actions.scaleTo(1.5f, 1.5f, 1f, Interpolation.bounceOut),
                Actions.parallel(Actions.moveTo(0, h - icon.getHeight(), 1f, Interpolation.sine),
                        Actions.scaleTo(0.5f, 0.5f, 1f, Interpolation.sine))));

        titleLabel.getColor().a = 0f;
        titleLabel.pack();
        titleLabel.clearActions();
        titleLabel.setPosition(icon.getWidth() * 0.8f + 50f, h - icon.getHeight() * 0.5f, Align.left);
        // Each label starts transparent and 50 pixels right of its place, then slides left and
        // fades in: the title after 1.5 s, the lines after 2 s and 2.5 s.
        titleLabel.addAction(Actions.delay(1.5f, Actions.parallel(Actions.moveBy(-50f, 0, 0.5f, Interpolation.pow2Out), Actions.alpha(1f, 1f, null))));

        line1Label.getColor().a = 0f;
        line1Label.pack();
        line1Label.clearActions();
        // Both lines are centered under the title: with icon width 100 and title width 200 the
        // center is 12.5 + 137.5 + 50 = 200, ending at 150 after the slide.
        line1Label.setPosition(
                icon.getWidth() * 0.125f + (icon.getWidth() * 0.75f + titleLabel.getWidth()) * 0.5f + 50f,
                h - icon.getHeight() * 0.8f,
                Align.top);
        line1Label.addAction(Actions.delay(2f, Actions.parallel(Actions.moveBy(-50f, 0, 0.5f, Interpolation.pow2Out), Actions.alpha(1f, 1f, null))));

        line2Label.getColor().a = 0f;
        line2Label.pack();
        line2Label.clearActions();
        // The second line sits 1.1 line heights below the first.
        line2Label.setPosition(
                icon.getWidth() * 0.125f + (icon.getWidth() * 0.75f + titleLabel.getWidth()) * 0.5f + 50f,
                h - icon.getHeight() * 0.8f - line1Label.getHeight() * 1.1f,
                Align.top);
        line2Label.addAction(Actions.delay(2.5f, Actions.parallel(Actions.moveBy(-50f, 0, 0.5f, Interpolation.pow2Out), Actions.alpha(1f, 1f, null))));

    }

    public void animateOut() {
        // Pending group actions are cleared first so that an earlier animation cannot override the
        // shrink.
        clearActions();
        addAction(Actions.scaleTo(0, 0, 0.35f, Interpolation.pow2Out));
    }

}
