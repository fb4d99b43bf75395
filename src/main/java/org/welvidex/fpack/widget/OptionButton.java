/*
 * A checkbox that acts as one option of a radio-style group bound to an int setting. It starts
 * checked when the setting equals its index and writes its index into the setting when it becomes
 * checked. A locked option gets a lock icon near its right edge, is disabled and receives a
 * LockedOverlayListener. IntSetting abstracts the storage, and PreferenceValue keeps the value in
 * a Preset's preferences.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.backgammon.model.Preset;
import org.welvidex.dpifont.SnappingCheckBox;
import org.welvidex.util.Analytics;
import org.welvidex.util.SoundManager;

public final class OptionButton extends SnappingCheckBox {
  private final IntSetting valueSetting;
  private final int index;
  private final Image lockIcon;

  public OptionButton(final SoundManager sound, Skin skin, I18NBundle bundle, String category, final Analytics analytics, final String labelText, ButtonGroup<OptionButton> group, int index, boolean locked, final IntSetting setting) {
    super(bundle.get(labelText), skin);
    this.valueSetting = setting;
    this.index = index;

    group.add(this);
    setting.set(setting.get()); // write the current value back
    // Done after joining the group, so the group can keep a single checked option. Done before the
    // listeners below are added, so this initial check does not write the setting again.
    setChecked(setting.get() == index);
    if (locked) {
      lockIcon = new Image(skin.getDrawable("lock"), Scaling.fit);
      // The lock icon ignores touches, leaving input to the button and its listeners.
      lockIcon.setTouchable(Touchable.disabled);
      lockIcon.setSize(getImage().getPrefWidth(), getImage().getPrefHeight());
      addActor(lockIcon);
      addListener(new LockedOverlayListener(sound, skin, bundle, category, analytics));
      setDisabled(true);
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
        // The group also fires a change when it unchecks the previous option; only the newly
        // checked option writes its index.
        if (isChecked()) {
          valueSetting.set(OptionButton.this.index);
        }
      }
    });
  }

  @Override
  public void layout() {
    super.layout();
    if (lockIcon != null) {
      // Anchored by its bottom-left corner, 10 units left of the right edge and 1 unit below the
      // bottom.
      lockIcon.setPosition(getWidth() - 10, -1, Align.bottomLeft);
    }
  }

  public interface IntSetting {
    int get();

    void set(int value);
  }

  public static final class PreferenceValue implements IntSetting {
    private final Preset<?> store;
    private final String key;
    private final Integer defaultValue;

    public PreferenceValue(Preset<?> store, String key) {
      this(store, key, null);
    }

    public PreferenceValue(Preset<?> store, String key, Integer defaultValue) {
      this.store = store;
      this.key = key;
      this.defaultValue = defaultValue;
    }

    @Override
    public final int get() {
      // Without a default the stored index is read with getPrefIndex; with a default, getPrefValue
      // returns the stored value or that default.
      if (defaultValue == null) return store.getPrefIndex(key);

      return store.getPrefValue(key, defaultValue);
    }

    @Override
    public final void set(int value) {
      store.putPrefValue(key, value);
    }
  }


}
