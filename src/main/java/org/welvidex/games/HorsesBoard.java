/*
 * Runs the horses race game on a 102-slot table: ring cells 0 to 55, home cells 56 to 80, stable
 * cells 81 to 96, finished slots 97 to 100 and a parking slot 101. update fills the history with
 * dice rolls or with the piece moves one die value allows. step applies the chosen move, sends
 * captured pieces home, detects a finished player and passes the turn. Dice values and used-dice
 * flags live in the three-value state module. The constructor picks cell tables by player count
 * and seating, then puts each player's horses in their stable cells.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.DiceRoll;
import org.welvidex.backgammon.model.GameModule;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;

import java.util.UUID;

public final class HorsesBoard extends TableGame<HorsesBoard.HorsesSettings> {

    /**
     * A 17 by 17 grid of slot indices with a border of -1, chosen together with the three cell
     * tables below.
     */
    public final int[][] routes;
    /**
     * Indexed by player row: start is where a horse enters the ring, exit the last ring cell
     * before home, and final the first of six home cells; start 14 pairs with exit 13 and final
     * 62.
     */
    public final int[] startCells;
    public final int[] exitCells;
    public final int[] finalCells;
    public final DiceRoll moveTracker;
    /**
     * values[0] and values[1] hold die values, 0 meaning not yet rolled; values[2] holds flag
     * bits, in variant 1 bit 1 and bit 2 marking the first and second die used.
     */
    private final IntValueArray state;

    private final static int[][] routesVariant1 = {
        {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {-1, 93, 94, 93, 94, 93, 94, 54, 55, 0, 81, 82, 81, 82, 81, 82, -1},
        {-1, 95, 96, 95, 96, 95, 96, 53, 56, 1, 83, 84, 83, 84, 83, 84, -1},
        {-1, 93, 94, 93, 94, 93, 94, 52, 57, 2, 81, 82, 81, 82, 81, 82, -1},
        {-1, 95, 96, 95, 96, 95, 96, 51, 58, 3, 83, 84, 83, 84, 83, 84, -1},
        {-1, 93, 94, 93, 94, 93, 94, 50, 59, 4, 81, 82, 81, 82, 81, 82, -1},
        {-1, 95, 96, 95, 96, 95, 96, 49, 60, 5, 83, 84, 83, 84, 83, 84, -1},
        {-1, 42, 43, 44, 45, 46, 47, 48, 61, 6, 7, 8, 9, 10, 11, 12, -1},
        {-1, 41, 74, 75, 76, 77, 78, 79, 80, 67, 66, 65, 64, 63, 62, 13, -1},
        {-1, 40, 39, 38, 37, 36, 35, 34, 73, 20, 19, 18, 17, 16, 15, 14, -1},
        {-1, 85, 86, 85, 86, 85, 86, 33, 72, 21, 89, 90, 89, 90, 89, 90, -1},
        {-1, 87, 88, 87, 88, 87, 88, 32, 71, 22, 91, 92, 91, 92, 91, 92, -1},
        {-1, 85, 86, 85, 86, 85, 86, 31, 70, 23, 89, 90, 89, 90, 89, 90, -1},
        {-1, 87, 88, 87, 88, 87, 88, 30, 69, 24, 91, 92, 91, 92, 91, 92, -1},
        {-1, 85, 86, 85, 86, 85, 86, 29, 68, 25, 89, 90, 89, 90, 89, 90, -1},
        {-1, 87, 88, 87, 88, 87, 88, 28, 27, 26, 91, 92, 91, 92, 91, 92, -1},
        {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
    private final static int[] startCellsVariant1 = {0, 28, 14, 42};
    private final static int[] exitCellsVariant1 = {55, 27, 13, 41};
    private final static int[] finalCellsVariant1 = {56, 68, 62, 74};

    private final static int[][] routesVariant2 = {{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {-1, 85, 86, 85, 86, 85, 86, 54, 55, 0, 81, 82, 81, 82, 81, 82, -1},
        {-1, 87, 88, 87, 88, 87, 88, 53, 56, 1, 83, 84, 83, 84, 83, 84, -1},
        {-1, 85, 86, 85, 86, 85, 86, 52, 57, 2, 81, 82, 81, 82, 81, 82, -1},
        {-1, 87, 88, 87, 88, 87, 88, 51, 58, 3, 83, 84, 83, 84, 83, 84, -1},
        {-1, 85, 86, 85, 86, 85, 86, 50, 59, 4, 81, 82, 81, 82, 81, 82, -1},
        {-1, 87, 88, 87, 88, 87, 88, 49, 60, 5, 83, 84, 83, 84, 83, 84, -1},
        {-1, 42, 43, 44, 45, 46, 47, 48, 61, 6, 7, 8, 9, 10, 11, 12, -1},
        {-1, 41, 74, 75, 76, 77, 78, 79, 80, 67, 66, 65, 64, 63, 62, 13, -1},
        {-1, 40, 39, 38, 37, 36, 35, 34, 73, 20, 19, 18, 17, 16, 15, 14, -1},
        {-1, 89, 90, 89, 90, 89, 90, 33, 72, 21, 93, 94, 93, 94, 93, 94, -1},
        {-1, 91, 92, 91, 92, 91, 92, 32, 71, 22, 95, 96, 95, 96, 95, 96, -1},
        {-1, 89, 90, 89, 90, 89, 90, 31, 70, 23, 93, 94, 93, 94, 93, 94, -1},
        {-1, 91, 92, 91, 92, 91, 92, 30, 69, 24, 95, 96, 95, 96, 95, 96, -1},
        {-1, 89, 90, 89, 90, 89, 90, 29, 68, 25, 93, 94, 93, 94, 93, 94, -1},
        {-1, 91, 92, 91, 92, 91, 92, 28, 27, 26, 95, 96, 95, 96, 95, 96, -1},
        {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
    /**
     * Same ring cells as the unordered table below, with the second and fourth seats swapped.
     */
    private final static int[] startCellsVariant2 = {0, 42, 28, 14};
    private final static int[] exitCellsVariant2 = {55, 41, 27, 13};
    private final static int[] finalCellsVariant2 = {56, 74, 68, 62};

    private final static int[][] routesVariant3 = {{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, 93, 94, 93, 94, 93, 94, 54, 55, 0, 81, 82, 81, 82, 81, 82, -1},
            {-1, 95, 96, 95, 96, 95, 96, 53, 56, 1, 83, 84, 83, 84, 83, 84, -1},
            {-1, 93, 94, 93, 94, 93, 94, 52, 57, 2, 81, 82, 81, 82, 81, 82, -1},
            {-1, 95, 96, 95, 96, 95, 96, 51, 58, 3, 83, 84, 83, 84, 83, 84, -1},
            {-1, 93, 94, 93, 94, 93, 94, 50, 59, 4, 81, 82, 81, 82, 81, 82, -1},
            {-1, 95, 96, 95, 96, 95, 96, 49, 60, 5, 83, 84, 83, 84, 83, 84, -1},
            {-1, 42, 43, 44, 45, 46, 47, 48, 61, 6, 7, 8, 9, 10, 11, 12, -1},
            {-1, 41, 74, 75, 76, 77, 78, 79, 80, 67, 66, 65, 64, 63, 62, 13, -1},
            {-1, 40, 39, 38, 37, 36, 35, 34, 73, 20, 19, 18, 17, 16, 15, 14, -1},
            {-1, 89, 90, 89, 90, 89, 90, 33, 72, 21, 85, 86, 85, 86, 85, 86, -1},
            {-1, 91, 92, 91, 92, 91, 92, 32, 71, 22, 87, 88, 87, 88, 87, 88, -1},
            {-1, 89, 90, 89, 90, 89, 90, 31, 70, 23, 85, 86, 85, 86, 85, 86, -1},
            {-1, 91, 92, 91, 92, 91, 92, 30, 69, 24, 87, 88, 87, 88, 87, 88, -1},
            {-1, 89, 90, 89, 90, 89, 90, 29, 68, 25, 85, 86, 85, 86, 85, 86, -1},
            {-1, 91, 92, 91, 92, 91, 92, 28, 27, 26, 87, 88, 87, 88, 87, 88, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
    private final static int[] startCellsVariant3 = {0, 14, 28, 42};
    private final static int[] exitCellsVariant3 = {55, 13, 27, 41};
    private final static int[] finalCellsVariant3 = {56, 62, 68, 74};

    public HorsesBoard(final GameSetup<HorsesSettings> config) {
        super(config, 102, 4 * 4, new GameModule[]{new IntValueArray(3)});

        // Create routes
        if (config.players.size == 2) {
            this.routes = routesVariant1;
            this.startCells = startCellsVariant1;
            this.exitCells = exitCellsVariant1;
            this.finalCells = finalCellsVariant1;
        } else {
            if (config.arePositionsOrdered()) {
                this.routes = routesVariant2;
                this.startCells = startCellsVariant2;
                this.exitCells = exitCellsVariant2;
                this.finalCells = finalCellsVariant2;
            } else {
                this.routes = routesVariant3;
                this.startCells = startCellsVariant3;
                this.exitCells = exitCellsVariant3;
                this.finalCells = finalCellsVariant3;
            }
        }

        state = getModule(IntValueArray.class);

        moveTracker = new DiceRoll(moveListener, getVariant() == 1 ? 2 : 1);

        for (int i = 0; i < 4 * 4; ++i) {
            // All 16 nodes are created in parking slot 101 first, so every row holds four pieces.
            cardTable.addElement(new SlotMap.SlotNode(i), 101);
        }
        for (int i = 0; i < 4 * 4; ++i) {
            final SlotMap.SlotNode s = cardTable.getElement(i);
            final int x = getRow(s.index);
            final int y = s.index & 3;
            // Piece i has row i / 4 and column i & 3; with 3 players and 2 horses, index 9 goes to
            // stable 81 + 8 + 1 = 90 while index 14 stays parked.
            if (x < config.players.size && y < getHorseCount()) {
                cardTable.relocateElement(s, 81 + x * 4 + y);
            } else {
                cardTable.relocateElement(s, 101);
            }
        }
    }

    public int getHorseCount() {
        return config.options.getInteger("n.horses");
    }

    @Override
    public Action<HorsesSettings, ? extends Match<HorsesSettings>> createController() {
        return new StateCopy<>(this, new HorsesBoard(config));
    }

    @Override
    public PileAccessor onFinish() {
        PileAccessor accessor = new PileAccessor(moveListener, cardTable, 3);
        return accessor;
    }

    /**
     * Returns state value pid, read as the value of die 0 or 1; 0 means that die is not rolled
     * yet.
     */
    public final int getSlot(int pid) {
        return state.values[pid + 0];
    }

    public final int getVariant() {
        return config.options.getInteger("variant");
    }

    @Override
    public void update() {
        int active = Integer.numberOfTrailingZeros(getActiveMask());
        final int variant = getVariant();
        if (variant == 0) {
            // Simple 1 die rule
            if (getSlot(0) == 0)
                moveTracker.addRollResults(0, getHistory());
            else
                addPieceMoves(active, getSlot(0), 0);
        } else if (variant == 1) {
            // Piece moves come only once both dice are rolled; each die whose used bit is clear
            // adds moves tagged with flag 1 or 2, which step ORs into values[2].
            if (getSlot(0) != 0 && getSlot(1) != 0) {
                if ((state.values[2] & 1) == 0)
                    addPieceMoves(active, getSlot(0), 1);
                if ((state.values[2] & 2) == 0)
                    addPieceMoves(active, getSlot(1), 2);
            } else {
                if (getSlot(0) == 0)
                    moveTracker.addRollResults(0, getHistory());
                if (getSlot(1) == 0)
                    moveTracker.addRollResults(1, getHistory());
            }
        }
    }

    /**
     * Appends every legal move of the active player's pieces for die value slot, tagging each with
     * diceIndex as its flags.
     */
    private void addPieceMoves(int active, final int slot, final int diceIndex) {
        // Check available moves
        for (int i = 0; i < 4 * 4; ++i) {
            final SlotMap.SlotNode piece = cardTable.getElement(i);
            final int cf = cardTable.slotOf(piece.key);
            // Only the top piece of a slot may move, and pieces in slot 97 or above are skipped.
            if (getRow(piece.index) == active && piece == cardTable.slots[cf] && cf < 101 - 4) {
                if (isHorseCell(cf) && diceIndex != 3 && slot == 6)
                    getHistory().add(rules.getIndexed(piece, startCells[active], false, diceIndex));
                if (isRingCell(cf)) {
                    // The walk wraps from 55 to 0, is blocked if any cell passed holds two pieces,
                    // and reverses at the exit cell so an overshoot bounces back: player 0 on 53
                    // with a 4 visits 54, 55, 54, 53. A piece already on its exit cell moves
                    // backwards.
                    int delta = cf == exitCells[active] ? -1 : 1;
                    int tf = cf;
                    boolean fill = false;
                    for (int step = slot; step > 0; --step) {
                        tf += delta;
                        if (tf == 56)
                            tf = 0;
                        if (cardTable.getSlotCount(tf) == 2)
                            fill = true;
                        if (tf == exitCells[active])
                            delta = -1;
                    }
                    if (!fill)
                        getHistory().add(rules.getIndexed(piece, tf, false, diceIndex));
                }
                // From the exit cell, a one enters the first home cell if it is empty.
                if (diceIndex != 3 && slot == 1 && cf == exitCells[active] && cardTable.isSlotEmpty(finalCells[active]))
                    getHistory().add(rules.getIndexed(piece, finalCells[active], false, diceIndex));
                if (diceIndex != 3 && cf >= finalCells[active] && cf <= 80) {
                    // delta is the exact roll that advances one home cell: 2 on the final cell,
                    // and 7 on the fifth cell past it, where a six moves the piece to cell 80
                    // instead.
                    int delta = cf - finalCells[active] + 2;
                    if (slot == delta && cardTable.isSlotEmpty(cf + 1)) { // Can exit with perfect move
                        getHistory().add(rules.getIndexed(piece, cf + 1, false, diceIndex));
                    } else if (delta == 7 && slot == 6)
                        getHistory().add(rules.getIndexed(piece, 80, false, diceIndex));
                }
            }
        }
    }

    /**
     * Returns the next cell on pid's path: from the exit cell, the final cell when slot is a home
     * cell, else the previous ring cell negated; ring cells advance modulo 56, a stable cell leads
     * to the start cell, and the fifth home cell leads to 80.
     */
    public int stepPosition(final int el, final int slot, final int pid) {
        if (el == exitCells[pid]) { // Can Exit Table
            if (isHomeCell(slot))
                return finalCells[pid];
            return -(el - 1 < 0 ? 55 : el - 1);
        }
        if (isRingCell(el))
            return (el + 1) % 56;
        if (isHorseCell(el))
            return startCells[pid];
        if (el - finalCells[pid] == 5)
            return 80;
        return el + 1;
    }

    /**
     * Steps back on the same path: 80 goes to the last home cell, the final cell to the exit cell,
     * the start cell stays put, and 0 wraps to 55.
     */
    public int previousPosition(final int el, final int pid) {
        if (el == 80)
            return finalCells[pid] + 5;
        if (el == finalCells[pid])
            return exitCells[pid];
        if (isHomeCell(el))
            return el - 1;
        if (el == startCells[pid])
            return startCells[pid];
        return el - 1 < 0 ? 55 : el - 1;
    }

    @Override
    public void step(int m) {
        final int active = Integer.numberOfTrailingZeros(getActiveMask());
        // Kick piece
        if (rules.hasValue(m)) {
            final int target = rules.getTarget(m);
            final SlotMap.SlotNode captured = cardTable.slots[target];
            if (captured != null && getRow(captured.index) != active) {
                cardTable.relocateElement(captured, 81 + getRow(captured.index) * 4 + (captured.index & 3));
            }
        }
        super.step(m);

        // A piece on the last cell goes to the player's finished slot
        if (rules.hasValue(m) && rules.getTarget(m) == 80) {
            this.cardTable.relocateElement(this.cardTable.slots[80], 97 + Integer.numberOfTrailingZeros(getActiveMask()));
            // m is rebuilt with the finished slot as target, keeping its node, pile and flags.
            m = rules.getIndexed(rules.getNode(m), 97 + Integer.numberOfTrailingZeros(getActiveMask()), rules.isPile(m), rules.getFlags(m));
        }

        // Parked pieces in 101 count too, so with two horses per player finishing both brings np
        // to 4.
        int np = 0;
        for (int i = 0; i < 4 * 4; ++i) {
            final SlotMap.SlotNode p = cardTable.getElement(i);
            if (getRow(p.index) != active)
                continue;
            if (cardTable.slotOf(p.key) >= 101 - 4)
                ++np;
        }
        if (np >= 4) { // Game is finished no further pieces
            endWithResult(getActiveMask());
            return;
        }

        boolean turn = false;
        final int variant = getVariant();
        // After a piece move, variant 0 grants a new roll on a six and variant 1 ends the turn
        // once both flag bits are set; a roll move stores die value getSecondDie at die index
        // getFirstDie.
        if (!moveTracker.hasValue(m)) {
            if (variant == 0) {
                if (getSlot(0) == 6) { // A six gives another roll
                    state.setValue(0, 0);
                    state.setValue(2, 1);
                } else
                    turn = true;
            } else if (variant == 1) {
                state.setValue(2, (state.values[2] | rules.getFlags(m)));
                turn = state.values[2] == 3;
            }
        } else {
            state.setValue(0 + moveTracker.getFirstDie(m), moveTracker.getSecondDie(m));
        }

        // A finished turn clears dice and flags and rotates the active mask; a player who rolled
        // every die but has no pending move loses the turn on the loop's second pass.
        do {
            if (turn) {
                state.setValue(0, 0);
                state.setValue(1, 0);
                state.setValue(2, 0);
                rotateMask();
                setDirty(false);
            }
            if (variant == 0) {
                turn = getSlot(0) != 0 && !hasPending();
            } else if (variant == 1) {
                turn = getSlot(0) != 0 && getSlot(1) != 0 && !hasPending();
            } else {
                turn = false;
            }
        } while (turn);
        notifyStart();
    }

    /**
     * True when two different pieces have pending moves to the same target; a stable horse moving
     * onto a start cell is never the first move of such a pair.
     */
    @Override
    public boolean hasPair() {
        flush();
        final IntArray history = getHistory();
        final int s1 = history.size;

        int i = 0;
        boolean result = false;
        while (!result && i < s1) {
            final int m1 = history.get(i++);
            final int m1p = mapIndex(m1);
            if (rules.hasValue(m1)) {
                final int f1 = rules.getNode(m1p);
                final int if1 = cardTable.slotOf(f1);
                final int t1 = rules.getTarget(m1p);
                if ((!isHorseCell(if1) || (t1 != startCells[0] && t1 != startCells[1] && t1 != startCells[2] && t1 != startCells[3]))) {
                    int j = i;
                    while (!result && j < s1) {
                        final int m2 = history.get(j++);
                        final int m2p = mapIndex(m2);
                        if (rules.hasValue(m2)) {
                            result = t1 == rules.getTarget(m2p);
                            if (result && f1 == rules.getNode(m2p))
                                result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * packIndex(2, 3) = 11, and getRow(11) = 2 with 11 & 3 = 3 recovers the column.
     */
    public static int getRow(final int m) {
        return m / 4;
    }

    public static int packIndex(final int pid, final int col) {
        return pid << 2 | col;
    }

    public static boolean isHorseCell(final int f) {
        return 81 <= f && f <= 96;
    }

    public static boolean isRingCell(final int f) {
        return 0 <= f && f <= 55;
    }

    /**
     * Covers each player's six home cells plus the shared cell 80.
     */
    private static boolean isHomeCell(final int f) {
        return 56 <= f && f <= 80;
    }

    /**
     * hasFlag(0) tests bit 1 of values[2], the first die's used flag in variant 1.
     */
    public boolean hasFlag(int value) {
        return (state.values[2] & (1 << value)) != 0;
    }


    /**
     * Declares variant 0 or 1 and n.horses 2 to 4, and registers one AI profile, creating it with
     * a bundle-provided name when absent.
     */
    public static final class HorsesSettings extends Preset<HorsesSettings> {

        public HorsesSettings(PlayerRegistry profiles, I18NBundle tableBundle) {
            super(profiles, "horses", 20, 4, 0x1, 0x4, 30, 0, 2, 3, 4);
            addSet("variant", 0, 1);
            addSet("n.horses", 2, 3, 4);
            for (UUID id : new UUID[]{UUID.fromString("525e0caf-2570-4225-a04b-31c292778cd9")}) {
                PlayerProfile prof = profiles.findProfile(id);
                if (prof == null) {
                    prof = new PlayerProfile(id);
                    prof.type = PlayerProfile.PlayerType.Ai;
                    prof.iconPath = "skin/player-ai-3";
                    prof.name = tableBundle.get(id.toString());
                    profiles.addProfile(prof);
                }
                this.addSheet(prof);
            }
        }

        @Override
        public BitIndexedResource createHelper(final int id, final Match<HorsesSettings> board, final int pid) {
            // Only helper id 0 exists; any other id throws.
            switch (id) {
                case 0:
                    return new HorsesAi((HorsesBoard) board, pid);
                default:
                    break;
            }
            throw new GdxRuntimeException("Invalid Ai Id requested");
        }

    }
}
