package com.game.engine.chess.board;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link Direction} represents a direction of movement on a board.
 * It is associated with functionality to identify neighboring {@link Square}s on a board.
 */
@SuppressWarnings("ALL")
public final class Directions {
    /**
     * Filled once in the static block; callers only get unmodifiable views, so the lists never
     * change after class load.
     */
    private static List<Direction> DIAGONALS;
    private static List<Direction> ALL;
    private static List<Direction> ORTHOGONALS;

    static {
        DIAGONALS = new ArrayList<Direction>();
        DIAGONALS.add(NorthEast.instance());
        DIAGONALS.add(SouthEast.instance());
        DIAGONALS.add(SouthWest.instance());
        DIAGONALS.add(NorthWest.instance());

        ORTHOGONALS = new ArrayList<Direction>();
        ORTHOGONALS.add(North.instance());
        ORTHOGONALS.add(East.instance());
        ORTHOGONALS.add(South.instance());
        ORTHOGONALS.add(West.instance());

        // ALL runs clockwise from North, which is the order queen rays are generated in.
        ALL = new ArrayList<Direction>();
        ALL.add(North.instance());
        ALL.add(NorthEast.instance());
        ALL.add(East.instance());
        ALL.add(SouthEast.instance());
        ALL.add(South.instance());
        ALL.add(SouthWest.instance());
        ALL.add(West.instance());
        ALL.add(NorthWest.instance());

    }

    public static List<Direction> diagonals() {
        return Collections.unmodifiableList(DIAGONALS);
    }

    public static List<Direction> all() {
        return Collections.unmodifiableList(ALL);
    }

    public static List<Direction> orthogonals() {
        return Collections.unmodifiableList(ORTHOGONALS);
    }

    /**
     * Easy helper method to find a {@link Direction} between two {@link Square}s. Should only be called when a
     * direction exists between two known {@link Square}s - returns null otherwise.
     *
     * @param from A known square
     * @param to   Another known square
     * @return a {@link Direction} is one exists between two {@link Square}s, else <code>null</code>
     */
    public static Direction directionBetween(Square from, Square to) {
        // Both differences are from minus to. Rank index 0 is RANK_8, so a positive rf means to
        // lies toward RANK_8. Example: e2 to e4 gives ff 0 and rf 6 - 4 = 2, hence North.
        int ff = from.file.index - to.file.index;
        int rf = from.rank.index - to.rank.index;
        if (ff == 0) {
            if (rf < 0) {
                return South.instance();
            } else if (rf > 0) {
                return North.instance();
            }
        } else if (ff < 0) { // To file is right of from file
            if (rf == 0) {
                return East.instance();
            } else if (rf == ff) {
                return SouthEast.instance();
            } else if (rf == -ff) {
                return NorthEast.instance();
            }
        } else {
            if (rf == 0) {
                return West.instance();
            } else if (rf == ff) {
                return NorthWest.instance();
            } else if (rf == -ff) {
                return SouthWest.instance();
            }
        }
        // Reached for identical squares and for pairs not on a common line, such as a knight jump.
        return null;
    }
}
