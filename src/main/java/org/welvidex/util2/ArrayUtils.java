/*
 * Array helpers that copy into a caller-supplied destination array, so the caller chooses its type
 * and size.
 */
package org.welvidex.util2;

public final class ArrayUtils {
	public static <T> int indexOf(final T[] array, final T member) {
		// Matches by identity (==), not equals, and returns the first hit.
		for (int i = 0, length = array.length; i < length; ++i) if (array[i] == member) return i;
		return -1;
	}

	public static <T> T[] append(final T[] array, final T member, final T[] dest) {
		System.arraycopy(array, 0, dest, 0, array.length);
		dest[array.length] = member;
		return dest;
	}

	public static <T> T[] remove(final T[] array, final T member, final T[] dest) {
		final int memberIndex = ArrayUtils.indexOf(array, member);
		// When the member is absent, the input array itself is returned and dest is left
		// untouched.
		if (memberIndex < 0) return array;
		final int sz1 = array.length - 1;
		if (memberIndex > 0) System.arraycopy(array, 0, dest, 0, memberIndex);
		if (memberIndex < sz1) System.arraycopy(array, memberIndex + 1, dest, memberIndex, sz1 - memberIndex);
		return dest;
	}
}
