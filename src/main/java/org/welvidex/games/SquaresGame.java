/*
 * Plays a multi-player edge-drawing game on a rows by cols grid chosen by board.type. Each turn
 * places one free edge; every cell this closes on all four sides scores a point for the current
 * player, who keeps the turn, otherwise the turn rotates. The board lives in the cells module as
 * three tables of thirteen ints, each packing 3-bit fields that hold a player index plus one, so
 * zero means empty. update records free edges as moves encoded by Placer, and Placer.onChange
 * applies a chosen move and ends the match once the scores add up to the cell count.
 */
package org.welvidex.games;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.engine.games.MoveSearch;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.leaderboard.Leaderboard;

public final
class SquaresGame extends Match<SquaresGame.SquaresSettings> {

	@Override
	public final Action<SquaresSettings, SquaresGame> createController() {
		return new StateCopy<SquaresSettings, SquaresGame>(this, new SquaresGame(config));
	}

	/**
	 * Indexed together by board.type, giving grids of 4x3, 7x5, 8x6, 9x7 and 12x9 cells.
	 */
	private final static int[] ROWS = {4, 7, 8, 9, 12};
	private final static int[] COLS = {3, 5, 6, 7, 9};
	private final int boardType;
	/**
	 * Ints 0 to 12 hold the fields written by setHorizontalEdge, one int per row; 13 to 25 those
	 * written by setMiddleEdge; 26 to 38 the owner of each closed cell, written by
	 * setVerticalEdge.
	 */
	public final IntValueArray cells;
	public final SlotGroup scoreCounter;
	public final StateTree listener;
	public final Placer placer;
	private boolean hintMode = false;

	public
	SquaresGame(GameSetup<SquaresSettings> config) {
		super(config, new IntValueArray(13 + 13 + 13), new SlotGroup(config.players.size, config.game.achievement));
		this.boardType = config.options.getInteger("board.type");
		this.cells = getModule(IntValueArray.class);
		this.scoreCounter = getModule(SlotGroup.class);
		// Restoring a state also clears the dirty flag.
		this.listener = new StateTree() {
			@Override
			public
			void restore(int index) {
				super.restore(index);
				setDirty(false);
			}
		};
		this.placer = new Placer();
	}

