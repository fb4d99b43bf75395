package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.CompositeAction;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PawnState;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;

/**
 * Battleship game state model.
 *
 * <p>The game has two phases:
 * <ul>
 *     <li><b>Placing</b> - each seat places all ships on its own 10×10 board.</li>
 *     <li><b>Firing</b> - seats take shots at the opponent board.</li>
 * </ul>
 *
 * <p>Cell encoding: both boards are stored in one linear slot map using
 * {@code slot = owner*100 + y*10 + x}.
 *
 * <p>State tracking:
 * <ul>
 *     <li>{@link #cardTable} tracks per-slot elements (ships and shot markers),</li>
 *     <li>{@link #phase} tracks high-level phase and whether each seat is done placing,</li>
 *     <li>{@link #shipPlacer} encodes ship rotation operations.</li>
 * </ul>
 */
public final class Battleship extends TableGame<Battleship.BattleshipInfo> {

    /**
     * Element ids of the shot markers, one per seat; getOwner maps them back to seats 0 and 1.
     */
    public static final int[] ownerIds = {40, 41};
    /**
     * Off-board slots where each seat's unused shot markers are stacked.
     */
    public static final int[] markerIds = {200, 201};
    /**
     * Off-board slots holding each seat's ships before they are placed; seat 0 uses 202, seat 1
     * uses 203.
     */
    public static final int[] missIds = {202, 203};
    /**
     * Length per ship type, indexed by getShipType.
     */
    public static final int[] shipLengths = {2, 3, 3, 4, 5};
    /**
     * Step per direction index: 0 is +x, 1 is -y, 2 is -x, 3 is +y. Adding 1 modulo 4 turns a ship
     * a quarter turn.
     */
    public static final int[][] DIRECTIONS = {{1, 0}, {0, -1}, {-1, 0}, {0, 1}};

    /**
     * Ship element ids of each fleet type for seat 0; seat 1 adds 20. Ids are spaced by 4 because
     * getShipType divides by 4, so 0, 4, 8, 12, 16 map to types 0..4. Only one fleet type exists,
     * so fleetType must be 0.
     */
    private final int[][] fleetOffsets = {{0, 4, 8, 12, 16}};
    /**
     * Packed phase bits (stored as int flags in {@code int}).
     */
    private final IntValueArray phase = getModule(IntValueArray.class);
    public final CompositeAction moves;
    public final PawnState shipPlacer;
    public final PlacingPhase placing;
    private int gridSize;
    private int fleetType;

    public Battleship(GameSetup<BattleshipInfo> setup) {
        // Slots used here run from 0 to 203: boards 0..199, marker stacks 200 and 201, ship stacks
        // 202 and 203.
        super(setup, 204, 110, new IntValueArray(3));

        // Ids 0..19 start in seat 0's stack slot, 20..39 in seat 1's.
        for (int i = 0; i < 40; i++) {
            cardTable.addElement(new SlotNode(i), missIds[getOwner(i)]);
        }
        //shot markers for both seats
        for (int i = 0; i < 110; i++) {
            // 110 markers per seat, more than the 100 cells that can be shot at.
            cardTable.addElement(new SlotNode(ownerIds[0]), markerIds[0]);
            cardTable.addElement(new SlotNode(ownerIds[1]), markerIds[1]);
        }
        this.moves = new CompositeAction(moveListener, 15);
        this.shipPlacer = new PawnState(moveListener, cardTable, 2);
        this.placing = new PlacingPhase(moveListener);
        // Must be read before placeRandomly, which calls getWidth and indexes fleetOffsets with
        // these values.
        this.gridSize = setup.options.getInteger("grid.size");
        this.fleetType = setup.options.getInteger("fleet.type");
        // Phase value 2 holds one done-placing bit per seat; 3 means both seats are done.
        phase.setValue(2, 0);
        for (int i = 0; i < 2; i++) {
            placeRandomly(i);
        }
        // Set after placeRandomly. Two humans place in turn
        // starting with seat 0; otherwise both seats place at once.
        if (!setup.getPlayer(0).isAi() && !setup.getPlayer(1).isAi()) {
            setActiveMask(1);
        } else {
            setActiveMask(3);
        }
    }

    @Override
    public final Action<BattleshipInfo, ? extends Match<BattleshipInfo>> createController() {
        // The fresh copy runs this constructor too, so it draws its own random fleets.
        return new StateCopy<>(this, new Battleship(config));
    }

