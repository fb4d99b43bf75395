/*
 * Runs a card game for up to four players. Each player adds cards from a draw pile (secondPits)
 * onto a play pile (firstPits). A single highest rank sweeps all play piles into the winner's draw
 * pile, while tied players continue with more cards. The game ends when all play piles are empty
 * and only one draw pile holds cards. turn.values[0] is the number of cards each contested play
 * pile must reach. update() either has active players add a card, turns over face-down tops, or
 * builds one composite sweep move, and step() then updates scores, the end check, the target and
 * the active mask. The constructor reshuffles until a quick simulated game finishes, then restores
 * the unplayed deal.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.CompositeAction;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PawnState;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.leaderboard.Leaderboard;

import java.util.UUID;

public final class AnimalWar extends TableGame<AnimalWar.AnimalWarSettings> {

    /**
     * Player i plays onto firstPits[i] from secondPits[i]; slot 0 is the deck used for dealing and
     * shuffling.
     */
    public static final int[] firstPits = new int[]{1, 2, 3, 4};
    public static final int[] secondPits = new int[]{5, 6, 7, 8};
    /**
     * Scratch list of player indices, shuffled so the piles are swept in random order.
     */
    private final IntArray order = new IntArray();
    /**
     * Value 0 is the card count every contested play pile must reach; it starts at 1 and returns
     * to 1 after a sweep.
     */
    private final IntValueArray turn;
    public final PawnState moveFinder;
    public final CompositeAction moveLists;

    public static final class AnimalWarSettings extends Preset<AnimalWarSettings> {

        public AnimalWarSettings(PlayerRegistry registry, I18NBundle i18n) {
            super(registry, "animal.war", 10, 5, 0, 3, 10, 0, 2, 3, 4);

            addSet("n.cards", 4, 5, 6, 7, 8);
            changed = true;
            visible = false;
            enabled = false;

            UUID[] aiUids = {
                    UUID.fromString("d08eb667-c762-4fb3-b7a1-93ffe0aa7007"),
            };
            // Creates the AI profile the first time it is needed, names it from the bundle by its
            // id, and registers it before adding its sheet.
            for (int i = 0; i < aiUids.length; i++) {
                PlayerProfile p = registry.findProfile(aiUids[i]);
                if (p == null) {
                    p = new PlayerProfile(aiUids[i]);
                    p.type = PlayerProfile.PlayerType.Ai;
                    p.iconPath = "skin/player-ai-2";
                    p.name = i18n.get(aiUids[i].toString());
                    registry.addProfile(p);
                }
                addSheet(p);
            }
        }

        @Override
        public BitIndexedResource createHelper(int id, Match<AnimalWarSettings> match, int playerMask) {
            // Only helper id 0 exists.
            switch (id) {
                case 0:
                    return new AnimalWarAi((AnimalWar) match, playerMask);
                default:
                    throw new GdxRuntimeException("Invalid Ai Id requested");
            }
        }

    }

    public AnimalWar(GameSetup<AnimalWarSettings> settings) {
        super(settings, 10, 32, new IntValueArray(1), new SlotGroup(settings.players.size, Leaderboard.ScoreFormat.highestScore()));
        turn = getModule(IntValueArray.class);
        moveFinder = new PawnState(moveListener, cardTable);
        moveLists = new CompositeAction(moveListener, 1);

        final int pc = settings.players.size;
        final int totalCards = settings.options.getInteger("n.cards");
        // The first rank is 0, and the rest count down from 12; for example, n.cards 5 gives ranks
        // 0, 12, 11, 10, 9. Each player gets one card of each rank in suit j & 3, all placed in
        // slot 0.
        for (int i = 0; i < totalCards; i++) {
            final int rank = i == 0 ? 0 : (12 - (i - 1));
            for (int j = 0; j < pc; j++) {
                SlotNode node = new SlotNode(CardUtils.packSuitIndex(j & 3, rank));
                cardTable.addElement(node, 0);
                cardTable.setNodeSubIndex(node, 0);
            }
        }

        int state[] = null;
        int crap = 0;
        // Each pass deals, then replays by always taking the first listed move for up to pc × 100
        // steps. If the replay finishes, crap becomes 41 and the loop stops; otherwise it
        // reshuffles, stopping after 20 deals. Either way the saved deal is restored afterwards.
        do {
            int players = config.players.size;
            for (int j = 0; j < players; j++) {
                // Returns any cards left on the players' piles to the deck before the reshuffle.
                cardTable.moveSlotHead(firstPits[j], 0);
                cardTable.moveSlotHead(secondPits[j], 0);
            }
            cardTable.resetSlotIndices(0);
            cardTable.shuffleSlot(0);

            int crap2 = 0;
            // Deals round-robin; with 2 players, cards alternate between slots 5 and 6.
            while (!cardTable.isSlotEmpty(0)) {
                cardTable.relocateElement(cardTable.slots[0], secondPits[crap2]);
                crap2 = (crap2 + 1) % players;
            }

            turn.setValue(0, 1);

            // All players start active; for example, 3 players give mask 0b111.
            setActiveMask((1 << players) - 1);
            state = saveState(state);
            int mi = 0;
            while (!isFinished() && (mi++ < pc * 100)) {
                step(getHistory().first());
            }
            if (isFinished())
                crap = 40;
            crap++;

            loadState(state, false, true, true);

        } while (crap < 20);

    }

    /**
     * @see org.welvidex.backgammon.model.TableGame#createController()
     */
    @Override
    public Action<AnimalWarSettings, ? extends Match<AnimalWarSettings>> createController() {
        return new StateCopy<AnimalWarSettings, AnimalWar>(this, new AnimalWar(config));
    }

    @Override
    public PileAccessor onFinish() {
        // A non-zero flag marks the sweep step that carries a whole play pile to the winner's draw
        // pile; other steps use the default handling.
        return new PileAccessor(moveListener, cardTable, 1) {
            @Override
            public void onChange(int moveIndex) {
                if (getFlags(moveIndex) != 0) {
                    int targetSlot = getTarget(moveIndex);
                    SlotNode src = board.getNodeByIndex(getNode(moveIndex));
                    SlotNode tail = board.getSlotTail(targetSlot);
                    // How the cards join a non-empty target depends on src.prev. If it is null,
                    // the origin pile is shuffled, the target's tail moves to the origin, and the
                    // origin's tail then moves to the target. Otherwise src passes through slot 0,
                    // is shuffled there together with the target's tail, and then moves to the
                    // target.
                    if (tail != null) {
                        if (src.prev == null) { // do a swap
                            int origin = board.slotOf(src.key);
                            board.shuffleSlot(origin);
                            board.relocateElementWithPayload(tail, origin, null);
                            board.relocateElementWithPayload(board.getSlotTail(origin), targetSlot, null);
                        } else {
                            board.relocateElementWithPayload(src, 0, null);
                            board.shuffleSlot(0);
                            board.relocateElementWithPayload(tail, 0, null);
                            board.relocateElementWithPayload(src, targetSlot, null);
                        }
                    } else
                        board.relocateElementWithPayload(src, targetSlot, null);
                } else
                    super.onChange(moveIndex);
            }
        };
    }

    public int getCardCount() {
    	return config.options.getInteger("n.cards");
	}
    
    @Override
    public void update() {
        moveLists.recycle();
        int mask = getActiveMask();
        final int highestCard = turn.values[0];
        // Phase 1: each active player who still has draw cards and whose play pile is short of the
        // target adds the top card face up. That move is pending, and update() stops until it is
        // taken.
        for (int i = 0; i < config.players.size; i++)
            if ((1 << i & mask) != 0 && !cardTable.isSlotEmpty(secondPits[i]) && cardTable.getSlotCount(firstPits[i]) != highestCard)
                stackFaceUp(cardTable.slots[secondPits[i]], firstPits[i]);

        if (hasPending())
            return;

        mask = 0;

        // Phase 2: among play piles at the target size with a face-up top, collect the players
        // sharing the highest rank order; for example, ranks 12, 12 and 9 mark the first two
        // players.
        int rankMax = -1;
        for (int i = 0; i < config.players.size; i++)
            if (cardTable.getSlotCount(firstPits[i]) == highestCard && CardUtils.isFaceUp(cardTable.slots[firstPits[i]])) {
                int rank = CardUtils.getRankOrder(cardTable.slots[firstPits[i]], 0);
                if (rank == rankMax)
                    mask |= 1 << i;
                else if (rank > rankMax) {
                    mask = 1 << i;
                    rankMax = rank;
                }
            }

        // A single winner gets one composite move that goes through each player in shuffled order:
        // first that pile's face-up cards, then a flag-1 move of the whole pile to the winner's
        // draw pile.
        if (mask != 0 && Integer.bitCount(mask) == 1) {
            int tgtIndex = Integer.numberOfTrailingZeros(mask);

            int moveIndex = moveLists.getBase();
            IntArray moves = moveLists.getSteps(moveIndex);

            order.clear();

            for (int i = 0; i < config.players.size; i++)
                order.add(i);
            order.shuffle();

            for (int i = 0; i < config.players.size; i++) {
                int srci = order.get(i);
                SlotNode node = cardTable.getSlotTail(firstPits[srci]);
                if (node != null) {
                    while (node != null) {
                        if (CardUtils.isFaceUp(node))
                            moves.add(moveFinder.encode(node, 0));
                        node = node.next;
                    }
                    moves.add(rules.getIndexed(cardTable.getSlotTail(firstPits[srci]), secondPits[tgtIndex], true, 1));
                }
            }

            record(moveIndex);
            return;
        }

        // On a tie, or when no top is face up, the composite move instead turns over every
        // face-down top at the target size; this uses a second value of 1, which step() checks.
        int moveIndex = moveLists.getBase();
        IntArray moves = moveLists.getSteps(moveIndex);

        for (int i = 0; i < config.players.size; i++)
            if (cardTable.getSlotCount(firstPits[i]) == highestCard && CardUtils.isFaceDown(cardTable.slots[firstPits[i]]))
                moves.add(moveFinder.encode(cardTable.slots[firstPits[i]], 1));

        if (moves.size > 0) {
            record(moveIndex);
            return;
        }

        // When nothing was turned over, every play pile goes back to its owner's own draw pile.
        for (int i = 0; i < config.players.size; i++) {
            SlotNode node = cardTable.getSlotTail(firstPits[i]);
            if (node != null) {
                while (node != null) {
                    moves.add(moveFinder.encode(node, 0));
                    node = node.next;
                }
                moves.add(rules.getIndexed(cardTable.getSlotTail(firstPits[i]), secondPits[i], true, 1));
            }
        }
        record(moveIndex);

    }

    /**
     * Returns true when every active player has caught up, meaning each has either an empty draw
     * pile or a play pile of exactly turn.values[0] cards.
     */
    public boolean isGameOver() {
        int mask = getActiveMask();
        final int highestCard = turn.values[0];
        boolean turnFinished = true;
        for (int i = 0; turnFinished && i < config.players.size; i++)
            if ((1 << i & mask) != 0 && !cardTable.isSlotEmpty(secondPits[i]) && cardTable.getSlotCount(firstPits[i]) != highestCard)
                turnFinished = false;
        return turnFinished;
    }

    /**
     * @see org.welvidex.backgammon.model.TableGame#step(int)
     */
    @Override
    public void step(int move) {
        super.step(move);

        // A player's score is the size of their draw pile.
        for (int i = 0; i < config.players.size; i++)
            getRules().setSlot(i, cardTable.getSlotCount(secondPits[i]), false);

        // firstFilled stays true only if every play pile is empty.
        boolean firstFilled = true;
        for (int i = 0; firstFilled && i < firstPits.length; i++)
            firstFilled &= cardTable.isSlotEmpty(firstPits[i]);

        int count = 0;
        int slot = -1;
        // All four draw piles are checked whatever the player count, so count 3 means exactly one
        // holds cards. For example, with 2 players and only slot 6 non-empty, the result is mask 1
        // << 1.
        for (int i = 0; firstFilled && i < secondPits.length; i++)
            if (cardTable.isSlotEmpty(secondPits[i]))
                count++;
            else
                slot = i;
        if (firstFilled && count == secondPits.length - 1) {
            endWithResult(1 << slot);
            return;
        }

        // After a plain placing move, once every active player has caught up on an even count, the
        // target rises once more; for example, after a tie raises it to 2, play continues to 3.
        if (rules.hasValue(move)) {
            if (isGameOver() && (turn.values[0] & 1) == 0)
                turn.addToValue(0, 1);
        } else if (moveLists.hasValue(move)) {
            IntArray stepsa = moveLists.getSteps(move);
            if (moveFinder.hasValue(stepsa.first()) && moveFinder.getPawnSecond(stepsa.first()) == 1) { // revealed pawn: check for equality
                // Tied top ranks after the reveal raise the target by one and leave only the tied
                // players active.
                int highestCard = turn.values[0];
                int mask = 0;

                int rankMax = -1;
                for (int i = 0; i < config.players.size; i++)
                    if (cardTable.getSlotCount(firstPits[i]) == highestCard && CardUtils.isFaceUp(cardTable.slots[firstPits[i]])) {
                        int rank = CardUtils.getRankOrder(cardTable.slots[firstPits[i]], 0);
                        if (rank == rankMax)
                            mask |= 1 << i;
                        else if (rank > rankMax) {
                            mask = 1 << i;
                            rankMax = rank;
                        }
                    }
                if (Integer.bitCount(mask) > 1) {
                    turn.addToValue(0, 1);
                    setActiveMask(mask);
                }
            } else if (moveFinder.hasValue(stepsa.first()) && moveFinder.getPawnSecond(stepsa.first()) == 0) { // unresolved fight
                // Starts a new round after the sweep.
                turn.setValue(0, 1);
                setActiveMask((1 << config.players.size) - 1);
            }
        }

        // Bits 4–7 are always kept, so only player bits 0–3 are filtered. Active players without
        // draw cards drop out, and if no one is left, players with cards on their play piles stay
        // active.
        int omask = getActiveMask();
        int mask = (1 << 4) | (1 << 5) | (1 << 6) | (1 << 7);
        for (int i = 0; i < config.players.size; i++)
            if (!cardTable.isSlotEmpty(secondPits[i]))
                mask |= 1 << i;
        setActiveMask(omask & mask);
        if (getActiveMask() == 0) {
            mask = (1 << 4) | (1 << 5) | (1 << 6) | (1 << 7);
            for (int i = 0; i < config.players.size; i++)
                if (!cardTable.isSlotEmpty(firstPits[i]))
                    mask |= 1 << i;
            setActiveMask(omask & mask);
        }

        notifyStart();
    }

}
