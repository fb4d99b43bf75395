/*
 * Sets up and runs a draughts match on a 10x10 or 8x8 board, chosen by the "variant" option.
 * Squares are packed as column plus row times 16, and two extra slots, 256 and 257, hold each
 * player's spare and captured pieces. The constructor creates every piece in its owner's pile and
 * deals the starting position from those piles; the rest stay there for crowning. step applies a
 * move, crowns a piece that reaches the far row, hands over the turn and ends the game when the
 * new player cannot move, while the accessor from onFinish clears jumped pieces. DraughtsConfig
 * picks the default variant from the locale and builds search opponents per level.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CompositeAction;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Locales;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.leaderboard.Leaderboard;

public final class DraughtsGame extends TableGame<DraughtsGame.DraughtsConfig> {

	// The two players' piles of spare and captured pieces
	public final static int[] kingSquares = { 256, 257 };

	private final SlotGroup ruleSet = getModule(SlotGroup.class);
	final int variant;

	public final CompositeAction squares = new CompositeAction(moveListener, 64);
	private final AlphaBetaSearch defaultPlayer;

	public DraughtsGame(GameSetup<DraughtsConfig> setup) {
		super(setup, 258, 40, new SlotGroup(2, Leaderboard.ScoreFormat.highestScore()));
		this.variant = setup.options.getInteger("variant");

		// Half the board width: 5 for variant 0 (10x10), 4 for variant 1 (8x8)
		int size = variant == 0 ? 5 : 4;

		// Pieces per player are 40 for size 5 and 24 for size 4, but only size times (size - 1) of
		// them, 20 or 12, are dealt onto the board below.
		int halfSize = size * (size - 1) * 2;
		int fullSize = 2 * halfSize;

		// Create all pieces in the players' piles
		SlotMap.SlotNode slot;
		int col;
		for (int i = 0; i < fullSize; i++) {
			col = i * 2 / fullSize;
			// The first player's pieces are numbered from 0 and the second's from 40, so groupOf
			// recovers the owner; with size 4, i = 30 gives col 1 and index 30 - 24 + 40 = 46.
			slot = new SlotMap.SlotNode(i - col * halfSize + col * 40);
			cardTable.addElement(slot, kingSquares[col]);
		}

		defaultPlayer = new AlphaBetaSearch(this, 0, 0, 0, false);

		// Move pieces to their correct positions on the board
		int index1, index2;
		// Each pass moves the top piece of each pile. The first player fills board rows 0 to size
		// - 2, the second rows size + 1 upward, always on squares where column and row share
		// parity. For size 4, row 1, i 2: index1 = 2 + 0 + 32 = 34 (column 2, row 2) and index2 =
		// 2 + 1 + 112 = 115 (column 3, row 7).
		for (int row = 0; row < size; row++) {
			for (int i = 0; i < size - 1; i++) {
				index1 = row * 2 + (i & 1) + (i << 4);
				index2 = row * 2 + ((i + 1 + size) & 1) + ((i + 1 + size) << 4);
				cardTable.relocateElement(cardTable.slots[kingSquares[0]], index1);
				cardTable.relocateElement(cardTable.slots[kingSquares[1]], index2);
			}
		}
	}

	@Override
	public final Action<DraughtsConfig, ? extends Match<DraughtsConfig>> createController() {
		return new StateCopy<>(this, new DraughtsGame(config));
	}

	@Override
	public final PileAccessor onFinish() {
		return new PileAccessor(moveListener, cardTable) {
			@Override
			public final void onChange(int index) {
				super.onChange(index);
				// Send the pieces jumped over back to their owner's pile
				int c1 = DraughtsGame.this.rules.getPileIndex(index);
				int x = column(c1);
				int y = row(c1);
				int c2 = DraughtsGame.this.rules.getTarget(index);
				int dx = column(c2);
				int dy = row(c2);
				// Walks diagonally from the start square towards the target, one column and row
				// per pass, and stops on reaching the target's column or row. Every piece found on
				// the way, including both nodes of a crowned stack, goes back to the pile of the
				// owner given by groupOf, and addToSlot is called once per piece for the mover.
				while (x != dx && y != dy) {
					int idx = encode(x, y);
					while (!cardTable.isSlotEmpty(idx)) {
						SlotMap.SlotNode node = cardTable.slots[idx];
						cardTable.relocateElement(node, kingSquares[groupOf(node.index)]);
						DraughtsGame.this.ruleSet.addToSlot(DraughtsGame.this.getActiveMask() - 1, 1, false);
					}
					x += x < dx ? 1 : -1;
					y += y < dy ? 1 : -1;
				}
			}
		};
	}

	public final int getVariant() {
		return variant;
	}

	@Override
	public final void update() {
		// The built-in search is advanced first, then given getHistory() to generate its root
		// moves from.
		defaultPlayer.advance();
		defaultPlayer.generateRootMoves(getHistory());
	}

	@Override
	public final int mapIndex(int index) {
		// A capture sequence becomes the plain rules index that joins the first step's start to
		// the last step's target, so both forms of one jump map to the same index; a sequence
		// without steps, and any other index, maps to itself.
		if (squares.hasValue(index)) {
			// A capture sequence maps to the move from its first to its last square
			IntArray captured = squares.getSteps(index);
			if (captured == null)
				return index;
			int c1 = rules.getNode(captured.first());
			int c2 = rules.getTarget(captured.peek());
			return rules.getIndexed(c1, c2);
		}
		else
			return index;
	}

	@Override
	public final void step(int index) {

		super.step(index);

		int index2;

		// The landing square is the target of a simple move, or of the last step when the index is
		// a capture sequence.
		if (rules.hasValue(index)) {
			index2 = rules.getTarget(index);
		}
		else {
			// Final capture index to check for promotion;
			IntArray capturedSquares = squares.getSteps(index);
			index2 = rules.getTarget(capturedSquares.get(capturedSquares.size - 1));
		}

		int row = (index2 >> 4) & 0xF;
		int lastRow = variant == 0 ? 9 : 7;

		// A single piece reaching the far row is crowned with a piece from the player's pile
		if (cardTable.getSlotCount(index2) == 1 && (getActiveMask() == 1 && row == lastRow || getActiveMask() == 2 && row == 0)) {
			int pile = kingSquares[getActiveMask() - 1];
			//Promoted
			if (!cardTable.isSlotEmpty(pile)) {
				SlotMap.SlotNode node = cardTable.slots[pile];
				cardTable.relocateElement(node, index2);
			}
		}

		rotateMask();

		// After rotateMask, mask ^ 3 turns 1 into 2 and 2 into 1, naming the player who just
		// moved.
		if (!hasPending()) {
			// The next player cannot move, so the other one wins
			int mask = getActiveMask() ^ 3;
			ruleSet.addToSlot(mask - 1, 0, true);
			endWithResult(mask);
		}
		else {
			notifyStart();
		}
	}

	public final boolean isKing(SlotMap.SlotNode card) {
		// A king is a board square holding a stacked node, since crowning puts a pile piece on top
		// of the lone piece.
		return !isKingSquare(cardTable.slotOf(card.key)) && (card.prev != null || card.next != null);
	}

	/**
	 * The column sits in the low four bits and the row in the next four: encode(3, 7) = 115, and
	 * column and row turn that back into 3 and 7.
	 */
	public static int encode(int column, int row) {
		return column + (row << 4);
	}

	public static int column(int position) {
		return position & 0x0F;
	}

	public static int row(int position) {
		return (position >> 4) & 0x0F;
	}

	public static int groupOf(int p) {
		return p / 40;
	}

	public static boolean isKingSquare(int square) {
		return square == kingSquares[0] || square == kingSquares[1];
	}

	public static final class DraughtsConfig extends Preset<DraughtsConfig> {

		/**
		 * Indexed by level 0 to 4, these give the search depth and time passed to AlphaBetaSearch.
		 */
		private final int[] levelDepths = {2, 3, 10, 20, 40};
		private final int[] levelTimes = {500, 700, 900, 1100, 1300};

		public DraughtsConfig(PlayerRegistry playerRegistry, I18NBundle i18n) {
			super(playerRegistry, "draughts", 20, 0, 5, 7, 20, 1, 2);

			for (int i = 0; i < 5; i++)
				addSheet(playerRegistry.findProfile(PlayerRegistry.AI_IDS[i]));

			final int lang = Locales.getLanguage(i18n.getLocale());

			if (Locales.isCountry(i18n.getLocale(), "UK")) {
				// Default: 8x8 variant
				addSet("variant", new int[]{1, 0});
			}
			else if (lang == Locales.Language.DUTCH || lang == Locales.Language.FRENCH) {
				// Default: 10x10 variant
				addSet("variant", new int[]{0, 1});
			}
			else {
				// Default: 8x8 variant
				addSet("variant", new int[]{1, 0});
			}
		}

		@Override
		public final BitIndexedResource createHelper(int level, Match<DraughtsConfig> match, int mask) {
			final AlphaBetaSearch search = new AlphaBetaSearch((DraughtsGame) match, mask, levelDepths[level], levelTimes[level], true);
			switch (level) {
				case 0:
					search.setWeights(0, -1024, -4096);
					break;
				case 1:
					search.setWeights(1, 128, -128);
					break;
				case 2:
					search.setWeights(1, 1024, 2048);
					break;
				case 3:
				case 4:
					search.setWeights(1, 1024, 4096);
					break;
			}
			return search;
		}
	}

}
