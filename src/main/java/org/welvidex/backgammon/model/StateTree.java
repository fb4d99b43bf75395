/*
 * Packs a state index and a view-specific payload into one int. Views (BitFieldView) register in
 * order; the payload sits in the low shift bits and the index in the bits above, covered by mask.
 * Each helper splits a value with the mask and dispatches to the view that owns it. Values should
 * be built only after all views are added, since each addition can raise shift and widen mask.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.Array;

public class StateTree {

    private Array<BitFieldView> states;
    public int shift;
    private int mask;

    public StateTree() {
        this.states = new Array<>();
    }

    public final int createState() {
        // The new view adds itself to this tree
        new BitFieldView(this);
        return this.states.size - 1;
    }

    public final int addState(final BitFieldView state) {
        this.states.add(state);
        // shift is the widest view's totalBits, and mask covers bitsFor(count) bits above it.
        // Views of 6, 9 and 4 bits give shift 9, 2 index bits for 3 views, and mask 0x600. With
        // one view the mask is 0 and every index reads as 0.
        this.shift = Math.max(this.shift, state.totalBits);
        this.mask = (1 << bitsFor(this.states.size)) - 1 << this.shift;
        return this.states.size - 1;
    }

    final int combine(final int stateIndex, final int value) {
        return stateIndex << this.shift | value;
    }

    public final int encode(final int stateIndex, final int index, final int value) {
        final int newValue = this.states.get(stateIndex).getIndexed(index, value);
        return stateIndex << this.shift | newValue;
    }

    public final int getStateIndex(final int stateValue) {
        return (stateValue & this.mask) >> this.shift;
    }

    public final int withStateIndex(final int v, final int stateIndex) {
        return (v & ~this.mask) | (stateIndex << this.shift);
    }

    public final BitFieldView getState(final int stateValue) {
        return this.states.get(getStateIndex(stateValue));
    }

    protected final int getValue(final int v, final int shift) {
        final int idx = getStateIndex(v);
        return this.states.get(idx).extractBits(v, shift);
    }

    public void restore(final int value) {
        final int index = getStateIndex(value);
        this.states.get(index).onChange(value);
    }

    public final String describe(final int stateValue) {
        final int idx = getStateIndex(stateValue);
        return this.states.get(idx).describe(stateValue);
    }

    /**
     * Bits needed for the values 0 to states-1: 1 gives 0, 2 gives 1, 3 and 4 give 2, 5 gives 3.
     */
    static int bitsFor(final int states) {
        return Integer.SIZE - Integer.numberOfLeadingZeros(states - 1);
    }
}
