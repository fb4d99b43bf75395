/*
 * Holds one game preset's fixed settings, its leaderboards, achievements and profiles, and a list
 * of configurable options, and builds GameSetup runs from them. Options are registered through the
 * add methods, each of which seeds its default into the preset's preferences, created on first
 * use. createRun writes plain defaults into a run, while createPrefRun copies saved preset values
 * first and then applyRun resets any missing or invalid ones; createRunOfSize, firstRun and
 * copyRun all end in createPrefRun. loadPrefs imports keys under "name.prefs." from another
 * Preferences store.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Array;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.util.achievements.Achievement;
import org.welvidex.leaderboard.Leaderboard;

/**
 * <p>
 * Preset ties one game into existence. It declares leaderboards, achievements and profiles.
 * It declares options that are user configurable.
 * </p>
 */
public class Preset<V extends Preset<V>> {
	final PlayerRegistry owner;
	public final int index;

	/**
	 * Allowed player counts for this preset
	 */
	public final int[] values;
	public final int defaultValue;

	public final Array<Achievement> markers;
	public final Array<PlayerProfile> sheets;
	public final Array<Leaderboard> tiles;
	public final String name;
	public final int hash;
	public final int min;
	public final int max;
	public final int step;
	public final int level;
	public final Array<Option> options;

	public boolean changed;
	public boolean enabled;
	public boolean visible;
	public boolean active;

	public Object data;

	// Game manager of this preset
	final GameHistory<V> manager;

	MapPreferences prefs; // Shared preset preferences, created on demand

	public Preset(final PlayerRegistry owner, final String name,
				  final int primaryColor, final int secondaryColor,
				  final int min, final int max, final int level, final int index, final int... vv) {

		tiles = new Array<Leaderboard>(Leaderboard.class);
		markers = new Array<Achievement>(Achievement.class);
		sheets = new Array<PlayerProfile>(PlayerProfile.class);
		options = new Array<Option>();

		// Calculate hash
		int h = 0;
		// Same polynomial as String.hashCode, so long names wrap around on int overflow and can
		// turn negative.
		for (final char c : name.toCharArray()) {
			h = h * 31 + c;
		}
		// keep hash non-negative
		if (h <= 0) {
			h++;
			h &= 0x7fffffff;
		}
		hash = h;

		this.owner = owner;
		this.index = index;
		this.min = min;
		this.max = max;
		// step is taken from the secondaryColor argument and defaultValue from primaryColor, as
		// passed by the caller.
		this.step = secondaryColor;
		this.level = level;
		this.name = name;

		this.values = vv;
		this.defaultValue = primaryColor;

		changed = false;
		enabled = true;
		visible = true;
		active = true;

		// A preset whose only allowed player count is 1 stays visible but is disabled.
		if (values.length == 1 && values[0] == 1) {
			visible = true;
			enabled = false;
		}

		data = null;

		// The history gets a fixed player count only when exactly one count is allowed, otherwise
		// -1; the cast to V assumes this object is an instance of V.
		this.manager = new GameHistory<V>(values.length == 1 ? values[0] : -1, (V) this);
	}

	private void addOption(final Option o) {
		options.add(o);
		// Goes through getPrefs, so registering the first option creates the shared preferences,
		// and a value already stored there is kept if still valid.
		o.setDefaultIfMissing(getPrefs());
	}

	/**
	 * @return null if not found
	 */
	public final Option findOption(final String name) {
		for (final Option o : options) {
			if (o.key.equals(name)) {
				return o;
			}
		}
		return null;
	}

	public final void addBool(final String s, final boolean def) {
		addOption(new BoolOption(s, def));
	}

	public final void addSet(final String s, final int... set) {
		addOption(new IntSetOption(s, set));
	}

	public final void addRange(final String s, final int range_start, final int range_end) {
		// The default value is the lower end of the range.
		addOption(new IntRangeOption(s, range_start, range_end, range_start));
	}

