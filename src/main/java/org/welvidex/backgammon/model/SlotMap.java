package org.welvidex.backgammon.model;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.Arrays;
import java.util.Random;

/**
 * SlotMap distributes its {@link #elements} over a fixed number of <b>slots</b>.
 * <p>
 * The nodes of a slot form a stack linked through {@link SlotNode#getPrev prev} and {@link SlotNode#getNext next},
 * and {@link #getSlotHead the slot head} is the top-most node.
 * <p>
 * The key of a node encodes both its slot index and its position in the slot using bit masks.
 */
public final class SlotMap implements GameModule {

	/**
	 * Every node held by the map, in insertion order. saveState and loadState use this order as
	 * the layout of the state array.
	 */
	public final Array<SlotNode> elements;
	/**
	 * Head (top-most node) of each slot, or null when the slot is empty.
	 */
	public final SlotNode[] slots;

	public final int slotBits;
	private final int elementBits;
	private final int slotMask;
	public final int elementMask;

	public final int totalBits;
	public final int totalMask;

	public boolean listenersEnabled = true;
	private Array<SlotListener> listeners = new Array<>();


	/**
	 * @param slotTotal Number of slots
	 * @param slotSize Maximum number of elements per slot
	 */
	public SlotMap(int slotTotal, int slotSize) {
		// Zero for either size is accepted and treated as 1 below; only negative values are
		// rejected.
		if(slotTotal < 0)
			throw new GdxRuntimeException("Minimum is 1 slot");
		if(slotSize < 0)
			throw new GdxRuntimeException("Minimum is 1 element per slot");
		if(slotTotal == 0) slotTotal = 1;
		if(slotSize == 0) slotSize = 1;

		this.slots = new SlotNode[slotTotal];

		// Bits needed for the largest slot index. 26 slots need 5 bits to hold 25, and a single
		// slot needs 0 bits.
		this.slotBits = 32 - Integer.numberOfLeadingZeros(slotTotal - 1);
		// Bits for the position within a slot. 15 elements need 4 bits to hold 14, which gives an
		// elementMask of 15.
		this.elementBits = 32 - Integer.numberOfLeadingZeros(slotSize - 1);

		this.slotMask = (1 << this.slotBits) - 1;
		this.elementMask = (1 << this.elementBits) - 1;

		// A key uses only the low totalBits bits; saveState stores the node value above them.
		this.totalBits = this.slotBits + this.elementBits;
		this.totalMask = (1 << this.totalBits) - 1;

		elements = new Array<>();
	}

	/** @return the maximum number of slots available */
	public final int getSlotTotal() {
		return slots.length;
	}

	/** @return the number of elements distributed on the slots */
	public final int getElementCount() {
		return elements.size;
	}

	/**  Enable or disable events */
	@Override
	public final void setEnabled(boolean enable) {
		listenersEnabled = enable;
	}

	/** Installs a {@link SlotListener} */
	public final void addListener(SlotListener listener) {
		listeners.add(listener);
	}

	/** Removes a {@link SlotListener} */
	public final void removeListener(SlotListener listener) {
		listeners.removeValue(listener, true);
	}

	/** @return the node belonging to a given element */
	public final SlotNode getElement(int element) {
		return elements.get(element);
	}

	/** @return the list of elements */
	public final Array<SlotNode> getElements() {
		return elements;
	}

	/** Get the node located by a key (slot index and position in the slot) */
	public final SlotNode getNodeByIndex(int index) {
		return getNodeInSlot(slotOf(index), indexInSlot(index));
	}

	/**
	 * Get the node located in slot from a normalized positive index.
	 * @param slot slot index
	 * @param index normalized index
	 * @return located node or null if not found
	 */
	public final SlotNode getNodeInSlot(int slot, int index) {
		// The index counts from the bottom of the slot, where 0 is the tail. The walk starts at
		// the head and steps down (head sub-index - index) times.
		SlotNode node = slots[slot];
		if(node == null) return null;
		int idx = indexInSlot(node.key);
		if(index > idx) return null;
		for(int i = idx - index; i > 0; i--)
			node = node.prev;
		return node;
	}

