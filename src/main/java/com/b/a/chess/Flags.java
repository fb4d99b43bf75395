/*
 * Holds four flags in the low four bits of an int and offers a clear and a test method for each of
 * bits 1, 2, 4 and 8. No method here sets a bit: the field starts at 0 and is package-private.
 */
package com.b.a.chess;

final class Flags {
    int bits = 0;

    public Flags() {
    }

    public final void clearBit1() {
        bits &= ~1;
    }

    public final void clearBit2() {
        bits &= ~2;
    }

    public final void clearBit4() {
        bits &= ~4;
    }

    public final void clearBit8() {
        bits &= ~8;
    }

    public final boolean hasBit1() {
        // The mask leaves only a non-negative value, so "> 0" is the same as "!= 0".
        return (bits & 1) > 0;
    }

    public final boolean hasBit2() {
        return (bits & 2) > 0;
    }

    public final boolean hasBit4() {
        return (bits & 4) > 0;
    }

    public final boolean hasBit8() {
        return (bits & 8) > 0;
    }

    /**
     * Equality and the hash both use the raw int, so two instances with the same bits are equal
     * and hash alike.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof Flags)) {
            return false;
        }
        Flags other = (Flags) o;
        return bits == other.bits;
    }

    @Override
    public final int hashCode() {
        return bits;
    }
}
