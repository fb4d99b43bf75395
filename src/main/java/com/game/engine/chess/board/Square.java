package com.game.engine.chess.board;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a square on a chess board, i.e. a {@link File} and a {@link Rank} pair, e.g. e4.
 * Immutable and can be reused throughout an application; it has no state and is therefore not bound to any position.
 */
public final class Square {
	private static final List<Square> ALL_SQUARES = new ArrayList<>();
	private static final Map<File, List<Square>> BY_FILE = new HashMap<>();
	private static final Map<Rank, List<Square>> BY_RANK = new HashMap<>();
	private static Square[][] GRID = new Square[8][8];
	static {
		for (File f : File.values()) {
			List<Square> squares = new ArrayList<>();
			for (Rank r : Rank.values()) {
				// BY_FILE and BY_RANK each construct their own Square objects. The grid below
				// keeps the BY_FILE ones, so onRank returns squares equal to, but not the same
				// references as, those from of() and all().
				squares.add(new Square(f, r));
			}
			BY_FILE.put(f, squares);
		}

		for (Rank r : Rank.values()) {
			List<Square> squares = new ArrayList<>();
			for (File f : File.values()) {
				squares.add(new Square(f, r));
			}
			BY_RANK.put(r, squares);
		}

		// This loop order fixes all(): RANK_8 first, FILE_A to FILE_H within each rank, so
		// all().get(i).index() == i.
		for (Rank r : Rank.values()) {
			for (File f : File.values()) {
				Set<Square> squares = new HashSet<>(BY_FILE.get(f));
				squares.retainAll(BY_RANK.get(r));
				assert (squares.size() == 1);
				Square s = squares.iterator().next();
				ALL_SQUARES.add(s);
				GRID[f.index][r.index] = s;
			}
		}
	}

    private Square(File file, Rank rank) {
        this.file = file;
        this.rank = rank;
    }

    public final File file;
    public final Rank rank;

    @Override
    public final String toString() {
        return this.file.symbol + this.rank.symbol;
    }

	/**
	 * Returns an index that can be used to navigate a 64-cell array representing the set of Squares.
	 * The index maps to and from Square instances by a one-to-one relation.
	 * @return the current Square as an index, has to be a value between 0 and 63.
	 */
	public final int index() {
		// Example: e4 has rank index 4 and file index 4, giving 36; a8 is 0 and h1 is 63.
		return (rank.index * 8) + file.index;
	}

	/**
	 * Looks up the shared Square instance for a file and a rank.
	 * @param file the File
	 * @param rank the Rank
	 * @return a Square, or null if either the File or the Rank is null.
	 */
	public static Square of(File file, Rank rank) {
		// GRID is indexed [file][rank]. Passing null through is what turns off-board steps into
		// null squares.
		return (file == null || rank == null) ? null : GRID[file.index][rank.index];
	}

	/**
	 * List containing all 64 squares on a board
	 * @return an unmodifiable list containing all {@link Square} instances
	 */
	public static List<Square> all() {
		return Collections.unmodifiableList(ALL_SQUARES);
	}

	/**
	 *
	 * @param rank the {@link Rank} of interest
	 * @return An unmodifiable list of {@link Square}s on the given {@link Rank}
	 */
	public static List<Square> onRank(Rank rank) {
	    return Collections.unmodifiableList(BY_RANK.get(rank));
    }

	/**
	 * Returns the corresponding square after flipping the {@link Rank}, i.e. [a1, a2, a3..] becomes [a8, a7, a6..].
	 * @return the corresponding {@link Square} on the other side of the board
	 */
    public final Square flipRank() {
        // Example: a2 has rank index 6, and 7 - 6 = 1 gives a7.
        return of(this.file, Rank.fromIndex(7 - this.rank.index));
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof Square)) {
            return false;
        }
        Square other = (Square)o;
        return other.file.equals(this.file) && other.rank.equals(this.rank);
	}

	@Override
	public final int hashCode() {
		return (rank.hashCode() + 13) * 17 + file.hashCode();
	}
}
