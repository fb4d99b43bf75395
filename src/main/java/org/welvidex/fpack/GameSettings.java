/*
 * Holds the player's preferences and stored play data, and moves them between these fields and a
 * libGDX Preferences store under keys built from a caller-supplied prefix. load and save mirror
 * each other key by key, so a field added to one must be added to the other. Default seats are
 * kept per preset name, with a shared "humans.seat" row that takes priority, and are read and
 * written for every preset known to the GameSession. Dice results arrive through diceListener and
 * feed the roll statistics, which are persisted only for the die-kind row at index 1.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectFloatMap;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.Arrays;
import java.util.UUID;

import org.welvidex.backgammon.model.DiceSides;
import org.welvidex.backgammon.model.GameSession;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.widgets.DiceRoller;

/**
 * Game settings model
 */
public final class GameSettings {
	/**
	 * Display names for the five columns of each cardSkins row.
	 */
	public static final String skinNames[] = new String[] {"Hand", "Vertical", "Horizontal", "Back_0", "Back_1"};
	public int version = 0;
	public boolean privacyProcessed = false;
	public boolean freshInstall = true;
	public boolean targetedAds = false;
	private boolean onlinePlayDisabled = false;
	public boolean menuZoomed = false;
	public int background = 2;
	public boolean leftHanded = false;
	public boolean onlineGamingDeclined = false;
	public String lastPlayedGame;
	public String runningGame;

	public boolean filterFavorites;
	public boolean filterNbPlayers;
	public boolean filterCategories;
	public int nbPlayers;

	/**
	 * Rows indexed by t and columns by face, as read by getCardSkin; -1 marks a slot with no
	 * stored choice.
	 */
	public int[][] cardSkins = new int[4][5];
	private int cardFace = -1;
	/**
	 * Indices 0 and 1 are saved as "card.back.0" and "card.back.1", index 2 as "card.back.memory".
	 */
	private int[] cardBacks = new int[] { 1, 0, 1 };
	public int dominoSkin = 1;
	private final Array<String> unfavorites = new Array<>();
	public int minPlayers;
	public int maxPlayers;
	/**
	 * Keyed by the string form of a player UUID; the key list is persisted as a ';'-joined string.
	 */
	public final ObjectFloatMap<String> defaultPositions;
	/**
	 * Maps a preset name, or "humans.seat", to eight seat slots; an entry exists only while at
	 * least one slot is non-null.
	 */
	private final ObjectMap<String, UUID[]> defaultSeats;
	private final GameSession games;
	public int mahjongTile;
	/**
	 * One row per die kind, each as long as the matching DiceSides.SIDES entry; element k counts
	 * results of value k+1.
	 */
	long[][] diceStats;
	public int[] diceFace;

	public final DiceRoller.DiceListener diceListener;

	public GameSettings(GameSession games, boolean freshInstall) {
		defaultPositions = new ObjectFloatMap<>();
		defaultSeats = new ObjectMap<>();
		diceListener = new DiceRoller.EmptyDiceListener() {
			@Override
			public void onDieResult(int die, int value) {
				// Dice values are 1-based, so a result of 3 increments element 2 of row 1.
				diceStats[1][value - 1]++;
			}
		};
		this.games = games;
		this.minPlayers = 1;
		this.maxPlayers = 6;

		// A fresh install starts with tile 0 and an upgraded one with tile 4, until load replaces
		// it from the store.
		this.mahjongTile = freshInstall ? 0 : 4;

		this.diceStats = new long[6][];
		for (int i = 0; i < diceStats.length; i++)
			this.diceStats[i] = new long[DiceSides.SIDES[i]];

		this.diceFace = new int[6];

		for (int[] cardSkin : cardSkins)
			Arrays.fill(cardSkin, -1);
	}

