/*
 * Runs a multiplayer pairs game. 64 cards in 32 pairs are kept in slot 56, and a shuffled subset
 * is dealt onto board slots 0 to width×height−1, with the size set by board.size. update offers a
 * flip of any face-down card while fewer than two are face up, and only checkTurn once two are.
 * step counts attempts and pairs for the active player and passes the turn after a mismatch. On
 * checkTurn it moves a matched pair back to slot 56, or resets both cards to sub-index 0.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameModule;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PawnState;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;

public final class MemoryGame extends TableGame<MemoryGame.MemoryDef> {
    public final PawnState selector;
    /**
     * Move code built from a new moveListener state shifted left by its shift. step treats a move
     * equal to it as resolving the two open cards, and any other move as a flip.
     */
    public final int checkTurn;

    public MemoryGame(final GameSetup<MemoryDef> config) {
        // 57 slots: board positions 0–55 plus slot 56 as the card store. The largest board, 7×8,
        // fills all 56 positions.
        super(config, 57, 64, new GameModule[] {
                new IntValueArray(8),
                new SlotGroup(config.players.size, Leaderboard.ScoreFormat.highestScore())
        });
        this.selector = new PawnState(moveListener, cardTable);
        checkTurn = moveListener.createState() << moveListener.shift;
        for (int pawn = 0; pawn < 64; ++pawn) {
            // pawn/2 gives cards 2k and 2k+1 the same pair number k, so a match is found by
            // comparing node index.
            cardTable.addElement(new SlotNode(CardUtils.packTypeGroupSuitIndex(1, 0, 0, pawn / 2)), 56);
        }
        counters = getModule(IntValueArray.class);
        pairGroup = getModule(SlotGroup.class);
        // board.size indexes a row of BOARD_SIZES. Each listed size has an even product of at most
        // 56, so pairs is exact and no more than 32.
        boardWidth = MemoryGame.BOARD_SIZES[config.options.getInteger("board.size")][0];
        boardHeight = MemoryGame.BOARD_SIZES[config.options.getInteger("board.size")][1];
        final int pairs = boardWidth * boardHeight / 2;
        for (int j = 0; j < 64; ++j) {
            cardTable.relocateElement(cardTable.getElement(j), 0);
        }
        // Each card ends back in slot 56 with sub-index 0, the same sub-index step sets on a
        // mismatched card.
        for (int j = 0; j < 64; ++j) {
            cardTable.relocateElement(cardTable.getElement(j), 56);
            cardTable.setNodeSubIndex(cardTable.getElement(j), 0);
        }
        final IntArray sample = new IntArray(32);
        for (int j = 0; j < 32; ++j) {
            sample.add(j);
        }
        sample.shuffle();
        final Array<SlotNode> boardCards = new Array<SlotNode>(boardWidth * boardHeight);
        // The pair numbers come without repeats from the shuffled 0–31, and for each one, keys 2k
        // and 2k+1 in slot 56 are looked up.
        for (int j = 0; j < pairs; ++j) {
            final SlotNode sn2 = cardTable.getNodeByIndex(cardTable.encodeKey(56, sample.get(j) * 2));
            boardCards.add(sn2);
            boardCards.add(cardTable.getNodeByIndex(cardTable.encodeKey(56, sample.get(j) * 2 + 1)));
        }
        // A second shuffle spreads the two cards of each pair over random board slots.
        boardCards.shuffle();
        for (int j = 0; j < boardWidth * boardHeight; ++j) {
            cardTable.relocateElement(boardCards.get(j), j);
        }
    }

    @Override
    public Action<MemoryDef, ? extends Match<MemoryDef>> createController() {
        return new StateCopy<>(this, new MemoryGame(config));
    }

    public final int getBoardWidth() {
        return boardWidth;
    }

    public final int getBoardHeight() {
        return boardHeight;
    }

    /**
     * Scans the board in slot order. The first face-up card becomes firstPick and each later one
     * overwrites secondPick; both stay null when no card is face up.
     */
    private void collectOpenCards() {
        final int BOARDWIDTH = getBoardWidth();
        final int BOARDHEIGHT = getBoardHeight();
        firstPick = (secondPick = null);
        for (int i = 0; i < BOARDWIDTH * BOARDHEIGHT; ++i) {
            final SlotNode sn = cardTable.slots[i];
            if (sn != null && CardUtils.isFaceUp(sn)) {
                if (firstPick == null) {
                    firstPick = sn;
                } else {
                    secondPick = sn;
                }
            }
        }
    }

    @Override
    public void step(final int move) {
        super.step(move);
        setDirty(false);
        if (move == checkTurn) {
            // update offers checkTurn only when two cards are open, so both picks are set here.
            collectOpenCards();
            int win = 1;
            if (firstPick.index == secondPick.index) {
                cardTable.relocateElement(firstPick, 56);
                cardTable.relocateElement(secondPick, 56);
                // An empty board ends the game with the player slot chosen by findBestSlot(true)
                // over the pair counts.
                for (int j = 0; j < boardWidth * boardHeight; ++j) {
                    if (cardTable.slots[j] != null) {
                        win = 0;
                        break;
                    }
                }
                if (win != 0) {
                    endWithResult(pairGroup.findBestSlot(true));
                    return;
                }
            } else {
                cardTable.setNodeSubIndex(firstPick, 0);
                cardTable.setNodeSubIndex(secondPick, 0);
            }
            secondPick = (firstPick = null);
        } else {
            // A flip counts as an attempt only when it opens the second card.
            collectOpenCards();
            if (secondPick != null) {
                // The active player is the lowest set bit of getActiveMask and serves as the index
                // into both counters and pairGroup. A match keeps the turn; a mismatch rotates it.
                counters.addToValue(Integer.numberOfTrailingZeros(getActiveMask()) + 0, 1);
                if (firstPick.index == secondPick.index) {
                    pairGroup.addToSlot(Integer.numberOfTrailingZeros(getActiveMask()), 1, true);
                } else {
                    rotateMask();
                }
            }
        }
        notifyStart();
    }

    @Override
    public void update() {
        final int boardWidth = getBoardWidth();
        final int boardHeight = getBoardHeight();
        collectOpenCards();
        // With fewer than two open cards every face-down card on the board can be
        // flipped; with two open cards the only move is checkTurn.
        if (secondPick == null) {
            for (int i = 0; i < boardWidth * boardHeight; ++i) {
                final SlotNode sn = cardTable.slots[i];
                if (sn != null && CardUtils.isFaceDown(sn)) {
                    record(selector.encode(sn, 1));
                }
            }
        } else {
            record(checkTurn);
        }
    }

    /**
     * board.size values 0–4 select these width and height rows in order.
     */
    public static final int[][] BOARD_SIZES = { { 3, 4 }, { 4, 5 }, { 5, 6 }, { 6, 7 }, { 7, 8 }};
    private final SlotGroup pairGroup;
    private final IntValueArray counters;
    private final int boardWidth;
    private final int boardHeight;
    private SlotNode firstPick;
    private SlotNode secondPick;

    public static final class MemoryDef extends Preset<MemoryDef> {
        /**
         * Static and shared by every MemoryDef, with a null score format.
         */
        public static final Leaderboard leaderboard;

        public MemoryDef(final PlayerRegistry players) {
            super(players, "memory", 8, 3, 3, 3, 5, 0, 1, 2, 3, 4, 5, 6);
            addTile(MemoryDef.leaderboard);
            addSet("board.size", 0, 1, 2, 3, 4);
        }

        static {
            leaderboard = new Leaderboard("lb.memory", "icon-memory", null);
        }
    }
}
