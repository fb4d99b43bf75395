/*
 * Pools int arrays the size of source's saved state: the first newObject returns
 * source.saveState(null) and records its length, and later calls allocate arrays of that length.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.Pool;

public final class IntArrayPool extends Pool<int[]> {

    private final Match<?> source;
    private int size = -1;

    public IntArrayPool(final Match<?> source) {
        this.source = source;
    }

    @Override
    public final int[] newObject() {
        if (this.size == -1) {
            final int[] s = this.source.saveState((int[]) null);
            this.size = s.length;
            return s;
        }
        return new int[this.size];
    }
}
