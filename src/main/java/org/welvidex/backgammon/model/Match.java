package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import java.util.Locale;

/**
 * Base match state and timeline used by the game engine and UI controllers.
 *
 */
public abstract class Match<V extends Preset<V>> implements Disposable {

	/**
	 * Receives high-level match lifecycle notifications.
	 */
	public interface Listener {
		/** Called when the match state changes. */
		void onStateChanged();

		/** Called when the match has a result and finishes. */
		void onFinish();
	}

	/**
	 * Default no-op match listener.
	 */
	public static class NullListener implements Listener {
		@Override
		public void onStateChanged() {
		}

		@Override
		public void onFinish() {
		}
	}

	protected final SnapshotArray<Listener> listeners = new SnapshotArray<>(Listener.class);
	private int pauseDepth = 0;
	/**
	 * Starts dirty so the first getHistory runs update.
	 */
	private boolean dirty = true; // Flush on first event.

	/**
	 * Game configuration for this match.
	 */
	public final GameSetup<V> config;

	/**
	 * Runtime modules enabled for this variant.
	 */
	protected final GameModule[] modules;

	private final int fullMask;

	/**
	 * Elapsed match time in seconds.
	 */
	public float time;

	/**
	 * Bit mask of the active players.
	 */
	private int activeMask;

	/** -1 during the game, otherwise a bit mask of the winners. */
	private int result;

	/**
	 * Step counter; bit 0x100000 marks that the match has ended.
	 */
	private int stateFlags;

	/**
	 * Pending match instructions, call {@link #getHistory()} to rebuild them when dirty.
	 */
	protected final IntArray history;

	/**
	 * @param config game configuration of the match.
	 * @param modules runtime modules enabled for the match.
	 */
	protected Match(GameSetup<V> config, GameModule... modules) {
		this.config = config;
		this.modules = modules;
		// For example, 3 players give 0b111.
		this.fullMask = (1 << config.players.size) - 1;
		this.activeMask = 0b001;
		this.result = -1;
		this.stateFlags = 0;
		this.history = new IntArray();
	}

	/** Disposes disposable runtime modules used by the match. */
	@Override
	public void dispose() {
		for (GameModule m : modules) {
			if (m instanceof Disposable)
				((Disposable) m).dispose();
		}
	}

	/**
	 * Returns the first runtime module matching the requested type.
	 */
	@SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
	protected final <T extends GameModule> T getModule(Class<T> clazz) {
		for (GameModule m : modules) {
			if (ClassReflection.isInstance(clazz, m))
				return (T)m;
		}
		return null;
	}

	/**
	 * Returns the match configuration.
	 */
	public final GameSetup<V> getConfig() {
		return config;
	}

	/** Returns the rule module if this match variant uses one. */
	public final SlotGroup getRules() {
		return getModule(SlotGroup.class);
	}

	/** Returns a bit mask of the winning players, or -1 while the match is not finished. */
	public int getResult() {
		return result;
	}

	/**
	 * @return The current active player as a bit mask
	 */
	public int getActiveMask() {
		return activeMask;
	}

	/**
	 * Advances the active-player mask to the next player.
	 */
	public void rotateMask() {
		// A bit shifted past the last player wraps to player 0. With 3 players, 0b100 becomes
		// 0b001.
		int o = activeMask<<1;
		activeMask = (o&fullMask) | ((o>>config.players.size) & 1);
	}

	/**
	 * Sets the active-player mask directly.
	 */
	public void setActiveMask(int activeMask) {
		this.activeMask = activeMask;
	}

	/**
	 * Checks if is active.
	 *
	 * @param pid the pid
	 * @return true, if is active
	 */
	public final boolean isActive(int pid) {
		return ((1 << pid) & getActiveMask()) != 0;
	}

	/**
	 * Returns whether the match has reached a result.
	 */
	public boolean isFinished() {
		return getResult() != -1;
	}

	/**
	 * Pauses module updates and logic progression.
	 */
	public final void pause() {
		// Calls nest: only the first pause disables modules, and only the matching last resume
		// enables them.
		pauseDepth++;
		if (pauseDepth == 1) {
			for (GameModule m : modules) {
				m.setEnabled(false);
			}
		}
	}

	/**
	 * Resumes module updates and logic progression after {@link #pause()}.
	 */
	public final void resume() {
		pauseDepth--;
		if (pauseDepth == 0) {
			for (GameModule m : modules) {
				m.setEnabled(true);
			}
		}
	}

	/**
	 * Returns whether updates and logic are currently paused.
	 */
	public final boolean isPaused() {
		return pauseDepth > 0;
	}

	public final float getTime() {
		return time;
	}

	/**
	 * Adds elapsed time when the match is still in progress.
	 *
	 * @param dt Delta time in seconds.
	 */
	public void advance(float dt) {
		if (! isFinished())
			time += dt/1.0f;
	}

	/**
	 * Flushes pending history and returns the upcoming instructions.
	 */
	public IntArray getHistory() {
		flush();
		return history;
	}

	/**
	 * Appends an instruction to the future history timeline.
	 */
	public final int record(int t) {
		history.add(t);
		return t;
	}

	/**
	 * Marks the history cache dirty so it will be rebuilt on next flush.
	 */
	public final void setDirty( boolean notifyNow ) {
		dirty = true;
		if(notifyNow)
			notifyStart();
	}