	public final void addLimit(final String s, final int def) {
		// Limits accept 1 to 1000000, so size() for such an option is 1000000.
		addOption(new IntRangeOption(s, 1, 1000000, def));
	}

	public final void applyRun(final GameSetup<V> run) {
		for (final Option o : options) {
			o.setDefaultIfMissing(run.options);
		}
	}

	public final GameSetup<V> createRun(Array<PlayerProfile> players) {
		final GameSetup<V> run = new GameSetup<V>((V) this, players);
		for (final Option o : options) {
			o.setDefault(run.options);
		}
		return run;
	}

	public final GameSetup<V> createPrefRun(Array<PlayerProfile> players) {
 		final GameSetup<V> run = new GameSetup<V>((V) this, players);
		// Without preset preferences nothing is copied and every option falls back to its default
		// in applyRun.
		if (prefs != null) {
			for (final Option o : options) {
				o.copyValue(getPrefs(), run.options);
			}
		}
		// Runs after the copy so that stored values outside an option's range or set are replaced
		// by defaults.
		applyRun(run);
		return run;
	}

	public final GameHistory<V> getManager() {
		return manager;
	}

	public final Preferences getPrefs() {
 		if (prefs == null) prefs = new MapPreferences();
		return prefs;
	}

	public final int getPrefIndex(final String key) {
		return getPrefs().getInteger(key);
	}

	public final int getPrefValue(final String key, final int defaultValue) {
		return getPrefs().getInteger(key, defaultValue);
	}

	public final void putPrefValue(final String key, final int value) {
		getPrefs().putInteger(key, value);
	}

	public final GameSetup<V> firstRun() {
		// Uses the first allowed player count, so values must hold at least one entry here.
		return createRunOfSize(values[0]);
	}

	public final GameSetup<V> createRunOfSize(final int size) {
		final PlayerProfile pp = owner.findProfile(PlayerRegistry.GUEST_ID);
		Array<PlayerProfile> players = new Array<>();
		for (int i = 0; i < size; i++) {
			// Each seat gets its own copy of the guest profile.
			players.add(pp.copy());
		}
		return createPrefRun(players);
	}

	public final GameSetup<V> copyRun(final GameSetup<V> o) {
		// The new run has as many seats as o but filled with guest copies, not o's players.
		GameSetup<V> g = createRunOfSize(o.players.size);
		// Overwrites the preference-based values with o's option map, then applyRun resets any
		// that are invalid for this preset.
		g.options.put(o.options.get());
		applyRun(g);
		return g;
	}

	/**
	 * Attaches additional data to this preset.
	 */
	public final Preset<V> setData(final Object c) {
		this.data = (Object) c;
		return this;
	}

	public final void loadPrefs(final Preferences prefs) {
		final String prefix = name + ".prefs.";
		// Imports once on the first key with the prefix, since importWithPrefix receives the whole
		// store and the prefix.
		for (final String k : prefs.get().keySet()) {
			if (k.startsWith(prefix)) {
				if (this.prefs == null) this.prefs = new MapPreferences();
				this.prefs.importWithPrefix(prefix,prefs);
				break;
			}
		}
	}

	protected final Preset<V> addTile(final Leaderboard t) {
		tiles.add(t);
		return this;
	}

	protected final Preset<V> addMarker(final Achievement m) {
		markers.add(m);
		return this;
	}

	protected final Preset<V> addSheet(final PlayerProfile sh) {
		sheets.add(sh);
		return this;
	}

	public final boolean hasSheets() {
		return sheets.size > 0;
	}

	public final int maxValue() {
		// With an empty values array this returns Integer.MIN_VALUE+1.
		int max = Integer.MIN_VALUE+1;
		for (int i = 0; i < values.length; i++) {
			if (values[i] > max) max = values[i];
		}
		return max;
	}

