/*
 * Runs a game of Reversi on an 8x8 board, with squares numbered x + y * 8 in cardTable and slot 64
 * used for pass and move bookkeeping. The constructor places the four starting discs and sets both
 * scores to 2. update() fills the move list for the side to move, or records only a pass when that
 * side has no move and the other side does. step() applies the chosen move, flips the bracketed
 * runs, adjusts both scores, rotates the turn and either ends the match or starts the next turn.
 * GameInfo builds a search helper whose depth, time limit and weights come from the level.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.TimeUtils;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateDescriber;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.leaderboard.Leaderboard;

public class ReversiGame extends TableGame<ReversiGame.GameInfo> {
	/**
	 * The eight neighbour steps as {dx, dy}, covering the straight and diagonal lines.
	 */
	private static final int[][] DIRECTIONS = new int[][] {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
	/**
	 * Flipping relies on these being 0 and 1, because 1 - value swaps a disc's colour.
	 */
	public static final int[] COLORS = new int[] {0, 1};

	/**
	 * Total time spent in update() and the number of calls, kept so an average can be taken.
	 */
	private long totalNanos;
	private long updateCount;

	private final SlotGroup score;
	public final int passIndex;

	public ReversiGame(GameSetup<GameInfo> gameInfo) {
		super(gameInfo, 65, 64, new SlotGroup(2, Leaderboard.ScoreFormat.highestScore()));

		score = getModule(SlotGroup.class);
		passIndex = new StateDescriber<>(this).getBase();

		//create the nodes
		for (int i = 0; i < 64; i++) {
			cardTable.addElement(new SlotNode(i), 64);
		}

		// All 64 nodes start off the board at index 64 with value 0, and only the first four are
		// then moved onto squares.
		for (int i = 0; i < 64; i++) cardTable.relocateElement(cardTable.getElement(i), 64);
		for (int i = 0; i < 64; i++) cardTable.setNodeSubIndex(cardTable.getElement(i), 0);

		for (int i = 0; i < 64; i++) {
			final SlotNode node = cardTable.getElement(i);

			switch (i) {
			case 0:
				initSquare(node, 3, 3, 0);
				break;
			case 1:
				initSquare(node, 4, 4, 0);
				break;
			case 2:
				// Node 2 goes to square 35 and node 3 to square 28, across the diagonal from the
				// two colour-0 discs at 27 and 36.
				initSquare(node, 3, 4, 1);
				break;
			case 3:
				initSquare(node, 4, 3, 1);
				break;
			}
		}

		score.setSlot(0, 2, true);
		score.setSlot(1, 2, true);
	}

	@Override
	public final Action<GameInfo, ReversiGame> createController() {
		return new StateCopy<>(this, new ReversiGame(config));
	}

	private void initSquare(SlotNode node, int px, int py, int col) {
		cardTable.setNodeSubIndex(node, COLORS[col]);
		cardTable.relocateElement(node, px + py * 8);
	}

	@Override
	public final void step(int i) {
		super.step(i);

		if (i != passIndex) {
			int squareId = rules.getTarget(i);
			SlotNode node = cardTable.slots[squareId];
			// One less than the active mask gives the index used both for COLORS and for the score
			// slots.
			int activeid = getActiveMask() - 1;
			cardTable.setNodeSubIndex(node, COLORS[activeid]);
			// The low three bits give the column and the next three give the row, so square 19 is
			// x=3, y=2.
			int x = squareId & 0x7, y = (squareId >> 3) & 0x7;
			int nFlip = 0;
			for (int dir = 0; dir < 8; dir++) {
				int xd = x, yd = y;
				xd += DIRECTIONS[dir][0];
				yd += DIRECTIONS[dir][1];

				// A direction can only flip anything if the adjacent square holds an opponent
				// disc.
				if (!isOnBoard(xd, yd) || !isOpponentAt(xd, yd, activeid)) continue;

				do {
					xd += DIRECTIONS[dir][0];
					yd += DIRECTIONS[dir][1];
				} while (isOnBoard(xd, yd) && isOpponentAt(xd, yd, activeid));

				// The direction is skipped when the run ends off the board or isSlotEmpty reports
				// its end square empty.
				if (!isOnBoard(xd, yd) || isOccupied(xd, yd)) continue;

				if (isPaused() || listeners.size <= 0) {
					// Walks back from the end of the run toward the placed disc, flipping each
					// disc until it reaches the origin or leaves the board.
					do {
						xd -= DIRECTIONS[dir][0];
						yd -= DIRECTIONS[dir][1];
						if (isOnBoard(xd, yd) && (xd != x || yd != y)) {
							node = cardTable.slots[xd + yd * 8];
							cardTable.setNodeSubIndex(node, 1 - node.value);
							nFlip++;
						} else
							break;
					} while (true);
				} else {
					// Walks forward from the placed disc instead, flipping discs while they are
					// the opponent's colour.
					xd = x + DIRECTIONS[dir][0];
					yd = y + DIRECTIONS[dir][1];
					while (isOpponentAt(xd, yd, activeid)) {
						node = cardTable.slots[xd + yd * 8];
						cardTable.setNodeSubIndex(node, 1 - node.value);
						nFlip++;
						xd += DIRECTIONS[dir][0];
						yd += DIRECTIONS[dir][1];
					}
				}
			}
			// The mover gains the placed disc plus the flipped ones, and the opponent loses the
			// flipped ones. From 2 and 2, a move that flips one disc gives 4 and 1, which still
			// adds up to the five discs on the board.
			score.addToSlot(activeid, nFlip + 1, true);
			score.addToSlot(1 - activeid, -nFlip, true);
			rotateMask();
		}
		// After rotateMask(), slot 64 takes the index of the new side to move.
		SlotNode node = cardTable.slots[64];
		if (node != null)
			cardTable.setNodeSubIndex(node, getActiveMask() - 1);
		if (!hasPending()) {
			endWithResult(score.findBestSlot(true));
		} else
			notifyStart();
	}

	@Override
	public final void update() {
		long st = TimeUtils.nanoTime();

		int activeid = getActiveMask() - 1;
		markValidMoves(activeid);

		// When the side to move has no move, the opponent's moves are checked. If the opponent has
		// any, the list is replaced by a single pass. If neither side has one, the list stays
		// empty.
		if (!hasPending()) {
			//No valid moves for this side => pass
			markValidMoves(1 - activeid);
			if (hasPending()) {
				history.clear();
				record(passIndex);
			}
		}
		totalNanos += TimeUtils.timeSinceNanos(st);
		updateCount++;
	}

	/**
	 * Clears the move list, then adds each empty square from which some direction crosses one or
	 * more opponent discs and ends on a disc that is not an opponent's. The labelled continue
	 * moves on to the next square, so a square is added once even when several directions qualify.
	 */
	private void markValidMoves(int activeid) {
		history.clear();
		final SlotNode passSlot = cardTable.slots[64];
		if (passSlot == null) return;

		for (int x = 0; x < 8; x++) {
			flags:
			for (int y = 0; y < 8; y++) {
				if (cardTable.slots[x + y * 8] != null) continue;
				for (int dir = 0; dir < 8; dir++) {
					int xd = x + DIRECTIONS[dir][0], yd = y + DIRECTIONS[dir][1];
					if (isOnBoard(xd, yd) && isOpponentAt(xd, yd, activeid)) {
						xd += DIRECTIONS[dir][0];
						yd += DIRECTIONS[dir][1];
						while (isOnBoard(xd, yd) && !isOccupied(xd, yd)) {
							if (!isOpponentAt(xd, yd, activeid)) {
								stackFaceUp(passSlot, x + y * 8);
								continue flags;
							}
							xd += DIRECTIONS[dir][0];
							yd += DIRECTIONS[dir][1];
						}
					}
				}
			}
		}
	}

	public static int colorIndexOf(SlotNode node) {
		// Any value other than COLORS[0] counts as colour index 1.
		return node.value == COLORS[0] ? 0 : 1;
	}

	private boolean isOpponentAt(int x, int y, int color) {
		Slot c = cardTable.slots[x + y * 8];
		return c != null && c.value != COLORS[color];
	}

	private boolean isOccupied(int x, int y) {
		return cardTable.isSlotEmpty(x + y * 8);
	}

	/**
	 * Row-major index, so (3, 4) gives 35.
	 */
	public static final int toIndex(int x, int y) {
		return x + y * 8;
	}

	public static final boolean isOnBoard(int x, int y) {
		return x >= 0 && x < 8 && y >= 0 && y < 8;
	}

	public static final class GameInfo extends Preset<GameInfo> {
		private final int[] depths = new int[] {2, 4, 8, 14, 64};
		private final int[] timeLimits = new int[] {500, 700, 900, 1100, 1300};

		public GameInfo(PlayerRegistry profiles) {
			// Five sheets are added, taken from the first five AI profile ids.
			super(profiles, "reversi", 16, 0, 5, 7, 20, 1, new int[] {2});
			for (int i = 0; i < 5; i++)
				addSheet(profiles.findProfile(PlayerRegistry.AI_IDS[i]));
		}

		@Override
		public final BitIndexedResource createHelper(int level, Match<GameInfo> match, int depth) {
			// The level indexes depths and timeLimits, so a level outside 0 to 4 throws before the
			// switch is reached.
			IterativeAlphaBetaSearcher helper = new IterativeAlphaBetaSearcher((ReversiGame) match, depth, depths[level], timeLimits[level]);
			switch (level) {
			case 0:
				helper.setWeights(-1, 0, 0, 0);
				break;
			case 1:
				helper.setWeights(1, 0, 0, 128);
				break;
			case 2:
				helper.setWeights(1, 0, 32, 256);
				break;
			case 3:
				helper.setWeights(1, 0, 128, 256);
				break;
			case 4:
				helper.setWeights(1, 128, 128, 256);
				break;
			}
			return helper;
		}
	}
}
