/*
 * Runs a Crazy Eights deal loop on an 18-slot, 52-card table. Each update offers the legal moves
 * for the single seat in the active mask. CardClickHandler, SuitSelector and NextDealAction apply
 * the chosen move, adjusting the six turnState values and passing the turn through rotateMask. A
 * deal ends when the active hand is empty, or when nothing can be played or drawn. NextDealAction
 * then adds each seat's seatScore to scoreBoard and ends the game once a total reaches the
 * getHandSize threshold; otherwise it moves the dealer on and calls startDeal again.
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
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.RandomMoveSelector;

/**
 * Crazy Eights: players discard cards matching the suit or rank of the top of the discard
 * pile, eights being wild. The cards left in the hands are scored after each deal.
 */
public final class CrazyEights extends TableGame<CrazyEights.CrazyEightsProfile> {

    // Hand slots, one per player; 16 is the discard pile and 17 the draw pile
    public final static int[] slotIndices = {0, 1, 2, 3, 4, 5, 6, 7};
    public final IntValueArray turnState;
    public final SlotGroup scoreBoard;
    public final SuitSelector suitSelector;
    /**
     * Base id of the NextDealAction; update records it to offer ending the deal.
     */
    public final int nextDealId;

    /**
     * The modules are read back with getModule after super has stored them. Dealer slot 0 is set
     * before startDeal because startDeal reads it to pick the first active seat.
     */
    public CrazyEights(GameSetup<CrazyEightsProfile> setup) {
        super(setup, 18, 52,
            new IntValueArray(6), // [0] dealer, [1] chosen suit, [2] draws this turn, [3] direction, [4] replay, [5] pending draws
            new SlotGroup(
                setup.players.size,
                Leaderboard.ScoreFormat.lowestScore()
            )
        );
        final NextDealAction action = new NextDealAction(moveListener);
        suitSelector = new SuitSelector(moveListener);
        nextDealId = action.getBase();
        turnState = getModule(IntValueArray.class);
        scoreBoard = getModule(SlotGroup.class);

        // Create the deck in the draw pile
        CardUtils.dealSuits(0, cardTable, 0, 17);
        turnState.setValue(0, 0);
        startDeal();
    }

    @Override
    public Action<CrazyEightsProfile, ? extends Match<CrazyEightsProfile>> createController() {
        return new StateCopy<>(this, new CrazyEights(config));
    }

    @Override
    public PileAccessor onFinish() {
        return new CardClickHandler(moveListener, cardTable);
    }

    // -----------------------------------------------------------------------
    // Deal management
    // -----------------------------------------------------------------------

    private void startDeal() {

        // No draws yet this turn
        turnState.setValue(2, 0);
        // Direction of play
        turnState.setValue(3, 1);
        // No pending attack draws
        turnState.setValue(5, 0);
        // No replay
        turnState.setValue(4, 0);

        // Collect all cards to the draw pile and shuffle
        for (int i = 0, count = cardTable.elements.size; i < count; ++i) {
            // Every card, wherever the last deal left it, returns to the draw pile with sub-index
            // 0, the value draw-pile cards keep; the discard top gets 1 below.
            SlotMap.SlotNode card = cardTable.getElement(i);
            cardTable.relocateElement(card, 17);
            cardTable.setNodeSubIndex(card, 0);
        }
        cardTable.shuffleSlot(17);

        // Deal
        int tsz = config.players.size == 2 ? 7 : 8;
        // Cards go out round-robin, one per seat per pass: 4 players get 8 each, so 32 plus the
        // turned card leave 19 in the draw pile; 2 players get 7 each, leaving 37.
        for (int i = 0; i < tsz; ++i)
            for (int j = 0; j < config.players.size; ++j) {
                cardTable.relocateElement(cardTable.slots[17], slotIndices[j]);
            }
        cardTable.relocateElement(cardTable.slots[17], 16);
        cardTable.setNodeSubIndex(cardTable.slots[16], 1);

        // Rank order 7 (with argument 1) is the eight throughout this class.
        if (CardUtils.getRankOrder(cardTable.slots[16], 1) == 7) {
            // An eight turned up: its suit is the one to follow
            turnState.setValue(1, CardUtils.getSuit(cardTable.slots[16]));
        } else {
            // -1 means no suit has been chosen; update checks for it before offering the suit
            // choice.
            turnState.setValue(1, -1);
        }

        // First player
        setActiveMask(1 << (turnState.values[0]));
    }

