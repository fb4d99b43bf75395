package org.welvidex.util;

import com.badlogic.gdx.g;

/**
 * Plays once and finishes on its first act; a() rearms it. Because it is pooled, reset clears
 * every reference.
 */
public class PlaySoundAction extends com.badlogic.gdx.scenes.scene2d.a_2 {

    String soundPath;
    private String musicPath;
    SoundManager soundManager;
    private boolean played;
    private float volume = 1;

    @Override
    public final boolean a(float _delta) {
        // played is set even while sound is disabled, so re-enabling sound does not replay it
        // before a() is called.
        if (!played) {
            played = true;
            if (soundPath != null) {
                if (soundManager.soundEnabled) {
                    g.a.c("SoundManager", "Playing sound : " + soundPath);
                    soundManager.assetManager.a(soundPath, com.badlogic.gdx.b.b_2.class).a(soundManager.soundVolume * volume);
                }
            }
            if (musicPath != null)
                soundManager.setMusicPath(musicPath);
        }
        return true;
    }

    @Override
    public final void a() {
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
