/*
 * Picks a move for a Crazy Eights player by ranking the legal candidates against the cards in pile
 * 16. pickMove refreshes the suit and rank counts from that pile, and scoreComparator then reads
 * them, so the counts must be filled before sorting. The candidates are shuffled first, so moves
 * with equal scores come out in random order.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;
import org.welvidex.search.IntSorter;
import org.welvidex.search.RandomMoveSelector;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.SlotMap;

import java.util.Arrays;

/**
 * An AI that will take a quick look at possible
 * candidate moves and prioritize them according to
 * the suits and ranks of the cards in pile 16.
 */
public final class ShuffledMoveAi extends RandomMoveSelector<CrazyEights> implements Match.Listener {

	private final IntArray candidates = new IntArray();
	private final int[] pieceCounts = new int[4];
	private final int[] rowCounts = new int[13];

	/**
	 * Sorts best first. A card move scores four times the pile-16 count of its suit plus the count
	 * of its rank, a suit choice scores its suit count, and anything else scores 0. With three
	 * cards of the suit and two of the rank in the pile, the card scores 14 and choosing that suit
	 * scores 3.
	 */
	private final IntSorter scoreComparator = new IntSorter() {
		@Override
		public final int compare(int index1, int index2) {

			SlotMap.SlotNode card;
			int row, col, score1 = 0, score2 = 0;

			if (position.rules.hasValue(index1)) {
				card = position.rules.getNodeData(index1);
				col = CardUtils.getSuit(card);
				row = CardUtils.getRankOrder(card, 1);
				score1 = pieceCounts[col] * 4 + rowCounts[row];
			}
			else if (position.suitSelector.hasValue(index1) ) {
				col = position.suitSelector.getSuit(index1);
				score1 = pieceCounts[col];
			}

			if (position.rules.hasValue(index2)) {
				card = position.rules.getNodeData(index2);
				col = CardUtils.getSuit(card);
				row = CardUtils.getRankOrder(card, 1);
				score2 = pieceCounts[col] * 4 + rowCounts[row];
			}
			else if (position.suitSelector.hasValue(index2) ) {
				col = position.suitSelector.getSuit(index2);
				score2 = pieceCounts[col];
			}

			return score2 - score1;
		}
	};

	public ShuffledMoveAi(CrazyEights position, int mask) {
		super(position, mask);
		// The listener added here is removed only in dispose.
		position.addListener(this);
	}

	@Override
	public final void dispose() {
		position.removeListener(this);
		super.dispose();
	}

	@Override
	public final int pickMove(final int challengeIndex) {

		if ((position.getActiveMask() & this.mask) == 0 || !position.hasPending())
			return -1;

		// Only one possible move
		if (position.getHistory().size == 1)
			return position.getHistory().first();

		SlotMap.SlotNode card;

		// Count the cards of pile 16 by suit and rank
		Arrays.fill(pieceCounts,  0);
		Arrays.fill(rowCounts, 0);
		// Walks from the top node of pile 16 through the prev links until it reaches null, so an
		// empty pile leaves every count at zero.
		card = position.cardTable.slots[16];
		while (card != null) {
			pieceCounts[CardUtils.getSuit(card)]++;
			rowCounts[CardUtils.getRankOrder(card, 1)]++;
			card = card.prev;
		}

		candidates.clear();
		candidates.addAll(position.getHistory());
		candidates.shuffle();

		return candidates.get(scoreComparator.sort(candidates));
	}

	@Override
	public final void onStateChanged() {
	}

	@Override
	public final void onFinish() {
	}
}
