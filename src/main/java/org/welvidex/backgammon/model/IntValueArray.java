/*
 * Holds a fixed-size block of ints as one game module's state and tells registered listeners which
 * index changed. Every mutator writes into the array, then calls notifyListeners with the changed
 * index. saveState and loadState copy exactly getStateSize() ints to or from a shared state array
 * at an offset. A 64-bit value is stored across two neighbouring slots, high word first.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.Array;

public class IntValueArray implements GameModule {
	/**
	 * Public and writable, so writing here directly skips every listener.
	 */
	public final int[] values;

	private Array<ValueListener> listeners = new Array<>();
	/**
	 * When false, values still change but notifyListeners sends nothing.
	 */
	private boolean listenersEnabled = true;

	public interface ValueListener {
		void onValueChanged(int index);
	}

	public IntValueArray(int size) {
		values = new int[size];
	}

	/**  Enable or disable events */
	@Override
	public final void setEnabled(boolean enable) {
		listenersEnabled = enable;
	}

	/** Register a new {@link ValueListener} listener */
	public final void addListener(ValueListener listener) {
		this.listeners.add(listener);
	}

	/** Removes a {@link ValueListener} listener */
	public final void removeListener(ValueListener listener) {
		this.listeners.removeValue(listener, true);
	}

	@Override
	public final int getStateSize() {
		return values.length;
	}

	@Override
	public final void saveState(int[] currentState, int offset) {
		System.arraycopy(values, 0, currentState, offset, values.length);
	}

	@Override
	public final void loadState(int[] currentState, int offset) {
		System.arraycopy(currentState, offset, values, 0, values.length);
		// The whole array was replaced, so -1 is sent instead of a real index and listeners must
		// accept it.
		notifyListeners(-1);
	}

	public final void resetAll() {
		// Goes through setValue, so only entries that were not already 0 raise an event.
		for(int i = 0; i < values.length; i++) setValue(i, 0);
	}

	public final void setValue(int index, int value) {
		// Writing a value equal to the current one is a no-op and sends no event.
		if(values[index] != value) {
			values[index] = value;
			notifyListeners(index);
		}
	}

	public final int incrementValue(int index) {
		values[index]++;
		notifyListeners(index);
		return values[index];
	}

	public final void decrementValue(int index) {
		values[index]--;
		notifyListeners(index);
	}

	public final void addToValue(int index, int value) {
		// A zero delta cannot change the value, so it returns without an event.
		if(value == 0) return;
		values[index] += value;
		notifyListeners(index);
	}

	public final int getValue(int index) {
		return values[index];
	}

	public final long getLongValue(int index) {
		// The mask stops the low word's sign from spreading; with values 1 and -1 the result is
		// 0x1FFFFFFFF, while without the mask it would be -1.
		return ((long) values[index] << 32) | (((long) values[index + 1]) & 0xFFFFFFFFL);
	}

	public final void setLongValue(int index, long value) {
		// The high 32 bits go to index and the low 32 bits to index + 1, and both indices are
		// notified even if unchanged.
		values[index] = (int) (value >> 32);
		values[index + 1] = (int) value;
		notifyListeners(index);
		notifyListeners(index + 1);
	}

	public final void notifyListeners(int index) {
		if(listenersEnabled) {
			for(int i = 0, cnt = listeners.size; i < cnt; i++)
				listeners.get(i).onValueChanged(index);
		}
	}

}
