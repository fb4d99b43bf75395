/*
 * Adds a millisecond budget and a stop flag to a bit-indexed resource. onExpire by default just
 * requests a stop, and subclasses define getResult and advance. This class sets the flag but never
 * clears it.
 */
package org.welvidex.search;

public abstract class TimeBoundedTask extends BitIndexedResource {

    protected final int budgetMillis;
    protected boolean stopped;

    protected TimeBoundedTask(int bitIndex, int budgetMillis) {
        super(bitIndex);
        this.budgetMillis = budgetMillis;
    }

    public abstract int getResult();

    public abstract void advance();

    public void requestStop() {
        this.stopped = true;
    }

    public final boolean isStopRequested() {
        return this.stopped;
    }

    public void onExpire() {
        this.requestStop();
    }

    public final int getBudgetMillis() {
        return this.budgetMillis;
    }
}
