/*
 * An image button that acts as one choice in a ButtonGroup bound to an integer setting: it starts
 * checked when the setting equals its index, and becoming checked writes its index back to the
 * setting. When locked, a lock icon is drawn over its lower-right corner and a
 * LockedOverlayListener is added to open the locked popup on click. Every click plays the click
 * sound through the SoundManager.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.util.Analytics;
import org.welvidex.util.SoundManager;

public class LockableButton extends ImageButton {

    private final OptionButton.IntSetting selector;
    private final int index;
    private final Image lockIcon;

    public LockableButton(SoundManager sound, Skin skin, I18NBundle bundle, String title, Analytics analytics, Drawable imageUp, ButtonGroup<LockableButton> group, int index, boolean locked, OptionButton.IntSetting selector) {
        super(imageUp);
        this.selector = selector;
        this.index = index;
        // Joining the group before setChecked lets the group uncheck any previously checked
        // sibling.
        group.add(this);
        selector.set(selector.get());
        // The ChangeListener is added further down, so this initial check state does not write the
        // setting back.
        setChecked(selector.get() == index);
        if (locked) {
            this.lockIcon = new Image(skin.getDrawable("lock"), Scaling.fit);
            // With touch disabled, hits over the icon fall through to the button itself, so the
            // icon never swallows clicks.
            this.lockIcon.setTouchable(Touchable.disabled);
            // Matches the button image's preferred size; Scaling.fit keeps the lock's aspect ratio
            // inside that box.
            lockIcon.setSize(getImage().getPrefWidth(), getImage().getPrefHeight());
            addActor(lockIcon);
            addListener(new LockedOverlayListener(sound, skin, bundle, title, analytics));
        } else {
            lockIcon = null;
        }
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                sound.playClick();
            }
        });
        addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Only the transition to checked writes the setting; being unchecked by the group
                // leaves it alone.
                if (isChecked()) selector.set(index);
            }
        });
    }

    @Override
    public void layout() {
        super.layout();
        if (lockIcon != null)
            lockIcon.setPosition(getWidth() - 10, -1, Align.bottomRight);
    }
}
