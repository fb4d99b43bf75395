/*
 * Runs a two-player, two-deck Crapette game on 22 slots. Each player owns a cell, a foundation and
 * a stock. The eight tableau slots build up from rank 0 by card code. The eight reserve slots take
 * a card one rank lower and of the other colour, or any card when empty. The constructor lays out
 * 104 cards and deals through trySolveDeal, which plays each deal out in a nested copy and redeals
 * while that run hits its move cap. update() records and reorders the active player's candidate
 * moves, step() applies each move's side effects and keeps the scoreboard, and evaluatePosition
 * feeds the search helper that CrapetteVariant creates.
 */
package org.welvidex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.games.ai.SearchRunner;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.CompositeAction;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateDescriber;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.leaderboard.Leaderboard;

import java.util.Arrays;
import java.util.UUID;

import static org.welvidex.backgammon.model.CardUtils.getCode;
import static org.welvidex.backgammon.model.CardUtils.getGroup;
import static org.welvidex.backgammon.model.CardUtils.getRankOrder;
import static org.welvidex.backgammon.model.CardUtils.getSuit;
import static org.welvidex.backgammon.model.CardUtils.isBlack;
import static org.welvidex.backgammon.model.CardUtils.isFaceUp;
import static org.welvidex.backgammon.model.CardUtils.packGroupSuitIndex;

/**
 * Crapette (2 player solitaire)
 */
public final class CrapetteGame extends TableGame<CrapetteGame.CrapetteVariant> {

    /**
     * Slot numbers for each area. The cell, foundation and stock pairs are indexed by player, so
     * player 0 owns the even slots 0, 2 and 4 and player 1 the odd ones. The tableau and reserve
     * ranges are contiguous, which isTableauIndex, isReserveIndex and the loops from first to last
     * slot rely on.
     */
    public static final int[]
            cellSlots = {0, 1},
            foundationSlots = {2, 3},
            stockSlots = {4, 5},
            tableauSlots = {6, 7, 8, 9, 10, 11, 12, 13},
            reserveSlots = {14, 15, 16, 17, 18, 19, 20, 21};

    /**
     * Scratch list for update(). It holds the moves that would park the cards above the card under
     * examination onto other reserve slots, in the order found, and is cleared for each source
     * slot.
     */
    private final IntArray pendingMoves = new IntArray();

    /**
     * Scratch buffer for compactReserve. After sorting it holds the reserve pile sizes in
     * ascending order, no longer tied to their slots.
     */
    private final int[] reserveCounts = new int[8];
    private final boolean hasOpponent, autoPlay;

    /**
     * Two-entry score module from the SlotGroup passed to the superclass. Entry i holds player i's
     * score, which updateScore computes from the opponent's remaining cards.
     */
    private final SlotGroup scoreboard;
    /**
     * Composite actions whose step lists carry the multi-card reserve moves built in update().
     * mapIndex collapses each of them into a single move.
     */
    public final CompositeAction moveStacks;

    private final TurnCardAction turnCardAction;
    /**
     * Action code for returning the whole stock to the foundation. step() and isAutoMovable
     * compare it with ==.
     */
    public final int stockAction;
    /**
     * Base code of the StateDescriber made in the constructor. step() handles it as the deal
     * action.
     */
    public final int dealAction;

    // AI over the game itself:
    private final CrapetteGame aiGame;
    /**
     * Buffer from saveState(null), taken before the first deal. It is passed to saveState whenever
     * the current state is loaded into aiGame, and is null in the inner copy.
     */
    private final int[] initialDeal;

    public CrapetteGame(GameSetup<CrapetteVariant> gs) {
        this(gs, true);
    }

