/*
 * Precomputes each square's knight destinations at class load. jumpsFrom returns an unmodifiable
 * view of the stored list.
 */
package com.game.engine.chess.board;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KnightAttacks {
	private static Map<Square, List<Square>> jumps = new HashMap<>();
	static {
		for (Square square : Square.all()) {
			List<Square> jumpsSet = new ArrayList<>();
			Rank rank = square.rank;
			File file = square.file;

			// The nested rank and file tests keep double steps such as up().up() or
			// previous().previous() on the board. For example, a1 yields only b3 and c2.
			if (rank.isBelow(Rank.RANK_8)) { // Not on rank 8
				if (rank.isBelow(Rank.RANK_7)) {
					if (file.isAfter(File.FILE_A)) {
						jumpsSet.add(Square.of(file.previous(), rank.up().up()));
					}

					if (file.isBefore(File.FILE_H)) {
						jumpsSet.add(Square.of(file.next(), rank.up().up()));
					}
				}

				if (file.isAfter(File.FILE_B)) {
					jumpsSet.add(Square.of(file.previous().previous(), rank.up()));
				}

				if (file.isBefore(File.FILE_G)) {
					jumpsSet.add(Square.of(file.next().next(), rank.up()));
				}
			}

			if (rank.isAbove(Rank.RANK_1)) { // Not on rank 1
				if (rank.isAbove(Rank.RANK_2)) {
					if (file.isAfter(File.FILE_A)) {
						jumpsSet.add(Square.of(file.previous(), rank.down().down()));
					}

					if (file.isBefore(File.FILE_H)) {
						jumpsSet.add(Square.of(file.next(), rank.down().down()));
					}
				}

				if (file.isAfter(File.FILE_B)) {
					jumpsSet.add(Square.of(file.previous().previous(), rank.down()));
				}

				if (file.isBefore(File.FILE_G)) {
					jumpsSet.add(Square.of(file.next().next(), rank.down()));
				}
			}
			// Order per square is fixed: two up (left, right), one up (two left, two right), two
			// down, then one down.
			jumps.put(square, jumpsSet);
		}
	}

	public static List<Square> jumpsFrom(Square square) {
		return Collections.unmodifiableList(jumps.get(square));
	}
}
