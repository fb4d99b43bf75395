/*
 * A scene2d action that plays a loaded sound, switches the music, or both, once through its
 * SoundManager, then completes in the same frame.
 */
package org.welvidex.util;

import com.badlogic.gdx.Gdx;

public class PlaySoundAction extends com.badlogic.gdx.scenes.scene2d.Action {

    String soundPath;
    private String musicPath;
    SoundManager soundManager;
    private boolean played;
    private float volume = 1;

    @Override
    public final boolean act(float _delta) {
        // The flag stops the action from playing again until restart clears it.
        if (!played) {
            played = true;
            if (soundPath != null) {
                if (soundManager.soundEnabled) {
                    Gdx.app.debug("SoundManager", "Playing sound : " + soundPath);
                    // The sound must already be loaded in the manager's AssetManager under
                    // soundPath; volume scales the manager's sound volume.
                    soundManager.assetManager.get(soundPath, com.badlogic.gdx.audio.Sound.class).play(soundManager.soundVolume * volume);
                }
            }
            if (musicPath != null)
                soundManager.setMusicPath(musicPath);
        }
        return true;
    }

    @Override
    public final void restart() {
        played = false;
    }

    @Override
    public void reset() {
        super.reset();
        musicPath = null;
        soundPath = null;
        soundManager = null;
        played = false;
        volume = 1;
    }
}
