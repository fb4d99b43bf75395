/*
 * Sets up the morris game on the shared table model, with a piece count taken from the variant
 * option and hand slots 24 to 27. The constructor fills the two white hand slots; update refreshes
 * the search and replaces the game history with its unique root moves; step applies a move, stores
 * its flags, passes the turn when those flags are zero and decides whether play ends. The nested
 * config supplies five AI levels, each building an IterativeAlphaBeta helper with its own depth,
 * evaluation weight and weight settings.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;

public final class NineMensMorrisGame extends TableGame<NineMensMorrisGame.NineMensMorrisConfig> {

    /**
     * Indexed by the variant option to give the pieces per side, e.g. variant 4 gives 9.
     */
    private static final int[] depthPerVariant = new int[]{3, 5, 6, 7, 9, 9, 10, 12};
    public static final int[] whiteHandSlots = {24, 25};
    public static final int[] blackHandSlots = {26, 27};

    private final int pieceCount;
    private final IntValueArray turnState;
    private final IterativeAlphaBeta moves;

    public NineMensMorrisGame(GameSetup<NineMensMorrisConfig> setup) {
        super(setup, 28, 15, new IntValueArray(1));
        pieceCount = depthPerVariant[config.options.getInteger("variant")];
        for (int i = 0; i < pieceCount; i++) {
            // Pieces i and i + 16 go to different hand slots, so with ringOf (index / 16) the
            // first slot's pieces are ring 0 and the second's ring 1; this holds as long as
            // pieceCount is at most 16, which every table value is.
            cardTable.addElement(new SlotMap.SlotNode(i), whiteHandSlots[0]);
            cardTable.addElement(new SlotMap.SlotNode(i + 16), whiteHandSlots[1]);
        }

        rules = new PileAccessor(moveListener, cardTable, 1);
        moves = new IterativeAlphaBeta(this, 0, 0, 0, false);
        turnState = getModule(IntValueArray.class);
    }


    @Override
    public Action<NineMensMorrisConfig, ? extends Match<NineMensMorrisConfig>> createController() {
        return new StateCopy<>(this, new NineMensMorrisGame(config));
    }


    @Override
    public void update() {
        moves.advance();

        IterativeAlphaBeta moves = this.moves;
        IntArray rootMoves = getHistory();
        // The history is replaced, not appended to, so it holds only the current root moves.
        rootMoves.clear();
        rootMoves.addAll(moves.uniqueRootMoves);
    }

    @Override
    public void step(int m) {
        super.step(m);

        // A zero flag passes the turn; any other value keeps the same side to move, and the value
        // is kept for isBlackTurn.
        int flags = rules.getFlags(m);
        turnState.setValue(0, flags);
        if (flags == 0) rotateMask();

        // h1 and h2 count pieces not held in each black slot. Checks run in order: h1 of two or
        // fewer gives result 2, h2 of two or fewer gives 1, no pending move gives mask ^ 0b11 (1
        // becomes 2, 2 becomes 1), both at three or fewer is a draw, otherwise the next turn
        // starts.
        int h1 = pieceCount - cardTable.getSlotCount(blackHandSlots[0]);
        int h2 = pieceCount - cardTable.getSlotCount(blackHandSlots[1]);
        if (h1 <= 2) {
            endWithResult(2);
        } else if (h2 <= 2) {
            endWithResult(1);
        } else if (!hasPending()) {
            endWithResult(getActiveMask() ^ 0b11);
        } else if (h1 <= 3 && h2 <= 3) {
            endWithResult(0);
        } else {
            notifyStart();
        }
    }


    public boolean isBlackTurn() {
        return turnState.values[0] == 1;
    }

    public static boolean isHandSlot(int slot) {
        return slot == whiteHandSlots[0] || slot == whiteHandSlots[1];
    }

    public static boolean isReserveSlot(int slot) {
        return slot == blackHandSlots[0] || slot == blackHandSlots[1];
    }

    public static int ringOfSquare(int square) {
        return square / 16;
    }

    /**
     * Entry k is the (column, row) point of node k on a 7 by 7 grid; e.g. node 9 is column 0, row
     * 3.
     */
    private static final int[][] adjacency = {
            {0, 0}, {3, 0}, {6, 0},
            {1, 1}, {3, 1}, {5, 1},
            {2, 2}, {3, 2}, {4, 2},
            {0, 3}, {1, 3}, {2, 3}, {4, 3}, {5, 3}, {6, 3},
            {2, 4}, {3, 4}, {4, 4},
            {1, 5}, {3, 5}, {5, 5},
            {0, 6}, {3, 6}, {6, 6}
    };

    public static int columnOf(int nodeIdx) {
        return adjacency[nodeIdx][0];
    }

    public static int rowOf(int nodeIdx) {
        return adjacency[nodeIdx][1];
    }

    public static int ringOf(SlotMap.SlotNode n) {
        return n.index / 16;
    }

    public final static class NineMensMorrisConfig extends Preset<NineMensMorrisConfig> {

        /**
         * Both arrays are indexed by level type 0 to 4, so any other type fails with an array
         * index exception before the switch.
         */
        private final int levelDepths[] = {2, 3, 5, 10, 40};
        private final int evaluationWeights[] = {500, 700, 900, 1100, 1300};

        /**
         * Constructs the configuration.
         *
         * @param registry The PlayerRegistry.
         */
        public NineMensMorrisConfig(PlayerRegistry registry) {
            super(registry, "nine.mens.morris", 20, 0, 5, 7, 20, 2, 2);

            final java.util.UUID[] ids = PlayerRegistry.AI_IDS;
            // The first five AI profiles become the sheets, one per level.
            for (int i = 0; i < 5; i++) {
                addSheet(registry.findProfile(ids[i]));
            }
            addSet("variant", new int[]{4});
        }

        @Override
        public BitIndexedResource createHelper(int type, Match<NineMensMorrisConfig> game, int which) {
            IterativeAlphaBeta zh = new IterativeAlphaBeta((NineMensMorrisGame) game, which, levelDepths[type], evaluationWeights[type], true);
            // Types 3 and 4 share weights and differ only in depth and evaluation weight.
            switch (type) {
                case 0:
                    zh.setWeights(0, -16, -128);
                    break;
                case 1:
                    zh.setWeights(1, -16, 1);
                    break;
                case 2:
                    zh.setWeights(1, 16, 128);
                    break;
                case 3:
                    zh.setWeights(1, 16, 1024);
                    break;
                case 4:
                    zh.setWeights(1, 16, 1024);
                    break;
            }
            return zh;
        }
    }
}