    /**
     * With hasOpponent false the game is the inner copy used to check deals. It builds no copy of
     * its own, which ends the recursion.
     */
    public CrapetteGame(GameSetup<CrapetteVariant> gs, boolean hasOpponent) {
        // 22 slots: two cells, two foundations, two stocks, eight tableau and eight reserve slots.
        super(gs, 2 + 2 + 2 + (4 * 2) + (2 * 4), 52, new SlotGroup(2, gs.game.info));
        this.hasOpponent = hasOpponent;
        this.autoPlay = false;
        this.scoreboard = getModule(SlotGroup.class);
        this.moveStacks = new CompositeAction(moveListener, 255);

        this.turnCardAction = new TurnCardAction();
        final StateDescriber sd = new StateDescriber<>(this);
        this.stockAction = moveListener.createState() << moveListener.shift;
        this.dealAction = sd.getBase();

        // setup cards:
        for (int i = 0; i < 52 + 52; ++i) {
            int group = i / 52;
            // Cards 0-51 form deck 0 and cards 52-103 form deck 1, each placed on its own player's
            // foundation. Within a deck, i/13 mod 4 gives the suit and i mod 13 the index; for
            // example, card 70 is deck 1, suit 1, index 5.
            cardTable.addElement(new SlotNode(packGroupSuitIndex(group, (i / 13) % 4, i % 13)), foundationSlots[group]);
            // Sub-index 0 leaves a card face down; the deal turns chosen cards up with sub-index
            // 1.
            cardTable.setNodeSubIndex(cardTable.getElement(i), 0);
        }

        if (hasOpponent) {
            final CrapetteVariant variant = (CrapetteVariant) config.game;
            final Array<PlayerProfile> players = new Array<>();
            // In the check game, human seats get a copy of the variant's first sheet, so the
            // search plays both sides.
            players.add(gs.players.get(0).isAi() ? gs.players.get(0) : variant.sheets.get(0).copy());
            players.add(gs.players.get(1).isAi() ? gs.players.get(1) : variant.sheets.get(0).copy());
            // The inner game receives hasOpponent false, so its constructor deals once and does
            // not nest further.
            aiGame = new CrapetteGame(variant.createRun(players), false);

            // Deal again while the AI game of the deal ends in a draw:
            initialDeal = saveState((int[]) null);
            // trySolveDeal returns true when the check run reaches its 1000-move cap, so this loop
            // redeals until a deal ends within the cap.
            while (trySolveDeal())
                Gdx.app.log("Crapette", "This is a draw game. Performing a new deal.");
        } else {
            initialDeal = null;
            aiGame = null;
            // Without aiGame, the deal is made and trySolveDeal returns false at once.
            trySolveDeal();
        }

        // After the deal, each player has 13 cell cards, 35 foundation cards and an empty stock,
        // so both entries start at 35 + 0 + 2 * 13 = 61.
        updateScore();
    }

    @Override
    public final Action<CrapetteVariant, ? extends Match<CrapetteVariant>> createController() {
        // The controller pairs this game with a fresh CrapetteGame built from the same config,
        // whose constructor deals and checks a deal of its own.
        return new StateCopy<>(this, new CrapetteGame(config));
    }

    // <editor-fold defaultstate="collapsed" desc="Solving">
    private boolean trySolveDeal() {
        // Prepare a deal:
        for (int i = 0; i < 104; ++i) {
            // Every card goes back face down to its deck's foundation, so a redeal always starts
            // from 52 cards per side.
            cardTable.setNodeSubIndex(cardTable.getElement(i), 0);
            cardTable.relocateElement(cardTable.getElement(i), foundationSlots[i / 52]);
        }
        cardTable.shuffleSlot(foundationSlots[0]);
        cardTable.shuffleSlot(foundationSlots[1]);
        // Deals 13 cards from each foundation onto the matching cell: i 0-12 from deck 0 and i
        // 13-25 from deck 1. Each 13th card is turned up before it moves, so it lands as the
        // cell's top.
        for (int i = 0; i < 26; ++i) {
            if (i % 13 == 12) // last card is dealt face up
                cardTable.setNodeSubIndex(cardTable.slots[foundationSlots[i / 13]], 1);
            cardTable.relocateElement(cardTable.slots[foundationSlots[i / 13]], cellSlots[i / 13]);
        }
        // Four face-up cards from each deck then fill the reserve: i/4 gives deck 0 for slots
        // 14-17 and deck 1 for slots 18-21.
        for (int i = 0; i < 8; i++) {
            cardTable.setNodeSubIndex(cardTable.slots[foundationSlots[i / 4]], 1);
            cardTable.relocateElement(cardTable.slots[foundationSlots[i / 4]], reserveSlots[i]);
        }

        // pick a starter:
        final int rankOrder0 = getRankOrder(cardTable.slots[cellSlots[0]], 1);
        final int rankOrder1 = getRankOrder(cardTable.slots[cellSlots[1]], 1);
        if (rankOrder0 == rankOrder1)
            setActiveMask(MathUtils.random(1, 2));
        else if (rankOrder0 > rankOrder1)
            setActiveMask(1);
        else
            setActiveMask(2);
        // Only the starter's foundation top is shown; the other player's is revealed when step()
        // passes the turn.
        cardTable.setNodeSubIndex(cardTable.slots[foundationSlots[getActiveMask() - 1]], 1); // reveal its foundation

        // check if the deal is solvable:
        if (aiGame == null) return false;
        // Loads the fresh deal into aiGame and lets the search play until the game ends or 1000
        // moves pass. A nextMove() result of -1 does not count toward the cap.
        aiGame.loadState(saveState(initialDeal), false, true, true);
        int moveCount = 0;
        final SearchRunner sr = new SearchRunner<>(aiGame);
        while (!aiGame.isFinished() && moveCount < 1000) {
            final int move = sr.nextMove();
            if (move != -1) {
                aiGame.step(move);
                ++moveCount;
            }
        }
        sr.dispose();
        // Reaching the cap counts as a drawn deal, which makes the constructor redeal.
        return moveCount >= 1000;
    }