	/** Find the node of an element identifier */
	public final SlotNode findElementById(int element) {
		SlotNode node;
		for(int i = 0, count = this.elements.size; i < count; i++) {
			if((node = this.elements.get(i)).index == element)
				return node;
		}
		return null;
	}

	/** @return the top-most node at this position */
	public final SlotNode getSlotHead(int slot) {
		return slots[slot];
	}

	/** @return the very bottom node at this position */
	public final SlotNode getSlotTail(int slot) {
		SlotNode base = slots[slot];
		if(base == null) return null;
		SlotNode tail = base, node = base;
		while(node != null) {
			tail = node;
			node = node.prev;
		}
		return tail;
	}

	/** @return the number of elements currently present in a slot */
	public final int getSlotCount(int slotIndex) {
		SlotNode node = slots[slotIndex];
		// Keys in a slot are numbered 0 upward from the tail, so the head's sub-index plus one is
		// the count.
		return node == null ? 0 : indexInSlot(node.key) + 1;
	}

	public final boolean isSlotEmpty(int slotIndex) {
		return slots[slotIndex] == null;
	}

	/** Removes an element from its current linking. */
	public final void removeElement(SlotNode element) {
		detach(element);
		elements.removeValue(element, true);
	}

	/** Adds an element on top of a slot. */
	public final void addElement(SlotNode element, int slotIndex) {
		linkChain(element, slotIndex);
		elements.add(element);
	}

	/** Move an element on top of a slot */
	public final void moveElement(SlotNode element, int slotIndex) {
		relocateElement(element, slotIndex);
	}

	/** Move an element on top of a slot */
	public final void relocateElement(SlotNode element, int slotIndex) {
		int oldkey = element.key;
		// This must be read before detach, which clears the element's links. These are the nodes
		// above the element, and detach re-keys them one lower.
		SlotNode tail = element.next;

		if(slotOf(element.key) != slotIndex) {
			detach(element);
			linkChain(element, slotIndex);
		} else {
			tail = null;
		}

		if(listenersEnabled && listeners.size > 0) {
			for(int i = 0, cnt = listeners.size; i < cnt; i++)
				listeners.get(i).onNodeChanged(element, oldkey, element.value, null);

			while(tail != null) {
				// detach gave each node above the moved element the key one below its former one,
				// so the old key is the current key plus one.
				oldkey = tail.key + 1;
				for(int i = 0, cnt = listeners.size; i < cnt; i++)
					listeners.get(i).onNodeChanged(tail, oldkey, tail.value, null);
				tail = tail.next;
			}
		}
	}

	/** Moves an element together with the nodes above it, passing a payload to the listeners */
	public final void relocateElementWithPayload(SlotNode element, int slotIndex, Object payload) {
		// The element moves together with every node above it. Their keys were consecutive, so
		// each old key is the element's old key plus that node's distance from the element.
		int oldkey = element.key;
		if(slotOf(element.key) != slotIndex) {
			detachTop(element);
			linkChain(element, slotIndex);
		}
		if(listenersEnabled && listeners.size > 0) {
			while(element != null) {
				for(int i = 0, cnt = listeners.size; i < cnt; i++)
					listeners.get(i).onNodeChanged(element, oldkey, element.value, payload);
				element = element.next;
				oldkey++;
			}
		}
	}

	/**
	 * Move all elements of <i>fromSlot</i> on top of <i>toSlot</i>
	 */
	public final void moveSlotHead(int fromSlot, int toSlot) {
		// Moving the tail carries the whole stack on top of toSlot and keeps its order.
		final SlotNode tail = getSlotTail(fromSlot);
		if(tail != null) {
			relocateElementWithPayload(tail, toSlot, null);
		}
	}

