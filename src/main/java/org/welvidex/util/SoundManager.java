package org.welvidex.util;

import com.badlogic.gdx.a.e;
import com.badlogic.gdx.b.a_2;
import com.badlogic.gdx.b.b_2;
import com.badlogic.gdx.g;

/**
 * Follows SoundSettings through the listener methods. setAssetManager must run before any sound or
 * music call.
 */
public class SoundManager implements SoundSettings.SoundSettingsListener {

	private final String tag = "SoundManager";

	@SuppressWarnings("WeakerAccess")
	e assetManager = null;

	@SuppressWarnings("WeakerAccess")
	protected boolean soundEnabled = true;

	@SuppressWarnings("WeakerAccess")
	protected b_2 clickSound;

	/**
	 * Both volumes start at 0 until a settings listener call sets them.
	 */
	float soundVolume = 0;

	@SuppressWarnings("WeakerAccess")
	private boolean musicEnabled = true;

	@SuppressWarnings("WeakerAccess")
	public a_2 currentMusic;

	@SuppressWarnings("WeakerAccess")
	public float musicVolume = 0;

	private String musicPath;
	private boolean musicPaused;

	public final void setAssetManager(e assetManager) {
		this.assetManager = assetManager;
	}

	/**
	 * The sound is looked up now, not at play time.
	 */
	public final void setClickSound(AssetDescriptor<b_2> clickSound) {
		g.a.c(tag, "Click sound defined to : " + clickSound);
		this.clickSound = clickSound == null ? null : clickSound.get(assetManager);
	}


	public void playClick() {
		if (clickSound != null && soundEnabled) {
			g.a.c(tag, "Playing click sound");
			clickSound.a(soundVolume);
		}
	}

	/**
	 * Returns -1 while sound is disabled.
	 */
	public final long playSound(AssetDescriptor<b_2> sound) {
		if (soundEnabled) {
			g.a.c(tag, "Playing sound : " + sound.path);
			return sound.get(assetManager).a(soundVolume);
		}
		return -1;
	}

	public final long playSoundWithVolume(AssetDescriptor<b_2> sound, float volume) {
		if (soundEnabled) {
			g.a.c(tag, "Playing sound : " + sound.path);
			return sound.get(assetManager).a(soundVolume * volume);
		}
		return -1;
	}

	public final PlaySoundAction createPlaySoundAction(AssetDescriptor<b_2> sound) {
		String path = sound.path;
		// Only the path is stored; the sound is looked up when the action runs.
		PlaySoundAction playSoundAction = com.badlogic.gdx.scenes.scene2d.a.a_2.a(PlaySoundAction.class);
		playSoundAction.soundManager = this;
		playSoundAction.soundPath = path;
		return playSoundAction;
	}

	@SuppressWarnings("WeakerAccess")
	public final void setMusicTrack(AssetDescriptor<a_2> musicTrack) {
		setMusicPath(musicTrack.path);
	}

	public final void setMusicPath(String path) {
		// This is a reference comparison, so an equal string from another instance still reloads
		// the track.
		if (musicPath == path) return;
		unloadMusic();
		musicPath = path;
		// With music disabled, the path is only stored, and setMusicEnabled(true) loads it later.
		if (musicEnabled) loadAndPlayMusic();
	}

	private void unloadMusic() {
		if (currentMusic != null) {
			currentMusic.c();

			// musicPath still holds the old path here, so the previous track is the one unloaded.
			assetManager.b(musicPath);
			currentMusic = null;
			musicPath = null;
		}
	}

	private void loadAndPlayMusic() {
		g.a.c(tag, "Loading and playing music : " + musicPath);

		assetManager.c(musicPath, a_2.class);
		assetManager.c();
		currentMusic = assetManager.a(musicPath, a_2.class);
		currentMusic.a(musicVolume);
		currentMusic.e();
		currentMusic.a();
	}

	@SuppressWarnings("WeakerAccess")
	public final void pauseMusic() {
		if (currentMusic != null) {
			if(currentMusic.d()) {
				// Only music paused here is resumed by resumeMusic, because setMusicEnabled(false)
				// leaves musicPaused unset.
				musicPaused = true;
				currentMusic.b();
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public final void resumeMusic() {
		if (currentMusic != null) {
			if(!currentMusic.d() && musicPaused) {
				musicPaused = false;
				currentMusic.a();
			}
		}
	}

	@Override
	public final void setMusicEnabled(boolean musicEnabled) {
		if (this.musicEnabled == musicEnabled) return;
		this.musicEnabled = musicEnabled;

		if (musicEnabled && musicPath != null) {
			if (currentMusic == null)
				loadAndPlayMusic();
			else
				currentMusic.a();
		}

		if (!musicEnabled && currentMusic != null) {
			currentMusic.b();
		}
	}

	@Override
	public final void setMusicVolume(float musicVolume) {
		if (this.musicVolume == musicVolume) return;
		this.musicVolume = musicVolume;
		if (currentMusic != null)
			currentMusic.a(musicVolume);
	}

	@Override
	public final void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	@Override
	public final void setSoundVolume(float soundVolume) {
		this.soundVolume = soundVolume;
	}
}
