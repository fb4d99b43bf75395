/*
 * Packs an unordered pair of numbers from 0 to 15 into one int, the smaller in the high nibble,
 * and reads either nibble back from an entry's index.
 */
package org.welvidex.backgammon.model;

public final class PairUtils {

    // Numbers of unordered pairs of values from 0 to 6, 9, 12 and 15
    public static int triangle7 = (6 * 7) / 2 + 7;

    public static int triangle10 = (9 * 10) / 2 + 10;

    public static int triangle13 = (12 * 13) / 2 + 13;

    public static int triangle16 = (15 * 16) / 2 + 16;

    /**
     * Adds one node per pair with first no greater than second up to numbersRange, (n+1)(n+2)/2
     * nodes in all; numbersRange 6 gives 28, the value of triangle7.
     */
    public static void addPairs(SlotMap table, int numbersRange, int slot) {
        for (int first = 0; first <= numbersRange; first++)
            for (int second = first; second <= numbersRange; second++)
                table.addElement(new PawnStore.PawnNode(packPair(first, second)), slot);
    }

    public static int getNibble(Slot entry, int nibble) {
        return getNibbleAt(entry.index, nibble);
    }

    public static boolean isDoubled(Slot entry) {
        return isSameNibbles(entry.index);
    }

    public static boolean hasNibble(Slot entry, int number) {
        return (entry.index & 0xf) == number || getHighNibble(entry) == number;
    }

    public static int getLowNibble(Slot entry) {
        return entry.index & 0xf;
    }

    public static int getHighNibble(Slot entry) {
        return (entry.index >> 4) & 0xf;
    }

    public static int packPair(int pawn1, int pawn2) {
        // The order of the arguments does not matter: packPair(5, 2) and packPair(2, 5) both give
        // (2 << 4) + 5 = 37.
        if (pawn1 < pawn2) {
            return (pawn1 << 4) + pawn2;
        }
        return (pawn2 << 4) + pawn1;
    }

    /**
     * True for a pair of equal numbers, e.g. 0x33.
     */
    public static boolean isSameNibbles(int index) {
        return (index & 0xf) == ((index >> 4) & 0xf);
    }

    public static int getNibbleAt(int index, int pawnIndex) {
        if (pawnIndex == 0) {
            return index & 0xf;
        }
        return (index >> 4) & 0xf;
    }
}
