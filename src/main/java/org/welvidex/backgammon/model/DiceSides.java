package org.welvidex.backgammon.model;

/**
 * Sizes are listed in ascending order, from 4 to 20 sides.
 */
public final class DiceSides {

    /**
     * Available numbers of sides of a die.
     */
    public static final int[] SIDES = new int[]{4, 6, 8, 10, 12, 20};
}
