package org.welvidex.backgammon.model;

import org.welvidex.util2.StringUtils;

/**
 * Packs several bit fields into the state value of a tree node
 */
public class BitFieldView {
    public final StateTree container;
    final int totalBits;
    final int[] bitLayout;
    public final int slot;

    public BitFieldView(StateTree container) {
        bitLayout = null;
        this.totalBits = 0;
        this.slot = container.addState(this);
        this.container = container;
    }

    public BitFieldView(StateTree container, int field1) {
        this.bitLayout = new int[2];
        this.bitLayout[0] = 0;
        this.bitLayout[1] = ((1 << field1) - 1) << bitLayout[0];
        this.totalBits = field1;
        this.slot = container.addState(this);
        this.container = container;
    }

    public BitFieldView(StateTree container, int field1, int field2) {
        this.bitLayout = new int[4];
        this.bitLayout[0] = 0;
        this.bitLayout[1] = ((1 << field1) - 1) << bitLayout[0];
        this.bitLayout[2] = field1;
        this.bitLayout[3] = ((1 << field2) - 1) << bitLayout[2];
        this.totalBits = field1 + field2;
        this.slot = container.addState(this);
        this.container = container;
    }

    /**
     * @param container The container Node
     * @param field1    Size
     * @param field2    Size
     * @param field3    Size
     */
    public BitFieldView(StateTree container, int field1, int field2, int field3) {
        this.bitLayout = new int[6];
        this.bitLayout[0] = 0;
        this.bitLayout[1] = ((1 << field1) - 1) << bitLayout[0];
        this.bitLayout[2] = field1;
        this.bitLayout[3] = ((1 << field2) - 1) << bitLayout[2];
        this.bitLayout[4] = field1 + field2;
        this.bitLayout[5] = ((1 << field3) - 1) << bitLayout[4];
        this.totalBits = field1 + field2 + field3;
        this.slot = container.addState(this);
        this.container = container;
    }

    /**
     * @param container The container Node
     * @param field1    Size
     * @param field2    Size
     * @param field3    Size
     * @param field4    Size
     */
    public BitFieldView(StateTree container, int field1, int field2, int field3, int field4) {
        this.bitLayout = new int[8];
        this.bitLayout[0] = 0;
        this.bitLayout[1] = ((1 << field1) - 1) << bitLayout[0];
        this.bitLayout[2] = field1;
        this.bitLayout[3] = ((1 << field2) - 1) << bitLayout[2];
        this.bitLayout[4] = field1 + field2;
        this.bitLayout[5] = ((1 << field3) - 1) << bitLayout[4];
        this.bitLayout[6] = field1 + field2 + field3;
        this.bitLayout[7] = ((1 << field4) - 1) << bitLayout[6];
        this.totalBits = field1 + field2 + field3 + field4;
        this.slot = container.addState(this);
        this.container = container;
    }

    /**
     * Five fields of 3 bits each
     */
    public BitFieldView(StateTree container, byte f1) {
        bitLayout = new int[10];
        bitLayout[0] = 0;
        bitLayout[1] = ((1 << 3) - 1) << bitLayout[0];
        bitLayout[2] = 3;
        bitLayout[3] = ((1 << 3) - 1) << bitLayout[2];
        bitLayout[4] = 3 + 3;
        bitLayout[5] = ((1 << 3) - 1) << bitLayout[4];
        bitLayout[6] = 3 + 3 + 3;
        bitLayout[7] = ((1 << 3) - 1) << bitLayout[6];
        bitLayout[8] = 3 + 3 + 3 + 3;
        bitLayout[9] = ((1 << 3) - 1) << bitLayout[8];
        totalBits = 3 * 5;
        slot = container.addState(this);
        this.container = container;
    }

    /**
     * @return 'true' if the state belongs to this view
     * @see StateTree#getStateIndex(int)
     */
    public final boolean hasValue(int stateValue) {
        return (container.getStateIndex(stateValue) == slot);
    }


    /**
     * @param stateValue The original state
     * @param subIndex   The index of the field
     * @return The value of the field
     */
    final protected int extractBits(int stateValue, int subIndex) {
        return ((stateValue & bitLayout[(subIndex << 1) + 1]) >> bitLayout[subIndex << 1]);
    }

    /**
     * @return the state value of this view with all fields at 0
     */
    public int getBase() {
        return container.combine(slot, 0);
    }

    /**
     * @return the state value of this view for the given raw value
     */
    public int getAt(int f1) {
        return container.combine(slot, f1);
    }

    public int getIndexed(int f1, int f2) {
        return container.combine(slot, f1 | (f2 << bitLayout[2]));
    }

    public int getIndexed(int f1, int f2, int f3) {
        return container.combine(slot, f1 | (f2 << bitLayout[2]) | (f3 << bitLayout[4]));
    }

    public int getIndexed(int f1, int f2, int f3, int f4) {
        return container.combine(slot, f1 | (f2 << bitLayout[2]) | (f3 << bitLayout[4]) | (f4 << bitLayout[6]));
    }

    public final int getIndexed(int f1, int f2, int f3, int f4, int f5) {
        return container.combine(slot, f1 | (f2 << bitLayout[2]) | (f3 << bitLayout[4]) | (f4 << bitLayout[6]) | (f5 << bitLayout[8]));
    }

    /**
     * @param value Set value
     */
    public void onChange(int value) {
    }

    public String describe(int value) {
        return StringUtils.format("%08x", new Object[]{value});
    }
}