	/**
	 * Swap the elements of <i>slot1</i> and <i>slot2</i>.<br>
	 * Does nothing when slots are equals, or both are empty.
	 */
	public final void swapSlots(int slot1, int slot2) {
		if(slot1 == slot2) return;
		SlotNode node1 = getSlotTail(slot1);
		SlotNode node2 = getSlotTail(slot2);

		if(node1 == null || node2 == null) {
			if(node1 == null && node2 != null) {
				relocateElementWithPayload(node2, slot1, null);
			} else if(node1 != null && node2 == null) {
				relocateElementWithPayload(node1, slot2, null);
			}
		} else {
			int oldkey1 = node1.key;
			int oldkey2 = node2.key;

			// Both chains are taken off before either is relinked. Each then lands on an emptied
			// slot and is re-keyed from 0, instead of stacking on top of the other chain.
			detachTop(node1);
			detachTop(node2);
			linkChain(node1, slot2);
			linkChain(node2, slot1);

			if(listenersEnabled && listeners.size > 0) {
				// Notifications alternate between the two chains, one node of each per step, until
				// both are exhausted.
				while(node1 != null || node2 != null) {
					if(node1 != null) {
						for(int i = 0, cnt = listeners.size; i < cnt; i++)
							listeners.get(i).onNodeChanged(node1, oldkey1, node1.value, null);
						node1 = node1.next;
						oldkey1++;
					}
					if(node2 != null) {
						for(int i = 0, cnt = listeners.size; i < cnt; i++)
							listeners.get(i).onNodeChanged(node2, oldkey2, node2.value, null);
						node2 = node2.next;
						oldkey2++;
					}
				}
			}
		}
	}

	/** Set the sub-index of a given node */
	public final void setNodeSubIndex(SlotNode node, int newValue) {
		final int oldValue = node.value;
		// Listeners are told only on a real change, with the old value and the unchanged key.
		if(oldValue == newValue) return;
		node.value = newValue;

		if(listenersEnabled && listeners.size > 0) {
			for(int i = 0, cnt = listeners.size; i < cnt; i++)
				listeners.get(i).onNodeChanged(node, node.key, oldValue, null);
		}
	}

	/** Set the sub-index of every node of a given slot to 0 */
	public final void resetSlotIndices(int slot) {
		SlotNode node = slots[slot];
		while(node != null) {
			setNodeSubIndex(node, 0);
			node = node.prev;
		}
	}

	/**
	 * Shuffle the slot by changing the order of the nodes within it
	 * This method makes use of MathUtils.random
	 * @param slotIndex index of the slot to shuffle
	 */
	public final void shuffleSlot(int slotIndex) {
		shuffleSlot(slotIndex, MathUtils.random);
	}

	/**
	 * Shuffle the slot by changing the order of the nodes within it
	 * @param slotIndex index of the slot to shuffle
	 * @param random used random instance
	 */
	public final void shuffleSlot(int slotIndex, Random random) {
		final int slotSize = getSlotCount(slotIndex);
		if(slotSize <= 1) return;

		final SlotNode[] nodes = new SlotNode[slotSize];
		final int[] oldKeys = new int[slotSize];

		SlotNode node = slots[slotIndex];

		// The array is filled bottom to top: the tail goes to index 0 and the head to the last
		// index.
		for(int i = slotSize; node != null; node = node.prev)
			nodes[--i] = node;

		final int last = slotSize - 1;
		// This is a Fisher-Yates shuffle. The final pass, with i = 0, swaps the first entry with
		// itself.
		for(int i = last, j; i >= 0; i--) {
			SlotNode temp = nodes[i];
			nodes[i] = nodes[j = random.nextInt(i + 1)];
			nodes[j] = temp;
		}

		// The last array entry becomes the new head.
		slots[slotIndex] = nodes[last];

		for(int i = 0; i < slotSize; i++) {
			node = nodes[i];
			// The full old key is kept, so listeners here get the previous position including the
			// slot bits.
			oldKeys[i] = node.key;
			node.prev = i == 0 ? null : nodes[i - 1];
			node.next = i == last ? null : nodes[i + 1];
			node.key = encodeKey(slotIndex, i);
		}

		if(listenersEnabled && listeners.size > 0) {
			for(int i = 0; i < slotSize; i++) {
				for(int j = 0, cnt = listeners.size; j < cnt; j++)
					listeners.get(j).onNodeChanged(nodes[i], oldKeys[i], nodes[i].value, null);
			}
		}
	}

