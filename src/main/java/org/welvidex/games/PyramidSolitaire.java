package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameModule;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.util2.StringUtils;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.leaderboard.Leaderboard.ScoreFormat;

/**
 * Slot 0 is the stock, 1 the waste, 2 collects removed cards, and 3-30 are the 28 pyramid cells.
 * Cell2 and child indices count from the first pyramid cell, so add 3 to get a slot.
 */
public final class PyramidSolitaire extends TableGame<PyramidSolitaire.PyramidSettings> {

	private
	final IntValueArray bonus;
	private
	final SlotGroup score;
	public final PairBoard pairs;
	public final Cell2[] slots;
	public final int stockIndex;


	public PyramidSolitaire(GameSetup<PyramidSettings> setup) {
		super(setup, 31, 52, new GameModule[]{new IntValueArray(2), new SlotGroup(1, boardFor(setup))});
		this.bonus = getModule(IntValueArray.class);
		this.score = getModule(SlotGroup.class);
		// Every game starts at 500. The penalties below are capped so the score never drops below
		// zero.
		score.setSlot(0, 500, false);

		pairs = new PairBoard();
		//setup slots
		slots = new Cell2[28];
		// Row k holds k+1 cells, centred by offsetX = 2i - k, and the bottom row (k = 6) has no
		// children. Example: cell 1 gets children 3 and 4, and cell 2 gets 4 and 5.
		for (int k = 0, idx = 0; k < 7; k++) {
			for (int i = 0; i <= k; i++) {
				if (k == 6) {
					slots[idx++] = new Cell2((i * 2) - k, -k);
				} else {
					//idx is already incremented here: children are the two cells below in the next row
					slots[idx++] = new Cell2((i * 2) - k, -k, idx + k, idx + k + 1);
				}
			}
		}

		// In a solvable deal, each card placed in the pyramid gets a partner whose rank order sums
		// to 11, placed in the stock or in another cell. Kings need no partner.
		boolean solvable = setup.options.getBoolean("solvable");

		CardUtils.dealSuits(0, cardTable, 0, 2);
		cardTable.shuffleSlot(2);

		//construct solvable deal: cards from the stock are distributed to the available pyramid slots
		if (solvable) {
			IntArray availables = new IntArray(false, slots.length);
			for (int k = 0; k < slots.length; k++) availables.add(k);

			//deal cards to pyramid slots
			while (availables.size > 0) {
				int idx1 = pickCard(availables, -1); //pick a free pyramid slot
				SlotNode head;
				int p = CardUtils.getRankOrder(head = cardTable.slots[2], 1);
				cardTable.relocateElement(head, idx1); // move this card to the picked slot

				if (p != 12) { //not a king
					//find the card that pairs with it (ranks add up to 11)
					for (head = cardTable.slots[2]; CardUtils.getRankOrder(head, 1) != 11 - p; head = head.prev) {
						//iterate
					}
					// While more than 12 cards remain in the deck, the partner goes to the stock
					// half the time. Otherwise it goes to a cell chosen by pickCard, with the
					// first card's cell passed as the one to avoid.
					if ((MathUtils.randomBoolean() && cardTable.getSlotCount(2) > 12)) {
						cardTable.relocateElement(head, 0); //move to slot 0
					} else {
						//place the pairing card in another free pyramid slot
						cardTable.relocateElement(head, pickCard(availables, idx1 - 3));
					}
				}
			}

			//move the remaining stock cards to slot 0
			while (!cardTable.isSlotEmpty(2)) {
				SlotNode head;
				int p = CardUtils.getRankOrder(head = cardTable.slots[2], 1);
				cardTable.relocateElement(head, 0); // move this card to slot0
				if (p != 12) {
					//find the card that pairs with it (ranks add up to 11)
					for (head = cardTable.slots[2]; CardUtils.getRankOrder(head, 1) != (11 - p); head = head.prev) {
					}
					// Only 5% of partners follow straight onto slot 0.
					if (MathUtils.random() < 0.05f) {
						cardTable.relocateElement(head, 0); //move to slot 0
					} else {
						cardTable.relocateElement(head, 1);
						cardTable.moveSlotHead(0, 1);
						cardTable.moveSlotHead(1, 0);
					}
				}
			}
		} else {
			//non-solvable classical lay out
			cardTable.moveSlotHead(2, 0); //move the stack to cell0
			// Without the solvable option, the whole shuffled pile becomes the stock and the first
			// 28 cards off its top fill the cells in order.
			for (int s = 0; s < slots.length; s++) { //move cells in order from first to last in row
				cardTable.relocateElement(cardTable.slots[0], s + 3);
			}
		}
		//turn face up pyramid cells
		for (int i = 0; i < slots.length; i++) {
			cardTable.setNodeSubIndex(cardTable.slots[i + 3], 1); //face up
		}
		cardTable.setNodeSubIndex(cardTable.slots[0], 1); //face up

		// This is the move id for drawing from the stock; step compares against it.
		stockIndex = moveListener.createState() << moveListener.shift;
	}

