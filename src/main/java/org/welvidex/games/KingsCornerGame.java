/*
 * Runs a multi-player Kings Corner round. Slots 0–3 are player corners, 4–7 middle piles, 8–11
 * edge piles and 12 the deck. layoutDeal shuffles everything into the deck, deals corners and edge
 * piles, and picks the starting player. update records card moves for the active player together
 * with End Turn, or only Next Deal once that player's corner is empty. Next Deal adds each
 * player's corner value to the scorer and either ends the match or deals again.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.leaderboard.Leaderboard;

public final class KingsCornerGame extends TableGame<KingsCornerGame.KingsCornerInfo> {

    public static final int[] cornerSlots = {0, 1, 2, 3};
    public static final int[] midSlots    = {4, 5, 6, 7};
    public static final int[] edgeSlots   = {8, 9, 10, 11};

    /**
     * The edge piles in the order update tries them as build targets; empty piles are swapped
     * toward the end.
     */
    private final int[] pileOrder = new int[4];

    public final int endTurnMove;
    public final int nextDealMove;
    /**
     * One slot per player accumulates the corner values added at each Next Deal.
     */
    public final SlotGroup scorer;

    public KingsCornerGame(GameSetup<KingsCornerInfo> cfg) {
        super(cfg, 13, 52, new IntValueArray(1),
            new SlotGroup(cfg.players.size, Leaderboard.ScoreFormat.highestScore()));

        final EndTurnAction endTurnAction = new EndTurnAction(moveListener);
        final NextDealAction nextDealAction = new NextDealAction(moveListener);
        endTurnMove = endTurnAction.getBase();
        nextDealMove = nextDealAction.getBase();

        for (int n = 0; n < 4; n++) {
            pileOrder[n] = edgeSlots[n];
        }
        scorer = getRules();
        CardUtils.dealSuits(0, cardTable, 0, 12);
        // Value 0 stores the player who starts the next deal.
        getModule(IntValueArray.class).setValue(0, 0);
        layoutDeal();
    }

    @Override
    public Action<KingsCornerInfo, ? extends Match<KingsCornerInfo>> createController() {
        return new StateCopy<>(this, new KingsCornerGame(config));
    }

    @Override
    public PileAccessor onFinish() {
        return new UndoAction();
    }

    private void layoutDeal() {
        for (int n = 0; n < 12; ++n) {
            // Every pile 0–11 is moved into the deck before shuffling.
            cardTable.moveSlotHead(n, 12);
        }
        cardTable.shuffleSlot(12);
        cardTable.resetSlotIndices(12);

        // Move a part of the deck to each player's corner slot
        for (int n = 0; n < config.players.size; ++n) {
            cardTable.relocateElementWithPayload(
                cardTable.getNodeInSlot(12, cardTable.getSlotCount(12) - 7),
                cornerSlots[n], null);
        }

        // Deal one card onto each edge pile
        for (int n = 0; n < edgeSlots.length; ++n) {
            // slots[12] is the deck's top node, and each edge pile receives one card with
            // sub-index 1.
            cardTable.relocateElement(cardTable.slots[12], edgeSlots[n]);
            cardTable.setNodeSubIndex(cardTable.slots[edgeSlots[n]], 1);
        }

        // The stored player starts this deal, and the next player is stored for the following one.
        // With 3 players, deals start with players 0, 1, 2, 0.
        final int prevPlayer = getModule(IntValueArray.class).values[0];
        getModule(IntValueArray.class).setValue(0, (prevPlayer + 1) % config.players.size);
        setActiveMask(1 << prevPlayer);
    }

    @Override
    public void update() {
        // The active mask holds a single bit, and its position is the player index.
        final int activePlayer = Integer.numberOfTrailingZeros(getActiveMask());

        // If current player corner is empty, next deal is the only option
        if (cardTable.isSlotEmpty(cornerSlots[activePlayer])) {
            // Nothing else is offered until the deal is redone.
            record(nextDealMove);
            return;
        }

        // Move empty edge piles towards the end of the order
        for (int n = 0, e = 3, t; n < 3; ++n) {
            // An empty pile among the first three is swapped with the last unswapped position, and
            // e moves down one step each time.
            if (!cardTable.isSlotEmpty(pileOrder[n])) continue;
            t = pileOrder[e];
            pileOrder[e] = pileOrder[n];
            pileOrder[n] = t;
            e--;
        }

        // srcSlot is the pile being built on: the four middle slots first, then the edge piles in
        // pileOrder.
        for (int n = 0; n < 8; ++n) {
            final boolean middleCard = n < 4;
            final boolean perimeterCard = !middleCard;
            int srcSlot = middleCard ? midSlots[n] : pileOrder[n - 4];
            final SlotNode srcCard = cardTable.slots[srcSlot];
            // Candidate cards come from the edge piles (i 0–3), the middle slots (i 4–7) and the
            // active player's corner (i 8).
            for (int i = 0; i <= 8; ++i) {
                int dstSlot;
                if (i < 4) dstSlot = edgeSlots[i];
                else if (i < 8) dstSlot = midSlots[i - 4]; // 4-7
                else dstSlot = cornerSlots[activePlayer]; // 8
                if (dstSlot == srcSlot) continue;
                // Every card in the candidate pile is tried, from the top down through prev.
                for (SlotNode dstCard = cardTable.slots[dstSlot]; dstCard != null; dstCard = dstCard.prev) {

                    // a King may only be placed on a middle slot
                    if (CardUtils.getRankOrder(dstCard, 1) == 12 && perimeterCard && !middleCard) continue;

                    if (srcCard == null) {
                        // Empty slot: a King goes to a middle slot, any other card to an edge pile
                        if (CardUtils.getRankOrder(dstCard, 1) == 12 || !middleCard) {
                            // The last argument is false only for cards taken from the player's
                            // corner.
                            record(rules.getIndexed(dstCard, srcSlot, i != 8));
                        }
                    } else {
                        int dstRank = CardUtils.getRankOrder(dstCard, 1);
                        dstRank++;
                        // Compare with matching order and color
                        if (CardUtils.getRankOrder(srcCard, 1) != dstRank) continue;
                        if (CardUtils.isBlack(srcCard) == CardUtils.isBlack(dstCard)) {
                            continue;
                        }
                        record(rules.getIndexed(dstCard, srcSlot, i != 8));
                    }
                }
            }
        }

        // End Turn is always offered while the player's corner holds cards.
        record(endTurnMove);
    }

    /**
     * Sums the player's corner pile, with rank 12 counting 10 and every other card 1. Three cards
     * including one king give 12.
     */
    public int cardCount(int player) {
        final int cornerSlot = cornerSlots[player];
        int total = 0;
        for (SlotNode node = cardTable.slots[cornerSlot]; node != null; node = node.prev) {
            if (CardUtils.getRankOrder(node, 1) == 12) {
                total += 10; // king card is worth 10 points
            } else {
                total += 1;
            }
        }
        return total;
    }

    public int scoreTarget() {
        // The preset offers 25 or 50.
        return config.options.getInteger("score.target");
    }
    
    public static boolean isTableau(final int slot) {
        return 4 <= slot && slot < 12;
    }
    
    public static boolean isMiddleSlot(final int slot) {
        return 4 <= slot && slot < 8;
    }
    
    public static boolean isCornerSlot(final int slot) {
        return slot < 4;
    }

    final class EndTurnAction extends BitFieldView {

        public EndTurnAction(StateTree ownerAction) {
            super(ownerAction);
        }

        @Override
        public String describe(int index) {
            return "End Turn";
        }

        @Override
        public void onChange(int index) {
            // If the deck still has cards, its top card goes to the active player's corner; then
            // rotateMask is called.
            final int activePlayer = Integer.numberOfTrailingZeros(getActiveMask());
            SlotNode firstCard = cardTable.slots[12];
            if (firstCard != null) {
                cardTable.relocateElement(firstCard, cornerSlots[activePlayer]);
            }
            rotateMask();
            setDirty(true);
        }
    }
    
    final class NextDealAction extends BitFieldView {
        
        public NextDealAction(StateTree ownerAction) {
            super(ownerAction);
        }

        @Override
        public String describe(int index) {
            return "Next Deal";
        }

        @Override
        public void onChange(int index) {
            // Survey board and check score goal completion
            final int target = scoreTarget();
            boolean reached = false;
            // Every player is scored before the check, even after one has already reached the
            // target.
            for (int n = 0; n < config.players.size; ++n) {
                final int score = cardCount(n);
                final int tally = scorer.addToSlot(n, score, false);
                // With a target of 25, a tally of 20 plus a corner holding a king and two other
                // cards (12 points) reaches 32 and ends the match.
                reached |= (tally >= target);
            }
            if (reached) {
                // Final result
                endWithResult(scorer.findBestSlot(false));
                return;
            }
            // Otherwise the cards are dealt again, and layoutDeal also advances the starting
            // player.
            layoutDeal();
            setDirty(true);
        }
    }
    
    final class UndoAction extends PileAccessor {

        public UndoAction() {
            super(moveListener, cardTable);
        }

        @Override
        public void onChange(int index) {
            // The node is read before the inherited handler runs, and the same node is given
            // sub-index 1 afterward.
            final SlotNode node = getNodeData(index);
            super.onChange(index);
            cardTable.setNodeSubIndex(node, 1);
            setDirty(true);
        }
    }

    public static final class KingsCornerInfo extends Preset<KingsCornerGame.KingsCornerInfo> {

        public KingsCornerInfo(PlayerRegistry registry) {
            super(registry, "kings.corner", 24,
                  2, 4, 7, 30, 0,
                  2, 3, 4);
            addSet("score.target", new int[]{25, 50});
            addSheet(registry.findProfile(PlayerRegistry.AI_IDS[2]));
        }
        
        @Override
        public BitIndexedResource createHelper(int profile, Match<KingsCornerInfo> game, int player) {
            // Profile 0 builds an AI with random jitter and profile 1 one without it; any other
            // profile throws.
            switch (profile) {
            case 0:
            case 1:
                return new KingsCornerAi((KingsCornerGame) game, player, profile);

            default:
                throw new GdxRuntimeException("Unsupported AI profile");
            }
        }
    }
}
