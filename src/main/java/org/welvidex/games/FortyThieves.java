/*
 * Runs a two-deck solitaire on 23 slots. Slot 0 is a shuffled stock of 104 cards, and slot 1 takes
 * each card drawn from it. Slots 2 to 9 build up by suit from rank 0, and slots 10 to 22 hold the
 * dealt row columns, which build down by suit. The constructor deals according to the "variant"
 * option, taking all its randomness from a generator seeded by the "deal" option. update() lists
 * the legal moves into the history, step() applies and scores one and ends the match on a win or
 * when nothing is pending, and advance() charges time penalties.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.model.VisibilityMask;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.leaderboard.Leaderboard.ScoreFormat;

import java.util.Arrays;
import java.util.Random;

public final class FortyThieves extends TableGame<FortyThieves.FortyThievesDef> {

    /**
     * Suit s may go to stackColumns[s] or stackColumns[s + 4], so each suit has one place per
     * deck; for suit 2 these are slots 4 and 8.
     */
    public static final int[] stackColumns = { 2, 3, 4, 5, 6, 7, 8, 9 };
    /**
     * Only the first getColumnCount() of these slots are dealt, searched for moves, checked for a
     * win and balanced.
     */
    public static final int[] rowColumns = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };
    /**
     * Entry 0 is the last multiple of 10 time units already charged by advance(); entry 1 is set
     * to 1 by each of the three scoring moves in step().
     */
    private final IntValueArray bonus = getModule(IntValueArray.class);
    /**
     * Slot 0 holds the score; every deduction in this class is capped at the current value, so the
     * score does not drop below zero.
     */
    private final SlotGroup score = getModule(SlotGroup.class);
    /**
     * Move index for drawing from the stock; update() records it while the stock holds cards, and
     * step() compares against it before decoding a card move.
     */
    public final int stockIndex;
    /**
     * Scratch buffer for balanceColumns(), one entry per row column in use; it is sorted there, so
     * its entries do not stay in column order.
     */
    private final int[] columnLengths;

    public FortyThieves(final GameSetup<FortyThievesDef> s) {
        // The visibility mask comes from the leaderboard at the "variant" index of
        // FortyThievesDef.variants.
        super(s, 23, 104, new SlotGroup(new VisibilityMask(s.game.variants[s.options.getInteger("variant")])), new IntValueArray(2));
        stockIndex = moveListener.createState() << moveListener.shift;

        columnLengths = new int[getColumnCount()];

        //create deck
        int i;
        for(i = 0; i < 104; i++) {
            // Card i gets suit (i / 13) % 4 and rank i % 13. For example, i = 66 gives suit 1,
            // rank 1. The second deck, from i = 52, is group 1.
            cardTable.addElement(new SlotNode(CardUtils.packGroupSuitIndex(i / 52, (i / 13) % 4, i % 13)), 0);
            // Each new card lands on top of slot 0 with sub-index 0; the deal sets sub-index 1 on
            // every card it moves out.
            cardTable.setNodeSubIndex(cardTable.slots[0], 0);
        }

        //shuffle
        final Random random = new RandomXS128();
        // Without a "deal" option the seed is 36425.
        random.setSeed(s.options.getInteger("deal", 36425));
        cardTable.shuffleSlot(0, random);

        //deal
        SlotNode node;
        int j;
        // Variants 0 and 8 deal four cards to each of 10 row columns, leaving 64 in the stock.
        // Variant 1 first puts the eight rank-0 cards on the stack columns, then deals three cards
        // to each of 13 row columns, leaving 57. Any other variant throws.
        switch(getVariant()) {

        case 1:
            for(i = 0; i < 8; i++) {
                // Step i takes group i / 4, suit i % 4 and rank index 0, and sends it to
                // stackColumns[i], the same slot update() uses for that suit and deck; for
                // example, i = 5 is the second deck's suit 1.
                node = cardTable.findElementById(CardUtils.packGroupSuitIndex(i / 4, i % 4, 0));
                cardTable.relocateElement(node, stackColumns[i]);
                cardTable.setNodeSubIndex(node, 1);
            }
            for(i = 0; i < 13; i++)
                for(j = 0; j < 3; j++) {
                    node = cardTable.slots[0];
                    cardTable.relocateElement(node, rowColumns[i]);
                    cardTable.setNodeSubIndex(node, 1);
                }
            break;

        case 0:
        case 8:
            for(i = 0; i < 10; i++)
                for(j = 0; j < 4; j++) {
                    node = cardTable.slots[0];
                    cardTable.relocateElement(node, rowColumns[i]);
                    cardTable.setNodeSubIndex(node, 1);
                }
            break;

        default:
            throw new GdxRuntimeException("Unimplemented");
        }
    }

    @Override
    public final Action<FortyThievesDef, ? extends Match<FortyThievesDef>> createController() {
        // The controller pairs this match with a new instance built from the same setup and
        // therefore from the same seed.
        return new StateCopy<>(this, new FortyThieves(config));
    }

    private int getVariant() {
        return config.options.getInteger("variant");
    }

    /**
     * Variant 1 uses 13 row columns, variant 2 uses 9, variant 3 uses 12, and every other variant
     * uses 10, which matches the 10 columns dealt for variants 0 and 8.
     */
    public final int getColumnCount() {
        final int variant = getVariant();
        if(variant == 2)
            return 9;
        else if(variant == 3)
            return 12;
        else if(variant == 1)
            return 13;
        return 10;
    }

    @Override
    public final void update() {
        final IntArray a = getHistory();
        final int ncols = getColumnCount();
        // Slot 0 is left out because the stock is only drawn from through stockIndex.
        for(int r = 1; r <= rowColumns[ncols - 1]; r++) {
            SlotNode node = cardTable.slots[r];
            // A stack column whose top card has rank order 0 is skipped, so a base card is never
            // offered a move back to the rows; an empty slot offers nothing.
            if(node == null || CardUtils.getRankOrder(node, 1) != 0 || !isStackColumn(r)) {
                while(node != null) {
                    final int rank = CardUtils.getRankOrder(node, 1);
                    final int suit = CardUtils.getSuit(node);
                    //Move to a stack column
                    if(node.isLast() && !isStackColumn(r)) {
                        // A rank-0 card may go only to an empty slot, and any other card only onto
                        // the same suit one rank lower; both places may be recorded.
                        for(int i = 0; i < 2; i++) {
                            final int dst = stackColumns[(i * 4 + suit) % 8];
                            final SlotNode dstnode = cardTable.slots[dst];
                            if((rank > 0 && dstnode != null && CardUtils.getSuit(dstnode) == suit && CardUtils.getRankOrder(dstnode, 1) == rank - 1) ||
                                    (rank == 0 && dstnode == null))
                                stackFaceUp(node, dst);
                        }
                    }
                    //Move onto a row column
                    final int x = a.size;
                    // A row column whose top card is the same suit and one rank higher accepts the
                    // card, and an empty row column accepts any card.
                    for(int i = rowColumns[0]; i <= rowColumns[ncols - 1]; i++) {
                        final SlotNode n = cardTable.slots[i];
                        if(n != null && CardUtils.getRankOrder(n, 1) == rank + 1 && CardUtils.getSuit(n) == suit)
                            stackFaceDown(node, i);
                        if(n == null) //any card goes here
                            stackFaceDown(node, i);
                    }
                    // Among the new row moves, the one whose target holds the longest same-suit
                    // run above the card's rank is swapped to position x, so it is listed first,
                    // and ties keep the earlier move. k is that run's length plus one: a rank-4
                    // card going onto a top card of rank 5 with rank 6 beneath it gives k = 3, and
                    // an empty column gives 1.
                    int bestrun = -1;
                    for(int v = x; v < a.size; v++) {
                        final int j = rules.getTarget(a.get(v));
                        SlotNode n = cardTable.slots[j];
                        int k = 1;
                        while(n != null && CardUtils.getSuit(n) == suit && CardUtils.getRankOrder(n, 1) == rank + k) {
                            n = n.prev;
                            k++;
                        }
                        if(k > bestrun) {
                            //Move best headcard on top of the list
                            if(v != x)
                                a.swap(x, v);
                            bestrun = k;
                        }
                    }
                    //Find next card in sequence
                    if (r >= rowColumns[0]) {
                        // Only variants 6, 7 and 8 go on to the card beneath, and only while it is
                        // the same suit and one rank higher, so a same-suit sequence can move from
                        // depth. Other variants, and any slot that is not a row column, stop after
                        // the top card.
                        final int variant = getVariant();
                        if (variant != 8 && variant != 7 && variant != 6)
                            node = null;
                        else {
                            node = node.prev;
                            if (node == null || suit != CardUtils.getSuit(node) || rank != CardUtils.getRankOrder(node, 1) - 1)
                                node = null;
                        }
                    }
                    else
                        node = null;
                }
            }
        }
        if(!cardTable.isSlotEmpty(0))
            record(stockIndex);
    }

    @Override
    public final void advance(float delta) {
        super.advance(delta);
        // With time 35.4 and a mark of 10, the loop runs twice, moves the mark to 30 and charges 4
        // points, capped at the current score.
        int d = (int)time;
        int u = 0;
        while(d - bonus.values[0] >= 10) {
            bonus.addToValue(0, 10);
            u -= 2;
        }
        if(u < 0)
            score.addToSlot(0, Math.max(u, -score.getSlotValue(0)), false);
    }

    @Override
    public final void onStart2() {
        super.onStart2();
        // Starting costs 100 points, or the whole score if that is smaller.
        score.addToSlot(0, Math.max(-100, -score.getSlotValue(0)), false);
    }

    @Override
    public final void step(final int index) {
        super.step(index);
        // A draw moves the stock's top card to slot 1 with sub-index 1; if the stock is empty, the
        // table is left unchanged.
        if(index == stockIndex) {
            final SlotNode stn = cardTable.slots[0];
            if(stn != null) {
                cardTable.relocateElement(stn, 1);
                cardTable.setNodeSubIndex(stn, 1);
            }
        } else {
            // A move from slot 1 to a stack column scores 15, from slot 1 to a row column 5, and
            // from a row to a stack 10. Any move out of a stack column costs 15, capped at the
            // score, and other moves score nothing.
            final int col = cardTable.slotOf(rules.getNode(index));
            final int dst = rules.getTarget(index);
            if(col == 1 && isStackColumn(dst)) {
                bonus.setValue(1, 1);
                score.addToSlot(0, 15, false);
            } else if(col == 1 && isRowColumn(dst)) {
                bonus.setValue(1, 1);
                score.addToSlot(0, 5, false);
            } else if(isRowColumn(col) && isStackColumn(dst)) {
                bonus.setValue(1, 1);
                score.addToSlot(0, 10, false);
            } else if(isStackColumn(col))
                score.addToSlot(0, Math.max(-15, -score.getSlotValue(0)), false);

            //End
            boolean win = true;
            // The win check reads every row column in use, then needs both the stock and
            // slot 1 empty.
            for(int i = rowColumns[0]; i <= rowColumns[getColumnCount() - 1]; i++)
                win &= cardTable.slots[i] == null;
            win &= cardTable.isSlotEmpty(0);
            win &= cardTable.isSlotEmpty(1);
            if(win) {
                // The finish bonus is 700000 divided by the elapsed time, for example 7000 after
                // 100 units; it is skipped unless more than 30 units have passed.
                if(time > 30.f)
                    score.addToSlot(0, (int)(700000.f / time), true);
                endWithResult(1);
                return;
            }
        }
        // A draw also reaches this test: result 0 ends the match when hasPending() is false, and
        // otherwise the next turn starts.
        if(!hasPending())
            endWithResult(0);
        else
            notifyStart();
    }

    /**
     * Swaps whole slots so that long row columns in the first half move into the second half,
     * where h = n / 2. ma and mb are the longest column in each half, at least 6; ml is the h-th
     * shortest length, at least 6, and sml is the longest. For lengths 9,3,4,5,6 | 8,2,3,3,4 this
     * gives ma 9, mb 8, ml 6 and sml 9, and since 9 > 6 and 15 < 17, column 0 swaps with column 6.
     */
    public final void balanceColumns() {
        final int n = getColumnCount();
        final int h = getColumnCount() / 2;
        int ma = 6;
        int mb = 6;
        for(int i = 0; i < n; i++) {
            columnLengths[i] = cardTable.getSlotCount(rowColumns[i]);
            if(i < h && columnLengths[i] > ma)
                ma = columnLengths[i];
            if(i >= h && columnLengths[i] > mb)
                mb = columnLengths[i];
        }
        if(ma > 6) {
            Arrays.sort(columnLengths);
            final int ml = Math.max(6, columnLengths[h - 1]);
            final int sml = Math.max(6, columnLengths[n - 1]);
            if (ma - ml > 0 && sml + ml < ma + mb) {
                boolean swapped = false;
                for (int a = 0; a < h; a++) {
                    if (cardTable.getSlotCount(rowColumns[a]) > ml)
                        for (int b = 0; b < h; b++) {
                            // The search starts at offset a and wraps within the second half; for
                            // h = 5 and a = 3 it tries columns 8, 9, 5, 6 and 7 in that order.
                            final int i = (a + b) % h + h;
                            if (cardTable.getSlotCount(rowColumns[i]) <= ml) {
                                cardTable.swapSlots(rowColumns[a], rowColumns[i]);
                                swapped = true;
                                break;
                            }
                        }
                }
                if (swapped)
                    setDirty(true);
            }
        }
    }

    /**
     * These range checks cover all of slots 2 to 9 and 10 to 22 whatever the variant.
     */
    public static boolean isStackColumn(final int slot) {
        return stackColumns[0] <= slot && slot <= stackColumns[stackColumns.length - 1];
    }

    public static boolean isRowColumn(final int slot) {
        return rowColumns[0] <= slot && slot <= rowColumns[rowColumns.length - 1];
    }

    public static final class FortyThievesDef extends Preset<FortyThievesDef> {

        /**
         * The array is indexed by the "variant" option: entries 0, 1 and 8 hold leaderboards, the
         * rest are null, and only 0 and 8 get tiles.
         */
        public final Leaderboard[] variants;

        public FortyThievesDef(final PlayerRegistry pl) {
            super(pl, "forty.thieves", 7, 3, 3, 7, 5, 0, 1);
            variants = new Leaderboard[]{
                    new Leaderboard("lb.forty.thieves.strict", "icon-forty-thieves", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE)),
                    new Leaderboard("lb.forty.thieves.lucas", "icon-forty-thieves", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE)),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    new Leaderboard("lb.forty.thieves.josephine", "icon-forty-thieves", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE))
            };
            addTile(variants[0]);
            addTile(variants[8]);
            addSet("variant", 8, 0, 1);
            // The "deal" limit gets a random value from 1 to 1000000 each time the definition is
            // built.
            addLimit("deal", MathUtils.random(1, 1000000));
        }
    }
}