    /**
     * Randomly places one seat's fleet on valid board coordinates.
     *
     * @param owner seat index whose fleet should be placed.
     */
    public final void placeRandomly(int owner) {
        int[] fleet = this.fleetOffsets[this.fleetType];
        int cols = getWidth();
        int rows = getHeight();
        for (int ship : fleet) {
            //pick a random origin and rotation until the ship fits
            SlotNode element = cardTable.getElement(ship + (owner == 0 ? 0 : 20));
            int x;
            int y;
            int rotation;
            // MathUtils.random(n) is inclusive, so x and y range 0..9 and rotation 0..3. The loop
            // has no attempt limit and ends only when canPlaceShip accepts; the ship's own old
            // cells do not block it.
            do {
                x = MathUtils.random(cols - 1);
                y = MathUtils.random(rows - 1);
                rotation = MathUtils.random(3);
            } while (!canPlaceShip(element, x, y, rotation));
            cardTable.relocateElement(element, encodeCell(getOwner(element.index), x, y));
            cardTable.setNodeSubIndex(element, rotation);
        }
        setDirty(true);
    }

    @Override
    public final void step(int move) {
        // Runs before the hit check so the checks see the board after this move.
        super.step(move);
        if (isSetupComplete()) {
            if (rules.hasValue(move)) {
                int slot = rules.getTarget(move);
                // A hit keeps the turn; only a miss rotates the mask.
                if (hasShipAt(slot)) {
                    int boxIndex = getBoardIndex(slot);
                    boolean defeat = true;
                    //box has ship check if all is dead
                    for (int shipId : fleetOffsets[fleetType]) {
                        // isPlaceable is true once every cell of a ship holds a marker; one ship
                        // failing it means the fleet still floats.
                        if (!isPlaceable(cardTable.getElement(shipId + (boxIndex == 0 ? 0 : 20)))) {
                            //ship is still there
                            defeat = false;
                            break;
                        }
                    }
                    if (defeat) {
                        // Board 0 losing gives result 2, board 1 losing gives 1.
                        endWithResult(2 - boxIndex);
                        return;
                    }
                } else {
                    rotateMask();
                }
            }
        }
        // Skipped only when the match has just ended.
        notifyStart();
    }

