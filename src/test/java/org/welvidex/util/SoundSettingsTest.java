/*
 * Writes sound choices to preferences under a name and reads them back through a second
 * SoundSettings. That instance then hands them to a SoundManager listener through load, and the
 * test checks that disabled sound plays nothing and the music volume carries over.
 */
package org.welvidex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.badlogic.gdx.audio.Sound;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.HeadlessGdx;

public class SoundSettingsTest {

    @BeforeClass
    public static void startGdx() {
        HeadlessGdx.start();
    }

    @Test
    public void savedSoundChoicesComeBackFromPreferencesAndSilenceTheSoundManager() {
        SoundSettings settings = new SoundSettings("sound-settings-test");
        settings.setSoundVolume(0.3f);
        settings.setSoundEnabled(false);
        settings.setMusicEnabled(false);
        settings.save();

        // A second instance under the same preferences name shows that the values came from save,
        // not from the first object.
        SoundSettings reloaded = new SoundSettings("sound-settings-test");
        assertEquals(0.3f, reloaded.getSoundVolume(), 0f);
        assertFalse(reloaded.isSoundEnabled());
        assertFalse(reloaded.isMusicEnabled());
        // never set, so the quiet default music volume
        assertEquals(0.05f, reloaded.getMusicVolume(), 0f);

        SoundManager manager = new SoundManager();
        reloaded.addListener(manager);
        reloaded.load();
        // a disabled sound is not even looked up in the (absent) asset manager
        assertEquals(-1, manager.playSound(new AssetDescriptor<>("sounds/click.ogg", Sound.class)));
        // load passed the default music volume of 0.05 on to the listening manager.
        assertEquals(0.05f, manager.musicVolume, 0f);
    }
}