	private static Leaderboard boardFor(GameSetup<PyramidSettings> setup) {
		return setup.options.getBoolean("single.draw") ? setup.game.singleDrawBoard : setup.game.board;
	}


	@Override
	public Action<PyramidSettings, PyramidSolitaire> createController() {
		return new StateCopy<>(this, new PyramidSolitaire(config));
	}

	private static boolean isPyramidSlot(int i) {
		return 3 <= i;
	}

	/**
	 * Returns a slot index (pyramid index + 3). A cell is offered only when no empty cell lists it
	 * as a child, so cells fill from the apex down. When nothing qualifies it returns 0, the
	 * stock.
	 */
	private int pickCard(IntArray availables, int ignore) {
		if (availables.size == 1) {
			return availables.pop() + 3;
		}
		for (int c = 0; c < availables.size; c++) {
			int card = availables.get(c);
			boolean avail = true;
			for (int i = 0; i < slots[card].children.length && avail; i++) {
				if (slots[card].children[i] == ignore) {
					avail = false;
				}
			}
			for (int i = 0; i < slots.length && avail; i++) {
				if (cardTable.isSlotEmpty(i + 3)) {
					for (int j = 0; j < slots[i].children.length && avail; j++) {
						if (card == slots[i].children[j]) {
							avail = false;
						}
					}
				}
			}
			if (avail) {
				return availables.removeIndex(c) + 3;
			}
		}
		return 0;
	}

	/**
	 * Returns a pending pair move that involves the given card, otherwise defers to the
	 * superclass.
	 */
	@Override
	public int findSlotWithRank(int find) {
		IntArray history = getHistory();
		Slot src = cardTable.getNodeByIndex(find);
		if (src == null) return -1;

		for (int k = 0, c = 0, n = history.size; k < n; k++) {
			c = history.get(k);
			if (pairs.hasValue(c) && ((pairs.leftOf(c) == src.index) || (pairs.rightOf(c) == src.index))) {
				return c;
			}
		}
		return super.findSlotWithRank(find);
	}

	/**
	 * The stock move is offered while the stock holds cards. Recycling the waste needs single draw
	 * off and bonus[1] set, meaning a pair or discard has happened since the last recycle.
	 */
	@Override
	public void update() {
		//first, the stock move
		if (!cardTable.isSlotEmpty(0) || (!cardTable.isSlotEmpty(1) && !config.options.getBoolean("single.draw") && bonus.values[1] != 0)) {
			record(stockIndex);
		}
		//next: search for pairs
		for (int c1 = 0; c1 < 31; c1++) {
			SlotNode n1 = cardTable.slots[c1];
			// Skips empty slots, the removed pile, face-down cards and covered cards.
			if (n1 == null || c1 == 2 || n1.value == 0 || addListener(n1)) continue;

			int r1 = CardUtils.getRankOrder(n1, 1);
			if (r1 == 12) { //king: removed on its own
				stackFaceUp(n1, 2);
			} else {
				// c2 starts after c1 so each pair is offered once. A king (rank 12) is removed
				// alone.
				for (int c2 = c1 + 1; c2 < 31; c2++) {//to prevent duplicates
					SlotNode n2 = cardTable.slots[c2];
					if (n2 == null || c2 == 2 || n2.value == 0 || addListener(n2)) continue;
					if ((CardUtils.getRankOrder(n2, 1) + r1) == 11) {
						record(pairs.getIndexed(n1.index, n2.index));
					}
				}
			}
		}
	}