    @Override
    public final int mapIndex(int ap) {
        // A composite step list holds n parking moves, the card's own move and n moves back, 2n +
        // 1 in all. Index (size - 1) / 2 is therefore the card's own move, and the last step's
        // target is its destination. For example, with n = 2 the size is 5 and index 2 is used.
        if (moveStacks.hasValue(ap)) { // map a move stack into a single normal move:
            flush();
            IntArray steps = moveStacks.getSteps(ap);
            return rules.getIndexed(rules.getNode(steps.get((steps.size - 1) / 2)), rules.getTarget(steps.peek()), true);
        }
        return ap;
    }

    // Balances the reserve: swaps tall columns of the first half with short columns of the second half
    public final void compactReserve() {
        // max1 and max2 are the tallest piles among slots 14-17 and slots 18-21.
        int max1 = 0, max2 = 0, min1 = 15;
        for (int t = 0; t < 8; ++t) {
            reserveCounts[t] = cardTable.getSlotCount(reserveSlots[t]);
            if (t < 4) {
                if (reserveCounts[t] > max1)
                    max1 = reserveCounts[t];
                if (reserveCounts[t] < min1)
                    min1 = reserveCounts[t];
            } else if (reserveCounts[t] > max2)
                max2 = reserveCounts[t];
        }
        // Sorted ascending, reserveCounts[3] is the fourth-smallest pile and reserveCounts[7] the
        // tallest.
        Arrays.sort(reserveCounts);
        // Example: a first half of 5,1,1,1 and a second half of 1,1,1,6 sort to 1,1,1,1,1,1,5,6.
        // Since 1 + 6 < 5 + 6 - 1, the 5-card pile in slot 14 swaps with slot 18, the first
        // second-half pile of at most 1 card.
        if (reserveCounts[3] + reserveCounts[7] < max1 + max2 - 1) {
            boolean change = false;
            for (int t = 0; t < 4; ++t) {
                final int s1 = reserveSlots[t + 0];
                // Only first-half piles taller than the fourth-smallest count move. Each swaps
                // with the first second-half pile no taller than that count; after the swap that
                // pile is tall and is not picked again.
                if (cardTable.getSlotCount(s1) <= reserveCounts[3]) continue;
                for (int k = 0; k < 4; ++k) {
                    final int s2 = reserveSlots[k + 4];
                    if (cardTable.getSlotCount(s2) <= reserveCounts[3]) {
                        cardTable.swapSlots(s1, s2);
                        change = true;
                        break;
                    }
                }
            }
            if (change) setDirty(true);
        }
    }
    // </editor-fold>