    /**
     * +1 or -1: set to 1 at each deal and negated by a reversing jack.
     */
    public int getDirection() {
        return turnState.values[3];
    }

    @Override
    public void update() {
        // Every setActiveMask call here sets one bit, so the trailing-zero count is the active
        // seat.
        final int pid = Integer.numberOfTrailingZeros(getActiveMask());
        /* Pending attack draws */
        if (turnState.values[5] > 0) {
            // Before drawing, a two or an ace may be played in answer
            if (turnState.values[2] == 0)
                for (SlotMap.SlotNode draw = cardTable.slots[slotIndices[pid]]; draw != null; draw = draw.prev) {
                    // Rank order 1 is a two and 0 an ace. Answers are offered only while values[2]
                    // is 0, so once this seat has drawn one penalty card it must draw the rest.
                    final int rank = CardUtils.getRankOrder(draw, 1);
                    if (rank == 1 && config.options.getBoolean(PREF_TWO_ATTACK, false))
                        stackFaceUp(draw, 16);
                    else if (rank == 0 && config.options.getBoolean(PREF_ACE_ATTACK, false))
                        stackFaceUp(draw, 16);
                }

            // Draw a penalty card
            SlotMap.SlotNode reveal = cardTable.slots[17];
            // With an empty draw pile the penalty cannot be drawn, and play falls through to the
            // normal turn with values[5] still set.
            if (reveal != null) {
                stackFaceUp(reveal, slotIndices[pid]);
                return;
            }
        }

        // Current player's hand
        int prev = slotIndices[pid];
        SlotMap.SlotNode first = cardTable.slots[prev];
        // A hand emptied by a play keeps the same active seat (see CardClickHandler), so this
        // check ends the deal on the next update.
        if (first == null && turnState.values[4] == 0) {
            // Empty hand and no replay pending: the deal is over
            record(nextDealId);
            return;
        }

        final SlotMap.SlotNode cur = cardTable.slots[16];
        final int currentSuit = CardUtils.getSuit(cur);
        final int currentRank = CardUtils.getRankOrder(cur, 1);

        // A lone eight turned up by startDeal has no card under it. It takes the else branch,
        // where it is matched by rank or by suit.
        if (currentRank == 7 && cur.prev != null) {
            final int chosenSuit;
            if (turnState.values[1] == -1) {
                // No suit chosen yet for the eight: offer the four suits
                record(suitSelector.getAt(3));
                record(suitSelector.getAt(0));
                record(suitSelector.getAt(2));
                record(suitSelector.getAt(1));
            } else {
                chosenSuit = turnState.values[1];
                SlotMap.SlotNode card = cardTable.slots[prev];
                while (card != null) {
                    final SlotMap.SlotNode suitCard = card;
                    card = card.prev;
                    // Once a suit is chosen, any eight or any card of that suit may follow.
                    if (CardUtils.getRankOrder(suitCard, 1) == 7 || CardUtils.getSuit(suitCard) == chosenSuit) {
                        stackFaceUp(suitCard, 16);
                    }
                }
            }
        } else {
            SlotMap.SlotNode card = cardTable.slots[prev];
            while (card != null) {
                final SlotMap.SlotNode suitCard = card;
                card = card.prev;
                int rank = CardUtils.getRankOrder(suitCard, 1);
                // Example: if a five (rank order 4) of suit s is on top, the seat is offered every
                // card of rank order 4, every card of suit s and every eight.
                if (rank == 7 || rank == currentRank || CardUtils.getSuit(suitCard) == currentSuit) {
                    stackFaceUp(suitCard, 16);
                }
            }
        }

        // Some card can be played
        if (hasPending()) return;

        // Otherwise draw a card, or end the deal when the draw pile is empty
        first = cardTable.slots[17];
        // A draw is offered only when nothing is playable. Without draw.once the turn does not
        // pass, so this repeats each update until a card fits.
        if (first != null) {
            stackFaceUp(first, slotIndices[pid]);
        } else {
            // Reached only when the draw pile could not be refilled after the last draw, for
            // example with single.waste set.
            record(nextDealId);
        }
    }

