/*
 * Shows a full-screen popup whose option buttons are spread evenly on a circle, orbit into place
 * when it opens and orbit out when it hides. When chance is set, about one dialog in five also
 * gets an unlock prompt, which is added first and kept in the center. Every way of closing (an
 * option click, back or escape, enter, or a click elsewhere) plays a click, logs an event if
 * analytics is present, passes a string to onOptionChosen and fades the popup out.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.SnapshotArray;

import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.fpack.GameAssets;
import org.welvidex.util.Analytics;
import org.welvidex.util.SoundManager;

public class OptionsDialog extends Popup {

    /**
     * An option click sets this so the popup's own click listener, which also sees clicks on the
     * options, doesn't report a second "cancel" choice.
     */
    private boolean answered = false;
    private UnlockPrompt bonusPanel = null;
    protected final com.badlogic.gdx.assets.AssetManager app;
    protected final I18NBundle bundle;
    protected final Analytics analytics;

    public OptionsDialog(com.badlogic.gdx.assets.AssetManager app,
                         final SoundManager sound,
                         I18NBundle bundle,
                         boolean chance,
                         String unlockType,
                         final Analytics aGlobal,
                         final String... options) {
        super(GameAssets.skin.get(app).getDrawable("dark-gray"));
        this.app = app;
        this.bundle = bundle;
        this.analytics = aGlobal;

        setFillParent(true);

        Skin skin = GameAssets.skin.get(app);

        // MathUtils.random() is uniform in [0,1), so with chance set the panel appears about 20%
        // of the time; it is added before the options and so is child 0.
        if (chance && MathUtils.random() > 0.8f) {
            bonusPanel = new UnlockPrompt(skin, bundle, sound, unlockType, aGlobal);
            addActor(bonusPanel);
        }

        for (int i = 0, n = options.length; i < n; ++i) {
            final String option = options[i];

            final com.badlogic.gdx.scenes.scene2d.Actor a = createOption(option);

            // Every option is 96 by 96; groups get transform enabled so the scale and orbit
            // animations also apply to their children.
            a.setSize(96f, 96f);
            if (a instanceof com.badlogic.gdx.scenes.scene2d.Group)
                ((com.badlogic.gdx.scenes.scene2d.Group)a).setTransform(true);

            a.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
                @Override public final void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                    answered = true;
                    sound.playClick();
                    if (aGlobal != null)
                        aGlobal.logEventWithParams("ui_button_press", "option", option, 0L);
                    onOptionChosen(option);
                    fadeOutAndRemove();
                }
            });
            addActor(a);
        }

        addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
            @Override public final boolean keyDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, int keycode) {
                switch (keycode) {
                    case 4: // back
                    case 111: // escape
                        sound.playClick();
                        if (aGlobal != null)
                            aGlobal.logEventWithParams("ui_key_press", "option", "escape", 0L);
                        onOptionChosen("escape");
                        fadeOutAndRemove();
                        return true;
                    case 66: // enter
                        sound.playClick();
                        if (aGlobal != null)
                            aGlobal.logEventWithParams("ui_key_press", "option", "enter", 0L);
                        onOptionChosen("enter");
                        fadeOutAndRemove();
                        return true;
                }
                // Any other key gets the default ClickListener handling.
                return super.keyDown(event, keycode);
            }

            @Override public final void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                // A click on the popup outside an option counts as "cancel", unless an option
                // already answered.
                if (answered) return;
                if (aGlobal != null)
                    aGlobal.logEventWithParams("ui_button_press", "option", "discard", 0L);
                sound.playClick();
                onOptionChosen("cancel");
                fadeOutAndRemove();
            }
        });

        // The intro animation is started at construction, so options begin at scale 0 and orbit
        // in.
        animateOptions(false);
    }

    /**
     * Hook for subclasses; the default builds an icon button with the icon "icon-" plus the option
     * and the label key "options." plus the option.
     */
    protected com.badlogic.gdx.scenes.scene2d.Actor createOption(String s) {
        return WidgetFactory.createTitledIconButton(app, bundle, "icon-" + s, "options."+s);
    }

    @Override public final void hide(com.badlogic.gdx.scenes.scene2d.Action stage) {
        super.hide(stage);
        // Runs the outgoing shrink and orbit alongside the base class's hide.
        animateOptions(true);
    }

    private void animateOptions(boolean start) {
        final float duration = 0.39f;
        final SnapshotArray<com.badlogic.gdx.scenes.scene2d.Actor> adas = getChildren();
        // The arc is the angle per option; the bonus panel is left out of the count, so three
        // options give 120 degrees each.
        final float arc = 360.0f / (bonusPanel==null ? adas.size : adas.size-1);

        for (int i = 0; i < adas.size; ++i) {
            final com.badlogic.gdx.scenes.scene2d.Actor a = adas.get(i);

            if (bonusPanel==a) continue;
            // The bonus panel is child 0 when present, so the option index is shifted down by one
            // to start at 0.
            int ix = bonusPanel!=null? i - 1 : i;

            if (start) {
                a.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(0, 0, duration, Interpolation.pow2Out));
                // Outgoing: each option shrinks to zero and orbits from its resting angle to one
                // 180 degrees smaller, so with three options, ix 0 goes from 150 to -30.
                a.addAction(new OrbitAction(0.5f*arc + 90f - ix*arc, 0.5f*arc - 180f + 90f - ix*arc, -1, duration, Interpolation.pow2Out));
            } else {
                // Incoming: scaleTo reads the current scale as its target before setScale(0)
                // zeroes it, so each option grows back to its own size while orbiting from
                // 0.5*arc+180 to its resting angle, for example from 240 to 150 for the first of
                // three.
                a.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(a.getScaleX(), a.getScaleY(), duration, Interpolation.pow2Out));
                a.addAction(new OrbitAction(0.5f*arc + 180f, 0.5f*arc + 90f - ix*arc, 1, duration, Interpolation.pow2Out));
                a.setScale(0f);
            }
        }
        if (bonusPanel!=null) {
            // The bonus panel runs its own animation in the same direction as the options.
            if (!start) bonusPanel.animateIn();
            if (start) bonusPanel.animateOut();
        }
    }

    @Override public void layout() {
        super.layout();

        // the options are spread evenly on a circle:
        // 3 options - 3 x 120
        // 4 options - 4 x 90
        final SnapshotArray<com.badlogic.gdx.scenes.scene2d.Actor> adas = getChildren();
        // Same arc and index rule as animateOptions, so resting angles match the animated ones.
        final float arc = 360.0f / (bonusPanel==null ? adas.size : adas.size-1);

        for (int i = 0; i < adas.size; ++i) {
            final com.badlogic.gdx.scenes.scene2d.Actor a = adas.get(i);

            if (bonusPanel == a) {
                final float pw = getWidth();
                final float ph = getHeight();

                bonusPanel.pack();
                // Alignment 1 centers the panel 15 units below the popup's middle, and its origin
                // is moved to its center.
                bonusPanel.setPosition(pw*0.5f, ph*0.5f - 15, 1);
                bonusPanel.setOrigin(1);
                //the bonus panel is centered, not placed on the circle
                continue;
            }

            int ix = bonusPanel!=null? i - 1 : i;

            // An option with no running action is placed at once by a zero-duration orbit to its
            // resting angle, so a layout during an animation doesn't disturb it.
            if (a.getActions().size == 0) {
                a.addAction(new OrbitAction(0.5f*arc + 180f, 0.5f*arc + 90f - ix*arc, 0, 0, Interpolation.pow2Out));
            }
        }

    }

    /**
     * Empty by default; receives the option string, or "escape", "enter" or "cancel".
     */
    protected void onOptionChosen(String option) {

    }

}
