/*
 * Runs a one-player slide-and-merge game on a 4×4 grid (slots 0–15) that is fed from 13 rank piles
 * (slots 16–28), built from 208 cards. The constructor fills and shuffles the piles and places two
 * cards on the grid. update scans the four sweep directions and records each one that can slide or
 * merge a card. step ignores any move that containsPending rejects; otherwise it slides and merges
 * along every line of the chosen direction, refills one empty cell and decides whether the match
 * ends. The random generator's state is kept in seedStore, and each refill resumes from that
 * stored state.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.VisibilityMask;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.leaderboard.Leaderboard;

public final class KingPileGame extends TableGame<KingPileGame.KingPileInfo> {

    // ---------------------------------------------------------------
    //  Board topology
    //  4×4 grid.  Four sweep directions, each covering four parallel lines.
    // ---------------------------------------------------------------

    //                  dx   dy   step_dx  step_dy
    private static final int[][] DIRECTIONS = {
        {-1,  0,  0,  +1},
        {+1,  0,  0,  +1},
        { 0, -1, +1,   0},
        { 0, +1, +1,   0},
    };

    // Start cell {x, y} of the first line for each direction
    //                  lineX  lineY
    private static final int[][] START_OFFSETS = {
        {3, 0}, {0, 0},
        {0, 3}, {0, 0},
    };

    /**
     * A reused buffer that is cleared on every refill; 16 is one entry per grid cell.
     */
    private IntArray emptyIndices = new IntArray(16);
    private RandomXS128 rng = new RandomXS128();
    /**
     * Long values 1 and 3 hold the two halves of the generator state, written by saveRandomState
     * and read back in step.
     */
    private final IntValueArray seedStore;
    /**
     * Slot 0 holds the player's score.
     */
    private final SlotGroup scoreBoard;

    /**
     * Four move codes, each a created state index shifted by moveListener.shift. step maps them,
     * in this order, to DIRECTIONS rows 0–3.
     */
    public final int leftFoundation;
    public final int rightFoundation;
    public final int topFoundation;
    public final int bottomFoundation;

    public KingPileGame(GameSetup<KingPileInfo> cfg) {
        super(cfg, 29, 16, new IntValueArray(5),
            new SlotGroup(new VisibilityMask[]{new VisibilityMask(new Leaderboard[]{cfg.game.descriptor})}));
        seedStore = getModule(IntValueArray.class);
        scoreBoard = getModule(SlotGroup.class);

        // Register four move actions (one per sweep direction)
        final int l = moveListener.createState();
        final int r = moveListener.createState();
        final int t = moveListener.createState();
        final int b = moveListener.createState();
        leftFoundation  = l << moveListener.shift;
        rightFoundation = r << moveListener.shift;
        topFoundation   = t << moveListener.shift;
        bottomFoundation = b << moveListener.shift;

        // Add 208 cards, each to the pile of its rank (slots 16 and up)
        for (int n = 0; n < 208; n++) {
            // n & 3 gives 0–3 and n >> 4 gives 0–12, while bits 2–3 of n are ignored, so each pair
            // occurs four times. For example, n = 37 gives 1 and 2.
            final int cardId = CardUtils.packGroupSuitIndex(0, (n & 3), (n >> 4));
            final SlotNode card = new SlotNode(cardId);
            // Rank order 0–12 maps to piles 16–28.
            cardTable.addElement(card, 16 + CardUtils.getRankOrder(card, 1));
        }

        // Distribute cards to their correct slot
        for (int n = 0; n < 208; n++) {
            // Each card gets sub-index 0, the value that step also gives to cards returned to
            // piles, and is placed on its rank pile again.
            final SlotNode card = cardTable.getElement(n);
            cardTable.setNodeSubIndex(card, 0);
            cardTable.relocateElement(card, 16 + CardUtils.getRankOrder(card, 1));
        }

        // Shuffle the 13 rank piles
        for (int n = 0; n < 13; ++n) {
            // Shuffling each pile makes the tail drawn by later refills or merges random within
            // its rank.
            cardTable.shuffleSlot(16 + n);
        }

        rng = new RandomXS128();
        // Two refills put two cards from the lowest-rank piles on distinct random cells. Saving
        // afterwards lets step continue the same sequence.
        refillEmptyPile();
        refillEmptyPile();
        saveRandomState();
    }

    @Override
    public Action<KingPileInfo, ? extends Match<KingPileInfo>> createController() {
        // Pairs this game with a freshly built instance from the same config.
        return new StateCopy<>(this, new KingPileGame(config));
    }

    @Override
    public void update() {
        // Bit d is set when direction d has at least one slide or merge. For example, mask 5
        // records the moves for rows 0 and 2.
        int mask = 0;
        for (int d = 0; d < DIRECTIONS.length; d++) {
            final int dx = DIRECTIONS[d][0];
            final int dy = DIRECTIONS[d][1];
            boolean canMove = false;
            // Scanning a direction stops at the first line that proves a move exists.
            for (int ln = 0; !canMove && ln < 4; ++ln) {
                int px = START_OFFSETS[d][0] + DIRECTIONS[d][2] * ln;
                int py = START_OFFSETS[d][1] + DIRECTIONS[d][3] * ln;
                SlotNode prevCard = null;
                for (int pos = 0; !canMove && pos < 4; ++pos) {
                    // Grid cell (px, py) is slot px + py * 4.
                    final SlotNode curCard = cardTable.slots[px + py * 4];
                    // condition 1: a card that follows an empty cell can slide
                    canMove |= (curCard != null) && (prevCard == null) && (pos > 0);
                    // condition 2: two adjacent cards of the same rank can merge
                    canMove |= (curCard != null) && (prevCard != null)
                        && (CardUtils.getRankOrder(curCard, 1) == CardUtils.getRankOrder(prevCard, 1));
                    px += dx;
                    py += dy;
                    prevCard = curCard;
                }
            }
            if (canMove) mask |= (1 << d);
        }

        if ((mask & 1) != 0) record(leftFoundation);
        if ((mask & 2) != 0) record(rightFoundation);
        if ((mask & 4) != 0) record(topFoundation);
        if ((mask & 8) != 0) record(bottomFoundation);
    }

    @Override
    public void step(int move) {
        // A rejected move returns before any state changes.
        if (!containsPending(move)) return;

        super.step(move);

        // Determine direction index from move constant
        int dirIndex = 0;
        if (move == leftFoundation)  dirIndex = 0;
        if (move == rightFoundation) dirIndex = 1;
        if (move == topFoundation)   dirIndex = 2;
        if (move == bottomFoundation) dirIndex = 3;

        final int dx = DIRECTIONS[dirIndex][0];
        final int dy = DIRECTIONS[dirIndex][1];

        boolean modified = false;
        boolean completedFoundation = false;

        for (int ln = 0; ln < 4; ++ln) {
            int px = START_OFFSETS[dirIndex][0] + DIRECTIONS[dirIndex][2] * ln;
            int py = START_OFFSETS[dirIndex][1] + DIRECTIONS[dirIndex][3] * ln;
            // The number of cells already passed in this line, which is the farthest a card can
            // move back toward the start.
            int holeCount = 0;
            for (int pos = 0; pos < 4; ++pos) {
                final SlotNode card = cardTable.slots[px + py * 4];
                if (card != null) {
                    // walk back over empty cells looking for a merge partner
                    int bx = px;
                    int by = py;
                    boolean merged = false;
                    // Each empty cell leaves bx there. The first occupied cell either merges, or
                    // undoes the last step so the card stops just after it; later iterations
                    // re-test that same cell. Trace for a line [A, _, B] with A and B of different
                    // ranks: B walks to the empty cell, meets A and ends in position 1.
                    for (int h = 0; h < holeCount; ++h) {
                        bx -= dx;
                        by -= dy;
                        final SlotNode backCard = cardTable.slots[bx + by * 4];
                        if (backCard == null) continue;
                        final int rank = CardUtils.getRankOrder(card, 1);
                        // Two equal ranks below 12 merge. For rank 3, the score rises by 8, both
                        // cards go to pile 19, and the tail of pile 20 takes the back cell with
                        // sub-index 1. A rank-11 merge brings a rank-12 card and ends the match
                        // with result 1.
                        if (CardUtils.getRankOrder(backCard, 1) == rank && rank < 12) {
                            scoreBoard.addToSlot(0, (rank + 1) * 2, true);
                            cardTable.relocateElement(backCard, 16 + rank);
                            cardTable.relocateElement(card, 16 + rank);
                            cardTable.setNodeSubIndex(backCard, 0);
                            cardTable.setNodeSubIndex(card, 0);
                            final SlotNode newFoundation = cardTable.getSlotTail(16 + rank + 1);
                            cardTable.relocateElement(newFoundation, bx + by * 4);
                            cardTable.setNodeSubIndex(newFoundation, 1);
                            modified = true;
                            if (rank == 11) completedFoundation = true; // a King was formed
                            // After the increment below, the next card may walk back h + 1 cells.
                            holeCount = h;
                            merged = true;
                            break;
                        }
                        bx += dx;
                        by += dy;
                    }
                    // The card slides only when the walk actually moved bx or by.
                    if (!merged && (bx != px || by != py)) {
                        // slide into the farthest empty cell
                        cardTable.relocateElement(card, bx + by * 4);
                        modified = true;
                    }
                }
                px += dx;
                py += dy;
                ++holeCount;
            }
        }

        if (modified) {
            // The generator is restored from seedStore so the refill continues the stored
            // sequence. A sweep that changed nothing places no new card.
            rng.setState(seedStore.getLongValue(1), seedStore.getLongValue(3));
            refillEmptyPile();
            saveRandomState();
        }

        // A formed rank-12 card ends the match with 1, no pending moves ends it with 0, and
        // otherwise play continues.
        if (completedFoundation) {
            endWithResult(1);
        } else if (!hasPending()) {
            endWithResult(0);
        } else {
            notifyStart();
        }
    }

    @Override
    public void onStart2() {
        super.onStart2();
        // Subtracts the current score, but by at most 100: a score of 250 becomes 150, and a score
        // of 40 becomes 0.
        scoreBoard.addToSlot(0, Math.max(-100, -scoreBoard.getSlotValue(0)), true);
    }

    // Moves the tail card of pile 16 or 17 onto a randomly chosen empty cell
    private boolean refillEmptyPile() {
        // The empty cells are gathered fresh each call, in slot order.
        emptyIndices.clear();
        for (int n = 0; n < 16; ++n) {
            if (cardTable.isSlotEmpty(n)) {
                emptyIndices.add(n);
            }
        }
        // On a full grid nothing is placed and the result is false.
        if (emptyIndices.size == 0) return false;

        // A Fisher–Yates shuffle with the seeded generator, so the first entry is a uniformly
        // chosen empty cell.
        for (int i = emptyIndices.size - 1; i >= 0; i--) {
            int j = rng.nextInt(i + 1);
            final int tmp = emptyIndices.items[i];
            emptyIndices.items[i] = emptyIndices.items[j];
            emptyIndices.items[j] = tmp;
        }
        final int dstIndex = emptyIndices.first();
        // rng.nextInt(2) picks pile 16 or 17, the two lowest rank orders, with equal chance.
        final SlotNode srcCard = cardTable.getSlotTail(rng.nextInt(2) + 16);
        cardTable.relocateElement(srcCard, dstIndex);
        cardTable.setNodeSubIndex(srcCard, 1);
        return true;
    }

    private void saveRandomState() {
        seedStore.setLongValue(1, rng.getState(0));
        seedStore.setLongValue(3, rng.getState(1));
    }

    public static final class KingPileInfo extends Preset<KingPileInfo> {
        /**
         * The leaderboard accepts any score from 0 up to Integer.MAX_VALUE, with the highest score
         * ranking best.
         */
        public final Leaderboard descriptor = new Leaderboard(
            "lb.kingpile", "icon-kingpile",
            Leaderboard.ScoreFormat.highestScoreInRange(0, Integer.MAX_VALUE));

        public KingPileInfo(PlayerRegistry registry) {
            super(registry, "king.pile", 14,
                3, 4, 7, 15, 0, 1);
            addTile(descriptor);
        }
    }
}
