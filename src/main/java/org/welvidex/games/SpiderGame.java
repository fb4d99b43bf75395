/*
 * Runs a seeded solitaire over 104 cards. The constructor fills and shuffles the stock in slot 0
 * and lays it into ten column slots. update lists the legal run moves, ranked by a layer value,
 * and step applies the chosen state, turns up exposed cards, scores, and detects the end. Moves
 * into foundation slots 1 to 8 earn points, while other moves and elapsed time cost points,
 * floored at zero. The score is slot 0 of the SlotGroup module, and the time already charged is
 * the single IntValueArray value.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.VisibilityMask;
import org.welvidex.leaderboard.Leaderboard;

import java.util.Random;

public final
class SpiderGame extends TableGame<SpiderGame.SpiderSettings> {
	/**
	 * Foundation slot indices; a complete thirteen-card run may be sent to any empty one, and a
	 * move into them scores 100.
	 */
	public static final int[] lowRange = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
	/**
	 * Slot indices of the ten columns; slot 0 holds the stock.
	 */
	public static final int[] columns = new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17, 18};

	@Override
	public final Action<SpiderSettings, SpiderGame> createController() {
		return new StateCopy<SpiderSettings, SpiderGame>(this, new SpiderGame(config));
	}

	private final int suitCount;
	private final SlotGroup score;
	private final IntValueArray stock;
	/**
	 * Built from the state returned by the createState call that follows the constructor's eighty
	 * earlier calls, shifted left by moveListener.shift.
	 */
	public final int restartKey;

	public
	SpiderGame(GameSetup<SpiderSettings> config) {
		// The leaderboard is picked at index n.suits minus one, so the option has to be 1, 2 or 3.
		super(config, 20, 104, new SlotGroup(new VisibilityMask(config.game.leaderboards[config.options.getInteger("n.suits") - 1])),
				new IntValueArray(1));
		this.suitCount = config.options.getInteger("n.suits");
		this.score = getModule(SlotGroup.class);
		this.stock = getModule(IntValueArray.class);

		for (int i = 0; i < 80; i++)
			moveListener.createState();
		restartKey = moveListener.createState() << moveListener.shift;

		this.score.setSlot(0, 500, false);

		// Each branch makes eight dealCards calls into slot 0; they differ only in the third
		// argument: one value, two alternating values, or four values in turn.
		if (suitCount == 1) {
			for (int i = 0; i < 8; i++)
				CardUtils.dealCards(0, cardTable, 3, 0, 0);
		}
		else if (suitCount == 2) {
			for (int i = 0; i < 4; i++) {
				CardUtils.dealCards(0, cardTable, 3, 0, 0);
				CardUtils.dealCards(0, cardTable, 1, 0, 0);
			}
		}
		else if (suitCount == 3) {
			for (int i = 0; i < 2; i++) {
				CardUtils.dealCards(0, cardTable, 3, 0, 0);
				CardUtils.dealCards(0, cardTable, 1, 0, 0);
				CardUtils.dealCards(0, cardTable, 2, 0, 0);
				CardUtils.dealCards(0, cardTable, 0, 0, 0);
			}
		}


		// Every card starts at sub index 0; the deal and step later set sub index 1 on cards that
		// become exposed.
		for (int i = 0; i < 104; i++)
			cardTable.setNodeSubIndex(cardTable.getElement(i), 0);
		final Random rng = new RandomXS128();
		// The same deal number always gives the same shuffle; 36425 is used when the option is
		// absent.
		rng.setSeed(config.options.getInteger("deal", 36425));
		cardTable.shuffleSlot(0, rng);

		// Because i runs up to count inclusive, columns 0 to 3 receive 7 cards and columns 4 to 9
		// receive 6. That is 64 on the table and 40 left in slot 0, each taken from slots[0]. Only
		// the last card of each column gets sub index 1.
		for (int column = 0; column < 10; column++) {
			int count = column < 4? 6 : 5;
			for (int i = 0; i <= count; i++) {
				SlotMap.SlotNode element = cardTable.slots[0];
				cardTable.setNodeSubIndex(element, i == count? 1 : 0);
				cardTable.relocateElement(element, columns[column]);
			}
		}
	}

	@Override
	public
	void advance(float timedelta) {
		super.advance(timedelta);
		int actualtime = (int) time;
		int accum = 0;
		// The stored value counts seconds already charged in steps of 10, and each step costs 2.
		// Example: time 35 with 0 charged loops three times, giving accum -6 and charged 30. With
		// a score of 4, only 4 is taken, leaving 0.
		while (actualtime - stock.values[0] >= 10) {
			stock.addToValue(0, 10);
			accum -= 2;
		}
		if (accum < 0)
			score.addToSlot(0, Math.max(accum, -score.getSlotValue(0)), false);
	}

	@Override
	public
	void onStart2() {
		super.onStart2();
		// Starting costs one point unless the score is already 0.
		score.addToSlot(0, Math.max(-1, -score.getSlotValue(0)), false);
	}

	@Override
	public
	void step(int state) {
		super.step(state);

		// Deals one card from slot 0 onto each column with sub index 1, stopping early when the
		// stock runs out.
		if (state == restartKey) {
			for (int dst = 0; dst < columns.length; dst++) {
				SlotMap.SlotNode node = cardTable.slots[0];
				if (node == null) break;
				cardTable.setNodeSubIndex(node, 1);
				cardTable.relocateElement(node, columns[dst]);
			}
		}
		else {
			// Moves to foundations 1-8, the same test as isInRange, earn 100. Others cost 1 point,
			// floored at zero.
			if (lowRange[0] <= rules.getTarget(state) && rules.getTarget(state) <= lowRange[lowRange.length - 1])
				score.addToSlot(0, 100, false);
			else score.addToSlot(0, Math.max(-1, -score.getSlotValue(0)), false);
			// Any column whose top card is not face up after the move has it turned.
			for (int dst = 0; dst < columns.length; dst++) {
				SlotMap.SlotNode node = cardTable.slots[columns[dst]];
				if (node != null && !CardUtils.isFaceUp(node))
					cardTable.setNodeSubIndex(node, 1);
			}

			// A win needs the stock and all ten columns empty; the loop stops at the first
			// non-empty column.
			boolean finish = cardTable.isSlotEmpty(0);
			for (int x = 0; finish && x < columns.length; x++)
				finish = finish & cardTable.isSlotEmpty(columns[x]);

			if (finish) {
				score.addToSlot(0, 0, true);
				endWithResult(1);
				return;
			}
		}

		// If update recorded no moves, the game ends with result 0; otherwise the next turn
		// starts.
		if (!hasPending())
			endWithResult(0);
		else notifyStart();
	}

	private
	void addMove(int layer, SlotMap.SlotNode node, int into) {
		// The layer is carried inside the recorded value, so the sort in update orders moves by
		// it.
		int nodeIndex = rules.getIndexed(node, into);
		record(moveListener.withStateIndex(nodeIndex, layer));
	}

	@Override
	public
	void update() {
		//@formatter:off
		//noinspection ConstantConditions

		for (int column = 0; column < columns.length; column++) {
			// slots[col] is the top card and prev leads deeper. bottom is the deepest card of the
			// run being tried, and depth counts the cards above it.
			SlotMap.SlotNode bottom = cardTable.slots[columns[column]];
			int depth = 0;
			while (bottom != null) {
				final int bottomRank = CardUtils.getRankOrder(bottom, 1);
				final int bottomSuit = CardUtils.getSuit(bottom);
				// A card of rank order 12 with twelve run cards above it completes a thirteen-card
				// same-suit run. It is offered to every empty foundation at layer 16, the lowest
				// layer used.
				if (bottomRank == 12 && depth == 12) {
					for (int x = 0; x < lowRange.length; x++)
						if (cardTable.isSlotEmpty(lowRange[x]))
							addMove(16, bottom, lowRange[x]);
				}
				for (int dst = 0; dst < columns.length; dst++) {
					SlotMap.SlotNode top = cardTable.slots[columns[dst]];
					if (top == null) {
						// An empty column gets layer 64 plus the column distance, so nearer empty
						// columns sort first and all of them sort after run moves.
						addMove(Math.abs(column - dst) + 64, bottom, columns[dst]);
					}
					else {
						// A destination accepts the run when its top card's rank order is one
						// above the run's bottom card.
						int cr = CardUtils.getRankOrder(top, 1) - 1;
						if (cr == bottomRank) {
							if (CardUtils.getSuit(top) == bottomSuit) {
								// How many in sequence?
								SlotMap.SlotNode match = top.prev;
								// The streak starts at the run's own extra cards and grows for
								// each face-up same-suit card that continues the sequence beneath
								// the destination top. Example: a two-card run whose bottom has
								// rank order 5, dropped on a same-suit 6 that rests on a same-suit
								// 7, gives streak 2 and layer 45. Longer joined runs get lower
								// layers, and all of them sort before a different-suit move at 48.
								int streak = depth;
								cr += 2;
								while (match != null && CardUtils.isFaceUp(match) && CardUtils.getSuit(match) == bottomSuit &&
										CardUtils.getRankOrder(match, 1) == cr) {
									cr++;
									streak++;
									match = match.prev;
								}
								addMove(15 - streak + 32, bottom, columns[dst]);
							}
							else
								addMove(48, bottom, columns[dst]);
						}
					}
				}
				bottom = bottom.prev;
				// The run reaches deeper only while the next card is face up, of the same suit,
				// and one rank order above the current bottom.
				if (bottom == null || CardUtils.isFaceDown(bottom) ||
						CardUtils.getSuit(bottom) != bottomSuit ||
						bottomRank != CardUtils.getRankOrder(bottom, 1) - 1)
					break;
				depth++;
			}
		}

		// Sorting ascending puts moves in layer order; each entry is then re-encoded with
		// rules.slot.
		final IntArray history = getHistory();
		history.sort();

		for (int j = 0, k = history.size; j < k; j++)
			history.set(j, moveListener.withStateIndex(history.get(j), rules.slot));

		// If there are cards yet to be discovered
		if (!cardTable.isSlotEmpty(0)) {
			// Counts empty columns and cards on the table, which decide whether a stock deal is
			// offered.
			int empty = 0, total = 0;
			for (int column = 0; column < columns.length; column++) {
				int s = cardTable.getSlotCount(columns[column]);
				if (s == 0) empty++;
				total += s;
			}
			// deal a new row when no column is empty or fewer cards than columns are laid out
			if (empty == 0 || total < columns.length)
				record(restartKey);
		}
		//@formatter:on
	}

	/**
	 * The same bounds test that step applies to a move's target.
	 */
	public static
	boolean isInRange(int rank) {
		return lowRange[0] <= rank && rank <= lowRange[lowRange.length - 1];
	}

	public static final
	class SpiderSettings extends Preset<SpiderSettings> {

		/**
		 * Indexed by n.suits minus one in the game constructor.
		 */
		public final Leaderboard[] leaderboards = new Leaderboard[]{
				new Leaderboard("lb.spider.one.suit", "icon-spider",
						Leaderboard.ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE)),
				new Leaderboard("lb.spider.two.suits", "icon-spider",
						Leaderboard.ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE)),
				new Leaderboard("lb.spider.four.suits", "icon-spider",
						Leaderboard.ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE))};

		public
		SpiderSettings(PlayerRegistry players) {
			super(players, "spider", 52, 3, 3, 7, 10, 0, 1);
			addTile(leaderboards[0]);
			addTile(leaderboards[1]);
			addTile(leaderboards[2]);
			// The three allowed n.suits values line up with the three leaderboards.
			addSet("n.suits", 1, 2, 3);
			// The default deal seed is drawn once per settings object, between 1 and 1000000.
			addLimit("deal", MathUtils.random(1, 1000000));
		}
	}
}