	public final void load(String path, Preferences ps) {
		// An install counts as fresh when no version key was ever saved under this prefix.
		freshInstall = ! ps.contains(path + ".version");
		privacyProcessed = ps.getBoolean(path + ".privacy.processed", privacyProcessed);
		targetedAds = ps.getBoolean(path + ".targeted.ads", targetedAds);
		onlinePlayDisabled = ps.getBoolean(path + ".online.play.disabled", onlinePlayDisabled);
		onlineGamingDeclined = ps.getBoolean(path + ".online.gaming.declined", onlineGamingDeclined);
		version = ps.getInteger(path + ".version", version);
		background = ps.getInteger(path + ".background", background);
		menuZoomed = ps.getBoolean(path + ".menu.zoomed", menuZoomed);
		minPlayers = ps.getInteger(path + ".menu.nb.min.players", minPlayers);
		maxPlayers = ps.getInteger(path + ".menu.nb.max.players", maxPlayers);
		filterFavorites = ps.getBoolean(path + ".menu.filter.favorites", filterFavorites);
		filterCategories = ps.getBoolean(path + ".menu.filter.categories", filterCategories);
		filterNbPlayers = ps.getBoolean(path + ".menu.filter.nbplayers", filterNbPlayers);
		leftHanded = ps.getBoolean(path + ".left.handed", leftHanded);
		// Only row 1 of diceStats is restored; the other rows keep their zeroed counts.
		for (int i = 0; i < DiceSides.SIDES[1]; i++) {
			diceStats[1][i] = ps.getLong(path + ".dice." + DiceSides.SIDES[1] + ".stats." + i, diceStats[1][i]);
		}
		diceFace[1] = ps.getInteger(path + ".dice." + DiceSides.SIDES[1] + ".face", diceFace[1]);

		cardFace = ps.getInteger(path + ".card.face", cardFace);
		cardBacks[0] = ps.getInteger(path + ".card.back.0", cardBacks[0]);
		cardBacks[1] = ps.getInteger(path + ".card.back.1", cardBacks[1]);
		cardBacks[2] = ps.getInteger(path + ".card.back.memory", cardBacks[2]);
		mahjongTile = ps.getInteger(path + ".mahjong.tile", mahjongTile);
		dominoSkin = ps.getInteger(path + ".domino.skin", dominoSkin);

		nbPlayers = ps.getInteger(path + ".nb.players", nbPlayers);

		// Human seats are cleared first, then rebuilt from keys 0 to 7; preset rows are only added
		// to or overwritten.
		defaultSeats.clear();
		for (int i = 0; i < 8; i++) {
			String key = path + ".default.seat." + i;
			try {
				// A missing key yields null, and UUID.fromString throws on null or malformed text,
				// so the catch skips that slot.
				setDefaultSeat("humans.seat", i, UUID.fromString(ps.getString(key, null)));
			}
			catch (Exception ignored) {}
		}

		for (int i = 0, n = games.getGames().games.size; i < n; i++) {
			Preset pre = games.getGames().games.get(i);

			for (int j = 0; j < 8; j++) {
				String key = path + "." + pre.name + ".default.seat." + j;
				try {
					setDefaultSeat(pre.name, j, UUID.fromString(ps.getString(key, null)));
				}
				catch (Exception ignored) {}
			}
		}
		lastPlayedGame = ps.getString(path + ".last.played.game", lastPlayedGame);
		runningGame = ps.getString(path + ".running.game", runningGame);

		// Using the current list as the default keeps it unchanged when no "unfavorites" key
		// exists.
		String prevUnfavorites = serializeUnfavorites();
		String vUnfavorites = ps.getString(path + ".unfavorites", prevUnfavorites);
		unfavorites.clear();
		// Splitting an empty string gives one empty element, which the length check drops.
		for (String ignore : vUnfavorites.split(",")) {
			if (ignore.length() > 0)
				unfavorites.add(ignore);
		}

		// Positions are merged into the map, not replacing it; an id with no matching float key is
		// skipped.
		for (String pid : ps.getString(path + ".default.position.ids", "").split(";")) {
			if (ps.contains(path + ".default.position.player." + pid))
				defaultPositions.put(pid, ps.getFloat(path + ".default.position.player." + pid));
		}

		for (int i = 0; i < cardSkins.length; i++) {
			for (int j = 0; j < cardSkins[i].length; j++) {
				String key = path + ".card.skin." + i + "." + j;
				// Absent keys leave the slot at its current value, normally -1.
				if (ps.contains(key))
					cardSkins[i][j] = ps.getInteger(key, -1);
			}
		}
	}

