/*
 * Holds a fixed index, a mutable int value and an untyped payload. The copy constructor, copy and
 * clone carry over only index and value, so a copy starts with a null payload.
 */
package org.welvidex.backgammon.model;

public class Slot {
    public final int index;
    public int value;
    Object payload;

    @Override
    public Object clone() {
        return copy();
    }

    public Slot(int index) {
        this.index = index;
    }

    public Slot(int index, int value) {
        this.index = index;
        this.value = value;
    }

    public Slot(Slot copy) {
        this(copy.index, copy.value);
    }

    /**
     * Copy
     */
    public Slot copy() {
        return new Slot(this);
    }

    /**
     * Get the slot index
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Get the value associated
     */
    public final int getValue() {
        return value;
    }

    /**
     * Unchecked cast: a wrong K fails only where the caller uses the result as that type.
     */
    public final <K> K getPayloadAs() {
        return (K)payload;
    }

    public final Object getPayload() {
        return payload;
    }

    public final void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Compares values only; index and payload are ignored, and a null other throws
     * NullPointerException.
     */
    public boolean hasSameValue(Slot other) {
        return other.value == value;
    }
}
