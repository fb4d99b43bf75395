/*
 * Collects game presets, checking both name and hash: a preset whose name is known is logged and
 * dropped, while a new name whose hash is taken throws.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

public final class GamePack {

	public final Array<Preset<?>> games = new Array<>();


	/**
	 * The name check runs first, so a repeated preset never reaches the hash check.
	 */
	public final void addGame(Preset<?> preset) {
		if (findGameByName(preset.name) != null) {
			Gdx.app.error("GamePack", "Asked to log game '" + preset.name + "' twice ignored.");
			return;
		}
		if (findGameById(preset.hash) != null)
			throw new RuntimeException("Asked to log game '" + preset.name + "' with id " + preset.hash + " which is already used by another game.");
		games.add(preset);
	}

	public final Preset<?> findGameByName(String name) {
		for (int i = 0; i < games.size; i++) {
			Preset<?> r = games.get(i);
			if (r.name.equals(name))
				return r;
		}
		return null;
	}

	private Preset<?> findGameById(int id) {
		for (int i = 0; i < games.size; i++) {
			Preset<?> r = games.get(i);
			if (r.hash == id)
				return r;
		}
		return null;
	}


}
