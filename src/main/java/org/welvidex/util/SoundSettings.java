/*
 * Holds the sound and music volumes and enable flags, reads and writes them in a named Preferences
 * store, and pushes each change to registered listeners such as SoundManager. Setters only notify;
 * nothing is stored until save is called. The constructor loads before any listener exists, so
 * listeners get values only from a later load or set call.
 */
package org.welvidex.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

public final class SoundSettings {

	private final String preferencesName;
	private float soundVolume;
	private float musicVolume;
	private boolean soundEnabled;
	private boolean musicEnabled;
	private Array<SoundSettingsListener> listeners;
	private float defaultSoundVolume;
	private float defaultMusicVolume;

	public SoundSettings(String preferencesName) {
		this.preferencesName = preferencesName;
		// Used only when no stored volume exists, e.g. a first launch plays sounds at 0.5 and
		// music at 0.05.
		defaultSoundVolume = 0.5f;
		defaultMusicVolume = 0.05f;
		load();
	}

	public final void addListener(SoundSettingsListener listener) {
		// Created on first use; a listener added twice is notified twice.
		if (listeners == null) listeners = new Array<>();
		listeners.add(listener);
	}
	
	public final void load() {
		com.badlogic.gdx.Preferences preferences = Gdx.app.getPreferences(preferencesName);
		soundEnabled  = preferences.getBoolean("sound.enabled", true);
		musicEnabled  = preferences.getBoolean("music.enabled", true);
		soundVolume   = preferences.getFloat("sound.volume", defaultSoundVolume);
		musicVolume   = preferences.getFloat("music.volume", defaultMusicVolume);
		
		if (listeners != null)
			for (int i = 0; i < listeners.size; i++) {
			    // Volumes are pushed before the enable flags, so a track started by enabling music
			    // already uses the loaded music volume.
			    listeners.get(i).setMusicVolume(musicVolume);
				listeners.get(i).setSoundVolume(soundVolume);
				listeners.get(i).setMusicEnabled(musicEnabled);
				listeners.get(i).setSoundEnabled(soundEnabled);
			}
	}

	public final void save() {
		com.badlogic.gdx.Preferences preferences = Gdx.app.getPreferences(preferencesName);
		preferences.putBoolean("sound.enabled", soundEnabled);
		preferences.putFloat("sound.volume", soundVolume);
		preferences.putBoolean("music.enabled", musicEnabled);
		preferences.putFloat("music.volume", musicVolume);
		// flush writes the four values to storage; without it the puts may not be kept.
		preferences.flush();
	}

	public final float getSoundVolume() {
		return soundVolume;
	}

	public final void setSoundVolume(float soundVolume) {
		this.soundVolume = soundVolume;
		if (listeners != null)
			for (int i = 0; i < listeners.size; i++) 
				listeners.get(i).setSoundVolume(soundVolume);
	}

	public final float getMusicVolume() {
		return musicVolume;
	}

	public final void setMusicVolume(float musicVolume) {
		this.musicVolume = musicVolume;
		if (listeners != null)
			for (int i = 0; i < listeners.size; i++) 
				listeners.get(i).setMusicVolume(musicVolume);
	}

	public final boolean isSoundEnabled() {
		return soundEnabled;
	}

	public final void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
		if (listeners != null)
			for (int i = 0; i < listeners.size; i++) 
				listeners.get(i).setSoundEnabled(soundEnabled);
	}

	public final boolean isMusicEnabled() {
		return musicEnabled;
	}

	public final void setMusicEnabled(boolean musicEnabled) {
		this.musicEnabled = musicEnabled;
		if (listeners != null)
			for (int i = 0; i < listeners.size; i++) 
				listeners.get(i).setMusicEnabled(musicEnabled);
	}

	/**
	 * Implemented by SoundManager; each setter receives the new value even when it has not
	 * changed.
	 */
	public interface SoundSettingsListener {
		void setSoundVolume(float value);
		void setMusicVolume(float value);
		
		void setMusicEnabled(boolean enabled);
		void setSoundEnabled(boolean enabled);
	}
}