	/**
	 * Rebuilds the future instruction timeline until it is no longer dirty.
	 */
	protected final void flush() {
		// update may mark the history dirty again, which rebuilds it from empty. A finished match
		// leaves it empty.
		while (dirty) {
			dirty = false;
			history.clear();
			if (isFinished())
				return;
			update();
		}
	}

	/**
	 * Returns whether instructions are pending.
	 */
	public boolean hasPending() {
		return getHistory().size > 0;
	}

	public final boolean containsPending(int id) {
		return getHistory().contains(id);
	}

	public final boolean anyMatch(BitFieldView groups) {
		final IntArray h = getHistory();
		final int n = h.size;
		for (int i = 0; i < n; i++) {
			if (groups.hasValue(h.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * Advances the match state by one logical event.
	 */
	public void step(int index) {
		flush();
		stateFlags++;
	}

	public void stepTwice() {
		stateFlags += 2;
	}

	/**
	 * Formats a logical state value for debug and error messages.
	 */
	public String formatState(int i) {
		return String.format(Locale.ENGLISH, "%08x", i);
	}

	/**
	 * Adds a listener to this match.
	 */
	public final void addListener(Listener e) {
		listeners.add(e);
	}

	/**
	 * Removes a listener from this match.
	 */
	public final void removeListener(Listener e) {
		listeners.removeValue(e, true);
	}

	/**
	 * Returns the step counter without the ended bit.
	 */
	public int getFlags() {
		// Clears only the ended bit, 0x100000.
		return stateFlags & 0xFFEFFFFF;
	}

	public static boolean sameState(int[] a, int[] b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		int l = a.length;
		if (b.length != l)
			return false;
		// Slots 0 (time) and 1 (step counter) are not compared.
		for (int i = 2; i < l; i++) {
			final int fi = a[i];
			if (fi != b[i])
				return false;
		}
		return true;
	}

	public static void clearFlags(int[] dat) { dat[1] = 0; }

	/**
	 * Persist the match state.
	 * @param dat The array in which the state is serialized. A new array is created if it is null or of incorrect length.
	 */
	public int[] saveState(int[] dat) {
		// Layout: [0] time in ms, [1] stateFlags, [2] activeMask in the low 8 bits with the result
		// above it, then each module's block in module order.
		int o = 3;
		for (GameModule m : modules) {
			o += m.getStateSize();
		}

		if (dat != null && dat.length != o)
			dat = null;
		dat = (dat == null) ? new int[o] : dat;

		o = 0;
		dat[o] = (int)(time*1000); o++;
        dat[o] = stateFlags; o++;
		// The result -1 with mask 0b10 packs to 0xFFFFFF02. The arithmetic shift in loadState
		// turns it back into -1.
		dat[o] = (activeMask&0xFF) | ((result<<8)&0xFFFFFF00); o++;
		for (GameModule m : modules) {
			m.saveState(dat, o);
			o += m.getStateSize();
		}
		return dat;
	}

	/**
	 * Loads match state data produced by {@link #saveState(int[])}.
	 * @param state The array to unserialize
	 * @param forceDirty if yes state load will call {@link #setDirty} to force a rebuild of history.
	 * @param finish Allow for the match to call its end routine if it was waiting for result to be updated.
	 */
	public void loadState(int[] state, boolean useNoTime, boolean forceDirty, boolean finish) {
		final boolean tmp = isFinished();
		int o = 0;
		if (!useNoTime)
			time = (state[o]/1000.0f); o++;
        stateFlags = state[o]; o++;
		activeMask = state[o]&0xFF;
		result = (state[o]&0xFFFFFF00)>>8; o++;
		for (GameModule m : modules) {
			m.loadState(state, o);
			o += m.getStateSize();
		}
		if (!isPaused()) {
			// tmp was taken before loading, so the end routine runs only when this load moves the
			// match from unfinished to finished.
			if (finish && !tmp && isFinished()) {
				endWithResult(result);
			}
			else if (forceDirty) {
				setDirty(true);
			} else {
				setDirty(false);
			}
		}
		else {
			setDirty(false);
		}
	}

	/**
	 * Ends this match with result 0.
	 */
	public final void reset() {
		endWithResult(0);
	}

	/** Ends the match with the given result: clears the active mask and the pending history,
	 * notifies listeners and the game manager unless paused, and marks the match as ended. */
	public final void endWithResult(int res) {
		activeMask = 0;
		result = res;
		history.clear();
		if (!isPaused()) {
			notifyStart();
			// Runs only while the ended bit is unset, so it happens once per match. It also needs
			// defaultValue above 0 and at least that many steps.
			if (config.game.manager != null && ((stateFlags&0x100000) == 0) && config.game.defaultValue > 0 && getFlags() >= config.game.defaultValue)
				config.game.manager.commit(this);
			// The snapshot lets a listener remove itself from inside onFinish.
			final Listener[] items = listeners.begin();
			for (int i = 0, n = listeners.size; i < n; i++)
				items[i].onFinish();
			listeners.end();
		}
		// Set even while paused, after listeners have run.
		stateFlags |= (0x100000);
	}

	// Notifies listeners of a state change unless paused
	public final void notifyStart() {
		if (!isPaused()) {
			final Listener[] items = listeners.begin();
			for (int i = 0, n = listeners.size; i < n; i++)
				items[i].onStateChanged();
			listeners.end();
		}
	}

	/**
	 * Hook run by {@link UndoHistory} after an undo or redo has loaded a state. Does nothing here.
	 */
	public void onStart2() {
	}

	public abstract Action<V, ? extends Match<V>> createController();
	protected abstract void update();
}
