/*
 * Wraps a copy match as an Action over a source match. On construction it copies each SlotMap
 * element's payload from source to copy by position, and resolve maps a source element to the copy
 * element at the same position. Most calls delegate to the copy. onFinish saves the source's full
 * state and loads it into the copy.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.IntArray;

public final class StateCopy<V extends Preset<V>, T extends Match<V>> extends Action<V, T> {

    public final T source;
    /**
     * Passed back to source.saveState on each onFinish.
     */
    private int[] savedState;

    public StateCopy(final T source, final T copy) {
        super(copy);
        this.source = source;
        // Source and copy need the same module layout: each SlotMap index must match, and the copy
        // must have at least as many elements. The payload is copied by position.
        for (int i = 0; i < source.modules.length; ++i) {
            if (source.modules[i] instanceof SlotMap) {
                SlotMap sourceMap = (SlotMap) source.modules[i];
                SlotMap copyMap = (SlotMap) copy.modules[i];
                for (int s = sourceMap.elements.size, j = 0; j < s; ++j) {
                    copyMap.getElement(j).payload = sourceMap.getElement(j).payload;
                }
            }
        }
    }

    /**
     * Finds element by identity in the source SlotMaps and returns the copy's element at the same
     * module and index, or null if it is not a source element. This method's T is its own type
     * variable, not the class's.
     */
    @Override
    public final <T> T resolve(final T element) {
        for (int i = 0; i < this.source.modules.length; ++i) {
            if (this.source.modules[i] instanceof SlotMap) {
                SlotMap sourceMap = (SlotMap) this.source.modules[i];
                SlotMap copyMap = (SlotMap) this.parent.modules[i];
                for (int s = sourceMap.elements.size, j = 0; j < s; ++j) {
                    if (element == sourceMap.getElement(j)) {
                        return (T) copyMap.getElement(j);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public final void onFinish() {
        this.savedState = this.source.saveState(this.savedState);
        // Loads with the flags false, true, true.
        this.parent.loadState(this.savedState, false, true, true);
    }

    @Override
    public final int getResult() {
        return this.parent.getResult();
    }

    @Override
    public final boolean isFinished() {
        return this.parent.isFinished();
    }

    @Override
    public final void advance(final float a) {
        this.parent.advance(a);
    }

    @Override
    public final int getActiveMask() {
        return this.parent.getActiveMask();
    }

    @Override
    protected final void update() {
    }

    @Override
    public final int getFlags() {
        return this.parent.getFlags();
    }

    @Override
    public final IntArray getHistory() {
        return this.parent.getHistory();
    }

    @Override
    public final boolean hasPending() {
        return this.parent.hasPending();
    }

    @Override
    public final void step(final int s) {
        this.parent.step(s);
    }

    @Override
    public final int[] saveState(final int[] data) {
        return this.parent.saveState(data);
    }

    @Override
    public final void loadState(final int[] data, final boolean filter, final boolean forceRollback, final boolean checkConsistency) {
        // Ignores the caller's flags and always loads with false, true, true, as onFinish does.
        this.parent.loadState(data, false, true, true);
    }

    @Override
    public final String formatState(final int value) {
        return this.parent.formatState(value);
    }
}
