/*
 * Runs a one-deck solitaire on 16 slots, with the 52 shuffled cards dealt to the eight
 * foundationColumns (slots 8 to 15). Those columns build down in alternating colour, each
 * stockColumns slot (0 to 3) holds one card, and cellColumns (4 to 7) build up by suit from rank
 * 0. update() lists the legal moves and turns a run of several cards into a composite move: it
 * parks the cards above, moves the card, then brings the parked cards back on top. mapIndex()
 * reduces such a composite to its main move. step() scores each move and ends the match on a win
 * or when nothing is pending, and advance() charges time penalties.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.CompositeAction;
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

import java.util.Random;

public final class FreeCell extends TableGame<FreeCell.FreeCellDef> {

    /**
     * Each of these slots accepts a card only while empty, and update() offers only its top card.
     */
    public static final int[] stockColumns = { 0, 1, 2, 3 };
    /**
     * Slot 4 + suit % 4 takes that suit in rising code order, starting from rank 0 on an empty
     * slot.
     */
    public static final int[] cellColumns = { 4, 5, 6, 7 };
    /**
     * A non-empty column here accepts a card one rank lower and of the other colour, and an empty
     * one accepts any card.
     */
    public static final int[] foundationColumns = { 8, 9, 10, 11, 12, 13, 14, 15 };
    /**
     * Holds the moves that park the cards above the current node, from the top card down; it is
     * cleared for each slot.
     */
    private IntArray movingCards = new IntArray();
    private final SlotGroup score = getModule(SlotGroup.class);
    /**
     * Entry 0 is the last multiple of 10 time units already charged by advance().
     */
    private final IntValueArray bonus = getModule(IntValueArray.class);
    /**
     * Holds the multi-card moves built in update(); it is recycled at the start of each update().
     */
    public final CompositeAction movingStacks = new CompositeAction(moveListener, 144);

    public FreeCell(GameSetup<FreeCell.FreeCellDef> s) {
        super(s, 16, 52, new IntValueArray(1), new SlotGroup(new VisibilityMask(s.game.descriptor)));

        CardUtils.dealSuits(0, cardTable, 0, foundationColumns[0]);
        // The score starts at 500.
        score.setSlot(0, 500, false);

        //move to stock
        for (int i = 0; i < cardTable.elements.size; i++) {
            // Every card is gathered into slot 0 with sub-index 1, so the shuffle and the deal
            // work on one pile.
            cardTable.setNodeSubIndex(cardTable.getElement(i), 1);
            cardTable.relocateElement(cardTable.getElement(i), stockColumns[0]);
        }

        //shuffle
        final Random random = new RandomXS128();
        // Without a "deal" option the seed is 53425.
        random.setSeed(s.options.getInteger("deal", 53425));
        cardTable.shuffleSlot(stockColumns[0], random);

        //deal
        for (int i = 0; i < 8; i++) {
            // Four columns of 7 and four of 6 make 52, so the deal empties slot 0.
            final int n = i < 4 ? 7 : 6;
            for (int j = 0; j < n; j++)
                cardTable.relocateElement(cardTable.slots[stockColumns[0]], foundationColumns[i]);
        }
    }

    @Override
    public final Action<FreeCellDef, ? extends Match<FreeCellDef>> createController() {
        return new StateCopy<>(this, new FreeCell(config));
    }

    @Override
    public final int mapIndex(final int index) {
        // A composite's steps are k parking moves, then the main move, then k moves back, so its
        // size is 2k + 1 and index (size - 1) / 2 is the main move. For example, with two parked
        // cards the size is 5 and step 2 is used, re-encoded with the last argument true.
        if (movingStacks.hasValue(index)) {
            final IntArray a = movingStacks.getSteps(index);
            final int mk = (a.size - 1) / 2;
            int ik = rules.getNode(a.get(mk));
            int j = rules.getTarget(a.get(mk));
            return rules.getIndexed(ik, j, true);
        }
        return index;
    }

    @Override
    public final void update() {
        movingStacks.recycle();
        int freeCellMask = 0;
        int i, n;
        // Bit j is set for each empty foundation column j; the mask is taken once and is not
        // updated while moves are built.
        for (i = foundationColumns[0]; i <= foundationColumns[foundationColumns.length - 1]; i++)
            if (cardTable.isSlotEmpty(i))
                freeCellMask |= 1 << i;

        for (i = 0; i < 16; i++) {
            // srcMask marks the source slot and each slot where a card above the current node is
            // parked, so this run does not reuse those slots as parking places.
            int srcMask = 1 << i;
            movingCards.clear();
            // The walk goes from the top card downward, and each deeper node is tried as the
            // bottom of a run that moves with the cards above it parked.
            for (SlotNode node = cardTable.slots[i]; node != null; node = node.prev) {
                final int rank = CardUtils.getRankOrder(node, 1);
                final boolean black = CardUtils.isBlack(node);
                final boolean isLast = node.isLast();
                final int x = getHistory().size;
                //Move to cell column
                if (isLast) {
                    // Only a card for which node.isLast() holds goes to slot 4 + suit % 4: rank 0
                    // onto an empty slot, and any other rank onto the card whose code is one
                    // lower.
                    final int k = cellColumns[CardUtils.getSuit(node) % 4];
                    if ((rank > 0 && !cardTable.isSlotEmpty(k) && CardUtils.getCode(cardTable.slots[k]) == CardUtils.getCode(node) - 1) ||
                            (rank == 0 && cardTable.isSlotEmpty(k)))
                        stackFaceUp(node, k);
                }
                //Free cell -> foundation
                //Foundation -> foundation
                int firstFreeCell = -1;
                int firstNode = -1;
                for (int j = foundationColumns[0]; j <= foundationColumns[foundationColumns.length - 1]; j++) {
                    final int dstMask = 1 << j;
                    if ((srcMask & dstMask) != 0) {
                        //A moving card is parked here: relocate it to another empty foundation column
                        if (((srcMask ^ freeCellMask) & freeCellMask) == 0 || !cardTable.isSlotEmpty(j))
                            continue;
                        for (n = 0; n < movingCards.size; n++) {
                            final int s = movingCards.get(n);
                            if (rules.getTarget(s) == j) {
                                for (int ffc = foundationColumns[0]; ffc <= foundationColumns[foundationColumns.length - 1]; ffc++)
                                    if (cardTable.isSlotEmpty(ffc) && (srcMask & (1 << ffc)) == 0) {
                                        // The parked card is retargeted to the first empty
                                        // foundation column outside srcMask, and srcMask follows
                                        // it, which leaves j free as a target.
                                        final int ns = rules.withValue(s, ffc);
                                        movingCards.set(n, ns);
                                        srcMask = (srcMask & (~dstMask)) | (1 << ffc);
                                        break;
                                    }
                                break;
                            }
                        }
                    }

                    final SlotNode dstnode = cardTable.slots[j];
                    if (dstnode != null &&
                            (CardUtils.getRankOrder(dstnode, 1) != rank + 1 || CardUtils.isBlack(dstnode) == black))
                        continue;

                    //Check move
                    final int k;
                    if (isLast)
                        k = rules.getIndexed(node, j, false);
                    else {
                        // Steps are the parking moves, the move of node onto j, then one move per
                        // parked card, last parked first, from its parking slot onto j. Each
                        // source key is built from the parking slot's card count read before any
                        // step runs.
                        k = movingStacks.getBase();
                        final IntArray a = movingStacks.getSteps(k);
                        a.addAll(movingCards);
                        a.add(rules.getIndexed(node, j, false));
                        for (n = movingCards.size - 1; n >= 0; n--) {
                            final int s = movingCards.get(n);
                            final int sj = rules.getTarget(s);
                            // Every parking slot must be marked in srcMask; otherwise the method
                            // throws.
                            if ((srcMask & (1 << sj)) == 0)
                                throw new GdxRuntimeException("bug");

                            final int k2 = cardTable.getSlotCount(sj);
                            a.add(rules.getIndexed(cardTable.encodeKey(sj, k2), j, false));
                        }
                    }
                    record(k);
                    // A later destination replaces the tracked one only while the tracked one is
                    // empty. So the first non-empty destination found is kept, and if all
                    // destinations are empty, the last one wins.
                    if (firstFreeCell == -1 || cardTable.isSlotEmpty(firstFreeCell)) {
                        firstFreeCell = j;
                        firstNode = k;
                    }

                }

                //Free cells
                for (int j = stockColumns[0]; j <= stockColumns[stockColumns.length - 1]; j++) {
                    final int dstMask = 1 << j;
                    if (!cardTable.isSlotEmpty(j) || (dstMask & srcMask) != 0)
                        continue;

                    n = rules.getIndexed(node, j, false);
                    if (firstFreeCell != -1) {
                        if (cardTable.isSlotEmpty(firstFreeCell) && (stockColumns[0] > i || i > stockColumns[stockColumns.length - 1])) {
                            firstFreeCell = j;
                            firstNode = n;
                        }
                    }
                    else {
                        firstFreeCell = j;
                        firstNode = n;
                    }
                    if (isLast)
                        record(n);
                }

                // The tracked move, if it was recorded, goes to position x, ahead of this node's
                // other moves, including the move to slots 4 to 7.
                if (firstFreeCell != -1 && getHistory().removeValue(firstNode))
                    getHistory().insert(x, firstNode);

                //Free up cells
                if (foundationColumns[0] > i || i > foundationColumns[foundationColumns.length - 1])
                    break; //Not in foundation columns

                if (firstFreeCell == -1)
                    break;
                // The current card is parked at the tracked destination before the next card down
                // is tried.
                movingCards.add(rules.getIndexed(node, firstFreeCell, false));
                srcMask |= 1 << firstFreeCell;
                //Continue only with an alternating colour and the next rank up
                if (node.prev != null && (CardUtils.isBlack(node.prev) == black || CardUtils.getRankOrder(node.prev, 1) != rank + 1))
                    break;
            }
        }
    }

    @Override
    public final void step(final int index) {
        super.step(index);
        // A move is scored only when rules.hasValue(index) holds. A move between two slots outside
        // 4 to 7 costs 1, a move into them scores 10, a move out of them costs 15, and a move
        // within them scores nothing; deductions stop at zero.
        if(rules.hasValue(index)) {
            final boolean from = isCellColumn(cardTable.slotOf(rules.getNode(index)));
            final boolean dst = isCellColumn(rules.getTarget(index));
            if(!from && !dst)
                score.addToSlot(0, Math.max(-1, -score.getSlotValue(0)), false);
            else if(!from && dst)
                score.addToSlot(0, 10, false);
            else if(from && !dst)
                score.addToSlot(0, Math.max(-15, -score.getSlotValue(0)), false);
        }
        int i;
        boolean win = true;
        // The game is won once every card is in slots 4 to 7.
        for(i = 0; i < 16; i++)
            win &= isCellColumn(i) || cardTable.isSlotEmpty(i);
        if(win) {
            score.addToSlot(0, 0, true);
            endWithResult(1);
        }
        else if(!hasPending())
            endWithResult(0);
        else
            notifyStart();
    }

    public static boolean isCellColumn(final int slot) {
        return cellColumns[0] <= slot && slot <= cellColumns[cellColumns.length - 1];
    }

    @Override
    public final void onStart2() {
        super.onStart2();
        // Starting costs 100 points, or the whole score if that is smaller.
        score.addToSlot(0, Math.max(-100, -score.getSlotValue(0)), false);
    }

    @Override
    public final void advance(float delta) {
        super.advance(delta);
        int d = (int)time;
        int u = 0;
        // Each full 10 time units past the mark in entry 0 cost 2 points: with time 35.4 and a
        // mark of 10, the loop runs twice and charges 4, capped at the score.
        while(d - bonus.values[0] >= 10) {
            bonus.addToValue(0, 10);
            u -= 2;
        }
        if(u < 0)
            score.addToSlot(0, Math.max(u, -score.getSlotValue(0)), false);
    }

    public static final class FreeCellDef extends Preset<FreeCellDef> {

        public final Leaderboard descriptor;

        public FreeCellDef(final PlayerRegistry pl) {
            super(pl, "freecell", 48, 0, 5, 8, 15, 0, 1);
            descriptor = new Leaderboard("lb.freecell", "icon-freecell", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));
            addTile(descriptor);
            // The "deal" limit gets a random value from 1 to 1000000 each time the definition is
            // built.
            addLimit("deal", MathUtils.random(1, 1000000));
        }
    }
}