	@Override
	public
	void update() {
		final int rows = rows(), cols = cols();
		//@formatter:off
		if (hintMode) {
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols - 1; x++) {
					if (getHorizontalEdge(y, x) == -1) {
						if (placer.tryPlace(y, x, true)) {
							history.clear();
							record(placer.encode(y, x, true));
							return;
						}
						else record(placer.encode(y, x, true));
					}
				}
			}
			for (int y = 0; y < rows - 1; y++)
				for (int x = 0; x < cols; x++) {
					if (getMiddleEdge(y, x) == -1) {
						if (placer.tryPlace(y, x, false)) {
							history.clear();
							record(placer.encode(y, x, false));
							return;
						}
						else record(placer.encode(y, x, false));
					}
				}
		}
		else {
			// The horizontal table has cols-1 edges in each row; the middle table has cols edges
			// in each of rows-1 rows.
			for (int y = 0; y < rows; y++)
				for (int x = 0; x < cols - 1; x++) {
					if (getHorizontalEdge(y, x) == -1)
						record(placer.encode(y, x, true));
				}
			for (int y = 0; y < rows - 1; y++)
				for (int x = 0; x < cols; x++) {
					if (getMiddleEdge(y, x) == -1)
						record(placer.encode(y, x, false));
				}
		}
		//@formatter:on
	}

	@Override
	public
	void step(int state) {
		super.step(state);
		// The listener's restore then clears the dirty flag as well.
		listener.restore(state);
	}

	public
	void setVerticalEdge(int col, int mask, int value) {
		// By Java precedence this is ((value+1) << 3*mask) | (~(7 << 3*mask) & old): the field is
		// cleared, then written, so value must lie in 0 to 6. Example: value 2 at mask 1 stores 3
		// in bits 3 to 5.
		cells.setValue(26 + col, value + 1 << (3 * mask) | ~(7 << (3 * mask)) & cells.values[26 + col]);
	}

	public
	int getVerticalEdge(int col, int mask) {
		// Returns -1 for an empty field because stored values are offset by one.
		return ((cells.values[26 + col] >> (3 * mask)) & 7) - 1;
	}

	public
	boolean hasRowSpace(int row, int col) {
		// True when (row, col) names an edge of the horizontal table.
		return row >= 0 && row < rows() && col >= 0 && col < cols() - 1;
	}

	public
	boolean hasColSpace(int row, int col) {
		// True when (row, col) names an edge of the middle table.
		return row >= 0 && row < rows() - 1 && col >= 0 && col < cols();
	}

	public
	void clearHorizontalEdge(int row, int mask) {
		// Zeroes the field, so getHorizontalEdge reports -1 again.
		cells.setValue(0 + row, ~(7 << (3 * mask)) & cells.values[0 + row]);
	}

	public
	void setHorizontalEdge(int row, int mask, int value) {
		cells.setValue(0 + row, value + 1 << (3 * mask) | ~(7 << (3 * mask)) & cells.values[0 + row]);
	}

	public
	int getHorizontalEdge(int row, int mask) {
		return ((cells.values[0 + row] >> (3 * mask)) & 7) - 1;
	}

	public
	void clearMiddleEdge(int col, int mask) {
		cells.setValue(13 + col, ~(7 << (3 * mask)) & cells.values[13 + col]);
	}

	public
	void setMiddleEdge(int col, int mask, int value) {
		cells.setValue(13 + col, value + 1 << (3 * mask) | ~(7 << (3 * mask)) & cells.values[13 + col]);
	}

	public
	int getMiddleEdge(int col, int mask) {
		return ((cells.values[13 + col] >> (3 * mask)) & 7) - 1;
	}

	public
	int rows() {
		return ROWS[boardType];
	}

	public
	int cols() {
		return COLS[boardType];
	}

	// Action fields: 0 = row, 1 = column, 2 = orientation (0 means vertical)
	public final class Placer extends BitFieldView {
		public
		Placer() {
			super(listener, 4, 4, 1);
		}

		@Override
		public
		String describe(int actionState) {
			return String.format("%08x [%d,%d %s]", actionState, extractBits(actionState, 0), extractBits(actionState, 1), isVertical(actionState)? "Vertical" : "Horizontal");
		}

		public
		int encode(int row, int col, boolean horizontal) {
			// Orientation 1 selects the horizontal table; 0, which isVertical reports, selects the
			// middle table.
			return getIndexed(row, col, horizontal? 1 : 0);
		}

		private
		boolean isVertical(int q) {
			return extractBits(q, 2) == 0;
		}

		public
		boolean tryPlace(int row, int col, boolean horizontal) {
			// Writes the current player's edge temporarily, asks whether either neighbouring cell
			// closes, then clears the edge. The non-short-circuit | makes sure both cells are
			// checked.
			boolean r;
			if (horizontal) {
				setHorizontalEdge(row, col, Integer.numberOfTrailingZeros(getActiveMask()));
				r = canFit(row, col) | canFit(row, col + 1);
				clearHorizontalEdge(row, col);
			}
			else {
				setMiddleEdge(row, col, Integer.numberOfTrailingZeros(getActiveMask()));
				r = canFit(row, col) | canFit(row + 1, col);
				clearMiddleEdge(row, col);
			}
			return r;
		}

		@Override
		public
		void onChange(int actionState) {
			// The lowest set bit of the active mask gives the mover's index, used both as score
			// slot and as the stored edge value.
			final int colorIndex = Integer.numberOfTrailingZeros(getActiveMask());

			final int row = extractBits(actionState, 0);
			final int col = extractBits(actionState, 1);
			final boolean vertical = isVertical(actionState);

			boolean result = false;
			// A middle-table edge at (row, col) borders cells (row, col) and (row+1, col); a
			// horizontal-table edge borders (row, col) and (row, col+1). Each closed cell adds one
			// point, so one edge can score two.
			if (vertical) {
				setMiddleEdge(row, col, colorIndex);
				if (canFit(row, col)) {
					result = true;
					scoreCounter.addToSlot(colorIndex, 1, false);
				}
				if (canFit(row + 1, col)) {
					result = true;
					scoreCounter.addToSlot(colorIndex, 1, false);
				}
			}
			else {
				setHorizontalEdge(row, col, colorIndex);
				if (canFit(row, col)) {
					result = true;
					scoreCounter.addToSlot(colorIndex, 1, false);
				}
				if (canFit(row, col + 1)) {
					result = true;
					scoreCounter.addToSlot(colorIndex, 1, false);
				}
			}
			// If no cell closed, rotateMask passes the turn; a closing move keeps it with the same
			// player.
			if (result) {
				int total = 0;
				for (int i = 0, m = config.players.size; i < m; i++)
					total += scoreCounter.getSlotValue(i);

				// Once all rows*cols cells are owned, every score slot is locked and the result is
				// the slot chosen by findBestSlot(true).
				if (total == rows() * cols()) {
					for (int i = 0, m = config.players.size; i < m; i++)
						scoreCounter.lockSlot(i);
					endWithResult(getRules().findBestSlot(true));
					return;
				}
			}
			else rotateMask();

			// Outside hint mode, the played edge is removed from the candidate list.
			if (!hintMode) {
				getHistory().removeValue(actionState);
			}
			else {
				// In hint mode, a neighbouring free edge of the same orientation that would close
				// a cell becomes the only move: row-1 or row+1 for the middle table, col-1 or
				// col+1 for the horizontal table.
				if (vertical && hasColSpace(row - 1, col) && getMiddleEdge(row - 1, col) == -1 && tryPlace(row - 1, col, false)) {
					getHistory().clear();
					record(placer.encode(row - 1, col, false));
					notifyStart();
					return;
				}
				else if (vertical && hasColSpace(row + 1, col) && getMiddleEdge(row + 1, col) == -1 && tryPlace(row + 1, col, false)) {
					getHistory().clear();
					record(placer.encode(row + 1, col, false));
					notifyStart();
					return;
				}
				else if (!vertical && hasRowSpace(row, col - 1) && getHorizontalEdge(row, col - 1) == -1 && tryPlace(row, col - 1, true)) {
					getHistory().clear();
					record(placer.encode(row, col - 1, true));
					notifyStart();
					return;
				}
				else if (!vertical && hasRowSpace(row, col + 1) && getHorizontalEdge(row, col + 1) == -1 && tryPlace(row, col + 1, true)) {
					getHistory().clear();
					record(placer.encode(row, col + 1, true));
					notifyStart();
					return;
				}
				// When no neighbour qualifies, a scoring move only clears the dirty flag, while a
				// non-scoring one is dropped from the history.
				if (result) setDirty(false);
				else getHistory().removeValue(actionState);
			}
			notifyStart();
		}

		/**
		 * Cell (row, col) counts as closed when its horizontal-table edges at col-1 and col and
		 * its middle-table edges at row-1 and row are each set or lie on the border. On success it
		 * also records the current player as the cell's owner.
		 */
		@SuppressWarnings("SuspiciousNameCombination")
		private
		boolean canFit(int row, int col) {
			//@formatter:off
			if (isBlocked(row, col, false)
					&& isBlocked(row, col - 1, false)
					&& isBlocked(row, col, true)
					&& isBlocked(row - 1, col, true)) {
				setVerticalEdge(row, col, Integer.numberOfTrailingZeros(getActiveMask()));
				return true;
			}
			//@formatter:on
			return false;
		}

		private
		boolean isBlocked(int row, int col, boolean axis) {
			// An index off either end counts as blocked, which makes the grid border a closed
			// side. For example, col -1 and col cols-1 never hold a horizontal-table edge.
			if (axis)
				return row < 0 || row + 1 >= rows() || getMiddleEdge(row, col) != -1;
			else return col < 0 || col + 1 >= cols() || getHorizontalEdge(row, col) != -1;
		}
	}

	public static final
	class SquaresSettings extends Preset<SquaresSettings> {
		public final Leaderboard achievement;

		public
		SquaresSettings(PlayerRegistry players) {
			super(players, "squares", 10, 0, 5, 4, 5, 0, 2, 3, 4);

			achievement = new Leaderboard("lb.squares", "icon-squares",
					Leaderboard.ScoreFormat.highestScoreInRange(0, 1000));
			addTile(achievement);

			// Adds one sheet each for the AI profiles at indices 0, 2 and 4.
			for (int i = 0; i < 3; i++)
				addSheet(players.findProfile(PlayerRegistry.AI_IDS[i * 2]));
			// These values index ROWS and COLS.
			addSet("board.type", 0, 1, 2, 3, 4);
		}

		@Override
		public
		BitIndexedResource createHelper(int type, Match<SquaresSettings> game, int depth) {
			//@formatter:off
			final int[] moveDepths = new int[]{1, 10, 42};
			final int[] loss = new int[]{500, 1000, 1300};
			return new MoveSearch((SquaresGame) game, depth, moveDepths[type], loss[type]);
			//@formatter:on
		}
	}
}
