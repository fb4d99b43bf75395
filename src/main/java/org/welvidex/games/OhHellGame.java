/*
 * Runs an Oh Hell game on card slots and a 13-entry counter array. Hands are in slots 0–7, won
 * tricks in 8–15, the trick in progress in 16 and the deck with its face-up trump in 17. update
 * records the legal moves for the current state: bids, then cards that follow suit, then gathering
 * a full trick, then a NextDeal once hands are empty. The onChange handlers of Bidding, TrickPlay
 * and NextDeal apply a move and update counters and the active seat, so the next update sees the
 * right phase. Counter 0 holds the hand size, 1 whether deals grow or shrink, 2 the phase, 3–10
 * the bids, 11 the first bidder and 12 the trick leader.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.Locale;

import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.RandomMoveSelector;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.leaderboard.Leaderboard;

public final class OhHellGame extends TableGame<OhHellGame.Settings> {

    /**
     * Hand slot of each seat.
     */
    public static final int[] FIRST_HALF_SLOTS = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Won-trick slot of each seat.
     */
    public static final int[] SECOND_HALF_SLOTS = new int[]{8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Counter index holding each seat's bid; -1 means the seat has not bid yet.
     */
    private static final int[] SEAT_SLOTS = new int[]{3, 4, 5, 6, 7, 8, 9, 10};

    /**
     * Scoring scheme used by NextDeal, one of 0, 1 or 2.
     */
    final int scoring;
    private final int variant;
    public final Bidding bidding;
    /**
     * Move recorded by update once every hand is empty.
     */
    public final int nextDeal;
    public final IntValueArray counters;
    private final SlotGroup scoreTable;

    private OhHellGame(GameSetup<Settings> config) {
        super(config,
            18,
            104,
            new IntValueArray(13),
            new SlotGroup(config.players.size, Leaderboard.ScoreFormat.highestScore()));

        bidding = new Bidding(moveListener);
        nextDeal = new NextDeal(moveListener).getBase();
        counters = getModule(IntValueArray.class);
        scoreTable = getModule(SlotGroup.class);

        variant = config.options.getInteger("variant");
        scoring = config.options.getInteger("scoring");

        // fill the deck

        CardUtils.dealSuits(0, cardTable, 0, 17);
        // With six or more seats, a second pack goes into slot 17.
        if (config.players.size >= 6) { // add a 2nd 52 cards deck if necessary
            CardUtils.dealSuits(0, cardTable, 1, 17);
        }

        // remove low cards until the deck divides evenly among the players
        int removeCount = cardTable.getSlotCount(17) % config.players.size;
        int totalPacks = cardTable.getSlotCount(17) / 52;
        int currentPack = 0;
        int currentSuit = 0;
        int currentDeck = 1;
        while (removeCount > 0) {
            SlotMap.SlotNode card = cardTable.findElementById(CardUtils.packGroupSuitIndex(currentPack, currentSuit, currentDeck));
            if (card == null) {
                currentSuit++;
                if (currentSuit == 4) {
                    currentPack++;
                    if (currentPack == totalPacks) {
                        currentDeck++;
                        currentPack = 0;
                    }
                    currentSuit = 0;
                }
            } else {
                cardTable.removeElement(card);
                removeCount--;
            }
        }

        // initialize game state

        counters.setValue(11, 0);
        counters.setValue(0, 1); //num trick
        counters.setValue(1, 1); //order
        resetDeal();
    }

    @Override
    public final Action<Settings, ? extends Match<Settings>> createController() {
        // The controller pairs this game with a fresh one built from the same config.
        return new StateCopy<>(this, new OhHellGame(config));
    }

    @Override
    public final PileAccessor onFinish() {
        return new TrickPlay(moveListener, cardTable);
    }

    public final void resetDeal() {
        // move all the cards back to the deck
        int count = cardTable.elements.size;
        for (int i = 0; i < count; i++) {
            SlotMap.SlotNode node = cardTable.getElement(i);
            cardTable.relocateElement(node, 17);
            cardTable.setNodeSubIndex(node, 0);
        }

        // shuffle the deck
        cardTable.shuffleSlot(17);

        // distribute the cards to each players in their first half of their hand
        for (int trick = 0; trick < counters.values[0]; trick++) {
            for (int i = 0; i < config.players.size; i++) {
                SlotMap.SlotNode card = cardTable.slots[17];
                cardTable.relocateElement(card, FIRST_HALF_SLOTS[i]);
                cardTable.setNodeSubIndex(card, (i + 1) * 2);
            }
        }

        // choose trump
        if (!cardTable.isSlotEmpty(17)) {
            CardUtils.setFaceUp(cardTable, cardTable.slots[17], true);
        }

        // Back to the bidding phase with no bids made. The first bidder also becomes the leader of
        // the first trick and the active seat.
        counters.setValue(2, 0);
        // reinitialize the bidding
        for (int i = 0; i < config.players.size; i++) {
            counters.setValue(SEAT_SLOTS[i], -1);
        }
        int next = counters.values[11];
        counters.setValue(12, next);
        setActiveMask(1 << next);
    }

    @Override
    public final void update() {
        int currentSeatIdx = Integer.numberOfTrailingZeros(getActiveMask());
        if (counters.values[2] == 0) {
            // the last bidder may not bring the total of the bids to the trick count
            int nextIndex = (currentSeatIdx + 1) % config.players.size;
            // If the next seat has already bid, the current seat bids last.
            boolean nextDone = counters.values[SEAT_SLOTS[nextIndex]] >= 0;
            int forbidden = -1;

            if (nextDone) {
                // The last bidder may not bid whatever would make the bids total the hand size.
                // With 5 tricks and bids 1, 2 and 1, bidding 1 is excluded. If the bids already
                // exceed the hand size the value is negative, and no bid is excluded.
                int sum = getTrickCount();
                for (int i = 0; i < config.players.size; i++) {
                    int bid = counters.values[SEAT_SLOTS[i]];
                    if (bid >= 0) {
                        sum -= bid;
                    }
                }
                forbidden = sum;
            }
            int max = getTrickCount();
            for (int bid = 0; bid <= max; bid++) {
                if (bid == forbidden) {
                    continue;
                }
                record(bidding.getIndexed(currentSeatIdx, bid));
            }
            notifyStart();
        } else {
            SlotMap.SlotNode current = cardTable.slots[FIRST_HALF_SLOTS[currentSeatIdx]];
            // A full trick comes first: its only move gathers it face down into the winner's won
            // slot. The winner is found from the trump suit and the leader in counter 12.
            if (cardTable.getSlotCount(16) == config.players.size) {
                int winnerIndex = CardUtils.findBestIndex(cardTable.getSlotTail(16), config.players.size, CardUtils.getSuit(cardTable.slots[17]), counters.values[12]);
                stackFaceDown(cardTable.getSlotTail(16), SECOND_HALF_SLOTS[winnerIndex]);
            } else if (current != null) {
                SlotMap.SlotNode inTheMiddle = cardTable.getSlotTail(16);
                int suitToFollow;
                // When a card has been led, only cards of its suit are recorded.
                if (inTheMiddle != null) {
                    suitToFollow = CardUtils.getSuit(inTheMiddle);
                    while (current != null) {
                        if (CardUtils.getSuit(current) == suitToFollow) {
                            stackFaceUp(current, 16);
                        }
                        current = current.prev;
                    }
                }
                // no card of the led suit: any card may be played
                if (!hasPending()) {
                    current = cardTable.slots[FIRST_HALF_SLOTS[currentSeatIdx]];
                    while (current != null) {
                        stackFaceUp(current, 16);
                        current = current.prev;
                    }
                }
            } else {
                // With an empty hand and no trick to gather, the deal is over.
                record(nextDeal);
            }
        }
    }

    public final int getTrickCount() {
        return counters.values[0];
    }

    public final int getSeatBid(int seat) {
        return counters.values[SEAT_SLOTS[seat]];
    }

    public final class TrickPlay extends PileAccessor {

        TrickPlay(StateTree tree, SlotMap cardTable) {
            super(tree, cardTable);
        }

        @Override
        public final void onChange(int move) {
            int node = getNode(move);
            int to = getTarget(move);
            SlotMap.SlotNode card = board.getNodeByIndex(node);
            super.onChange(move);
            // The card ends face up when it goes to the trick slot, or to slot 17 with no card
            // after it; otherwise face down.
            boolean wasInHand = to == 16 || (to == 17 && card.next == null);
            CardUtils.setFaceUp(board, card, wasInHand);
            // Gathering a trick: the winner, already made active, becomes the leader in counter
            // 12.
            if ((SECOND_HALF_SLOTS[0] <= to && to <= SECOND_HALF_SLOTS[SECOND_HALF_SLOTS.length - 1])) { // end of trick
                int nextPlayer = Integer.numberOfTrailingZeros(getActiveMask());
                //register who won the trick
                counters.setValue(12, nextPlayer);
            } else if (board.getSlotCount(16) == config.players.size) {
                int winner = CardUtils.findBestIndex(board.getSlotTail(16), config.players.size, CardUtils.getSuit(board.slots[17]), counters.values[12]);
                setActiveMask(1 << winner);
            } else {
                rotateMask(); //player rotation
            }
            setDirty(true);
        }

        @Override
        public final String describe(int moveIndex) {
            int card = getTarget(moveIndex);
            int currentPlayer = Integer.numberOfTrailingZeros(getActiveMask());
            if (SECOND_HALF_SLOTS[0] <= card && card <= SECOND_HALF_SLOTS[SECOND_HALF_SLOTS.length - 1]) {
                return "Seat #" + currentPlayer + " takes the trick";
            }
            return "Seat #" + currentPlayer + " play " + CardUtils.describeCard(board.getNodeByIndex(getNode(moveIndex)));
        }
    }

    public final class Bidding extends BitFieldView {
        Bidding(StateTree tree) {
            super(tree, 3, 5); //seat , bidding trick count
        }

        @Override
        public final int getIndexed(int activeSeatIdx, int arg) {
            return super.getIndexed(activeSeatIdx, arg);
        }

        @Override
        public final void onChange(int move) {
            // Field 0 is the seat and field 1 the number of tricks bid.
            int seat = extractBits(move, 0);
            counters.setValue(SEAT_SLOTS[seat], extractBits(move, 1));
            rotateMask();
            int currentSeat = Integer.numberOfTrailingZeros(getActiveMask());
            // Bids stay -1 until made, so reaching a seat that has bid means every seat has. The
            // phase then switches to play, with the first bidder, who is also the leader, active.
            boolean nextDone = counters.values[SEAT_SLOTS[currentSeat]] >= 0;
            if (nextDone) {
                counters.setValue(2, 1);
            }
            setDirty(true);
        }

        @Override
        public final String describe(int move) {
            return String.format(Locale.getDefault(), "Seat #%d bids %d tricks", extractBits(move, 0), extractBits(move, 1));
        }
    }

    final class NextDeal extends BitFieldView {

        NextDeal(StateTree tree) {
            super(tree);
        }

        @Override
        public final void onChange(int move) {
            // allocate points
            for (int i = 0; i < config.players.size; i++) {
                int points;
                // Each won trick adds one card per seat to the slot.
                int wonTricks = cardTable.getSlotCount(SECOND_HALF_SLOTS[i]) / config.players.size;
                int bid = getSeatBid(i);
                // Bid 2 with 3 tricks won scores 3, 0 or -2 under schemes 0, 1 and 2; an exact 2
                // scores 12 under each.
                switch (scoring) {
                    case 0:
                        points = (bid == wonTricks) ? 10 + wonTricks : wonTricks;
                        break;
                    case 1:
                        points = (bid == wonTricks) ? 10 + wonTricks : 0;
                        break;
                    case 2:
                        points = (bid == wonTricks) ? 10 + wonTricks : -bid;
                        break;
                    default:
                        throw new GdxRuntimeException("Unsupported scoring vriant " + scoring);
                }
                scoreTable.addToSlot(i, points, false);
            }

            // advance the deals count
            boolean isLast = false;
            // Hand sizes climb while one more round still leaves cards in the deck, then fall. In
            // the call that flips the direction, the decrement below also runs. Four seats with 52
            // cards play 1 to 12, then 11 down to 1.
            if (counters.values[1] == 1) {
                if ((counters.values[0] + 1) * config.players.size < cardTable.elements.size) {
                    counters.incrementValue(0);
                } else {
                    counters.setValue(1, -1);
                }
            }
            if (counters.values[1] == -1) {
                // end of game, when the number of tricks is worth 1 trick, per player
                if (counters.values[0] == 1) {
                    isLast = true;
                } else {
                    counters.decrementValue(0);
                }
            }
            if (isLast) {
                for (int i = 0; i < config.players.size; i++) {
                    scoreTable.addToSlot(i, 0, true);
                }
                endWithResult(scoreTable.findBestSlot(true));
            } else {
                // advance the start-play player by 1 position
                counters.setValue(11, (counters.values[11] + 1) % config.players.size);
                resetDeal();
                setDirty(true);
            }
        }

        @Override
        public final String describe(int move) {
            return "Next Deal";
        }
    }

    /**
     * Game creation parameters
     */
    public final static class Settings extends Preset<Settings> {

        /**
         * Search time in milliseconds per AI profile. Type 1 gets 500 and type 4 gets 1100.
         */
        private final int[] aiBudgets = new int[]{500, 700, 900, 1100, 1300};

        public Settings(PlayerRegistry pr) {
            super(pr, "oh.hell", 24, 2, 4, 7, 30, 0, 2, 3, 4, 5, 6);

            addSet("variant", new int[]{0, 1});
            addSet("scoring", 0, 1, 2);
            addBool("single.card.visible", true);

            // register the AI profiles
            for (int i = 0; i < 5; i++) {
                addSheet(pr.findProfile(PlayerRegistry.AI_IDS[i]));
            }
        }

        @Override
        public final BitIndexedResource createHelper(int aiType, Match<Settings> board, int playerIndex) {
            // Type 0 picks moves at random. Types 1–4 search with OhHellAi, each with its own time
            // budget.
            switch (aiType) {
                case 0:
                    return new RandomMoveSelector<>((OhHellGame) board, playerIndex);
                case 1:
                case 2:
                case 3:
                case 4:
                    return new OhHellAi((OhHellGame) board, playerIndex, aiBudgets[aiType - 1]);
                default:
                    throw new GdxRuntimeException("Unsupported AI profile");
            }
        }
    }

}