	public final void save(String path, Preferences ps) {
		ps.putInteger(path + ".version", version);
		ps.putBoolean(path + ".privacy.processed", privacyProcessed);
		ps.putBoolean(path + ".targeted.ads", targetedAds);
		ps.putBoolean(path + ".online.play.disabled", onlinePlayDisabled);
		ps.putBoolean(path + ".online.gaming.declined", onlineGamingDeclined);
		ps.putInteger(path + ".background", background);
		ps.putBoolean(path + ".menu.zoomed", menuZoomed);
		ps.putInteger(path + ".menu.nb.min.players", minPlayers);
		ps.putInteger(path + ".menu.nb.max.players", maxPlayers);
		ps.putBoolean(path + ".menu.filter.favorites", filterFavorites);
		ps.putBoolean(path + ".menu.filter.categories", filterCategories);
		ps.putBoolean(path + ".menu.filter.nbplayers", filterNbPlayers);
		ps.putBoolean(path + ".left.handed", leftHanded);
		for (int i = 0; i < DiceSides.SIDES[1]; i++) {
			ps.putLong(path + ".dice." + DiceSides.SIDES[1] + ".stats." + i, diceStats[1][i]);
		}
		ps.putInteger(path + ".dice." + DiceSides.SIDES[1] + ".face", diceFace[1]);
		ps.putInteger(path + ".card.face", cardFace);
		ps.putInteger(path + ".card.back.0", cardBacks[0]);
		ps.putInteger(path + ".card.back.1", cardBacks[1]);
		ps.putInteger(path + ".card.back.memory", cardBacks[2]);
		ps.putInteger(path + ".mahjong.tile", mahjongTile);
		ps.putInteger(path + ".domino.skin", dominoSkin);

		// Empty slots are removed from the store rather than written, so a cleared seat does not
		// come back on the next load.
		for (int i = 0; i < 8; i++) {
			String key = path + ".default.seat." + i;
			UUID[] pids = defaultSeats.get("humans.seat");
			if (pids == null || pids[i] == null) {
				ps.remove(key);
			}
			else {
				ps.putString(key, pids[i].toString());
			}
		}

		// Preset seat keys include the preset name, so presets missing from the session at save
		// time keep whatever keys they already had.
		for (int i = 0, n = games.getGames().games.size; i < n; i++) {
			Preset pre = games.getGames().games.get(i);
			UUID[] pids = defaultSeats.get(pre.name);
			for (int j = 0; j < 8; j++) {
				String key = path + "." + pre.name + ".default.seat." + j;
				if (pids == null || pids[j] == null) {
					ps.remove(key);
				}
				else {
					ps.putString(key, pids[j].toString());
				}
			}
		}
		ps.putInteger(path + ".nb.players", nbPlayers);
		if (lastPlayedGame == null) {
			ps.remove(path + ".last.played.game");
		}
		else {
			ps.putString(path + ".last.played.game", lastPlayedGame);
		}
		if (runningGame == null) {
			ps.remove(path + ".running.game");
		}
		else {
			ps.putString(path + ".running.game", runningGame);
		}

		String vUnfavorites = serializeUnfavorites();
		ps.putString(path + ".unfavorites", vUnfavorites);
		StringBuilder dpvs = new StringBuilder();
		for (ObjectFloatMap.Entry<String> e : defaultPositions.entries()) {
			if (dpvs.length() != 0) dpvs.append(";");
			dpvs.append((String)e.key);
			ps.putFloat(path + ".default.position.player." + (String)e.key, e.value);
		}
		ps.putString(path + ".default.position.ids", dpvs.toString());

		for (int i = 0; i < cardSkins.length; i++) {
			for (int j = 0; j < cardSkins[i].length; j++) {
				String key = path + ".card.skin." + i + "." + j;
				// Unset skins are removed so that getCardSkin recomputes their defaults after the
				// next load.
				if (cardSkins[i][j] == -1) {
					if (ps.contains(key))
						ps.remove(key);
				}
				else {
					ps.putInteger(key, cardSkins[i][j]);
				}
			}
		}
	}

	/**
	 * Joins entries with commas; an entry containing a comma would be split into separate entries
	 * by load.
	 */
	private String serializeUnfavorites() {
		StringBuilder sb = new StringBuilder();
		for (String un : unfavorites) {
			if (sb.length() != 0) sb.append(",");
			sb.append(un);
		}
		return sb.toString();
	}

	public final boolean isOnlinePlayDisabled() {
		return onlinePlayDisabled;
	}

	public final void enableOnlinePlay() {
		onlinePlayDisabled = false;
	}

	public final boolean isCategoryEnabled(String category) {
		return ! unfavorites.contains(category, false);
	}

	/**
	 * Removing first keeps at most one copy of the category when it is disabled repeatedly.
	 */
	public final void setCategoryEnabled(String category, boolean enabled) {
		unfavorites.removeValue(category, false);
		if (! enabled)
			unfavorites.add(category);
	}

	/**
	 * Raises the maximum when needed so min never exceeds max; with min 1 and max 6,
	 * setMinPlayers(8) leaves both at 8.
	 */
	public final void setMinPlayers(int m) {
		this.minPlayers = m;
		if (this.minPlayers > this.maxPlayers)
			this.maxPlayers = this.minPlayers;
	}

	/**
	 * Lowers the minimum when needed, the mirror of setMinPlayers.
	 */
	public final void setMaxPlayers(int m) {
		this.maxPlayers = m;
		if (this.minPlayers > this.maxPlayers)
			this.minPlayers = this.maxPlayers;
	}