    @Override
    public final void update() {
        moves.recycle();
        int cols = getWidth();
        int rows = getHeight();
        int shipLength;
        if (isPlacing()) {
            for (int seat = 0; seat < 2; seat++) {
                if ((getActiveMask() & (1 << seat)) == 0) {
                    continue;
                }
                for (int i = 0; i < 20; i++) {
                    // seat*5*4 is seat*20, so all 20 element ids of the seat are visited,
                    // including ids outside the fleet.
                    SlotNode node = cardTable.getElement(seat * 5 * 4 + i);
                    int slot = cardTable.slotOf(node.key);
                    if (isMarker(slot)) {
                        //skip ships that are not on a board
                        continue;
                    }
                    int direction = node.value;
                    int rotated = (direction + 1) % 4;
                    shipLength = getShipLength(node.index);
                    //origin that keeps the rotated ship around the same middle cell
                    int boxFrameOriginX = slot % 10;
                    int boxFrameOriginY = getRow(slot);
                    // Half the length rounded down: 2 for length 5, 1 for 3 and 4, 0 for 2.
                    // Example: length 5 at (4,4) direction 0 has middle (6,4); rotated to
                    // direction 1 the origin becomes (6,6), covering (6,6) to (6,2) with the same
                    // middle.
                    int shipOffset = (shipLength - 1) / 2;
                    int boxX = boxFrameOriginX + DIRECTIONS[direction][0] * shipOffset - DIRECTIONS[rotated][0] * shipOffset;
                    int boxY = boxFrameOriginY + DIRECTIONS[direction][1] * shipOffset - DIRECTIONS[rotated][1] * shipOffset;
                    //find the closest spot for the rotated ship, ring by ring around that origin
                    boolean found = false;
                    // Ring r is the square border at distance r; d+1&3 parses as (d+1)&3. Only the
                    // first fit yields a rotate move, and no fit within distance 9 gives none. At
                    // r 0 the same cell is tried four times.
                    for (int r = 0; !found && r < 10; r++) {
                        for (int d = 0; !found && d < 4; d++) {
                            for (int offset = -r; !found && offset <= r; offset++) {
                                int x = boxX + DIRECTIONS[d][0] * offset + DIRECTIONS[d + 1 & 3][0] * r;
                                int y = boxY + DIRECTIONS[d][1] * offset + DIRECTIONS[d + 1 & 3][1] * r;
                                if (canPlaceShip(node, x, y, rotated)) {
                                    // One composite move holding the rotation step, then the
                                    // relocation step.
                                    int move = moves.getBase();
                                    IntArray steps = moves.getSteps(move);
                                    steps.add(shipPlacer.encode(node, rotated));
                                    steps.add(rules.getIndexed(node, encodeCell(seat, x, y)));
                                    record(move);
                                    found = true;
                                }
                            }
                        }
                    }
                    //every position where the ship fits with its current direction
                    for (int x = 0; x < 10; x++) {
                        for (int y = 0; y < 10; y++) {
                            if (canPlaceShip(node, x, y, direction)) {
                                stackFaceUp(node, encodeCell(seat, x, y));
                            }
                        }
                    }
                }
                // The end-placing move is offered to every active seat whatever its ships'
                // positions.
                record(placing.getAt(seat));
            }
        } else {
            // Assumes exactly one active seat: mask 1 gives 0, mask 2 gives 1.
            int player = getActiveMask() - 1; //0-based player id
            //any opponent cell without this player's marker can be shot
            SlotNode node = cardTable.slots[markerIds[player]];
            int slot;
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 10; y++) {
                    slot = encodeCell(1 - player, x, y);
                    Slot s = cardTable.slots[slot];
                    if (s == null || s.index != ownerIds[player]) {
                        stackFaceUp(node, slot);
                    }
                }
            }
        }
    }

    /**
     * Checks whether a ship can be placed with the given origin and orientation
     * without leaving the board or overlapping another ship of the same seat.
     */
    private boolean canPlaceShip(SlotNode ship, int x, int y, int direction) {
        //the ship itself may be in the way, any other ship may not
        int owner = getOwner(ship.index);
        int length = getShipLength(ship.index);
        // Only ships of the same seat are tested, so the two boards never block each other.
        for (int j = 0; j < length; j++) {
            if (!isInside(x, y)) {
                return false;
            }
            SlotNode o = findSeatShip(owner, x, y);
            if (o != null && o != ship) {
                return false;
            }
            x += DIRECTIONS[direction][0];
            y += DIRECTIONS[direction][1];
        }
        return true;
    }

    /**
     * Returns true when every cell of the ship holds a shot marker.
     */
    public final boolean isPlaceable(SlotNode ship) {
        int owner = getOwner(ship.index);
        int slot = cardTable.slotOf(ship.key);
        int x = slot % 10;
        int y = getRow(slot);
        int direction = ship.value;
        int shipLength = getShipLength(ship.index);
        // Example: length 3 at (2,5) direction 0 on board 1 needs 2 elements in slot 152 and 1 in
        // slots 153 and 154.
        for (int i = 0, minValue = 2; i < shipLength; i++, minValue = 1) {
            //the origin cell also holds the ship itself
            if (cardTable.getSlotCount(encodeCell(owner, x, y)) < minValue) {
                return false;
            }
            x += DIRECTIONS[direction][0];
            y += DIRECTIONS[direction][1];
        }
        return true;
    }

    public final boolean hasShipAt(int slot) {
        int owner = getBoardIndex(slot);
        // slot % 10 works on both boards because 100 is a multiple of 10; getRow strips the board
        // offset.
        int x = slot % 10;
        int y = getRow(slot);
        SlotNode index = findSeatShip(owner, x, y);
        return index != null;
    }

    public final SlotNode getShipAt(int slot) {
        int owner = getBoardIndex(slot);
        int x = slot % 10;
        int y = getRow(slot);
        return findSeatShip(owner, x, y);
    }

    private SlotNode findSeatShip(int seat, int x, int y) {
        if (!isInside(x, y)) {
            return null;
        }
        // Linear scan of all 20 ids of the seat; the first ship covering the cell wins, null if
        // none.
        for (int i = 0; i < 20; i++) {
            SlotNode node = cardTable.getElement(seat * 5 * 4 + i);
            int slot = cardTable.slotOf(node.key);
            if (isMarker(slot)) {
                //skip ships that are not on a board
                continue;
            }
            int ox = slot % 10;
            int oy = getRow(slot);
            int direction = node.value;
            //test every cell of the ship
            int length = getShipLength(node.index);
            for (int j = 0; j < length; j++) {
                if (x == ox && y == oy) {
                    return node;
                }
                ox += Battleship.DIRECTIONS[direction][0];
                oy += Battleship.DIRECTIONS[direction][1];
            }
        }
        return null;
    }

    /**
     * Number of ships in each fleet.
     */
    public final int getFleetSize() {
        return fleetOffsets[fleetType].length;
    }

    public final int getSeatCell(int index, int boxIndex) {
        // Element id of fleet ship index on the given board, e.g. index 3 on board 1 gives
        // 12+20=32.
        return fleetOffsets[fleetType][index] + (boxIndex == 0 ? 0 : 20);
    }

    protected final int getWidth() {
        // Only size option 0 is supported; the cell encoding assumes 10 columns.
        if (gridSize != 0) {
            throw new GdxRuntimeException("Invalid grid size");
        }
        return 10;
    }

    public final int getHeight() {
        if (gridSize != 0) {
            throw new GdxRuntimeException("Invalid grid size");
        }
        return 10;
    }

    /**
     * True if coordinates are within current board size.
     */
    public final boolean isInside(int x, int y) {
        return x >= 0 && x < getWidth() && y >= 0 && y < getHeight();
    }

    public static int getColumn(int slot) {
        return slot % 10;
    }

    public static int getRow(int slot) {
        // Only valid for board slots 0..199.
        if (slot >= 100) {
            slot -= 100;
        }
        return (int) (slot / 10);
    }

    public static boolean isOwnerId(int id) {
        return id == ownerIds[0] || id == ownerIds[1];
    }

    public static int getShipLength(int id) {
        return shipLengths[getShipType(id)];
    }

    public static int getOwner(int id) {
        // Marker ids are checked first; otherwise 40 would fall through to seat 1.
        if (id == ownerIds[0]) {
            return 0;
        }
        if (id == ownerIds[1]) {
            return 1;
        }
        return id < 20 ? 0 : 1;
    }

    public final boolean isPlacing() {
        return phase.values[2] != 3;
    }

    public final boolean isSetupComplete() {
        return phase.values[2] == 3;
    }

    /**
     * Callers pass slot numbers; true exactly for the stack slots 200..203.
     */
    public static boolean isMarker(int id) {
        return id == missIds[0] || id == missIds[1] || id == markerIds[0] || id == markerIds[1];
    }


    public static int encodeCell(int owner, int x, int y) {
        // E.g. owner 1, x 3, y 7 gives 173.
        return owner * 100 + y * 10 + x;
    }

    public static int getBoardIndex(int cell) {
        return cell >= 100 ? 1 : 0;
    }

    public static boolean isShipCell(int id) {
        return id < 40;
    }

    public static int getShipType(int id) {
        // Four ids per type: id 13 gives 3, id 33 gives 8 and then 3.
        int type = id >> 2; //index of ship in fleet
        if (type >= 5) {
            return type - 5;
        } else {
            return type;
        }
    }

    /** Tracks per-seat placement completion via one bit per seat. */
    public final class PlacingPhase extends BitFieldView {

        public PlacingPhase(StateTree tree) {
            super(tree, 1);
        }

        @Override
        public final int getAt(int seat) {
            return super.getAt(seat);
        }

        /** Returns the seat encoded in the value. */
        public final int getFirstSeat(int value) {
            return extractBits(value, 0);
        }

        /** Marks the seat of the value as done placing. */
        @Override
        public final void onChange(int value) {
            int boardID = extractBits(value, 0);
            //mark the boardID done
            phase.setValue(2, phase.values[2] | (1 << boardID));
            //end of the placing phase?
            if (phase.values[2] == 3) {
                // Both seats done: seat 0 fires first.
                setActiveMask(1);
            } else if (Integer.bitCount(getActiveMask()) == 2) {
                //both seats were active - only the other one keeps placing
                setActiveMask(getActiveMask() ^ (1 << boardID));
            } else {
                //pass to the next seat
                rotateMask();
            }
        }

        @Override
        public final String describe(int value) {
            return "End placing for seat #" + extractBits(value, 0);
        }
    }

    public static final class BattleshipInfo extends Preset<BattleshipInfo> {

        public BattleshipInfo(PlayerRegistry profiles) {
            super(profiles, "battleship", 20, 4, 3, 5, 15, 0, 2);
            addSheet(profiles.findProfile(PlayerRegistry.AI_IDS[1]));
            addSheet(profiles.findProfile(PlayerRegistry.AI_IDS[2]));
            addSheet(profiles.findProfile(PlayerRegistry.AI_IDS[3]));
            addSet("grid.size", new int[]{0});
            addSet("fleet.type", new int[]{0});
        }

        @Override
        public final BitIndexedResource createHelper(int idx, Match<BattleshipInfo> state, int i) {
            // The last option index gets no noise, each earlier one 500 more.
            return new BattleshipAi((Battleship) state, i, (sheets.size - idx - 1) * 500);
        }
    }
}
