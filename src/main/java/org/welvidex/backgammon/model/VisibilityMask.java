/*
 * A game module holding two ints of state: a value and a flag word whose low bits mark, by
 * position, the leaderboards in children. setState sets all flags or none, allSet and isSet test
 * them, and saveState and loadState write and read the value and then the flags at two consecutive
 * slots, matching getStateSize.
 */
package org.welvidex.backgammon.model;

public final class VisibilityMask implements GameModule {

    private static final org.welvidex.leaderboard.Leaderboard[] EMPTY_CHILDREN = new org.welvidex.leaderboard.Leaderboard[0];
    int value;
    private int bits;
    public final org.welvidex.leaderboard.Leaderboard.ScoreFormat kind;
    protected org.welvidex.leaderboard.Leaderboard[] children;

    /**
     * Needs at least one leaderboard; the first one's score format becomes kind.
     */
    public VisibilityMask(final org.welvidex.leaderboard.Leaderboard... children) {
        this.kind = children[0].scoreFormat;
        this.children = children;
    }

    public VisibilityMask(final org.welvidex.leaderboard.Leaderboard.ScoreFormat kind) {
        this.kind = kind;
        this.children = EMPTY_CHILDREN;
    }

    @Override
    public final void setEnabled(final boolean enabled) {
    }

    public final void setState(final int value, final boolean flags) {
        this.value = value;
        this.bits = (flags ? -1 : 0);
    }

    public final int getValue() {
        return this.value;
    }

    public final org.welvidex.leaderboard.Leaderboard[] getChildren() {
        return this.children;
    }

    /**
     * True when the low children.length bits are all set; with no children the mask is 0, so the
     * result is true.
     */
    public final boolean allSet() {
        final int mask = (1 << this.children.length) - 1;
        return (this.bits & mask) == mask;
    }

    /**
     * Looks up m by identity; its position selects the flag bit, and a leaderboard not in children
     * gives false.
     */
    public final boolean isSet(final org.welvidex.leaderboard.Leaderboard m) {
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i] == m) {
                return (this.bits & 1 << i) != 0x0;
            }
        }
        return false;
    }

    @Override
    public final void saveState(final int[] out, final int ptr) {
        out[ptr] = this.value;
        out[ptr + 1] = this.bits;
    }

    @Override
    public final void loadState(final int[] in, final int ptr) {
        this.value = in[ptr];
        this.bits = in[ptr + 1];
    }

    @Override
    public final int getStateSize() {
        return 2;
    }
}
