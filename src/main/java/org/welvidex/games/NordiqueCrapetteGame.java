/*
 * Runs a card game on 23 table slots: six tableau, six foundation, five reserve and five waste
 * slots, with slot 22 as the stock. The constructor fills and shuffles slot 22, lays five cards
 * onto the waste slots and deals the rest round-robin onto the players' tableaus. update records
 * the legal actions into the history, encoded through rules or as emptyMask. step applies one
 * action, turns an exhausted foundation back over, detects a win and passes the turn.
 * refreshHeuristic stores per-player scores in the SlotGroup module, and evaluateMove reads them
 * back.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameModule;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;

import java.util.UUID;

final public class NordiqueCrapetteGame extends TableGame<NordiqueCrapetteGame.Definition> {

    /**
     * Tableau
     * [0, 5]
     */
    public final static int[] tableauSlots = {0, 1, 2, 3, 4, 5};

    /**
     * Foundation
     * [6,11]
     */
    public final static int[] foundationSlots = {6, 7, 8, 9, 10, 11};

    /**
     * Reserve
     * [12,16]
     */
    public final static int[] reserveSlots = {12, 13, 14, 15, 16};

    /**
     * Waste
     * [17,21]
     */
    public final static int[] wasteSlots = {17, 18, 19, 20, 21};

    /**
     * Per-player scores read by evaluateMove; refreshHeuristic refills them after each step that
     * is not the emptyMask action.
     */
    private final SlotGroup heuristics;
    /**
     * Action value meaning "turn the own foundation back over"; step and isMovable recognise it by
     * equality.
     */
    public final int emptyMask;

    public NordiqueCrapetteGame(GameSetup<Definition> setup) {
        super(setup,
            23, 78,
            new GameModule[]{new SlotGroup(setup.players.size, setup.game.ai)});


        // Every recorded action except emptyMask is encoded and decoded through rules.
        rules = new PileAccessor(moveListener, cardTable, 7);
        // The SlotGroup passed in the module array to super, looked up again by type.
        heuristics = getModule(SlotGroup.class);

        emptyMask = moveListener.createState() << moveListener.shift;


        // shuffle
        CardUtils.dealSuits(3, cardTable, 0, 22);
        cardTable.shuffleSlot(22);

        // Draw 5 cards onto the waste slots
        for (int i = 0; i < 5; i++) {
            // Each pass sets sub index 1 on the current head of slot 22 and then moves it, so
            // waste slots 17 to 21 are filled in order.
            cardTable.setNodeSubIndex(cardTable.slots[22], 1);
            cardTable.relocateElement(cardTable.slots[22], wasteSlots[i]);
        }

        // The remaining cards are divided among players who are in the tableau
        for (int i = 0, pIdx = i; !cardTable.isSlotEmpty(22); i = (i + 1) % setup.players.size, pIdx = i) {
            cardTable.relocateElement(cardTable.slots[22], tableauSlots[pIdx]);
        }

        // Set the top card in the tableau of the active player
        cardTable.setNodeSubIndex(cardTable.slots[tableauSlots[Integer.numberOfTrailingZeros(getActiveMask())]], 1);

        // Fills the scores before anything calls evaluateMove.
        refreshHeuristic();
    }

    @Override
    public final Action<Definition, ? extends Match<Definition>> createController() {
        // The second game runs the full constructor again, including its own deal and shuffle.
        return new StateCopy<>(this, new NordiqueCrapetteGame(config));
    }

    @Override
    public final void update() {
        final int activePlayer = Integer.numberOfTrailingZeros(getActiveMask());

        // Building on the reserve slots
        for (int cardIdx = 0; cardIdx < 22; cardIdx++) {
            if (isReserveIndex(cardIdx))
                continue;
            if (isFoundationIndex(cardIdx) && (cardIdx - foundationSlots[0]) != activePlayer)
                continue;
            final SlotMap.SlotNode sq = cardTable.slots[cardIdx];
            // A null node is an empty pile; face-down cards are never offered.
            if (sq == null || CardUtils.isFaceDown(sq))
                continue;
            //
            final int rank = CardUtils.getIndex(sq);
            final int suit = CardUtils.getSuit(sq);
            for (int i = 0; i < 5; i++) {
                // The piles are tried starting at position suit mod 5 and wrapping around, e.g.
                // suit 3 tries slots 15, 16, 12, 13, 14.
                final int targetPile = reserveSlots[(suit + i) % 5];

                // Place ACE
                if (rank == 0 && cardTable.isSlotEmpty(targetPile))
                    stackFaceUp(sq, targetPile);

                // Stack ordered by [Suit]
                if (rank > 0 && !cardTable.isSlotEmpty(targetPile) && cardTable.slots[targetPile].index == sq.index - 1)
                    stackFaceUp(sq, targetPile);
            }
        }

        // When the first pass leaves anything pending, the waste and foundation moves below are
        // not generated.
        if (hasPending())
            return;

        // Moves onto the waste slots
        for (int cardIdx = 0; cardIdx < 22; cardIdx++) {
            if (isReserveIndex(cardIdx))
                continue;
            if (isFoundationIndex(cardIdx) && (cardIdx - foundationSlots[0]) != activePlayer)
                continue;
            SlotMap.SlotNode sq = cardTable.slots[cardIdx];
            if (sq == null || CardUtils.isFaceDown(sq))
                continue;
            SlotMap.SlotNode sqFrom = sq;
            while (sqFrom != null && CardUtils.isFaceUp(sqFrom)) {

                final int rank2 = CardUtils.getIndex(sqFrom);
                final boolean isRed = CardUtils.isRed(sqFrom);
                final boolean isBlack = CardUtils.isBlack(sqFrom);
                final boolean isTrump = CardUtils.isTrump(sqFrom);

                for (int wasteIdx = wasteSlots[0]; wasteIdx <= wasteSlots[4]; wasteIdx++) {
                    final SlotMap.SlotNode target = cardTable.slots[wasteIdx];
                    // An empty waste slot accepts any card. Otherwise the target's index must be
                    // one higher, with opposite colours or both trumps, e.g. a red index 4 onto a
                    // black index 5.
                    if (target == null || CardUtils.getIndex(target) == rank2 + 1 && (CardUtils.isBlack(target) && isRed || CardUtils.isRed(target) && isBlack || CardUtils.isTrump(target) && isTrump)) {
                        // linkSub is 0 only when the moving card is the bottom of a waste pile.
                        int linkSub = sqFrom.prev == null && isWasteIndex(cardIdx) ? 0 : 1;
                        int maxLink = target == null ? 0 : (target.key & cardTable.elementMask) + 1;
                        // The last argument is, e.g., 1<<5 plus 31-5 = 58 for linkSub 1 and a
                        // target key whose masked bits are 4; an empty target with linkSub 0 gives
                        // 31.
                        record(rules.getIndexed(sqFrom, wasteIdx, true, (linkSub << 5) + (31 - maxLink)));
                    }
                }

                // PrevCard
                sqFrom = sqFrom.prev;
                if (!isWasteIndex(cardIdx))
                    sqFrom = null;
            }

            // Top card
            sq = cardTable.slots[cardIdx];
            final int rank1 = CardUtils.getIndex(sq);
            final int suit1 = CardUtils.getSuit(sq);


            // Discard onto the foundation of another player
            for (int ref = 0, refMax = config.players.size; ref < refMax; ref++) {
                if (ref == activePlayer)
                    continue;
                final int foundation = foundationSlots[ref];
                final SlotMap.SlotNode foundationTarget = cardTable.slots[foundation];
                if (foundationTarget != null && (CardUtils.getIndex(foundationTarget) == rank1 + 1 || CardUtils.getIndex(foundationTarget) == rank1 - 1) && CardUtils.getSuit(foundationTarget) == suit1) {
                    record(rules.getIndexed(sq, foundationSlots[ref], false, 64));
                    break;
                }
            }
        }

        // The history is sorted before the two actions below are added.
        getHistory().sort();

        // Draw card from the tableau to the foundation on the same index (Only active player)
        if (!cardTable.isSlotEmpty(tableauSlots[activePlayer]))
            stackFaceUp(cardTable.slots[tableauSlots[activePlayer]], foundationSlots[activePlayer]);


        // Tableau is empty: offer to turn the foundation pile over
        if (cardTable.isSlotEmpty(tableauSlots[activePlayer]) && !cardTable.isSlotEmpty(foundationSlots[activePlayer])) {
            // Offered only when the tableau is empty and the own foundation still holds cards.
            record(emptyMask);
        }
    }

    /**
     * --- Heuristics
     */
    private void refreshHeuristic() {
        // A player's score is the card count of all other players' tableau and foundation slots.
        // With two players, player 0 gets count(slot 1) + count(slot 7).
        for (int i = 0; i < config.players.size; i++) {
            int value = 0;
            for (int j = 0; j < config.players.size; j++) {
                if (i == j)
                    continue;
                value = value + cardTable.getSlotCount(tableauSlots[j]);
                value = value + cardTable.getSlotCount(foundationSlots[j]);
            }
            heuristics.setSlot(i, value, false);
        }
    }

    @Override
    public final void step(int action) {
        // Applies the move first, so every board check below sees the new position.
        super.step(action);

        final int activePlayer = Integer.numberOfTrailingZeros(getActiveMask());
        // Moves the foundation pile's tail into slot 22, shuffles it and sets sub index 0 on the
        // nodes below the top, then moves it onto the tableau. The early return skips the score
        // refresh and keeps the same active player.
        if (action == emptyMask) {
            // Reshuffle cards
            cardTable.relocateElementWithPayload(cardTable.getSlotTail(foundationSlots[activePlayer]), 22, null);
            cardTable.shuffleSlot(22);
            for (SlotMap.SlotNode cardNode = cardTable.slots[22].prev; cardNode != null; cardNode = cardNode.prev) {
                cardTable.setNodeSubIndex(cardNode, 0);
            }
            // Move the pile back to the tableau of the active player
            cardTable.relocateElementWithPayload(cardTable.getSlotTail(22), tableauSlots[activePlayer], null);
            notifyStart();
            return;
        } else {
            refreshHeuristic();
        }

        // The active player has no cards left
        if (cardTable.isSlotEmpty(tableauSlots[activePlayer]) && cardTable.isSlotEmpty(foundationSlots[activePlayer])) {
            // A player with an empty tableau and an empty foundation wins; the +30 goes to their
            // score before the game ends with their mask as the result.
            heuristics.addToSlot(activePlayer, 30, true);
            endWithResult(getActiveMask());
            return;
        }

        // A move onto the own foundation ends the turn
        if (rules.getTarget(action) == foundationSlots[activePlayer]) {
            // The turn passes only when the action's target is the mover's own foundation.
            rotateMask();
        }

        // Set the top tableau card of the player now active (note: the active mask may have changed at that point)
        final int actualPlayer = Integer.numberOfTrailingZeros(getActiveMask());
        // Recomputed after rotateMask, so the new active player's top tableau card gets sub index
        // 1.
        if (!cardTable.isSlotEmpty(tableauSlots[actualPlayer]))
            cardTable.setNodeSubIndex(cardTable.slots[tableauSlots[actualPlayer]], 1);

        notifyStart();
    }


    /**
     * @return number of empty waste slots
     */
    public final int countEmptyWaste() {
        // Counts empty slots among 17 to 21, so the result is between 0 and 5.
        int count = 0;
        for (int i = wasteSlots[0], iMax = wasteSlots[wasteSlots.length - 1]; i <= iMax; i++) {
            if (cardTable.isSlotEmpty(i))
                count++;
        }
        return count;
    }

    /**
     * @return True if the action moves onto the foundation of the active player or turns the foundation over
     */
    public final boolean isMovable(int source) {
        // The mask check comes first; with a zero mask, numberOfTrailingZeros returns 32, which
        // would overrun foundationSlots. hasValue ensures getTarget only sees actions encoded by
        // rules.
        return getActiveMask() != 0 && (rules.hasValue(source) && rules.getTarget(source) == foundationSlots[Integer.numberOfTrailingZeros(getActiveMask())] || source == emptyMask);
    }

    /**
     * @return the first movable action of the history, or -1
     */
    public final int findMovableCard() {
        // Scans in the history's current order, so after update's sort it returns the first
        // qualifying action in sorted order.
        IntArray arr = getHistory();
        for (int n = 0, nMax = arr.size; n < nMax; n++) {
            final int action = arr.get(n);
            if (isMovable(action)) {
                return action;
            }
        }
        return -1;
    }

    /**
     * Evaluate the position for a given player
     *
     * @return A value of the position for the player
     */
    public final int evaluateMove(int forPlayer) {
        // A finished game scores 0 for a result of 0, 5000 when the lowest set bit of the result
        // is forPlayer, and -5000 otherwise.
        if (isFinished()) {
            int result = getResult();
            if (result == 0) {
                return 0;
            } else if (Integer.numberOfTrailingZeros(result) == forPlayer) {
                return 5_000;
            } else {
                return -5_000;
            }
        }

        // Own score minus every opponent's, plus or minus the empty waste count depending on whose
        // turn it is. E.g. scores 20 and 25, player 0 active, two empty waste slots: 20 - 25 + 2 =
        // -3.
        int value = 0;
        for (int i = 0; i < config.players.size; i++) {
            if (i == forPlayer)
                value += heuristics.getSlotValue(i);
            else
                value -= heuristics.getSlotValue(i);
        }

        // Empty waste slots
        if (forPlayer == Integer.numberOfTrailingZeros(getActiveMask()))
            value += countEmptyWaste();
        else
            value -= countEmptyWaste();

        return value;
    }

    /**
     * Inclusive ranges: isFoundationIndex(11) is true, and isFoundationIndex(12) is false.
     */
    private static boolean isFoundationIndex(int idx) {
        return foundationSlots[0] <= idx && idx <= foundationSlots[5];
    }

    public static boolean isReserveIndex(int idx) {
        return reserveSlots[0] <= idx && idx <= reserveSlots[4];
    }

    public static boolean isWasteIndex(int idx) {
        return wasteSlots[0] <= idx && idx <= wasteSlots[4];
    }


    final static public class Definition extends Preset<Definition> {
        final public Leaderboard ai =
            new Leaderboard("lb.crapette.nordique", "icon-crapette-nordique", Leaderboard.ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));

        /**
         * Registers one AI profile. It reuses a registry entry with the same UUID, or creates one
         * named by the bundle entry keyed by the UUID string.
         */
        public Definition(PlayerRegistry registry, I18NBundle bundle) {
            super(registry, "crapette.nordique",
                52, 3, 3,
                5, 15, 0, 2, 3, 4, 5, 6);

            // Profiles
            UUID[] uuids = {
                UUID.fromString("e71fd4e3-2578-4c8d-b723-7ec405738103")
            };
            // Runs once, for the single UUID in the array.
            for (int b = 0; b <= 0; b++) {

                PlayerProfile playerX = registry.findProfile(uuids[b]);
                if (playerX == null) {
                    playerX = new PlayerProfile(uuids[b]);
                    playerX.type = PlayerProfile.PlayerType.Ai;
                    playerX.iconPath = "skin/player-ai-3";
                    playerX.name = bundle.get(uuids[b].toString());
                    registry.addProfile(playerX);
                }

                addSheet(playerX);
            }

            // Leaderboard
            addTile(ai);
        }


        @Override
        public final BitIndexedResource createHelper(int aType, Match<Definition> match, int level) {
            // Only helper type 0 exists; any other value throws GdxRuntimeException.
            switch (aType) {
                case 0:
                    return new SearchAi((NordiqueCrapetteGame) match, level);
                default: {
                    throw new GdxRuntimeException("Invalid Ai Id requested");
                }
            }
        }
    }
}