	@Override
	public final int getStateSize() { return elements.size; }

	@Override
	public final void saveState(int[] currentState, int offset) {
		for(int i = 0, cnt = elements.size; i < cnt; i++) {
			SlotNode element = elements.get(i);
			// The value is packed above the key. With totalBits 9, key 50 and value 2 give 50 |
			// 1024 = 1074. The value must fit in the remaining 32 - totalBits bits.
			currentState[i + offset] = element.key | (element.value << totalBits);
		}
	}

	@Override
	public final void loadState(int[] currentState, int offset) {
		// All links are rebuilt from the stored keys, so every slot starts empty.
		Arrays.fill(slots, null);

		for(int i = 0, cnt = elements.size; i < cnt; i++) {
			final SlotNode element = elements.get(i);
			final int idx = offset + i;

			if(listenersEnabled && listeners.size > 0) {
				// The old key and value are written back into the caller's array in place, using a
				// fixed 16-bit split. The old key must fit in 16 bits to be read back correctly
				// below.
				final int origKey = element.key, origValue = element.value;

				element.key = currentState[idx] & totalMask;
				element.value = currentState[idx] >>> totalBits;

				// Keep the previous key and value so that listeners can be told about changes below
				currentState[idx] = origKey | (origValue << 16);
			} else {
				element.key = currentState[idx] & totalMask;
				element.value = currentState[idx] >>> totalBits;
			}

			final int slot = slotOf(element.key);
			final int index = indexInSlot(element.key);

			// Elements arrive in list order, not key order, so each node is inserted into its slot
			// by sub-index. A node with a higher sub-index goes above the head. Otherwise it goes
			// just below the first node whose lower neighbour has a sub-index that is not higher.
			SlotNode head = slots[slot];
			if(head == null) {
				element.prev = element.next = null;
			} else if(index <= indexInSlot(head.key)) {
				while(true) {
					element.next = head;
					element.prev = head.prev;
					if(head.prev == null || indexInSlot(head.prev.key) <= index) {
						break;
					}
					head = head.prev;
				}
			} else {
				element.next = null;
				element.prev = head;
			}

			if(element.prev != null)
				element.prev.next = element;
			// Only a node with nothing above it becomes the slot head.
			if(element.next != null)
				element.next.prev = element;
			else
				slots[slot] = element;
		}

		if(listenersEnabled && listeners.size > 0) {
			for(int i = 0, len = slots.length; i < len; i++) {
				SlotNode tail = slots[i];
				if(tail == null) continue;
				while(tail.prev != null)
					tail = tail.prev;
				while(tail != null) {
					// indexOf finds where this node's old key and value were parked. Only nodes
					// whose key or value changed are reported.
					int in = elements.indexOf(tail, true) + offset;
					int oldKey = currentState[in] & 0xFFFF, oldValue = currentState[in] >>> 16;

					if(oldKey != tail.key || oldValue != tail.value) {
						for(int j = 0, cnt = listeners.size; j < cnt; j++)
							listeners.get(j).onNodeChanged(tail, oldKey, oldValue, null);
					}

					tail = tail.next;
				}
			}
		}
	}