	public final int minValue() {
		// With an empty values array this returns Integer.MAX_VALUE.
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < values.length; i++) {
			if (values[i] < min) min = values[i];
		}
		return min;
	}

	public BitIndexedResource createHelper(final int offset,
											final Match<V> match, final int seat) {
		return null;
	}

	public abstract static class Option {
		public final String key;

		public Option(final String key) {
			this.key = key;
		}

		/**
		 * Writes the index-th choice of this option into the preset's shared preferences, creating
		 * them if needed.
		 */
		public final void setIndexed(Preset<?> p, int index) {
			setValueAt(p.getPrefs(), index);
		}

		public abstract int size();

		public abstract void setDefaultIfMissing(final Preferences prefs);

		public abstract void setDefault(final Preferences prefs);

		public abstract void setValueAt(final Preferences prefs, final int index);

		public abstract void copyValue(final Preferences in, final Preferences out);
	}

	public static final class BoolOption extends Option {
		public final boolean defaultValue;

		public BoolOption(final String key, final boolean defaultValue) {
			super(key);
			this.defaultValue = defaultValue;
		}

		@Override
		public final void setDefaultIfMissing(final Preferences prefs) {
			if (!prefs.contains(key)) {
				setDefault(prefs);
			}
		}

		@Override
		public final void setDefault(final Preferences prefs) {
			prefs.putBoolean(key, defaultValue);
		}

		@Override
		public final void copyValue(final Preferences in, final Preferences out) {
			out.putBoolean(key, in.getBoolean(key, defaultValue));
		}

		@Override
		public final void setValueAt(final Preferences prefs, final int index) {
			// Only index 1 means true; every other index stores false.
			prefs.putBoolean(key, index == 1);
		}

		@Override
		public final int size() {
			return 2;
		}
	}

	public static final class IntRangeOption extends Option {
		public final int min;
		public final int max;
		public final int defaultValue;

		public IntRangeOption(final String key, final int min, final int max, final int defaultValue) {
			super(key);
			this.min = min;
			this.max = max;
			this.defaultValue = defaultValue;
		}

		@Override
		public final void setDefaultIfMissing(final Preferences prefs) {
			// A stored value is kept only if it lies within min..max inclusive; otherwise, or when
			// absent, the default is written.
			if (prefs.contains(key)) {
				final int v = prefs.getInteger(key);
				if (min <= v && v <= max)
					return;
			}
			setDefault(prefs);
		}

		@Override
		public final void setDefault(final Preferences prefs) {
			prefs.putInteger(key, defaultValue);
		}

		@Override
		public final void copyValue(final Preferences in, final Preferences out) {
			out.putInteger(key, in.getInteger(key, defaultValue));
		}

		@Override
		public final int size() {
			// Counts both ends: a range 2..5 has 4 choices.
			return max - min + 1;
		}

		@Override
		public final void setValueAt(final Preferences prefs, final int index) {
			// Index 0 is min, so for 2..5 index 3 stores 5; no bounds check is made here.
			prefs.putInteger(key, min + index);
		}
	}

	public static final class IntSetOption extends Option {
		public final int[] values;

		public IntSetOption(final String key, final int[] values) {
			super(key);
			this.values = values;
		}

		@Override
		public final void setDefaultIfMissing(final Preferences prefs) {
			// A stored value is kept only if it equals one of the set's entries; otherwise
			// values[0] is written.
			if (prefs.contains(key)) {
				final int v = prefs.getInteger(key);
				for (int i = 0; i < values.length; i++) {
					if (values[i] == v) return;
				}
			}
			setDefault(prefs);
		}

		@Override
		public final void setDefault(final Preferences prefs) {
			// The first entry of the set is the default, both here and in copyValue.
			prefs.putInteger(key, values[0]);
		}

		@Override
		public final void copyValue(final Preferences in, final Preferences out) {
			out.putInteger(key, in.getInteger(key, values[0]));
		}

		@Override
		public final int size() {
			return values.length;
		}

		@Override
		public final void setValueAt(final Preferences prefs, final int index) {
			// Index picks the set entry by position, matching size() = values.length.
			prefs.putInteger(key, values[index]);
		}
	}
}
