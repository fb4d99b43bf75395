/*
 * Plays sound effects and one looping music track from an AssetManager, and follows the volume and
 * enable changes that SoundSettings pushes through the listener interface. setAssetManager must be
 * called before anything is played or loaded. Sounds are fetched from assets that are already
 * loaded. Music is loaded, played and unloaded here, so only the current track stays loaded.
 */
package org.welvidex.util;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.Gdx;

public class SoundManager implements SoundSettings.SoundSettingsListener {

	private final String tag = "SoundManager";

	@SuppressWarnings("WeakerAccess")
	AssetManager assetManager = null;

	@SuppressWarnings("WeakerAccess")
	protected boolean soundEnabled = true;

	@SuppressWarnings("WeakerAccess")
	protected Sound clickSound;

	/**
	 * Starts at 0, as musicVolume does, so nothing is audible until the settings push volumes.
	 */
	float soundVolume = 0;

	@SuppressWarnings("WeakerAccess")
	private boolean musicEnabled = true;

	@SuppressWarnings("WeakerAccess")
	public Music currentMusic;

	@SuppressWarnings("WeakerAccess")
	public float musicVolume = 0;

	private String musicPath;
	private boolean musicPaused;

	public final void setAssetManager(AssetManager assetManager) {
		this.assetManager = assetManager;
	}

	public final void setClickSound(AssetDescriptor<Sound> clickSound) {
		Gdx.app.debug(tag, "Click sound defined to : " + clickSound);
		// Fetched immediately, so the asset must already be loaded and the asset manager set.
		this.clickSound = clickSound == null ? null : clickSound.get(assetManager);
	}


	public void playClick() {
		if (clickSound != null && soundEnabled) {
			Gdx.app.debug(tag, "Playing click sound");
			clickSound.play(soundVolume);
		}
	}

	public final long playSound(AssetDescriptor<Sound> sound) {
		if (soundEnabled) {
			Gdx.app.debug(tag, "Playing sound : " + sound.path);
			return sound.get(assetManager).play(soundVolume);
		}
		// A return of -1 means no sound was played because sound is disabled; otherwise the id
		// from Sound.play is returned.
		return -1;
	}

	public final long playSoundWithVolume(AssetDescriptor<Sound> sound, float volume) {
		if (soundEnabled) {
			Gdx.app.debug(tag, "Playing sound : " + sound.path);
			// Example: sound volume 0.5 with volume 0.4 plays at 0.2.
			return sound.get(assetManager).play(soundVolume * volume);
		}
		return -1;
	}

	public final PlaySoundAction createPlaySoundAction(AssetDescriptor<Sound> sound) {
		String path = sound.path;
		// Obtained from the scene2d action pool, so reset clears these fields before the action is
		// reused.
		PlaySoundAction playSoundAction = com.badlogic.gdx.scenes.scene2d.actions.Actions.action(PlaySoundAction.class);
		playSoundAction.soundManager = this;
		playSoundAction.soundPath = path;
		return playSoundAction;
	}

	@SuppressWarnings("WeakerAccess")
	public final void setMusicTrack(AssetDescriptor<Music> musicTrack) {
		setMusicPath(musicTrack.path);
	}

	public final void setMusicPath(String path) {
		// Does nothing when the path is the same String reference as the current one.
		if (musicPath == path) return;
		unloadMusic();
		musicPath = path;
		// With music disabled the path is only remembered; a later setMusicEnabled(true) loads it.
		if (musicEnabled) loadAndPlayMusic();
	}

	private void unloadMusic() {
		if (currentMusic != null) {
			currentMusic.stop();

			assetManager.unload(musicPath);
			currentMusic = null;
			musicPath = null;
		}
	}

	private void loadAndPlayMusic() {
		Gdx.app.debug(tag, "Loading and playing music : " + musicPath);

		assetManager.load(musicPath, Music.class);
		// Blocks until every queued asset, including this track, has loaded.
		assetManager.finishLoading();
		currentMusic = assetManager.get(musicPath, Music.class);
		currentMusic.setVolume(musicVolume);
		currentMusic.setLooping(true);
		currentMusic.play();
	}

	@SuppressWarnings("WeakerAccess")
	public final void pauseMusic() {
		if (currentMusic != null) {
			if(currentMusic.isPlaying()) {
				musicPaused = true;
				currentMusic.pause();
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public final void resumeMusic() {
		if (currentMusic != null) {
			// Only restarts music stopped by pauseMusic; music paused by disabling it leaves
			// musicPaused false and stays paused.
			if(!currentMusic.isPlaying() && musicPaused) {
				musicPaused = false;
				currentMusic.play();
			}
		}
	}

	@Override
	public final void setMusicEnabled(boolean musicEnabled) {
		if (this.musicEnabled == musicEnabled) return;
		this.musicEnabled = musicEnabled;

		if (musicEnabled && musicPath != null) {
			// A track whose path was set while music was off has not been loaded yet.
			if (currentMusic == null)
				loadAndPlayMusic();
			else
				currentMusic.play();
		}

		if (!musicEnabled && currentMusic != null) {
			currentMusic.pause();
		}
	}

	@Override
	public final void setMusicVolume(float musicVolume) {
		if (this.musicVolume == musicVolume) return;
		this.musicVolume = musicVolume;
		if (currentMusic != null)
			currentMusic.setVolume(musicVolume);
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
