/*
 * Ranks carry indexes running from 0 for rank 8 to 7 for rank 1. fromIndex, up and down navigate
 * by that index, and isAbove and isBelow compare it.
 */
package com.game.engine.chess.board;

public enum Rank {
	RANK_8(0, "8"),
	RANK_7(1, "7"),
	RANK_6(2, "6"),
	RANK_5(3, "5"),
	RANK_4(4, "4"),
	RANK_3(5, "3"),
	RANK_2(6, "2"),
	RANK_1(7, "1");

	public int index;
	String symbol;
	private static Rank[] BY_INDEX = new Rank[8];
	static {
        // Builds the lookup by scanning values() for each index 0 to 7.
        for (int i = 0; i < 8; i++) {
            for (Rank r : Rank.values()) {
                if (r.index == i) {
                    BY_INDEX[i] = r;
                }
            }
        }
    }

	Rank(int index, String symbol) {
		this.index = index;
		this.symbol = symbol;
	}

    public static Rank fromIndex(int index) {
        // The range check runs only with assertions enabled; otherwise a bad index fails on the
        // array access.
        assert (index >= 0 && index <= 7);
        return BY_INDEX[index];
    }

	public final Rank up() {
		// Null past either edge, matching File, so stepping off the board yields null squares.
		if (index == RANK_8.index) {
			return null;
		}
		return fromIndex(index - 1);
	}

	public final Rank down() {
		if (index == RANK_1.index) {
			return null;
		}
		return fromIndex(index + 1);
	}

	public final boolean isAbove(Rank other) {
		// A smaller index is nearer rank 8, so RANK_8.isAbove(RANK_1) is true (0 < 7).
		return index < other.index;
	}

	public final boolean isBelow(Rank other) {
		return index > other.index;
	}
}