	public final int getNbPlayers() {
		return nbPlayers;
	}

	public final void setNbPlayers(int nbPlayers) {
		this.nbPlayers = nbPlayers;
	}

	public final void markMigrated() {
		freshInstall = false;
		version = 13;
	}

	/**
	 * Fills an unset slot with a default and caches it in cardSkins, except rows 1 to 3, which
	 * return 0 without storing it.
	 */
	public final int getCardSkin(int t, int face) {
		int skin = cardSkins[t][face];
		if (skin == -1) {
			if (face == 3) skin = 1;
			else if (face == 4) skin = 2;
			else if (t == 0) {
				float factorX = com.badlogic.gdx.Gdx.graphics.getWidth() / com.badlogic.gdx.Gdx.graphics.getPpiX();
				float factorY = com.badlogic.gdx.Gdx.graphics.getHeight() / com.badlogic.gdx.Gdx.graphics.getPpiY();
				// Diagonal in inches from pixel size over density; 1080x1920 at 400 ppi gives 2.7
				// and 4.8, about 5.5 inches, so faces 1 and 2 get skin 8.
				float screenSize = (float) Math.sqrt(factorX * factorX + factorY * factorY);
				com.badlogic.gdx.Gdx.app.debug("Settings", "Detected screen size : " + screenSize + " inches");
				if (screenSize <= 6 && (face == 1 || face == 2))
					skin = 8;
				else
					skin = 6;
			}
			else if (t == 3)
				return 0;
			else if (t == 1)
				return 0;
			else if (t == 2)
				return 0;
			cardSkins[t][face] = skin;
		}
		return skin;
	}

	/**
	 * Sums row 1 only, the same row that diceListener updates.
	 */
	public final long getDiceRollCount() {
		int sum = 0;
		int die = 1;
		for (int i = 0; i < DiceSides.SIDES[die]; i++)
			sum += diceStats[die][i];
		return sum;
	}

	/**
	 * side is 1-based; a zero total returns 0 rather than dividing by zero.
	 */
	public final float getDiceRatio(int side) {
		int die = 1;
		long count = getDiceRollCount();
		if (count == 0)
			return 0;
		return (float)diceStats[die][side - 1] / count;
	}

	/**
	 * AI profiles are stored only under a preset, and their slot in the shared human row is
	 * cleared so it no longer takes priority; with no preset an AI is not stored at all. Human
	 * profiles always go in the shared row.
	 */
	public final void setPlayerSeat(Preset<?> preset, int playerIndex, PlayerProfile teamPlayerProfile) {
		boolean ignore = false;
		if (preset == null) {
			if(teamPlayerProfile.isAi())
				ignore = true;
		}
		else if (teamPlayerProfile.isAi()) {
			//Save as default for this preset
			setDefaultSeat("humans.seat", playerIndex, null);
			setDefaultSeat(preset.name, playerIndex, teamPlayerProfile.getEffectiveId());
			ignore = true;
		}
		if (! ignore) {
			setDefaultSeat("humans.seat", playerIndex, teamPlayerProfile.getEffectiveId());
		}
	}

	/**
	 * A null id clears the slot and drops the whole row once all eight slots are empty;
	 * playerIndex must be 0 to 7.
	 */
	private void setDefaultSeat(String name, int playerIndex, UUID profileId) {
		if (profileId == null) {
			UUID[] ids = defaultSeats.get(name);
			if (ids != null) {
				ids[playerIndex] = null;

				boolean allEmpty = true;
				for (int i = 0; i < 8 && allEmpty; i++)
					allEmpty &= ids[i] == null;
				if (allEmpty)
					defaultSeats.remove(name);
			}
		}
		else {
			UUID[] ids = defaultSeats.get(name);
			if (ids == null) {
				ids = (new UUID[8]);
				defaultSeats.put(name, ids);
			}
			ids[playerIndex] = profileId;
		}
	}

	/**
	 * The shared human row wins; the preset's row is consulted only when that slot is empty.
	 */
	public final UUID getDefaultSeat(Preset<?> preset, int playerIndex) {
		UUID[] ids = defaultSeats.get("humans.seat");
		if (ids != null && ids[playerIndex] != null)
			return ids[playerIndex];
		if (preset != null) {
			ids = defaultSeats.get(preset.name);
			if (ids != null && ids[playerIndex] != null)
				return ids[playerIndex];
		}
		return null;
	}

	public final float getDefaultPosition(UUID playerId, float defaultValue) {
		// Returns defaultValue when no position was stored for this player.
		return defaultPositions.get(playerId.toString(), defaultValue);
	}
}