    @Override
    public final void update() {
        moveStacks.recycle();
        final int playerIndex = getActiveMask() - 1;

        // <editor-fold defaultstate="collapsed" desc="index free cells">
        int emptySlots = 0;
        // Bit t is set for each empty reserve slot t, so only bits 14-21 are used; a zero mask
        // means no reserve slot is free.
        for (int t = reserveSlots[0]; t <= reserveSlots[reserveSlots.length - 1]; ++t)
            if (cardTable.isSlotEmpty(t))
                emptySlots |= 1 << t;
        // </editor-fold>

        boolean moveDone = false;

        // Sources are the active player's cell, foundation and stock (slot parity equal to the
        // player index) and every reserve slot. Tableau piles are never moved from.
        for (int t = 0; t < 22; ++t) { // search for aces and possible moves:
            SlotNode slot = cardTable.slots[t];
            if ((t < 6 && (t & 1) != playerIndex) || isTableauIndex(t))
                continue;
            if (autoPlay && slot != null && !isFaceUp(slot)) {
                if (t == foundationSlots[playerIndex])
                    record(turnCardAction.getAt(t));
                else if (t == cellSlots[playerIndex])
                    record(turnCardAction.getAt(t));
            } else {
                pendingMoves.clear();
                int usedSlots = 0; // used by pendingMoves
                // Walks down the face-up run of the slot from its top. A deeper card is tried only
                // after the cards above it have been given parking moves in pendingMoves.
                while (slot != null && isFaceUp(slot)) {
                    final int rank = getRankOrder(slot, 1);
                    final boolean isBlack = isBlack(slot);
                    final boolean isLast = slot.isLast();
                    final int suit = getSuit(slot);
                    // Size of the recorded list before this card's moves are added, used later to
                    // put its best reserve move first.
                    int pos = getHistory().size;

                    boolean found = false;
                    for (int k = 4; k <= 8; k += 4) { // look for aces or following cards:
                        // For either deck, k = 4 and k = 8 select tableau slots suit and suit + 4.
                        // For example, a deck-1 card of suit 2 checks slots 8 and 12, so both
                        // piles of a suit are tried.
                        final int lastFoundationSlot = tableauSlots[(k + getSuit(slot) + ((getGroup(slot) * 4))) % 8];
                        // A rank-0 card needs an empty pile; any other card needs the pile's top
                        // code to be exactly one below its own.
                        if ((rank > 0 && !cardTable.isSlotEmpty(lastFoundationSlot) && getCode(cardTable.slots[lastFoundationSlot]) == (getCode(slot) - 1))
                                || (rank == 0 && cardTable.isSlotEmpty(lastFoundationSlot))) {
                            // Only the top card is actually played, but a deeper card that fits
                            // still stops the walk through found.
                            if (isLast) {
                                stackFaceUp(slot, lastFoundationSlot);
                                moveDone = true;
                            }
                            found = true;
                        }
                    }
                    // Once any card of the run fits the tableau, no deeper card of this slot is
                    // examined.
                    if (found)
                        break;

                    // look for reserve moves:
                    int maxFreeCount = -1, bestMove = -1, bestSlot = -1;
                    for (int reserveSlot = reserveSlots[0]; reserveSlot <= reserveSlots[reserveSlots.length - 1]; ++reserveSlot) {
                        final int reserveMask = 1 << reserveSlot;
                        // This slot is already the parking spot of an earlier move. It can serve
                        // here only if it is empty and another empty, unused reserve slot exists
                        // to take that earlier move.
                        if ((usedSlots & reserveMask) != 0) {
                            // this reserve usage conflict with an already established move.
                            // Try to find an alternative destination.
                            if ((emptySlots & reserveMask) == 0 // must be empty
                                    || (~usedSlots & emptySlots) == 0 // there must still be an alternative empty spot
                                    )
                                continue;
                            // look among established moves:
                            for (int m = 0, ms = pendingMoves.size; m < ms; ++m) {
                                final int targetSlot = rules.getTarget(pendingMoves.get(m));
                                if (targetSlot != reserveSlot) continue;
                                for (int s = reserveSlots[0]; s <= reserveSlots[reserveSlots.length - 1]; ++s) {
                                    final int testSlotMask = 1 << s;
                                    // Look for the alternative spot:
                                    if ((emptySlots & testSlotMask) != 0 && (usedSlots & testSlotMask) == 0) // replace the spot in history and usedSpots
                                    {
                                        pendingMoves.set(m, rules.withValue(pendingMoves.get(m), s));
                                        usedSlots = (usedSlots & ~reserveMask) | testSlotMask;
                                        break;
                                    }
                                }
                                break;
                            }
                        }

                        final SlotNode targetSlotNode = cardTable.slots[reserveSlot];
                        // A reserve slot accepts the card when empty, or when its top is one rank
                        // higher and of the other colour.
                        if (targetSlotNode == null || (getRankOrder(targetSlotNode, 1) == rank + 1 && isBlack(targetSlotNode) != isBlack)) {
                            int moveIndex;
                            if (isLast) // just move the one card:
                                moveIndex = rules.getIndexed(slot, reserveSlot, false);
                            else { // move all cards above + the card itself:
                                // A deeper card becomes a composite: the parking moves, the card's
                                // own move, then each parked card moved onto the destination in
                                // reverse order. Each of those is keyed by its parking slot and
                                // that slot's present card count.
                                moveIndex = moveStacks.getBase();
                                IntArray steps = moveStacks.getSteps(moveIndex);
                                steps.addAll(pendingMoves);
                                steps.add(rules.getIndexed(slot, reserveSlot, false));
                                for (int m = pendingMoves.size - 1; m >= 0; --m) {
                                    final int ap = pendingMoves.get(m);
                                    // Look at the slot the card moved to, find what its current top is
                                    final int mSlot = rules.getTarget(ap);
                                    steps.add(rules.getIndexed(cardTable.encodeKey(mSlot, cardTable.getSlotCount(mSlot)),
                                            reserveSlot, false));
                                }
                            }

                            record(moveIndex);
                            final int count = cardTable.getSlotCount(reserveSlot);
                            // The chosen destination is the pile with the most cards, the first
                            // found on ties; it becomes bestMove.
                            if (count > maxFreeCount) {
                                maxFreeCount = count;
                                bestSlot = reserveSlot;
                                bestMove = moveIndex;
                            }
                        }
                    }

                    // look for the opponent's cell top card with the same suit and one rank higher:
                    if (isLast) {
                        final SlotNode opp = cardTable.slots[cellSlots[1 - (getActiveMask() - 1)]];
                        if (opp != null && getSuit(opp) == suit && getRankOrder(opp, 1) == rank + 1)
                            stackFaceUp(slot, cellSlots[1 - (getActiveMask() - 1)]);
                    }
                    // look for the opponent's stock top card with the same suit and one rank apart:
                    if (isLast) {
                        // On the opponent's stock the card may be one rank above or below, with
                        // the same suit.
                        final SlotNode opp = cardTable.slots[stockSlots[1 - (getActiveMask() - 1)]];
                        if (opp != null && getSuit(opp) == suit && Math.abs(getRankOrder(opp, 1) - rank) == 1)
                            stackFaceUp(slot, stockSlots[1 - (getActiveMask() - 1)]);
                    }

                    // removeValue drops the first copy of bestMove recorded, and insert puts it at
                    // pos, ahead of this card's other destinations.
                    if (bestSlot != -1) { // place bestMove first among the moves of this card:
                        getHistory().removeValue(bestMove);
                        getHistory().insert(pos, bestMove);
                    }
                    // A source that is not a reserve slot, or a card with no reserve destination,
                    // ends the walk, so the player's cell, foundation and stock are never dug
                    // below their top.
                    if (!isReserveIndex(t)
                            || bestSlot == -1 || bestSlot == t // go on to the next card only when this one has another destination and neither of the next two cards can go to the tableau
                            || (slot.prev == null || hasLowerCardInTableau(slot.prev)) || (slot.prev.prev != null && hasLowerCardInTableau(slot.prev.prev))) {
                        break;
                    }

                    // If bestSlot already holds a parked card, that earlier move is shifted to the
                    // lowest empty, unused reserve slot before this card takes bestSlot.
                    if ((usedSlots & (1 << bestSlot)) != 0) {
                        // this reserve usage conflict with an already established move.
                        // Try to find an alternative destination among established moves:
                        for (int m = 0, ms = pendingMoves.size; m < ms; ++m) {
                            final int targetSlot = rules.getTarget(pendingMoves.get(m));
                            if (targetSlot != bestSlot) continue;
                            for (int s = reserveSlots[0]; s <= reserveSlots[reserveSlots.length - 1]; ++s) {
                                // Look for the alternative spot:
                                if ((emptySlots & (1 << s)) != 0 && (usedSlots & (1 << s)) == 0) // replace the spot in history and usedSpots
                                {
                                    pendingMoves.set(m, rules.withValue(pendingMoves.get(m), s));
                                    usedSlots = (usedSlots & ~(1 << bestSlot)) | (1 << s);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // This card is parked on bestSlot so the next card down can be tried with it
                    // out of the way; slot.prev steps one card deeper.
                    pendingMoves.add(rules.getIndexed(slot, bestSlot, false));
                    usedSlots |= (1 << bestSlot);
                    slot = slot.prev;
                }
            }
        }

        // When a card reached the tableau, every recorded entry that is not a plain card move onto
        // a tableau pile is dropped, including earlier reserve and composite moves.
        if (moveDone) { // keep only the moves to the tableau:
            IntArray history = getHistory();
            for (int m = 0, ms = history.size; m < ms; ++m) {
                if (!rules.hasValue(history.get(m))
                        || !isTableauIndex(rules.getTarget(history.get(m)))) {
                    history.removeIndex(m);
                    --m;
                    --ms;
                }
            }
            // Among the remaining tableau moves, the first one from a reserve slot holding only
            // that card goes first, because playing it empties a reserve slot.
            if (history.size > 1) {
                for (int m = 0, ms = history.size; m < ms; ++m) {
                    if (!rules.hasValue(history.get(m))) continue;
                    if (isReserveIndex(rules.getPileIndex(history.get(m))) && this.cardTable.slots[rules.getPileIndex(history.get(m))].prev == null) {
                        history.insert(0, history.removeIndex(m));
                        break;
                    }
                }
            }
        } else {
            IntArray history = getHistory();
            // With no tableau move, a single-card reserve pile going onto a non-empty pile is put
            // first; that move empties a reserve slot while building a column.
            if (history.size > 1) {
                for (int m = 0, ms = history.size; m < ms; ++m) {
                    if (!rules.hasValue(history.get(m))) continue;
                    if (isReserveIndex(rules.getPileIndex(history.get(m)))) {
                        final SlotNode slot = this.cardTable.slots[rules.getPileIndex(history.get(m))];
                        final int targetSlot = rules.getTarget(history.get(m));
                        final int count = this.cardTable.getSlotCount(targetSlot);
                        // Favor a move of element at bottom if there are already some cards on target:
                        if (slot.prev != null || count <= 0) continue;
                        history.insert(0, history.removeIndex(m));
                        break;
                    }
                }
            }
        }

        // search for deal / turn up:
        if (!moveDone && cardTable.isSlotEmpty(foundationSlots[playerIndex]) && !cardTable.isSlotEmpty(stockSlots[playerIndex]))
            record(stockAction);
        // With no empty reserve slot and no tableau move, a foundation top is offered to the
        // player's own stock, which ends the turn in step(). dealAction is recorded only when both
        // foundation and stock are empty.
        if (emptySlots == 0 && !moveDone) {
            SlotNode slot = cardTable.slots[foundationSlots[playerIndex]];
            if (slot != null || cardTable.isSlotEmpty(stockSlots[playerIndex]))
                if (slot != null) // unblock stock:
                    stackFaceUp(slot, stockSlots[playerIndex]);
                else // otherwise, provide a deal move:
                    record(dealAction);
        }
    }

    /**
     * True when crd can be played to the tableau now: it is rank 0, or some tableau top has the
     * code one below it. No empty tableau pile is checked for rank 0.
     */
    private boolean hasLowerCardInTableau(SlotNode crd) {
        if (getRankOrder(crd, 1) == 0) return true;
        for (int t = tableauSlots[0]; t <= tableauSlots[tableauSlots.length - 1]; ++t)
            if (cardTable.slots[t] != null && getCode(cardTable.slots[t]) == (getCode(crd) - 1))
                return true;
        return false;
    }

    private void updateScore() {
        // Each entry counts the opponent's remaining cards, with cell cards counted twice. For
        // example, 10 cell, 5 foundation and 20 stock cards give 5 + 20 + 2 * 10 = 45.
        this.scoreboard.setSlot(0, cardTable.getSlotCount(foundationSlots[1]) + cardTable.getSlotCount(stockSlots[1]) + 2 * cardTable.getSlotCount(cellSlots[1]), false);
        this.scoreboard.setSlot(1, cardTable.getSlotCount(foundationSlots[0]) + cardTable.getSlotCount(stockSlots[0]) + 2 * cardTable.getSlotCount(cellSlots[0]), false);
    }

    @Override
    public final void step(int ap) {
        // Indexes are read after super.step(ap). plid stays the previous opponent even when
        // rotateMask() passes the turn further down.
        super.step(ap);
        final int playerIndex = getActiveMask() - 1;
        final int plid = 1 - playerIndex; // opponent

        updateScore();

        if (ap == stockAction) //stock to foundations
        {
            // Moves the stock onto the foundation one card at a time, which reverses its order.
            // Only the last card moved, seen when the stock becomes empty, is set face up.
            while (cardTable.slots[stockSlots[playerIndex]] != null) {
                final SlotNode node = cardTable.slots[stockSlots[playerIndex]];
                cardTable.relocateElement(node, foundationSlots[playerIndex]);
                cardTable.setNodeSubIndex(node, cardTable.isSlotEmpty(stockSlots[playerIndex]) ? 1 : 0);
            }
        } else if (ap == dealAction) {
            // The deal returns the opponent's shown foundation top to their stock, then turns up
            // the active player's next foundation card.
            if (cardTable.slots[foundationSlots[plid]] != null && isFaceUp(cardTable.slots[foundationSlots[plid]]))
                cardTable.relocateElement(cardTable.slots[foundationSlots[plid]], stockSlots[plid]);
            // unmask next card on foundation:
            if (cardTable.slots[foundationSlots[playerIndex]] != null)
                cardTable.setNodeSubIndex(cardTable.slots[foundationSlots[playerIndex]], 1);
        } else if (rules.hasValue(ap)) {
            // A player whose foundation, cell and stock are all empty after the move wins, gets 30
            // more points and skips the draw check below.
            if (cardTable.isSlotEmpty(foundationSlots[playerIndex])
                    && cardTable.isSlotEmpty(cellSlots[playerIndex])
                    && cardTable.isSlotEmpty(stockSlots[playerIndex])) {
                scoreboard.addToSlot(playerIndex, 30, true);
                endWithResult(playerIndex + 1);
                return;
            }
            final int fromSlot = rules.getPileIndex(ap);
            final int toSlot = rules.getTarget(ap);
            // Moving from one's own foundation onto one's own stock ends the turn. rotateMask()
            // passes play, and plid, now the player to move, has their foundation top revealed.
            if (fromSlot == foundationSlots[playerIndex]
                    && toSlot == stockSlots[playerIndex]) {
                rotateMask();
                if (cardTable.slots[foundationSlots[plid]] != null)
                    cardTable.setNodeSubIndex(cardTable.slots[foundationSlots[plid]], 1);
            } // automatically reveal the next card in main cell stack
            else if (!autoPlay && (fromSlot == foundationSlots[playerIndex] || fromSlot == cellSlots[playerIndex]) && cardTable.slots[fromSlot] != null)
                cardTable.setNodeSubIndex(cardTable.slots[fromSlot], 1);
        }

        // In the inner copy, or while getFlags() is below 300, play simply continues. Otherwise
        // each step replays the position in aiGame and ends the match with result 0 when that run
        // reaches 500 moves.
        if (!hasOpponent || getFlags() < 300)
            notifyStart();
        else {
            aiGame.loadState(saveState(initialDeal), false, true, true);
            int moveCount = 0;
            final SearchRunner sr = new SearchRunner<>(aiGame);
            while (!aiGame.isFinished() && moveCount < 500) {
                final int move = sr.nextMove();
                if (move != -1) {
                    aiGame.step(move);
                    ++moveCount;
                }
            }
            sr.dispose();

            if (moveCount >= 500) {
                endWithResult(0);
                return;
            }
            notifyStart();
        }
    }

    public final boolean isAutoMovable(int ap) {
        // Auto-movable actions are the deal, the stock return and any card move onto the active
        // player's own stock; with no active player, nothing qualifies.
        return getActiveMask() != 0 && (ap == dealAction || ap == stockAction || (rules.hasValue(ap) && rules.getTarget(ap) == stockSlots[getActiveMask() - 1]));
    }

    public final int findAutoMove() {
        final IntArray history = getHistory();
        // Returns the first auto-movable entry in recorded order, so update()'s reordering decides
        // which one is chosen; returns -1 when there is none.
        for (int j = 0, s = history.size; j < s; j++)
            if (isAutoMovable(history.get(j)))
                return history.get(j);
        return -1;
    }

    /**
     * Returns the number of empty reserve slots, from 0 to 8.
     */
    public final int countFaceUpCards() {
        int ft = 0;
        for (int slot = reserveSlots[0], lastSlot = reserveSlots[reserveSlots.length - 1]; slot <= lastSlot; slot++)
            if (cardTable.isSlotEmpty(slot))
                ft++;
        return ft;
    }

    public static boolean isTableauIndex(int slot) {
        return (tableauSlots[0] <= slot && slot <= tableauSlots[tableauSlots.length - 1]);
    }

    public static boolean isReserveIndex(int slot) {
        return (reserveSlots[0] <= slot && slot <= reserveSlots[reserveSlots.length - 1]);
    }

    // <editor-fold defaultstate="collapsed" desc="AI">
    public final int evaluatePosition(int playerIndex) {
        final int activePlayerIndex = getActiveMask() - 1;
        final int plid = 1 - playerIndex;
        // best / worst
        if (isFinished()) {
            final int res = getResult();
            if (res == playerIndex + 1)
                return 5000;
            if (res == plid + 1)
                return -5000;
            return 0;
        }

        int score = 0;

        // compare no of spoils:
        score += (cardTable.getSlotCount(cellSlots[plid]) - cardTable.getSlotCount(cellSlots[playerIndex])) * 4;
        score += (cardTable.getSlotCount(foundationSlots[plid]) - cardTable.getSlotCount(foundationSlots[playerIndex])) * 2;
        score += (cardTable.getSlotCount(stockSlots[plid]) - cardTable.getSlotCount(stockSlots[playerIndex])) * 1;

        // count the total of free spots:
        int emptySlots = 0;
        // Each empty reserve slot is worth 10 to the side about to move: added when playerIndex is
        // active and subtracted otherwise.
        for (int t = reserveSlots[0], tmax = reserveSlots[reserveSlots.length - 1]; t <= tmax; ++t)
            if (cardTable.isSlotEmpty(t))
                emptySlots += 10;
        score = (playerIndex == activePlayerIndex ? (score + emptySlots) : (score - emptySlots));

        // count number of blocking cards at the end of spoils:
        SlotNode crd = cardTable.slots[cellSlots[plid]];
        while (crd != null && isFaceUp(crd))
            if (hasOpposingCardAt(getRankOrder(crd, 1), isBlack(crd))) {
                score -= 4;
                crd = crd.prev;
            } else
                crd = null;
        crd = cardTable.slots[stockSlots[plid]];
        while (crd != null && isFaceUp(crd))
            if (hasOpposingCardAt(getRankOrder(crd, 1), isBlack(crd))) {
                --score;
                crd = crd.prev;
            } else
                crd = null;

        // Scaling by 4 here weights the pile and blocking terms four times against the fit
        // penalties that follow.
        score *= 4;

        // reserve cards that fit on the player's cell or foundation top card:
        SlotNode active1 = cardTable.slots[cellSlots[playerIndex]];
        SlotNode active2 = cardTable.slots[foundationSlots[playerIndex]];
        if (active2 == null || !isFaceUp(active2))
            active2 = cardTable.slots[stockSlots[playerIndex]];
        for (int t = reserveSlots[0], tmax = reserveSlots[reserveSlots.length - 1]; t <= tmax; ++t) {
            final SlotNode anode = cardTable.slots[t];
            if (anode == null)
                continue;
            final int suit = getSuit(anode);
            final int rank = getRankOrder(anode, 1);
            // A fitting reserve card that is alone in its slot costs 10 more; for example, fitting
            // the cell top costs 14 instead of 4.
            int multfactor = (anode.prev == null ? 10 : 0);

            if (active1 != null && suit == getSuit(active1) && rank == (getRankOrder(active1, 1) - 1))
                score -= 4 + multfactor;
            if (active2 != null && suit == getSuit(active2) && Math.abs(getRankOrder(active2, 1) - rank) == 1)
                score -= 1 + multfactor;
        }
        // opponent's cell top card that fits on the player's top cards:
        SlotNode attacked = cardTable.slots[cellSlots[plid]];
        if (attacked != null) {
            final int suit = getSuit(attacked);
            final int rank = getRankOrder(attacked, 1);
            if (active1 != null && suit == getSuit(active1) && rank == (getRankOrder(active1, 1) - 1))
                score -= 2 * 4;
            if (active2 != null && suit == getSuit(active2) && Math.abs(getRankOrder(active2, 1) - rank) == 1)
                score -= 5;
        }
        // opponent's stock top card that fits on the player's top cards:
        attacked = cardTable.slots[stockSlots[plid]];
        if (attacked != null) {
            final int suit = getSuit(attacked);
            final int rank = getRankOrder(attacked, 1);
            if (active1 != null && suit == getSuit(active1) && rank == (getRankOrder(active1, 1) - 1))
                score -= 5;
            if (active2 != null && suit == getSuit(active2) && Math.abs(getRankOrder(active2, 1) - rank) == 1)
                score -= 2;
        }

        return score * 256;
    }

    /**
     * True when some reserve top is one rank above rank and of the other colour, so a card of that
     * rank and colour could be placed on it.
     */
    private boolean hasOpposingCardAt(int rank, boolean black) {
        for (int t = reserveSlots[0], tmax = reserveSlots[reserveSlots.length - 1]; t <= tmax; ++t) {
            final SlotNode anode = cardTable.slots[t];
            if (anode != null && getRankOrder(anode, 1) == rank + 1 && isBlack(anode) != black) return true;
        }
        return false;
    }
    // </editor-fold>

    public static final class CrapetteVariant extends Preset<CrapetteVariant> {

        public final Leaderboard info;

        public CrapetteVariant(PlayerRegistry pr, I18NBundle i18n) {
            // Registers the variant as disabled, with a leaderboard that keeps the highest score
            // of at least 1, and with one AI sheet.
            super(pr, "crapette", 52, 3, 3, 5, 15, 0, 2);
            info = new Leaderboard("lb.crapette", "icon-crapette", Leaderboard.ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));
            enabled = false;

            // Register players:
            UUID[] playersIds = new UUID[]{
                    UUID.fromString("e71fd4e3-2578-4c8d-b723-7ec405738103"),
            };
            for (int i = 0; i <= 0; ++i) {
                final UUID id = playersIds[0];
                // An existing profile with the id is reused. Otherwise an AI profile is created,
                // named through the bundle entry keyed by the id string, and added to the
                // registry.
                PlayerProfile capA = pr.findProfile(id);
                if (capA == null) {
                    capA = new PlayerProfile(id);
                    capA.type = PlayerProfile.PlayerType.Ai;
                    capA.iconPath = "skin/player-ai-3";

                    capA.name = i18n.get(id.toString());
                    pr.addProfile(capA);
                }
                addSheet(capA);
            }

            addTile(info);
        }

        @Override
        public final BitIndexedResource createHelper(int kind, Match<CrapetteVariant> match, int maxMoveCount) {
            // Every kind gets a MoveStackAi over this match, so match must be a CrapetteGame.
            return new MoveStackAi((CrapetteGame) match, maxMoveCount);
        }

    }

    /**
     * Action view on moveListener whose bit field 0 carries a slot number; applying it turns that
     * slot's top card face up.
     */
    public final class TurnCardAction extends BitFieldView {

        public TurnCardAction() {
            super(moveListener, 7);
        }

        @Override
        public final void onChange(int ap) {
            // The slot must hold a card; update() records this action only for a slot whose top is
            // not null.
            cardTable.setNodeSubIndex(cardTable.slots[extractBits(ap, 0)], 1);  // turn the top card of the slot face up
        }

        @Override
        public final String describe(int ap) {
            return "Turn card in slot #" + extractBits(ap, 0);
        }

    }

}