	/** Detach a node, together with the nodes stacked above it, from its slot */
	private void detachTop(SlotNode tail) {
		// The node and everything above it leave the slot, and the node below becomes the head.
		// The removed chain keeps its keys until linkChain renumbers it.
		int slot = slotOf(tail.key);
		slots[slot] = tail.prev;
		if(tail.prev != null)
			tail.prev.next = null;
		tail.prev = null;
	}

	/** Remove a single node from its slot, shifting the nodes above it down */
	private void detach(SlotNode node) {
		int slot = slotOf(node.key);
		if(slots[slot] == node)
			slots[slot] = node.prev;
		if(node.prev != null)
			node.prev.next = node.next;
		if(node.next != null) {
			// The nodes above close the gap. Each takes the key one lower, starting at the removed
			// node's sub-index.
			int index = indexInSlot(node.key);
			node.next.prev = node.prev;
			SlotNode tail = node.next;
			while(tail != null) {
				tail.key = encodeKey(slot, index);
				tail = tail.next;
				index++;
			}
		}
		node.prev = null;
		node.next = null;
	}

	/** Put a node and the nodes stacked above it on top of the slot <code>base</code>. */
	private void linkChain(SlotNode node, int base) {
		// The node must have no prev link, since prev is only set here when the slot is not empty.
		// Keys continue from the head's key, or start at sub-index 0. Each chained node becomes
		// the head in turn, so the top-most one ends as head.
		SlotNode tail = this.slots[base];
		int key;
		if(tail == null) {
			key = encodeKey(base, 0);
		} else {
			tail.next = node;
			node.prev = tail;
			key = tail.key + 1;
		}

		do {
			this.slots[base] = node;
			node.key = key;
			node = node.next;
			key++;
		} while(node != null);
	}

	/** Encode a slot index and a sub-index into a key */
	public final int encodeKey(int slotIndex, int subIndex) {
		// The sub-index must be below 1 << elementBits, or it spills into the slot bits. With
		// elementBits 4, slot 3 and sub-index 2 give 2 | 48 = 50.
		return subIndex | (slotIndex << elementBits);
	}

	/** Extract the slot index of a key */
	public final int slotOf(int key) {
		return (key >> elementBits) & slotMask;
	}

	/** Normalize a key by removing its slot index and keeping only useful bits */
	public final int indexInSlot(int key) {
		return key & elementMask;
	}

	/** Slot representation with a key and links to its neighbours */
	public static class SlotNode extends Slot {
		public int key;
		public SlotNode prev;
		public SlotNode next;

		@Override
		public Slot copy() {
			return copy2();
		}

		@Override
		public Object clone() {
			return copy2();
		}

		public SlotNode(int index) {
			super(index);
		}

		public SlotNode(int index, int value) {
			super(index, value);
		}

		/**
		 * Links are copied as references. The copy points at the same neighbours, and those
		 * neighbours still point back at the original.
		 */
		public SlotNode(SlotNode copy) {
			super(copy);
			this.key = copy.key;
			this.prev = copy.prev;
			this.next = copy.next;
		}

		public SlotNode copy2() {
			return new SlotNode(this);
		}

		@Override
		public final boolean hasSameValue(Slot other) {
			// other must be a SlotNode; any other Slot fails the cast.
			return super.hasSameValue(other) && ((SlotNode) other).key == this.key;
		}

		public final void setKey(int key) {
			this.key = key;
		}

		public final int getKey() {
			return key;
		}

		public final SlotNode getNext() {
			return next;
		}

		public final SlotNode getPrev() {
			return prev;
		}

		public final boolean isLast() {
			return this.next == null;
		}
	}

	/** Listener for node changes in the slot */
	public interface SlotListener {

		/**
		 * A node has changed slot.
		 * Some other nodes may have been shifted as well, but only the actual changed node is given
		 * @param node Node that has changed.<br>
		 * This node is already set to its new position
		 * @param oldkey old position key
		 * @param oldvalue old sub-item index
		 * @param payload optional payload
		 */
		void onNodeChanged(SlotNode node, int oldkey, int oldvalue, Object payload);
	}
}