    /**
     * An eight costs 50; any other card costs its rank order plus one, capped at 10. So an ace
     * counts 1, a seven 7 and a king (rank order 12) 10.
     */
    public int scorePile(int p) {
        int pts = 0;
        for (SlotMap.SlotNode node = cardTable.slots[slotIndices[p]]; node != null; node = node.prev) {
            int rank = CardUtils.getRankOrder(node, 1);
            if (rank == 7) {
                pts += 50;
            } else {
                ++rank;
                pts += Math.min(10, rank);
            }
        }
        return pts;
    }

    // Points won by seat s: the other hands' total minus its own, or 0 unless its hand is the lowest
    public int seatScore(int s) {
        // Example with piles 0, 12 and 30: seat 0 is lowest and gets 42 - 0 = 42, while seats 1
        // and 2 get 0. With tied piles 5, 5 and 20, seats 0 and 1 each get 30 - 10 = 20.
        int minAssoc = 0;
        int minScore = Integer.MAX_VALUE;
        int sc = 0;
        int own = 0;
        for (int j = 0; j < config.players.size; ++j) {
            int q = scorePile(j);
            if (s == j) own = q;
            if (q < minScore) {
                minAssoc = 1 << j;
                minScore = q;
            } else if (q == minScore)
                minAssoc |= 1 << j;
            sc += q;
        }
        if ((1 << s & minAssoc) == 0) return 0;
        return sc - own * 2;
    }

    public int getHandSize() {
        // Indexed by player count, for example 2 players give 100 and 4 give 200. NextDealAction
        // uses the value as the winning total.
        return new int[]{0, 0, 100, 150, 200, 250, 300, 350}[config.players.size];
    }

    @Override
    public void rotateMask() {
        // Wraps by one step, which is enough because the direction is only ever +1 or -1. With 4
        // players, seat 3 going forward goes to 0, and seat 0 going backward goes to 3.
        int nid = Integer.numberOfTrailingZeros(getActiveMask()) + turnState.values[3];
        if (nid < 0) nid = config.players.size - 1;
        else if (nid >= config.players.size) nid = 0;
        setActiveMask(1 << nid);
    }

    // -----------------------------------------------------------------------
    // Actions
    // -----------------------------------------------------------------------

    /**
     * Applies the effects of a card played to the discard pile or drawn from the draw pile.
     */
    public final class CardClickHandler extends PileAccessor {
        CardClickHandler(StateTree root, SlotMap v) {
            super(root, v);
        }

