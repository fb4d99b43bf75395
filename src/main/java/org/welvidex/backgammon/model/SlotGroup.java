/*
 * Keeps a fixed array of VisibilityMask slots and packs them into a shared int state array, two
 * ints per slot at offsets 0, 2, 4 and so on, with each slot writing and reading its own pair.
 * While notifying is on, setSlot, addToSlot and every loadState call each SlotListener with the
 * changed slot index; setEnabled turns this off. The other methods check values against each
 * slot's kind, find a Leaderboard child shared by all slots, or mark the slots holding the best
 * value.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.Array;
import org.welvidex.leaderboard.Leaderboard;

/**
 * A fixed group of slots whose states are saved and loaded together.
 * 
 * Each slot uses two ints of the saved state. Listeners are notified when a slot changes,
 * unless notifications are disabled.
 */
public class SlotGroup implements GameModule {

	private boolean notifying;
	private Array<SlotListener> listeners;
	private final VisibilityMask[] slots;
	
	/**
	 * Each slot gets its own VisibilityMask built from the shared argument; the varargs
	 * constructor instead keeps the given array itself.
	 */
	public SlotGroup(int slotCount, Leaderboard.ScoreFormat commonStrategy) {
		notifying = true;
		listeners = new Array<SlotListener>();
		this.slots = new VisibilityMask[slotCount];
		for (int i=0; i<slotCount; i++) {
			this.slots[i] = new VisibilityMask(commonStrategy);
		}
	}
	
	public SlotGroup(int slotCount, Leaderboard commonStrategy) {
		notifying = true;
		listeners = new Array<SlotListener>();
		this.slots = new VisibilityMask[slotCount];
		for (int i=0; i<slotCount; i++) {
			this.slots[i] = new VisibilityMask(commonStrategy);
		}
	}
	
	public SlotGroup(VisibilityMask... settings) {
		notifying = true;
		listeners = new Array<SlotListener>();
		this.slots = settings;
	}
	
	/**
	 * Always two ints per slot, so three slots give 6, matching the offset steps in saveState and
	 * loadState.
	 */
	@Override
	public final int getStateSize() {
		int size = 0;
		for (VisibilityMask so : slots)
			size += 2;
		return size;
	}

	@Override
	public final void saveState(int[] refs, int offset) {
		for (VisibilityMask so : slots) {
			so.saveState(refs, offset);
			offset += 2;
		}
	}
	
	@Override
	public final void loadState(int[] refs, int offset) {
		for (VisibilityMask so : slots) {
			so.loadState(refs, offset);
			offset += 2;
		}
		// Every slot is reported to every listener after a load, even if unchanged; for example,
		// three slots and two listeners give six calls.
		if (notifying) {
			/* Force a UI update */
			for (int iSlot=0; iSlot<slots.length; iSlot++) {
				for (int i = 0, len = listeners.size; i < len; i++) {
					final SlotListener l = listeners.get(i);
					l.onSlotChanged(iSlot);
				}
			}
		}
	}

	@Override
	public final void setEnabled(boolean enabled) {
		this.notifying = enabled;
	}

	public final void addListener(SlotListener l) {
		listeners.add(l);
	}
	
	public final void removeListener(SlotListener l) {
		listeners.removeValue(l, true);
	}

	public final int getSlotCount() {
		return slots.length;
	}

	public final VisibilityMask getSlot(int iSlot) {
		return slots[iSlot];
	}
	
	public final int getSlotValue(int iSlot) {
		return slots[iSlot].value;
	}

	public final void setSlot(int iSlot, int slot, boolean cached) {
		// Skips both the update and the notification when the value and the allSet flag already
		// match. addToSlot has no such check and notifies even when toAdd is 0.
		if (slots[iSlot].value == slot && cached == slots[iSlot].allSet())
			return;
		slots[iSlot].setState(slot, cached);
		if (notifying) {
			for (int i = 0, len = listeners.size; i < len; i++) {
				final SlotListener l = listeners.get(i);
				l.onSlotChanged(iSlot);
			}
		}
	}

	public final int addToSlot(int iSlot, int toAdd, boolean cached) {
		final VisibilityMask slot = slots[iSlot];
		final int newValue = slot.value+toAdd;
		slot.setState(newValue, cached);
		if (notifying) {
			for (int i = 0, len = listeners.size; i < len; i++) {
				final SlotListener l = listeners.get(i);
				l.onSlotChanged(iSlot);
			}
		}
		return newValue;
	}

	/**
	 * Keeps the value and sets the cached flag without notifying listeners.
	 */
	public final void lockSlot(int iSlot) {
		final VisibilityMask slot = slots[iSlot];
		slot.setState(slot.value, true);
	}

	public final boolean isSlotAllowed(int iSlot) {
		final VisibilityMask slot = slots[iSlot];
		return slot.kind.isInRange(slot.value);
	}

	public final String getSlotLabel(int iSlot) {
		final VisibilityMask slot = slots[iSlot];
		return slot.kind.format(slot.value);
	}

	/**
	 * Returns the first child of slot 0, in slot 0's order, that appears by reference among the
	 * children of every other slot, or null if there is none. Slot 0 must exist.
	 */
	public final Leaderboard findCommonOption() {
		final Leaderboard[] firstOptions = slots[0].getChildren();
		for (int first = 0; first < firstOptions.length; first++) {
			final Leaderboard o = firstOptions[first];
			boolean found = true;
			nextslot: for (int iSlot=1, len=slots.length; iSlot<len; iSlot++) {
				final Leaderboard[] mask = slots[iSlot].getChildren();
				for (int io=0, len2=mask.length; io<len2; io++)
					if (mask[io] == o)
						continue nextslot;
				found = false;
				break;
			}
			if (found)
				return o;
		}
		return null;
	}

	/**
	 * Returns a bit mask of the slots, among those whose allSet is true, that hold the highest or
	 * lowest value; ties set several bits. Example: 5, 7, 7, all set, with selectHighest gives
	 * 0b110 = 6. When no slot is set the result is 0.
	 */
	public final int findBestSlot(boolean selectHighest) {
		int value = selectHighest ? Integer.MIN_VALUE+1 : Integer.MAX_VALUE;
		int selection = 0;
		for (int iSlot=0, len=slots.length; iSlot<len; iSlot++) {
			if (!slots[iSlot].allSet())
				continue;
			final int v = slots[iSlot].value;
			if (v == value)
				selection |= 1 << iSlot;
			else if (selectHighest ? v > value : v < value) {
				selection = 1 << iSlot;
				value = v;
			}
		}
		/* When every slot ties, none is selected */
		if (slots.length > 1 && selection == (1 << slots.length) - 1)
			return 0;
		return selection;
	}

	// ========== Slot listener ===========

	public interface SlotListener {

		public void onSlotChanged(int slotId);

	}
	
}
