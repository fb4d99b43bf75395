/*
 * A labelled checkbox bound to a boolean setting: it starts from the stored value and writes each
 * change back, playing a click. PreferenceValue keeps the setting under one key in a Preferences
 * object, taken from a preset, from a game setup's options or given directly.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.I18NBundle;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.util.SoundManager;
import org.welvidex.dpifont.SnappingCheckBox;

public class SettingToggle extends SnappingCheckBox {
    private final BooleanSetting model;
    private final Image icon;


    /**
     * Source and sink of the toggle's state: getValue() is read at construction and setValue() on
     * every change.
     */
    static public interface BooleanSetting {

        void setValue(boolean value);

        boolean getValue();
    }

    static final public class PreferenceValue implements BooleanSetting {

        private final String key;
        /**
         * Null means no explicit default, so getValue() falls back to the Preferences default for
         * booleans, which is false.
         */
        private final Boolean defaultValue;
        private final Preferences prefs;

        public PreferenceValue(Preset<?> preset, String key) {
            this(preset, key, null);
        }

        public PreferenceValue(Preset<?> preset, String key, Boolean defaultValue) {
            this(preset.getPrefs(), key, defaultValue);
        }

        public PreferenceValue(GameSetup<?> gameSetup, String key, Boolean defaultValue) {
            this(gameSetup.getOptions(), key, defaultValue);
        }

        public PreferenceValue(Preferences prefs, String key, Boolean defaultValue) {
            this.prefs = prefs;
            this.key = key;
            this.defaultValue = defaultValue;
        }

        @Override
        public boolean getValue() {
            return defaultValue == null ? prefs.getBoolean(key) : prefs.getBoolean(key, defaultValue);
        }

        @Override
        public void setValue(boolean value) {
            prefs.putBoolean(key, value);
        }
    }

    public SettingToggle(final SoundManager sound, Skin skin, I18NBundle bundle, String labelkey, BooleanSetting model) {
        super(bundle.get(labelkey), skin);
        this.model = model;
        // Writes the current or default value back under the key, so it is stored even if it was
        // missing before.
        model.setValue(model.getValue());
        // This is set before the change listener is attached, so the initial state plays no click
        // and writes nothing more.
        setChecked(model.getValue());

        icon = null;


        addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {
                sound.playClick();
                // isChecked() already holds the new state when the change event fires.
                SettingToggle.this.model.setValue(isChecked());
            }
        });
    }

    @Override
    public void layout() {
        super.layout();
        if (icon != null) {
            icon.setPosition(getWidth() - 10, -1, Align.bottomLeft);
        }
    }
}