        @Override
        public void onChange(int id) {

            // The node is looked up by index before super.onChange runs, so the effects below use
            // the card that was clicked.
            final SlotMap.SlotNode node = board.getNodeByIndex(getNode(id));
            super.onChange(id);

            // Source pile
            final int from = getPileIndex(id);
            // Target pile
            final int to = getTarget(id);

            // Clearing the suit on every discard means a newly played eight prompts a fresh
            // choice, and any other card ends the previous choice.
            if (to == 16) {
                // reset chosen suit
                turnState.setValue(1, -1);
            }

            // The replay flag lasts one move; only a king or ten below sets it again.
            turnState.setValue(4, 0);
            board.setNodeSubIndex(node, to == 16 ? 1 : 0);

            // An emptied hand has no further effect
            if (!board.isSlotEmpty(from) || from == 17) {
                if (to == 16) {
                    // Resetting the draw count lets the next seat answer an attack before drawing.
                    turnState.setValue(2, 0);
                    int rank = CardUtils.getRankOrder(node, 1);
                    // No rotation here: update sees the eight on top, offers the suits, and
                    // SuitSelector passes the turn.
                    if (rank == 7) {
                        // An eight: the turn passes once a suit is chosen
                    } else if (rank == 12 && config.options.getBoolean(PREF_KING_REPLAY, false)) {
                        // King: the same player plays again
                        turnState.setValue(4, 1);
                    } else if (rank == 9 && config.options.getBoolean(PREF_TEN_REPLAY, false)) {
                        // 10: the same player plays again
                        turnState.setValue(4, 1);
                    } else if (rank == 10 && config.options.getBoolean(PREF_JACK_REVERSE, false) && config.players.size > 2) {
                        // Jack reverses direction
                        turnState.setValue(3, -turnState.values[3]);
                        // Reversing needs more than two players. With two, a jack goes on to the
                        // skip check below.
                        rotateMask();
                    } else if (rank == 10 && config.options.getBoolean(PREF_JACK_SKIP, false)) {
                        // Jack skips the next player
                        rotateMask();
                        // Two rotations skip one seat: with 4 players going forward from seat 0,
                        // the turn lands on seat 2.
                        rotateMask();
                    } else if (rank == 6 && config.options.getBoolean(PREF_SEVEN_SKIP, false)) {
                        // Seven skips the next player
                        rotateMask();
                        rotateMask();
                    } else if (rank == 1 && config.options.getBoolean(PREF_TWO_ATTACK, false)) {
                        // Two attack: the next player draws two unless answering
                        if (!board.isSlotEmpty(17)) turnState.addToValue(5, 2);
                        // Pending draws add up, so a two answered by a two leaves the next seat 4
                        // to draw. No draws are added when the draw pile is empty.
                        rotateMask();
                    } else if (rank == 0 && config.options.getBoolean(PREF_ACE_ATTACK, false)) {
                        if (!board.isSlotEmpty(17)) turnState.addToValue(5, 2);
                        rotateMask();
                    } else {
                        rotateMask();
                    }
                } else if (from == 17) {
                    // Draw
                    turnState.incrementValue(2);
                    if (board.isSlotEmpty(17) && !config.options.getBoolean(PREF_SINGLE_WASTE, false)) {
                        // Refill: the discard pile is moved with moveSlotHead, its top card goes
                        // back to 16, and the rest is shuffled with every sub-index reset to 0.
                        board.moveSlotHead(16, 17);
                        board.relocateElement(board.slots[17], 16);
                        board.shuffleSlot(17);
                        SlotMap.SlotNode e = board.slots[17];
                        while (e != null) {
                            board.setNodeSubIndex(e, 0);
                            e = e.prev;
                        }
                    }

                    // Penalty draws keep the turn. After the last one, values[5] is 0 and the same
                    // seat plays a normal turn.
                    if (turnState.values[5] > 0) {
                        // One less penalty card to draw
                        turnState.decrementValue(5);
                    } else if (config.options.getBoolean(PREF_DRAW_ONCE)) {
                        // With draw.once the turn passes after one draw; otherwise update keeps
                        // offering draws to the same seat.
                        rotateMask();
                    }
                }
            }
            setDirty(true);
        }
    }

    // Suit selector
    public final class SuitSelector extends BitFieldView {

        SuitSelector(StateTree root) {
            super(root, 2);
        }

        @Override
        public int getAt(int x) {
            return super.getAt(x);
        }

        public int getSuit(int x) {
            return extractBits(x, 0);
        }

        @Override
        public void onChange(int id) {
            // The suit bits of the chosen id become the suit to follow, and only then does the
            // turn pass.
            int suit = extractBits(id, 0);
            turnState.setValue(1, suit);
            rotateMask();
            setDirty(true);
        }

