/*
 * Precomputes, for each of the 64 squares at class load, the adjacent squares a king can reach.
 * Each result is stored both as a set and as a list, and both are handed out as unmodifiable
 * views.
 */
package com.game.engine.chess.board;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KingAttacks {
    private static Map<Square, List<Square>> neighborLists = new HashMap<>();
    private static Map<Square, Set<Square>> neighborSets = new HashMap<>();

    static {
        for (Square square : Square.all()) {
            Set<Square> neighbors = new HashSet<>();
            Rank rank = square.rank;
            File file = square.file;

            // isBelow(RANK_8) means the rank index is above 0, so up() is non-null here. For
            // example, a1 gets a2, b2 and b1, while e4 gets all eight neighbours.
            if (rank.isBelow(Rank.RANK_8)) { // Not on rank 8
                neighbors.add(Square.of(file, rank.up()));

                if (file.isAfter(File.FILE_A)) {
                    neighbors.add(Square.of(file.previous(), rank.up()));
                }

                if (file.isBefore(File.FILE_H)) {
                    neighbors.add(Square.of(file.next(), rank.up()));
                }
            }

            if (file.isBefore(File.FILE_H)) {
                neighbors.add(Square.of(file.next(), rank));
            }

            if (rank.isAbove(Rank.RANK_1)) { // Not on rank 1
                neighbors.add(Square.of(file, rank.down()));

                if (file.isBefore(File.FILE_H)) {
                    neighbors.add(Square.of(file.next(), rank.down()));
                }

                if (file.isAfter(File.FILE_A)) {
                    neighbors.add(Square.of(file.previous(), rank.down()));
                }
            }

            if (file.isAfter(File.FILE_A)) {
                neighbors.add(Square.of(file.previous(), rank));
            }

            neighborSets.put(square, neighbors);
            // The list is copied from the HashSet, so its order is the set's iteration order, not
            // the order in which squares were added.
            neighborLists.put(square, new ArrayList<>(neighbors));
        }
    }

    public static List<Square> neighborList(Square square) {
        // A square missing from the map, such as null, makes get return null, and unmodifiableList
        // then throws NullPointerException.
        return Collections.unmodifiableList(neighborLists.get(square));
    }

    public static Set<Square> neighborSet(Square square) {
        return Collections.unmodifiableSet(neighborSets.get(square));
    }
}
