/*
 * Base for objects tied to one bit position: mask is 1 shifted left by bitIndex, so bitIndex 3
 * gives 8. dispose does nothing by default.
 */
package org.welvidex.search;

import com.badlogic.gdx.utils.Disposable;

public abstract class BitIndexedResource implements Disposable {

    public final int bitIndex;
    protected final int mask;

    protected BitIndexedResource(int bitIndex) {
        this.bitIndex = bitIndex;
        this.mask = 1 << bitIndex;
    }

    @Override
    public void dispose() {
    }
}