        @Override
        public String describe(int x) {
            return "Select Suit";
        }
    }

    // Scores the deal, then ends the game or starts the next deal
    final class NextDealAction extends BitFieldView {

        NextDealAction(StateTree root) {
            super(root);
        }

        @Override
        public void onChange(int from) {
            // Winning threshold taken from the player count.
            final int hcsz = getHandSize();

            // Add each seat's points and find who reached the target
            int maxAssoc = 0;
            // Starting at the threshold means a total counts only when it is at or above it.
            // Example with 2 players and totals 100 and 40: only seat 0 is set. With totals 120
            // and 130, only seat 1 is set. Equal highest totals set both bits.
            int maxScore = hcsz;
            for (int j = 0; j < config.players.size; ++j) {
                // Each seat's points for this deal are added here, and the new total is compared
                // with the threshold.
                int q = scoreBoard.addToSlot(j, seatScore(j), false);
                if (q > maxScore) {
                    maxAssoc = 1 << j;
                    maxScore = q;
                } else if (q == maxScore)
                    maxAssoc |= 1 << j;
            }
            // Locking every slot freezes the totals before the game ends with the winners'
            // bitmask.
            if (maxAssoc != 0) {
                for (int j = 0; j < config.players.size; ++j)
                    scoreBoard.lockSlot(j);
                // multiple winners possible
                endWithResult(maxAssoc);
            } else {
                // Next dealer
                turnState.setValue(0, (turnState.values[0] + 1) % config.players.size);
                // The new dealer's seat starts the next deal.
                startDeal();
                setDirty(true);
            }
        }

        @Override
        public String describe(int x) {
            return "Next Deal";
        }
    }

    public final static class CrazyEightsProfile extends Preset<CrazyEightsProfile> {

        public CrazyEightsProfile(PlayerRegistry registry) {
            super(registry, "crazy.eights", 24, 4, 2, 5, 15, 0, 2, 3, 4, 5, 6);

            addBool(PREF_JACK_REVERSE, true);
            addBool(PREF_JACK_SKIP, false);
            addBool(PREF_SEVEN_SKIP, true);
            addBool(PREF_KING_REPLAY, false);
            addBool(PREF_TEN_REPLAY, true);
            addBool(PREF_DRAW_ONCE, true);
            addBool(PREF_TWO_ATTACK, true);
            addBool(PREF_ACE_ATTACK, false);
            addBool(PREF_SINGLE_WASTE, false);

            // Two AI sheets; createHelper maps their kinds 0 and 1 to helpers.
            addSheet(registry.findProfile(PlayerRegistry.AI_IDS[1]));
            addSheet(registry.findProfile(PlayerRegistry.AI_IDS[3]));
        }

        @Override
        public BitIndexedResource createHelper(int kind, Match<CrazyEightsProfile> game, int ownerId) {
            // Kind 0 gets random moves and kind 1 a ShuffledMoveAi; any other kind throws.
            return switch (kind) {
                case 0 -> new RandomMoveSelector<>((CrazyEights)game, ownerId);
                case 1 -> new ShuffledMoveAi((CrazyEights)game, ownerId);
                default -> throw new GdxRuntimeException("Unsupported AI profile");
            };
        }
    }

    /**
     * Option keys read through config.options; their defaults are set in CrazyEightsProfile.
     */
    static final String PREF_JACK_SKIP = "jack.skip";
    static final String PREF_JACK_REVERSE = "jack.reverse";
    static final String PREF_SEVEN_SKIP = "seven.skip";
    static final String PREF_KING_REPLAY = "king.replay";
    static final String PREF_TEN_REPLAY = "ten.replay";
    static final String PREF_DRAW_ONCE = "draw.once";
    static final String PREF_TWO_ATTACK = "two.attack";
    static final String PREF_ACE_ATTACK = "ace.attack";
    static final String PREF_SINGLE_WASTE = "single.waste";
}
