/*
 * Runs tic-tac-toe on the TableGame slot model: slots 0 to 8 are board cells, and slots 9 and 10
 * hold each side's unplaced pieces. update lists the moves for the side to play, one per empty
 * cell, each taking the top piece of that side's supply slot. step applies a move, checks whether
 * the mover now owns a full line, and otherwise passes the turn or ends the game. TicTacToeProfile
 * supplies the preset and builds a random or searching opponent.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.RandomMoveSelector;

/**
 * Board cells are indexed x + y * 3.
 */
public final class TicTacToe extends TableGame<TicTacToe.TicTacToeProfile> {

    /**
     * Supply slots of side 0 and side 1, right after the nine board slots.
     */
    public final static int[] playerSlots = {9, 10};


    public TicTacToe(final GameSetup<TicTacToeProfile> config) {
        // 11 slots and 9 pieces.
        super(config, 11, 9);

        // sideOf sends piece indices 0 to 4 to side 0's supply and 5 to 8 to side 1's, giving side
        // 0 five pieces and side 1 four.
        for (int i = 0; i < 9; ++i) {
            cardTable.addElement(new SlotMap.SlotNode(i), playerSlots[sideOf(i)]);
        }
        for (int i = 0; i < 9; ++i) {
            cardTable.relocateElement(cardTable.getElement(i), playerSlots[sideOf(i)]);
        }
    }


    @Override
    public final Action<TicTacToeProfile, TicTacToe> createController() {
        return new StateCopy<>(this, new TicTacToe(config));
    }


    @Override
    public final void update() {
        // The active mask minus one is used as the side index, as in step and TicTacToeAi.
        final int side = getActiveMask() - 1;

        final SlotMap slots = cardTable;
        final int slot = playerSlots[side];

        final SlotMap.SlotNode head = slots.slots[slot];
        // An empty supply slot leaves no moves to record.
        if (head == null) return;
        for (int s = 0; s < 9; ++s) {
            if (cardTable.isSlotEmpty(s)) {
                record(rules.getIndexed(head, s));
            }
        }
    }

    private boolean isOwnedBy(int x, int y, int side) {
        // Board cell (x, y) is slot x + y * 3; the owner comes from the top piece's index through
        // sideOf.
        final Slot top = cardTable.slots[x + y * 3];
        return top != null && sideOf(top.index) == side;
    }

    @Override
    public final void step(final int index) {
        // super.step applies the move first, so the line check sees the new piece, and side is
        // still the mover because the turn rotates only further down.
        super.step(index);
        final int side = getActiveMask() - 1;

        //check end conditions
        boolean wins = false;

        //Horizontals and verticals
        for (int i = 0; i < 3; ++i) {
            // isOwnedBy(i, 0..2) covers column i, and isOwnedBy(0..2, i) covers row i.
            if ((isOwnedBy(i, 0, side) && isOwnedBy(i, 1, side) && isOwnedBy(i, 2, side)) ||
                    (isOwnedBy(0, i, side) && isOwnedBy(1, i, side) && isOwnedBy(2, i, side))) {
                wins = true;
                break;
            }
        }
        if (!wins) {
            //Diagonals
            if ((isOwnedBy(0, 0, side) && isOwnedBy(1, 1, side) && isOwnedBy(2, 2, side)) ||
                (isOwnedBy(0, 2, side) && isOwnedBy(1, 1, side) && isOwnedBy(2, 0, side)))
                wins = true;
        }

        if (wins) {
            // A win ends with the mover's side + 1.
            endWithResult(side + 1);
            return;
        }

        rotateMask();
        // After the turn passes, play continues if anything is pending; otherwise the game ends
        // with result 0.
        if (hasPending()) {
            notifyStart();
        } else {
            endWithResult(0);
        }
    }


    public static boolean isPlayerSlot(final int index) {
        return index == playerSlots[0] || index == playerSlots[1];
    }

    public static int sideOf(final int index) {
        // Indices below 5 belong to side 0, matching the constructor's split of five and four
        // pieces.
        return index < 5 ? 0 : 1;
    }


    public final static class TicTacToeProfile extends Preset<TicTacToeProfile> {

        public TicTacToeProfile(final PlayerRegistry registry) {
            super(registry, "tictactoe", 5, 0, 5, 3, 1, 0, 2);
            // Adds three sheets, from AI_IDS 0, 2 and 4.
            addSheet(registry.findProfile(PlayerRegistry.AI_IDS[0]));
            addSheet(registry.findProfile(PlayerRegistry.AI_IDS[2]));
            addSheet(registry.findProfile(PlayerRegistry.AI_IDS[4]));
        }

        @Override
        public final BitIndexedResource createHelper(final int option, final Match<TicTacToeProfile> match, final int side) {
            // Option 0 plays random moves, and 1 and 2 use TicTacToeAi at depth 2 and 20; with
            // only nine cells, depth 20 lets every line run to its end.
            switch (option) {
                case 0:
                    return new RandomMoveSelector<>((TicTacToe) match, side);
                case 1:
                    return new TicTacToeAi((TicTacToe) match, side, 2);
                case 2:
                    return new TicTacToeAi((TicTacToe) match, side, 20);
            }
            // Any other option throws.
            throw new GdxRuntimeException("Unsupported AI profile");
        }

    }
}
