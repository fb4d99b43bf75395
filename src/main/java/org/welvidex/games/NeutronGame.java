/*
 * Plays Neutron on a size-by-size board, with each player's row of pieces on opposite edges and a
 * shared neutron in the centre. Turns run in two phases tracked by a flag in state slot 0. With
 * the flag clear, the active player moves a piece, then the flag is set and the mask rotates. With
 * the flag set, that next player moves the neutron, the flag clears and the same player then moves
 * a piece. update feeds stackFaceUp with slides in eight directions over empty cells, and a
 * neutron on an edge row or an empty history ends the game.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.Directions;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.RandomMoveSelector;

public final class NeutronGame extends TableGame<NeutronGame.NeutronSetup> {

    public final int size;

    private final IntValueArray state;

    public NeutronGame(GameSetup<NeutronSetup> config) {
        // The board has size * size slots; size defaults to 5, and the setup offers 5 and 7.
        super(config, config.options.getInteger("size", 5) * config.options.getInteger("size", 5), 1, new IntValueArray(1));
        state = getModule(IntValueArray.class);

        size = config.options.getInteger("size", 5);

        // The neutron gets key 32 at the centre cell, e.g. index(2, 2) = 12 for size 5. Player 0's
        // pieces take keys 0 to size-1 on row 0, and player 1's take keys from 16 on the last row,
        // the split that ownerOf relies on.
        cardTable.addElement(new SlotNode(32), index((size - 1) / 2, (size - 1) / 2));
        for (int i = 0; i < size; i++)
            cardTable.addElement(new SlotNode(i), index(i, 0));
        for (int i = 0; i < size; i++)
            cardTable.addElement(new SlotNode(16 + i), index(i, size - 1));
    }

    @Override
    public Action<NeutronSetup, ? extends Match<NeutronSetup>> createController() {
        return new StateCopy<>(this, new NeutronGame(config));
    }

    public boolean hasFlag() {
        return state.values[0] == 1;
    }

    /**
     * Key 32 is the neutron and belongs to no one (-1); keys below 16 belong to player 0 and the
     * rest to player 1.
     */
    public static int ownerOf(SlotNode n) {
        final int index = n.index;
        if (index == 32)
            return -1;
        return index < 16 ? 0 : 1;
    }

    public int index(int x, int y) {
        return x + y * size;
    }

    public int column(int index) {
        return index % size;
    }

    public int row(int index) {
        return index / size;
    }

    public SlotNode rootNode() {
        return cardTable.getElement(0);
    }

    public SlotNode nodeAt(int x, int y) {
        // Reads element 1 + x * size + y, with x used as the player and y as the piece number,
        // e.g. nodeAt(1, 2) at size 5 reads element 8.
        return cardTable.getElement(1 + x * size + y);
    }

    public boolean inBounds(int x, int y) {
        return x >= 0 && x < size && y >= 0 && y < size;
    }

    @Override
    public void update() {
        // While the flag is set only the neutron moves, otherwise every piece of the active player.
        if (hasFlag()) {
            stackAlongLines(rootNode());
            return;
        }
        // The active player is the lowest set bit of the mask: mask 1 gives 0 and mask 2 gives 1.
        int player = Integer.numberOfTrailingZeros(getActiveMask());
        for (int i = 0; i < size; i++)
            stackAlongLines(nodeAt(player, i));
    }

    @Override
    public void step(int action) {
        if (hasFlag()) {
            super.step(action);
            state.setValue(0, 0);
            // The neutron's row decides the winner: row 0 gives result 1 and the last row gives
            // result 2.
            final int p2 = cardTable.slotOf(rootNode().key) / size;
            if (p2 == 0) {
                endWithResult(1);
                return;
            } else if (p2 == size - 1) {
                endWithResult(2);
                return;
            }
        } else {
            super.step(action);
            state.setValue(0, 1);
            // Only a piece move rotates the mask, so the player who moved the neutron moves a
            // piece next.
            rotateMask();
        }
        if (getHistory().size == 0) {
            // No legal move left: the result goes to the other player.
            int mask = getActiveMask();
            // mask ^ 3 flips the two low bits, e.g. active mask 1 yields result 2.
            endWithResult(mask ^ 0x3);
        } else
            setDirty(true);
    }

    private void stackAlongLines(SlotNode n) {
        final int p0 = cardTable.slotOf(n.key);
        int x0 = p0 % size;
        int y0 = p0 / size;
        for (int i = 0; i < 8; i++) {
            int dx = Directions.OFFSETS[i][0];
            int dy = Directions.OFFSETS[i][1];
            int x2 = x0 + dx;
            int y2 = y0 + dy;
            int p2 = index(x2, y2);
            boolean ok = false;
            // inBounds is tested first, so isSlotEmpty never sees an index from off the board,
            // where x + y * size could alias a real cell, e.g. (-1, 1) gives 4 at size 5.
            while (inBounds(x2, y2) && cardTable.isSlotEmpty(p2)) {
                x2 += dx;
                y2 += dy;
                p2 = index(x2, y2);
                ok = true;
            }
            // The target is the last empty cell before an edge or a piece. At size 5, a piece at
            // (2, 0) sliding past empty (2, 1) and (2, 2) toward an occupied (2, 3) lands at index
            // 12. A blocked first step adds nothing.
            if (ok)
                stackFaceUp(n, index(x2 - dx, y2 - dy));
        }
    }

    public static final class NeutronSetup extends Preset<NeutronSetup> {

        /**
         * depths and budgets pair up by position for the alpha-beta helpers.
         */
        private final int[] depths = new int[]{1, 2, 3, 4, 5};
        private final int[] budgets = new int[]{500, 700, 900, 1100, 1300};

        public NeutronSetup(PlayerRegistry registry) {
            super(registry, "neutron", 5, 0, 5, 3, 1, 2, 2);
            addSet("size", 5, 7);
            for (int i = 0; i < 5; i++)
                addSheet(registry.findProfile(PlayerRegistry.AI_IDS[i]));
        }

        @Override
        public BitIndexedResource createHelper(int itemIndex, Match<NeutronSetup> m, int rngSeed) {
            switch (itemIndex) {
                case 0:
                    return new RandomMoveSelector<>((NeutronGame) m, rngSeed);
                case 1:
                case 2:
                case 3:
                case 4:
                    // Items 1 to 4 take entry itemIndex - 1, so item 1 searches to depth 1 with
                    // budget 500 and item 4 to depth 4 with budget 1100.
                    return new IterativeAlphaBetaSearch((NeutronGame) m, rngSeed, depths[itemIndex - 1], budgets[itemIndex - 1]);
            }
            throw new GdxRuntimeException("Unsupported AI profile");
        }
    }
}