	/**
	 * Returns true when the card is blocked: another card lies on it in the same slot, or, for a
	 * pyramid cell, either child cell is still filled. The top card of the stock or waste is free.
	 */
	public boolean addListener(SlotNode n) {
		if (n.next != null) {
			return true; //has a child in the same slot
		} else {
			int c = cardTable.slotOf(n.key);
			if (isPyramidSlot(c)) {
				c -= 3;
				for (int i = 0; i < slots[c].children.length; i++) {
					if (!cardTable.isSlotEmpty(slots[c].children[i] + 3)) {
						return true;
					}
				}
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public void advance(float delta) {
		super.advance(delta);
		//TIME: -2 every 10s
		int ec = (int) time;
		int delta2 = 0;
		// bonus[0] holds the seconds already charged, in steps of 10. Example: elapsed 35 with 10
		// charged adds two steps, -4, and moves bonus[0] to 30.
		while ((ec - bonus.values[0]) >= 10) {
			bonus.addToValue(0, 10);
			delta2 -= 2;
		}
		// Capped at the current score so it never goes below zero.
		if (delta2 < 0) score.addToSlot(0, Math.max(delta2, -score.getSlotValue(0)), false);
	}

	@Override
	public void onStart2() {
		super.onStart2();
		//PENALTY: -100, never below zero
		score.addToSlot(0, Math.max(-100, -score.getSlotValue(0)), false);
	}

	@Override
	public void step(int c) {
		super.step(c);

		boolean f;
		if (c == stockIndex) {
			// Once the stock is empty, the waste returns face down and costs 50. Clearing bonus[1]
			// means another recycle needs a removal first.
			if (cardTable.isSlotEmpty(0)) {
				bonus.setValue(1, 0);
				SlotNode head;
				while ((head = cardTable.slots[1]) != null) {
					cardTable.relocateElement(head, 0);
					cardTable.setNodeSubIndex(head, 0);
				}
				score.addToSlot(0, Math.max(-50, -score.getSlotValue(0)), false);
			} else {
				cardTable.relocateElement(cardTable.slots[0], 1);
			}
		} else if (pairs.hasValue(c)) {
			//REMOVE PAIR:
			bonus.setValue(1, 1);
			// A pair earns 20 and a single discard 10; both set bonus[1], which permits one more
			// recycle.
			score.addToSlot(0, 20, false);
		} else if (rules.hasValue(c)) {
			//DISCARD:
			bonus.setValue(1, 1);
			score.addToSlot(0, 10, false);
		}

		//turn up the card in slot 0 if it is face down
		if (cardTable.slots[0] != null && cardTable.slots[0].value == 0) {
			cardTable.setNodeSubIndex(cardTable.slots[0], 1);
		}
		//check current state
		f = true;
		// A win needs every slot except the removed pile to be empty, stock and waste included.
		for (int i = 0; i < 31; i++) {
			if (i == 2) continue; //skip stock
			f &= cardTable.isSlotEmpty(i);
		}
		if (f) { //VICTORY:
			// The time bonus applies only after 10 s; at 50 s it adds 200.
			if (time > 10) {
				score.addToSlot(0, (int) (10000f / time), true); //El tiempo es el mejor score
			}
			score.addToSlot(0, 0, true);
			endWithResult(1);
		} else if (!hasPending()) {
			endWithResult(0);          //GAME OVER
		} else {
			notifyStart();    //CONTINUE
		}
	}

	public final static class Cell2 {
		public final float offsetY;
		public final float offsetX;
		public final int[] children;

		public Cell2(float offsetX, float offsetY, int... children) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.children = children;
		}
	}

	public final class PairBoard extends BitFieldView {

		public PairBoard() {
			// Each move id packs two element ids, which leftOf and rightOf read back.
			super(moveListener, 10, 10);
		}

		@Override
		public int getIndexed(int c1, int v) { //override as public
			return super.getIndexed(c1, v);
		}

		public int leftOf(int c) {
			return extractBits(c, 0);
		}

		public int rightOf(int c) {
			return extractBits(c, 1);
		}

		/**
		 * Applying a pair moves both cards to the removed pile, slot 2.
		 */
		@Override
		public void onChange(int c) {
			int i0 = extractBits(c, 0);
			int i1 = extractBits(c, 1);
			cardTable.relocateElement(cardTable.findElementById(i0), 2);
			cardTable.relocateElement(cardTable.findElementById(i1), 2);
		}

		@Override
		public String describe(int c) {
			return StringUtils.format("Pair [%d, %d]", extractBits(c, 0), extractBits(c, 1));
		}
	}

	public final static class PyramidSettings extends Preset<PyramidSettings> {
		public final Leaderboard
				board = new Leaderboard("lb.pyramid", "icon-pyramid", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE)),
				singleDrawBoard = new Leaderboard("lb.pyramid.single.draw", "icon-pyramid", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));

		public PyramidSettings(PlayerRegistry client) {
			super(client, "pyramid", 20, 3, 3, 7, 5, 0, 1);
			addTile(board);
			addTile(singleDrawBoard);
			addBool("single.draw", false);
			addBool("solvable", true);
		}
	}
}
