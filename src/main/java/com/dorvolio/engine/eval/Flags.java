/*
 * Holds a public int of bit flags and tests whether the bit value 1, 2 or 4 is set.
 */
package com.dorvolio.engine.eval;

/**
 * Bit flags
 *
 */
public final class Flags
{
	public int flags;

	/**
	 * Masking keeps only the tested bit, so the result is positive exactly when that bit is set.
	 */
	public final boolean hasFlag1() { return ( flags & 1 ) > 0; }

	public final boolean hasFlag2() { return ( flags & 2 ) > 0; }

	public final boolean hasFlag4() { return ( flags & 4 ) > 0; }
}
