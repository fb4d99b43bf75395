/*
 * Runs a trick-taking card game on 18 table slots: 0–7 are player hands, 8–15 the matching
 * won-trick piles, 16 the trick in play and 17 the deck. update lists the legal moves for the
 * active player. BarbuMoveHandler reacts to each applied move by setting the card's sub-index and
 * passing the turn on; after a full trick it gives the turn to the winner, and once the trick is
 * collected it makes that winner the next leader. counters keeps the dealer at index 1 and the
 * trick leader at index 2. When the active hand is empty, the Next Deal move advances the dealer
 * and redeals.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.RandomMoveSelector;
import org.welvidex.search.BitIndexedResource;

public final class BarbuGame extends TableGame<BarbuGame.BarbuProfile> {
    public final ContractButton contractButton;
    /**
     * Index 1 is the dealer and index 2 the player who leads the current trick; index 2 is passed
     * to CardUtils.findBestIndex.
     */
    public final IntValueArray counters;
    /**
     * Move id of the Next Deal button, which update records when the active hand is empty.
     */
    public final int dealResult;
    /**
     * firstSlots[j] is player j's hand slot, and secondSlots[j] is the pile for tricks that player
     * wins.
     */
    public static final int[] firstSlots;
    public static final int[] secondSlots;

    public static final class BarbuProfile extends Preset<BarbuProfile> {
        @Override
        public final BitIndexedResource createHelper(int idx, Match<BarbuProfile> match, int pOrig) {
            // Only profile 0, random legal moves, is supported.
            if (idx == 0) {
                return new RandomMoveSelector<>((BarbuGame) match, pOrig);
            }
            throw new GdxRuntimeException("Unsupported AI profile");
        }

        public BarbuProfile(PlayerRegistry reg) {
            super(reg, "barbu", 24, 2, 4, 7, 30, 0, 3, 4, 5, 6);
            addSheet(reg.findProfile(PlayerRegistry.AI_IDS[0]));
        }
    }

    /**
     * Applies a move through PileAccessor, then sets the moved card's sub-index and decides whose
     * turn it is.
     */
    public final class BarbuMoveHandler extends PileAccessor {
        BarbuMoveHandler(StateTree stateTree, SlotMap slotMap) {
            super(stateTree, slotMap);
        }

        @Override
        public final void onChange(int move) {
            // The card is looked up from the move before super.onChange applies it.
            SlotNode card = this.board.getNodeByIndex(getNode(move));
            super.onChange(move);
            int pile = getTarget(move);
            // A card landing on the trick pile, or one with nothing after it on the deck slot,
            // gets sub-index 1; every other destination resets it to 0.
            if (pile == 16 || (pile == 17 && card.next == null)) {
                this.board.setNodeSubIndex(card, 1);
            } else {
                this.board.setNodeSubIndex(card, 0);
            }
            // A move onto any won-trick pile (8–15) means a trick was collected, and the active
            // player, made winner in the next branch, becomes the leader.
            if (BarbuGame.secondSlots[0] <= pile && pile <= BarbuGame.secondSlots[BarbuGame.secondSlots.length - 1]) {
                int dealerPlayer = Integer.numberOfTrailingZeros(BarbuGame.this.getActiveMask());
                BarbuGame.this.counters.setValue(2, dealerPlayer);
                BarbuGame.this.setDirty(true);
            } else if (this.board.getSlotCount(16) == BarbuGame.this.config.players.size) {
                int side = CardUtils.findBestIndex(this.board.getSlotTail(16), BarbuGame.this.config.players.size, CardUtils.getSuit(this.board.slots[17]), BarbuGame.this.counters.values[2]);
                BarbuGame.this.setActiveMask(1 << side);
                BarbuGame.this.setDirty(true);
            } else {
                // Otherwise play passes to the next player.
                BarbuGame.this.rotateMask();
                BarbuGame.this.setDirty(true);
            }
        }
    }

    /**
     * Contract choice built with argument 3; each choice is labelled by its number, and choosing
     * one only marks the game dirty.
     */
    final class ContractButton extends BitFieldView {
        @Override
        public final int getAt(int idx) {
            return super.getAt(idx);
        }

        ContractButton(StateTree stateTree) {
            super(stateTree, 3);
        }

        @Override
        public final void onChange(int idx) {
            BarbuGame.this.setDirty(true);
        }

        @Override
        public final String describe(int idx) {
            return "Select Contract #" + super.extractBits(idx, 0);
        }
    }

    final class NextDealButton extends BitFieldView {
        NextDealButton(StateTree stateTree) {
            super(stateTree);
        }

        @Override
        public final void onChange(int idx) {
            // Moves the dealer on by one with wrap-around: with 4 players, dealer 3 becomes 0.
            BarbuGame.this.counters.setValue(1, (BarbuGame.this.counters.values[1] + 1) % BarbuGame.this.config.players.size);
            BarbuGame.this.dealCards();
            BarbuGame.this.setDirty(true);
        }

        @Override
        public final String describe(int idx) {
            return "Next Deal";
        }
    }

    @Override
    public final PileAccessor onFinish() {
        return new BarbuMoveHandler(this.moveListener, this.cardTable);
    }

    /**
     * Gathers every card into deck slot 17 with sub-index 0, shuffles it, then deals from its top
     * one card per player in turn for 13 rounds, which deals all 52 cards with 4 players. The
     * dealer becomes leader and active player.
     */
    private void dealCards() {
        int n = this.cardTable.elements.size;
        for (int i = 0; i < n; i++) {
            SlotNode card = this.cardTable.getElement(i);
            this.cardTable.relocateElement(card, 17);
            this.cardTable.setNodeSubIndex(card, 0);
        }
        this.cardTable.shuffleSlot(17);
        for (int i2 = 0; i2 < 13; i2++) {
            for (int j = 0; j < this.config.players.size; j++) {
                this.cardTable.relocateElement(this.cardTable.slots[17], firstSlots[j]);
            }
        }
        int dealingPlayer = this.counters.values[1];
        this.counters.setValue(2, dealingPlayer);
        setActiveMask(1 << dealingPlayer);
    }

    @Override
    public final void update() {
        // idx is the active player, taken from the lowest set bit of the mask.
        int idx = Integer.numberOfTrailingZeros(getActiveMask());
        SlotMap tbl = this.cardTable;
        int slot = firstSlots[idx];
        SlotNode card = tbl.slots[slot];
        // With a full trick, the only move sends it to the winner's won-trick pile.
        if (this.cardTable.getSlotCount(16) == this.config.players.size) {
            int bestSlot = CardUtils.findBestIndex(this.cardTable.getSlotTail(16), this.config.players.size, CardUtils.getSuit(this.cardTable.slots[17]), this.counters.values[2]);
            stackFaceDown(this.cardTable.getSlotTail(16), secondSlots[bestSlot]);
        } else if (card != null) {
            SlotNode lead = this.cardTable.getSlotTail(16);
            // With a lead card, only cards of its suit may be played, found by walking the hand
            // from its top via prev.
            if (lead != null) {
                int suit = CardUtils.getSuit(lead);
                while (card != null) {
                    if (CardUtils.getSuit(card) == suit) {
                        stackFaceUp(card, 16);
                    }
                    card = card.prev;
                }
            }
            // If nothing was recorded, because the trick is empty or the hand has no card of the
            // lead suit, any card in the hand may be played.
            if (!hasPending()) {
                for (SlotNode deal = tbl.slots[slot]; deal != null; deal = deal.prev) {
                    stackFaceUp(deal, 16);
                }
            }
        } else {
            // An empty hand leaves only the Next Deal move.
            record(this.dealResult);
        }
    }

    private BarbuGame(GameSetup<BarbuProfile> setup) {
        super(setup, 18, 52, new IntValueArray(3));
        NextDealButton dealer = new NextDealButton(this.moveListener);
        this.contractButton = new ContractButton(this.moveListener);
        // The Next Deal button is created first and its base move id is kept in dealResult.
        this.dealResult = dealer.getBase();
        this.counters = getModule(IntValueArray.class);
        CardUtils.dealSuits(0, this.cardTable, 0, 17);
        // Player 0 is the first dealer.
        this.counters.setValue(1, 0);
        dealCards();
    }

    @Override
    public final Action<BarbuProfile, ? extends Match<BarbuProfile>> createController() {
        return new StateCopy<>(this, new BarbuGame(this.config));
    }

    static {
        // firstSlots maps players 0–7 to slots 0–7 (entry 0 keeps its default 0), and secondSlots
        // maps them to 8–15, allowing up to 8 players.
        int[] iArr = new int[8];
        iArr[1] = 1;
        iArr[2] = 2;
        iArr[3] = 3;
        iArr[4] = 4;
        iArr[5] = 5;
        iArr[6] = 6;
        iArr[7] = 7;
        firstSlots = iArr;
        int[] iArr2 = new int[8];
        iArr2[0] = 8;
        iArr2[1] = 9;
        iArr2[2] = 10;
        iArr2[3] = 11;
        iArr2[4] = 12;
        iArr2[5] = 13;
        iArr2[6] = 14;
        iArr2[7] = 15;
        secondSlots = iArr2;
    }
}
