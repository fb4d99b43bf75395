/*
 * Keeps undo and redo history for the root match's int state in a DeltaStack, with position
 * counting the entries below the state being shown. record saves the match's state, drops entries
 * above position and pushes. undo and redo decode the entry at the new position into the reused
 * current array, load it into the match and call onStart2.
 */
package org.welvidex.backgammon.model;

public final class UndoHistory<V extends Preset<V>> {

	private final Match<V> root;
	private final DeltaStack buffer;
	private int position;
	private int[] current;

	public UndoHistory(Match<V> root) {
		this.current = null;
		this.root = root;
		this.buffer = new DeltaStack();
	}

	public final int[] load(byte[] savedHistory) {
		buffer.load(savedHistory);
		current = buffer.pop(null);
		position = buffer.getDepth();
		return current;
	}

	public final void record() {
		current = root.saveState(current);
		// Drops any redo entries before the new state is pushed.
		buffer.rollbackTo(position);
		buffer.push(current);
		position++;
	}

	public final void redo() {
		if (position >= buffer.getDepth()-1)
			return;
		position++;
		current = buffer.decodeInto(current, position);
		if (position == buffer.getDepth()-1)
			buffer.rollbackTo(position);
		root.loadState(current, true, true, true);
		root.onStart2();
	}
	
	public final void undo() {
		if (position > buffer.getDepth())
			throw new RuntimeException();
		if (position <= 0)
			return;
		// On the first undo from the top, the live state is pushed so redo can return to it.
		if (position == buffer.getDepth()) {
			current = root.saveState(current);
			buffer.push(current);
		}
		position--;
		
		current = buffer.decodeInto(current, position);
		root.loadState(current, true, true, true);
		root.onStart2();
	}

	public final byte[] toBytes() {
		byte[] save;
		// At the top, the live state is pushed only for the write and popped again, so the history
		// stays unchanged.
		if (position == buffer.getDepth()) {
			current = root.saveState(current);
			buffer.push(current);
			save = buffer.toBytes();
			buffer.pop(current);
		} else {
			save = buffer.toBytes();
			// Below the top (after an undo), load takes the top entry as the live state: the save
			// is a copy cut to the undone entries with the live state on top, and redo stays here.
			DeltaStack shown = new DeltaStack();
			shown.load(save);
			shown.rollbackTo(position);
			shown.push(root.saveState(null));
			save = shown.toBytes();
		}
		return save;
	}

	public final int getPosition() {
		return position;
	}

	public final int getCount() {
		return buffer.getDepth();
	}

}
