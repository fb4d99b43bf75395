/*
 * Plays a 5x5 poker solitaire in which cards from a shuffled stock in slot 25 are placed into
 * cells 0 to 24, and each of ten lines (five rows and five columns) is scored as a poker hand. The
 * constructor deals and shuffles the stock, turns every card face down and then turns the stock
 * head face up. update lists the legal moves, and step applies one move, re-scores every line into
 * the score module and ends the game once all 25 cells are filled.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.CompositeAction;
import org.welvidex.backgammon.model.GameModule;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PawnState;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.leaderboard.Leaderboard.ScoreFormat;

public final class PokerSolitaire extends TableGame<PokerSolitaire.PokerSettings> {

	/**
	 * Row 0 holds classic points and row 1 holds American points, chosen by isAmerican; the column
	 * is the hand rank 0 to 9 from evaluateHand, so a full house (6) earns 10 classic or 25
	 * American.
	 */
	private final int[][] scoreTable = {
			{0, 1, 3, 6, 12, 5, 10, 16, 30, 30},
			{0, 2, 5, 10, 15, 20, 25, 50, 75, 100}
	};

	private final int[][] lineTable = {
			{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9}, {10, 11, 12, 13, 14}, {15, 16, 17, 18, 19}, {20, 21, 22, 23, 24},
			{0, 5, 10, 15, 20}, {1, 6, 11, 16, 21}, {2, 7, 12, 17, 22}, {3, 8, 13, 18, 23}, {4, 9, 14, 19, 24}
	};


	public final CompositeAction moves;
	public final PawnState dealer;

	private final IntArray ranks = new IntArray(); //scratch buffer for the ranks of a hand
	private final SlotGroup score;

	public PokerSolitaire(GameSetup<PokerSettings> setup) {
		super(setup, 26, 52, new GameModule[]{new SlotGroup(1, boardFor(setup))});
		this.score = getModule(SlotGroup.class);
		this.moves = new CompositeAction(moveListener, 626);
		this.dealer = new PawnState(moveListener, cardTable, 1);
		//deal
		CardUtils.dealSuits(0, cardTable, 0, 25);
		// Only the stock is shuffled; after every card is set face down, the stock head is turned
		// face up so the card to place is visible.
		cardTable.shuffleSlot(25);
		for (int i = 0; i < cardTable.elements.size; i++) {
			cardTable.setNodeSubIndex(cardTable.getElement(i), 0); //face down
		}
		cardTable.setNodeSubIndex(cardTable.slots[25], 1);
	}

	private static Leaderboard boardFor(GameSetup<PokerSettings> setup) {
		PokerSettings s = setup.game;
		// Each combination of the american.scoring and shuffle options gets its own leaderboard,
		// so scores under different rules are never ranked together.
		return setup.options.getBoolean("american.scoring") ? (setup.options.getBoolean("shuffle") ? s.shuffleAmericanBoard : s.americanBoard) : (setup.options.getBoolean("shuffle") ? s.shuffleBoard : s.classicBoard);
	}

	@Override
	public Action<PokerSettings, PokerSolitaire> createController() {
		return new StateCopy<>(this, new PokerSolitaire(config));
	}

	private boolean isShuffle() {
		return config.options.getBoolean("shuffle");
	}

	@Override
	public int mapIndex(int c) {
		// A swap id recorded in moves maps to its first step, which moves card c to cell i; any
		// other id uses the default mapping.
		if (moves.hasValue(c)) {
			return moves.getSteps(c).first();
		} else {
			return super.mapIndex(c);
		}
	}

	@Override
	public void update() {
		moves.recycle();
		SlotNode stack = cardTable.slots[25];
		IntArray history = getHistory();
		for (int c = 0, idx = 0; c < 25; c++) {
			SlotNode card = cardTable.slots[c];

			// An empty cell offers exactly one move, the stock head placed there.
			if (card == null) {
				//user action: place the stock card on the empty cell c
				history.insert(idx++, rules.getIndexed(stack, c, false));
			} else if (isShuffle()) {
				for (int i = 0; i < 25; i++) {
					if (c == i) continue;
					SlotNode icard = cardTable.slots[i];
					if (icard == null) {
						//user action: move card c to the empty cell i
						history.insert(idx++, rules.getIndexed(card, i, false));
					} else if (i > c) {
						//prevent duplicates by using only c that is less than i
						//user action: swap cards c and i
						int mid = moves.getBase();
						moves.getSteps(mid).add(rules.getIndexed(card, i, false));
						moves.getSteps(mid).add(rules.getIndexed(icard, c, false));
						record(mid);
					}
				}
			}
		}
	}

	public int scoreLine(int l) {
		// Empty cells still score, since evaluateHand treats them as non-matching, so a partial
		// line holding a pair earns scoreTable[row][1].
		return scoreTable[isAmerican() ? 1 : 0][evaluateHand(cardTable.slots[lineTable[l][0]], cardTable.slots[lineTable[l][1]], cardTable.slots[lineTable[l][2]], cardTable.slots[lineTable[l][3]], cardTable.slots[lineTable[l][4]])];
	}

	private boolean isAmerican() {
		return config.options.getBoolean("american.scoring");
	}

	public int rankLine(int l) {
		return evaluateHand(cardTable.slots[lineTable[l][0]], cardTable.slots[lineTable[l][1]], cardTable.slots[lineTable[l][2]], cardTable.slots[lineTable[l][3]], cardTable.slots[lineTable[l][4]]);
	}

	private int evaluateHand(SlotNode c1, SlotNode c2, SlotNode c3, SlotNode c4, SlotNode c5) {
		// Missing cards get distinct ranks 20 to 24, outside 0 to 12, and suit 10, so they never
		// form matches.
		int rb = c1 == null ? 20 : CardUtils.getRankOrder(c1, 0);
		int s0 = c1 == null ? 10 : CardUtils.getSuit(c1); //10 = no card
		int rk = c2 == null ? 21 : CardUtils.getRankOrder(c2, 0);
		int s1 = c2 == null ? 10 : CardUtils.getSuit(c2);
		int ad = c3 == null ? 22 : CardUtils.getRankOrder(c3, 0);
		int s2 = c3 == null ? 10 : CardUtils.getSuit(c3);
		int di = c4 == null ? 23 : CardUtils.getRankOrder(c4, 0);
		int s3 = c4 == null ? 10 : CardUtils.getSuit(c4);
		int vi = c5 == null ? 24 : CardUtils.getRankOrder(c5, 0);
		int s4 = c5 == null ? 10 : CardUtils.getSuit(c5);
		boolean straight = false;
		boolean flush = false;
		boolean royal = false;
		// Straights and flushes are tested only when all five cards are present.
		boolean hasNulls = c1 == null || c2 == null
				|| c3 == null || c4 == null || c5 == null;

		if (!hasNulls) {
			//flush
			flush = s0 == s1 && s0 == s2 && s0 == s3 && s0 == s4;
			//straight
			ranks.clear();
			ranks.addAll(rb, rk, ad, di, vi);
			ranks.sort();
			// After sorting, a straight needs each rank to be exactly one above the previous, e.g.
			// 3,4,5,6,7.
			straight = ranks.items[0] == (ranks.items[1] - 1)
					&& ranks.items[0] == (ranks.items[2] - 2)
					&& ranks.items[0] == (ranks.items[3] - 3)
					&& ranks.items[0] == (ranks.items[4] - 4);
			// Royal is taken from the mode-0 ordering only, where the run must end at 12.
			royal = straight && ranks.items[4] == 12;

			// A second ordering from getRankOrder mode 1 is also tested for a run, and the match
			// counting below then uses these mode-1 values.
			rb = CardUtils.getRankOrder(c1, 1);
			rk = CardUtils.getRankOrder(c2, 1);
			ad = CardUtils.getRankOrder(c3, 1);
			di = CardUtils.getRankOrder(c4, 1);
			vi = CardUtils.getRankOrder(c5, 1);
			ranks.clear();
			ranks.addAll(rb, rk, ad, di, vi);
			ranks.sort();
			//straight
			straight |= ranks.items[0] == (ranks.items[1] - 1)
					&& ranks.items[0] == (ranks.items[2] - 2)
					&& ranks.items[0] == (ranks.items[3] - 3)
					&& ranks.items[0] == (ranks.items[4] - 4);
		}

		//matches
		int cnt2 = 0;
		int cnt3 = 0;
		int cnt4 = 0;
		// Counts how many of the five ranks equal each r; ranks 4,4,4,9,9 give cnt3=1 and cnt2=1,
		// which is a full house (6).
		for (int r = 0; r <= 12; r++) {
			int c = 0;
			if (rb == r) c++;
			if (rk == r) c++;
			if (ad == r) c++;
			if (di == r) c++;
			if (vi == r) c++;
			if (c == 2) cnt2++;
			if (c == 3) cnt3++;
			if (c == 4) cnt4++;
		}

		// Tests run from the best hand down, so the first hand that matches is returned.
		if (flush && royal) {
			//Royal flush
			return 9;
		} else if (flush && straight) {
			//Straight flush
			return 8;
		} else if (cnt4 == 1) {
			//Four of a kind
			return 7;
		} else if (cnt3 == 1 && cnt2 == 1) {
			//Full house
			return 6;
		} else if (flush) {
			//Flush
			return 5;
		} else if (straight) {
			//Straight
			return 4;
		} else if (cnt3 == 1) {
			//Three of a kind
			return 3;
		} else if (cnt2 == 2) {
			//Two Pair
			return 2;
		} else if (cnt2 == 1) {
			//Pair
			return 1;
		}
		//High card
		return 0;
	}

	/**
	 * This is the target total: 70, or 120 with shuffle, under classic scoring, and 200, or 310
	 * with shuffle, under American scoring.
	 */
	public int maxScore() {
		if (isAmerican()) {
			return isShuffle() ? 310 : 200;
		} else {
			return isShuffle() ? 120 : 70;
		}
	}

	@Override
	public void step(int c) {
		super.step(c);

		// The total is recomputed over all ten lines after every move, because a swap can change
		// several lines at once.
		int totElems = 0;
		for (int i = 0; i < 10; i++) {
			totElems += scoreLine(i);
		}
		score.setSlot(0, totElems, false);

		//Check if all cards have been dealt
		boolean canFinish = true;
		// The game can finish only when every one of the 25 cells holds a card.
		for (int i = 0; i < 25; i++) {
			if (cardTable.isSlotEmpty(i)) {
				canFinish = false;
				break;
			}
		}
		if (canFinish) {
			score.addToSlot(0, 0, true);
			// Reaching maxScore gives result 1; any lower total gives result 0.
			endWithResult(totElems >= maxScore() ? 1 : 0);
		} else {
			//Turn up the top card of stock pile
			if (CardUtils.isFaceDown(cardTable.slots[25])) {
				cardTable.setNodeSubIndex(cardTable.slots[25], 1);
			}
			setDirty(true);
		}

	}

	public final static class PokerSettings extends Preset<PokerSettings> {
		public final Leaderboard
				classicBoard = new Leaderboard("lb.poker", "icon-poker-solitaire", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE)),
				americanBoard = new Leaderboard("lb.poker.american", "icon-poker-solitaire", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE)),
				shuffleBoard = new Leaderboard("lb.poker.shuffle", "icon-poker-solitaire", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE)),
				shuffleAmericanBoard = new Leaderboard("lb.poker.shuffle.american", "icon-poker-solitaire", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));

		public PokerSettings(PlayerRegistry client) {
			super(client, "poker.solitaire", 12, 3, 3, 7, 5, 0, 1);
			addTile(classicBoard);
			addTile(shuffleBoard);
			addTile(americanBoard);
			addTile(shuffleAmericanBoard);
			// By default, scoring is classic and shuffle moves are allowed.
			addBool("american.scoring", false);
			addBool("shuffle", true);
		}
	}

}
