/*
 * Plays dominoes on the table-game framework: the constructor builds the tile set and the actions,
 * and setupBoard deals. Each turn update() rebuilds the active player's pending moves: opening
 * placements, placements from collectMoves, draws, a pass or the end of the deal. A placement runs
 * PlacePieceAction, which moves the tile into the stock slot and updates the ends array that
 * layoutChain, searchChain and collectMoves read. collectMoves checks free cells on a bitmap
 * rebuilt by hasOverlap; on overlap or a blocked end only relayout is offered, which searches
 * attach states and lays the chain out again. NextDealAction scores the deal and ends the game or
 * deals again.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PairUtils;
import org.welvidex.backgammon.model.PawnMoveAction;
import org.welvidex.backgammon.model.PawnStore;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateDescriber;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.RandomMoveSelector;
import org.welvidex.leaderboard.Leaderboard;

import java.util.Arrays;

public final class Domino extends TableGame<Domino.DominoRules> {

    /**
     * Slot 0 holds the undealt tiles and slot 1 the laid chain, and player b's hand lives in slot
     * playerSlotBase + b, so player 2 uses slot 4.
     */
    public static int boardSlot   = 0;
    public static int stockSlot   = 1;
    public static int playerSlotBase = stockSlot + 1;
    /**
     * Ends values: 0 holds the starting player, the following ones the laid tiles
     * (id, parent id, attach state), endsStart and endsEnd the two open ends (id, side).
     */
    private static final int endsBase  = PairUtils.triangle10;
    /**
     * The laid-tile records are read as ends.values[k] for chain position k, from index 1 upward;
     * the two open ends sit just above endsBase.
     */
    private static final int endsStart = endsBase + 1;
    private static final int endsEnd   = endsStart + 1;

    /**
     * Size of the ends value array
     */
    private static final int slotCount = endsEnd + 1;

    /**
     * Each attach point q gives {dx, dy, quarter-turn delta} in the frame of the tile being
     * attached to. Rows 0 to 2 serve non-double tiles and row 3 serves doubles. collectMoves and
     * layoutChain rotate (dx, dy) by a direction b: q = 1 with b = 0 gives (0, +4) and no turn,
     * while b = 1 gives (-4, 0).
     */
    private final int[][] attachOffsets = {
            {-3, 1, 1}, {0, 4, 0}, {3, 1, -1}, {0, 3, 1}
    };
    /**
     * Unit steps for quarter turns 0 to 3, indexed by rotation / 90 and always wrapped with & 3.
     */
    private final int[][] directions = {
            {1, 0}, {0, 1}, {-1, 0}, {0, -1}
    };
    /**
     * Collision bitmap over cells -128..127 on each axis. After a shift by +128, row y uses the
     * four longs from index y * 4, and cell x is bit x & 63 of long x / 64, which gives 256 rows
     * of 4 longs. Only hasOverlap writes it, so canPlaceAt answers against the last rebuild.
     */
    private final long[]      occupancy     = new long[1024];
    /**
     * The eight cells a tile covers around its (x, y). Row 0 is for rotations 0 and 180, a block 2
     * wide and 4 tall. Row 1 is for 90 and 270, a block 4 wide and 2 tall.
     */
    private final int[][][]   footprint     = {
            {{-1, -2}, {-1, -1}, {-1, 0}, {-1, 1}, {0, -2}, {0, -1}, {0, 0}, {0, 1}},
            {{-2, 0}, {-1, 0}, {0, 0}, {1, 0}, {-2, -1}, {-1, -1}, {0, -1}, {1, -1}}
    };
    private final int[][][][] attachPoints = {
            {
                    {{-2, 0}, {0, +2}, {1, 0}},
                    {{-2, -1}, {0, -3}, {1, -1}}
            },
            {
                    {{-3, 0}, {-1, 1}, {-1, -2}},
                    {{2, 0}, {0, 1}, {0, -2}}
            }
    };
    //
    public final  PawnStore             pieces;
    /**
     * Shared game record. Index 0 holds the next deal's starting player. From index 1, each laid
     * tile has a placement code (tile id << 16 | parent id << 8 | attach state). At endsStart and
     * endsEnd, each open end is tile id << 8 | half bit, or -1 when no tile is laid.
     */
    public final  IntValueArray         ends;
    /**
     * Running per-player totals: variant 2 adds points here during play, and NextDealAction adds
     * each deal's result.
     */
    public final  SlotGroup             scores;
    /**
     * Rule variant read from the "variant" option.
     */
    public final  int                   variant;
    /**
     * Holds the placement moves rebuilt by update(); each move's duration carries the placement
     * code that PlacePieceAction copies into ends.
     */
    public final  PawnMoveAction        selector;
    /**
     * Base ids of the three other actions, which update() records to offer them as moves.
     */
    public final  int                   endTurnAction;
    public final  int                   nextDealAction;
    public final  int                   relayoutAction;
    //

    public Domino(GameSetup<DominoRules> config) {
        // The three modules given to the superclass are fetched back by class below, so the fields
        // refer to the instances it holds.
        super(config, playerSlotBase + 6 - 1, endsBase, new IntValueArray(slotCount), new PawnStore(), new SlotGroup(config.players.size, Leaderboard.ScoreFormat.highestScore()));
        this.pieces = getModule(PawnStore.class);
        this.ends = getModule(IntValueArray.class);
        this.scores = getModule(SlotGroup.class);

        variant = config.options.getInteger("variant", 1);

        // Variant 5 builds the set with size 9 and every other variant with 6; the tiles start in
        // the board slot.
        int size = variant != 5 ? 6 : 9;
        PairUtils.addPairs(cardTable, size, boardSlot);
        // Walks the board slot from its head through prev links and registers every tile with the
        // pawn store, which later receives their positions and rotations.
        for (PawnStore.PawnNode t = (PawnStore.PawnNode) cardTable.slots[boardSlot]; t != null; t = (PawnStore.PawnNode) t.prev) {
            pieces.pawns.add(t);
        }

        selector = new PlacePieceAction();
        // After the base handling, the end-turn action only marks the game dirty.
        BitFieldView endTurn = new StateDescriber<DominoRules>(this) {
            @Override
            public final void onChange(int oldHash) {
                super.onChange(oldHash);
                Domino.this.setDirty(true);
            }
        };
        BitFieldView nextDeal = new NextDealAction();
        BitFieldView relayout = new RelayoutAction();
        // Only the base ids are kept; the action objects themselves are not stored in fields.
        endTurnAction = endTurn.getBase();
        nextDealAction = nextDeal.getBase();
        relayoutAction = relayout.getBase();

        // MathUtils.random(n) is inclusive, so this picks a starting player from 0 to players - 1;
        // setupBoard turns it into the active mask.
        ends.setValue(0, MathUtils.random(config.players.size - 1));
        setupBoard();
    }

    @Override
    public final Action<DominoRules, ? extends Match<DominoRules>> createController() {
        // The copy is built from the same config, so its own constructor deals again and draws its
        // own starting player.
        return new StateCopy<>(this, new Domino(config));
    }

    //
    // Move action
    //

    @Override
    public final PileAccessor onFinish() {
        // Returns a new MoveAction on each call; it relocates one tile between slots.
        return new MoveAction();
    }

    /**
     * Starts a deal: gathers every tile into the board slot, shuffles, deals the hands, clears the
     * open ends and picks who moves first. It is called from the constructor and from
     * NextDealAction, so it must reset everything a finished deal left behind.
     */
    private void setupBoard() {
        int   playerCount = config.players.size;
        //
        int size = cardTable.elements.size;
        // Every tile returns to the board slot, including the hands and the laid chain.
        for (int i = 0; i < size; i++) {
            SlotMap.SlotNode t = cardTable.getElement(i);
            cardTable.relocateElement(t, boardSlot);
        }
        cardTable.resetSlotIndices(boardSlot);
        cardTable.shuffleSlot(boardSlot);
        // With three players, variant 3 lays 6:6 aside in the stock slot before dealing, at the
        // origin and crosswise, so no hand receives it.
        if (variant == 3 && playerCount == 3) {
            PawnStore.PawnNode t = (PawnStore.PawnNode) cardTable.findElementById(PairUtils.packPair(6, 6));
            cardTable.relocateElement(t, stockSlot);
            pieces.updatePawn(t, 0, 0, 90);
        }
        //
        // Tiles dealt to each player, by variant and by player count starting at 2 (-1: unsupported)
        int[][] quantities = new int[][]{
                {7, 6, 5},
                {7, 7, 6},
                {7, 7, 6},
                {-1, 9, 7},
                {7, 7, 6},
                {-1, -1, 13, 11, 9, 7, 6, 5},
                {-1, 8, 6, 5},
                {7, 7, 6},
                {6, 6, 5}
        };
        // Rows are variants and columns are player counts from 2, so variant 1 with 3 players
        // deals quantities[1][1] = 7. The length test runs first, so the lookup never reads past
        // the row; variant 0, for example, allows at most 4 players.
        if (playerCount > quantities[variant].length + 1 || quantities[variant][playerCount - 2] == -1) {
            throw new GdxRuntimeException("Unsupported number of players (" + playerCount + ") for variant #" + variant + " for the Domino");
        }
        //
        // Move a number of tiles to the player board
        for (int i = 0; i < playerCount; i++) {
            //each pick takes the highest tile among the first count ones of the board slot
            int count = quantities[variant][playerCount - 2];
            // Each pick scans at most count tiles from the head of the shuffled board slot and
            // takes the one with the highest low * 16 + high key. Count shrinks by one per pick,
            // so 7 tiles are drawn from windows of 7, 6, and so on down to 1.
            while (count > 0) {
                SlotMap.SlotNode tw = null;
                int max = -1, dom, i2 = 0;
                //
                SlotMap.SlotNode node = cardTable.slots[boardSlot];
                while (node != null && i2 < count) {
                    // The low half weighs 16 times the high half: low 5 with high 2 gives 82,
                    // which beats low 4 with high 6 at 70.
                    dom = PairUtils.getLowNibble(node) * 16 + PairUtils.getHighNibble(node);
                    if (dom > max) {
                        max = dom;
                        tw = node;
                    }
                    node = node.prev;
                    i2++;
                }
                cardTable.moveElement(tw, playerSlotBase + i);
                count--;
            }
        }
        //
        for (int i = endsStart; i <= endsEnd; i++) {
            ends.setValue(i, -1);
        }
        //
        // Special rules
        if (variant == 3 && playerCount == 4) {
            //The holder of 6:6 opens with it
            PawnStore.PawnNode t = (PawnStore.PawnNode) cardTable.findElementById(PairUtils.packPair(6, 6));
            setActiveMask(1 << (cardTable.slotOf(t.key) - playerSlotBase));
            step(selector.addMove(t, 0, 0, 90, t.index << 16 | 0xff));
        } else {
            // Otherwise ends.values[0], which NextDealAction advances after each deal, names the
            // opener.
            setActiveMask(1 << ends.values[0]);
        }
        setDirty(true);
    }

    /**
     * Looks up a move of a board slot tile into the active player's hand, or -1
     */
    public final int pickPlayableIndex() {
        int ix = -1;
        if (getActiveMask() != 0 && !cardTable.isSlotEmpty(boardSlot)) {
            // The lowest set bit of the active mask names the player: mask 0b100 is player 2, with
            // hand slot 4.
            int b = Integer.numberOfTrailingZeros(getActiveMask());
            ix = rules.getIndexed(cardTable.slots[boardSlot], playerSlotBase + b, false);
        }
        return ix;
    }

    //
    //Maps piece placements to the move of the piece into the stock slot
    @Override
    public final int mapIndex(int actionId) {
        // Placement ids become a move of their tile into the stock slot, where laid tiles go;
        // every other id uses the default mapping.
        if (selector.hasValue(actionId)) {
            SlotMap.SlotNode t = (SlotMap.SlotNode) selector.getMovePawn(actionId);
            return rules.getIndexed(t, stockSlot);
        } else {
            return super.mapIndex(actionId);
        }

    }

    @Override
    public final void update() {

        //Clear arrays without setting the items to null

        PawnMoveAction outa = selector;
        // The pooled moves of the previous turn are released first, so ids recorded earlier no
        // longer name valid placements.
        outa.pool.freeAll(outa.moves);
        outa.moves.clear();

        //

        int b = Integer.numberOfTrailingZeros(getActiveMask());
        // An empty hand means the active player went out, which ends the deal.
        if (cardTable.isSlotEmpty(playerSlotBase + b)) {
            //No remaining tiles in player hand.
            record(nextDealAction);
            return;
        }

        // With no tile laid yet, every hand tile may open at the origin, doubles turned 90
        // degrees, and low byte 0xff marks the first tile.
        if (cardTable.isSlotEmpty(stockSlot)) {
            //Initial move
            for (PawnStore.PawnNode t = (PawnStore.PawnNode) cardTable.slots[playerSlotBase + b]; t != null; t = (PawnStore.PawnNode) t.prev) {
                record(outa.addMove(t, 0, 0, PairUtils.isDoubled(t) ? 90f : 0, t.index << 16 | 0xff));
            }
            return;
        }

        // collectMoves appends placements straight into this history list.
        IntArray hll = getHistory();
        //Overlapping tiles or a blocked end: only offer the relayout action
        if (collectMoves(b, hll)) {
            history.clear();
            hll.add(relayoutAction);
            return;
        }

        //
        if (!hasPending()) {
            // Variants 0 and 2 let a player with no placement take the tiles left in the board
            // slot; the other variants do not draw.
            switch (variant) {
                case 0:
                    if (!cardTable.isSlotEmpty(boardSlot)) {
                        //Offer the tiles left in the board slot to the player
                        stackFaceUp(cardTable.slots[boardSlot], playerSlotBase + b);
                    }
                    break;
                case 2: {
                    if (!cardTable.isSlotEmpty(boardSlot)) {
                        //Offer the tiles left in the board slot to the player
                        stackFaceUp(cardTable.slots[boardSlot], playerSlotBase + b);
                    }
                }
                break;
                default:
                    break;
            }
        }

        if (!hasPending()) {
            //If no other player can play either, the deal is over
            for (int i = 0; hll.size == 0 && i < config.players.size; i++) {
                if (i != b) {
                    collectMoves(i, hll);
                }
            }

            // If nobody can place, the deal is blocked and ends. Otherwise the probed moves belong
            // to another player and are discarded before the pass.
            if (hll.size == 0) {
                record(nextDealAction);
                return;
            } else {
                hll.clear();
            }
        }
        if (!hasPending()) {
            // A pass is offered only when no placement or draw is pending.
            record(endTurnAction);
        }
    }

    /**
     * Adds the placements of the player's tiles on the open ends to outa (when not null).
     * Returns true when the tiles overlap or an end cannot take a matching tile.
     */
    private boolean collectMoves(int player, IntArray outa) {
        int     b;
        int     x, y, d, r;
        boolean canPlay = false;
        // Rebuilds the occupancy map first, since canPlaceAt relies on it; on overlap the map is
        // only partly filled and the method stops at once.
        if (hasOverlap()) {
            return true;
        }
        for (int u = endsStart; u <= endsEnd; u++) {
            int value = ends.values[u];
            // Each open end is tile id << 8 | half bit; the test below skips -1.
            int i     = value >> 8;
            int side  = value & 1;
            if (value != -1) {
                PawnStore.PawnNode t = (PawnStore.PawnNode) cardTable.findElementById(i);
                // The pip a tile must carry to attach at this end.
                int    doublePip = PairUtils.getNibbleAt(i, side);
                // An end on a double is tested by position only. For q = 0 and 1, b is the
                // double's quarter turn plus 2q; the new tile's centre goes 3 cells out, and the
                // cell 6 out must also be free. For a double at (0, 0) turned 90, q = 0 gives b =
                // 1, centre (0, 3) and a check of cell (0, 6).
                if (PairUtils.isSameNibbles(i)) {
                    boolean p = false;
                    //A double takes tiles on both of its long sides.
                    for (int q = 0; q < 2; q++) {
                        b = ((int) t.rotation / 90 + 2 * q) & 3;
                        x = (int) t.x + directions[b][0] * 3;
                        y = (int) t.y + directions[b][1] * 3;
                        d = (int) t.x + directions[b][0] * 6;
                        r = (int) t.y + directions[b][1] * 6;
                        if (canPlaceAt(x, y, b * 90 + 90) && !isCellOccupied(d, r)) {
                            //Add moves
                            if (outa != null) {
                                for (PawnStore.PawnNode lnode = (PawnStore.PawnNode) cardTable.slots[playerSlotBase + player]; lnode != null; lnode = (PawnStore.PawnNode) lnode.prev) {
                                    int lo = PairUtils.getLowNibble(lnode);
                                    int hi = PairUtils.getHighNibble(lnode);
                                    if (lo == doublePip || hi == doublePip) {
                                        // The matching half faces the double: 90 or 270 degrees,
                                        // plus the side's turn. The duration stores tile id << 16
                                        // | double id << 8 | q, and q is later read back as the
                                        // attach state.
                                        outa.add(selector.addMove(lnode, x, y, ((lo == doublePip ? 90 : 270) + b * 90) % 360, lnode.index << 16 | t.index << 8 | q));
                                    }
                                }
                            }
                            p = true;
                        }
                    }
                    // The end counts as blocked when neither side is free, whether or not any tile
                    // matches.
                    canPlay = !p | canPlay;
                } else {
                    // For a plain end, each hand tile with the end's pip is tried on its allowed
                    // attach points.
                    for (PawnStore.PawnNode lnode = (PawnStore.PawnNode) cardTable.slots[playerSlotBase + player]; lnode != null; lnode = (PawnStore.PawnNode) lnode.prev) {
                        int lo = PairUtils.getLowNibble(lnode);
                        int hi = PairUtils.getHighNibble(lnode);
                        if (lo == doublePip || hi == doublePip) {
                            boolean p = false;
                            //Handle all attach points
                            for (int q = 0; q < 4; q++) {
                                //Doubles use attach point 3 only, other tiles points 0 to 2
                                if ((q == 3 && lo != hi) || (q < 3 && lo == hi)) {
                                    continue;
                                }
                                // b is the end tile's quarter turn, plus a half turn for half 1,
                                // so the offsets point out of the open half.
                                b = ((int) t.rotation / 90 + (side == 0 ? 0 : 2)) & 3;
                                //New attach point coordinates (rotate by b).
                                x = (int) t.x + attachOffsets[q][0] * directions[b][0] - attachOffsets[q][1] * directions[b][1];
                                y = (int) t.y + attachOffsets[q][0] * directions[b][1] + attachOffsets[q][1] * directions[b][0];
                                d = b + attachOffsets[q][2];
                                if (canPlaceAt(x, y, 90 * d)) {
                                    //Add moves
                                    if (outa != null) {
                                        // The rotation is the attach turn, flipped 180 degrees
                                        // when the end pip sits on the tile's low half.
                                        outa.add(selector.addMove(lnode, x, y, (90 * d + (hi == doublePip ? 0 : 180)) % 360, lnode.index << 16 | t.index << 8 | q));
                                    }
                                    p = true;
                                }
                            }
                            // A matching tile with no free attach point marks the end as blocked.
                            canPlay = !p | canPlay;
                        }
                    }
                }
            }
        }
        return canPlay;
    }

    /**
     * Tries the attach states of the non-double chain tiles from i to l until no end is blocked.
     */
    private boolean searchChain(int b, int i, int l) {
        int              o, state, p;
        while (true) {
            // Chain entries are tile id << 16 | middle byte | attach state. Doubles are skipped,
            // since their state is never varied.
            int value = ends.values[i + 1];
            o = value >> 16 & 0xff;
            state = value >> 8 & 0xff;
            p = value & 0xff;
            if (!PairUtils.isSameNibbles(o)) {
                break;
            }
            // Reaching l with only doubles left means the current layout is checked as it stands.
            if (i == l) {
                return !collectMoves(b, null);
            }
            i++;
        }

        // Tries the three states of this tile, each time searching the rest of the chain first. On
        // failure the state advances mod 3 and the chain is laid out again from here. After three
        // failures the state is back where it began, as in 0 → 1 → 2 → 0.
        for (int q = 0; q < 3; q++) {
            if (i == l) {
                // Called with no list, collectMoves only reports whether an end is blocked, after
                // rebuilding the occupancy from the current layout.
                if (!collectMoves(b, null)) {
                    return true;
                }
            } else {
                if (searchChain(b, i + 1, l)) {
                    return true;
                }
            }
            p = ++p % 3;
            ends.setValue(i + 1, (o << 16 | state << 8 | p));
            layoutChain(i);
        }
        return false;
    }

    private void layoutChain(int i) {
        // Lays the tiles at chain positions i + 1 up to the number laid again, each from its
        // parent's current position, so a changed state moves every later tile too.
        int her = cardTable.getSlotCount(stockSlot);
        while (i < her) {
            int attachId = ends.values[++i];
            int her2     = attachId >> 8 & 0xff;
            int state    = attachId & 0xff; //[0..2]
            PawnStore.PawnNode t1 = (PawnStore.PawnNode) cardTable.findElementById(attachId >> 16 & 0xff);
            // Position 1 is the opening tile, put back at the origin, crosswise if it is a double.
            if (i == 1) {
                pieces.updatePawn(t1, 0, 0, (PairUtils.isDoubled(t1) ? 90 : 0));
            } else {
                PawnStore.PawnNode t0 = (PawnStore.PawnNode) cardTable.findElementById(her2);
                boolean dbl = PairUtils.isDoubled(t0);
                int x, y, rotation;
                if (dbl) {
                    // From a double, the state picks a side (0 or 2 quarter turns) and the tile
                    // sits 3 cells out, turned a further 1 or 3 quarters as in collectMoves.
                    int d0 = ((int) ((float) t0.rotation / 90) + state * 2) & 3;
                    x = (int) t0.x + directions[d0][0] * 3;
                    y = (int) t0.y + directions[d0][1] * 3;
                    d0 += PairUtils.getLowNibble(t1) == PairUtils.getLowNibble(t0) ? 1 : 3;
                    rotation = d0 & 3;
                } else {
                    // p0 is the parent half the child attached to: 0 when the child carries the
                    // parent's low pip, else 1.
                    int p0 = !PairUtils.hasNibble(t1, PairUtils.getLowNibble(t0)) ? 1 : 0;
                    int p1 = PairUtils.getNibble(t0, p0);
                    int b0 = ((int) ((float) t0.rotation / 90) + (p0 == 0 ? 0 : 2)) & 3;

                    //Apply the transform using b0 as a base rotation
                    x = (int) t0.x + attachOffsets[state][0] * directions[b0][0] - attachOffsets[state][1] * directions[b0][1];
                    y = (int) t0.y + attachOffsets[state][0] * directions[b0][1] + attachOffsets[state][1] * directions[b0][0];
                    rotation = b0 + attachOffsets[state][2];
                    // Flipped a half turn unless the child's high pip matches the parent's
                    // attached pip, then wrapped to 0..3.
                    rotation += PairUtils.getHighNibble(t1) == p1 ? 0 : 2;
                    rotation &= 3; //[0..1..2..3]
                }
                pieces.updatePawn(t1, x, y, rotation * 90);
            }
        }
    }

    /**
     * Rebuilds the occupancy map from the laid tiles and tells whether two of them overlap
     */
    private boolean hasOverlap() {
        Arrays.fill(occupancy, 0L);
        SlotMap.SlotNode t = cardTable.slots[stockSlot];
        while (t != null) {
            // Coordinates are shifted by 128 to index the bitmap; side is 0 for 0 and 180 degrees,
            // and 1 for 90 and 270.
            int c    = (int) ((PawnStore.PawnNode) t).x + 128;
            int d    = (int) ((PawnStore.PawnNode) t).y + 128;
            int side = (int) ((PawnStore.PawnNode) t).rotation / 90 & 1;

            //Check table vs occupancy map for collisions
            for (int i = 0; i < 8; i++) {
                int x = c + footprint[side][i][0];
                int y = d + footprint[side][i][1];

                long mask = 1L << (x & 0b0111111);
                // For a tile at (0, 0) turned 0, cell (-1, -2) becomes (127, 126): bit 63 of long
                // 1 + 126 * 4 = 505.
                int j = x / 64 + y * 4;
                //Check for overlap
                if ((occupancy[j] & mask) != 0) {
                    // The first shared cell ends the scan.
                    return true;
                }
                occupancy[j] |= mask;
            }
            t = t.prev;
        }
        return false;
    }

    /**
     * Tells whether a tile footprint at the given position and rotation is free
     */
    private boolean canPlaceAt(int x, int y, int rotation) {
        // Only the parity of the quarter turn picks the footprint, so 90 and 270 test the same
        // cells.
        int side = (rotation / 90) & 1;
        for (int i = 0; i < 8; i++) {
            if (isCellOccupied(x + footprint[side][i][0], y + footprint[side][i][1])) {
                return false;
            }
        }
        return true;
    }

    private boolean isCellOccupied(int x, int y) {
        int j = x + 128;
        int k = y + 128;
        // Coordinates below -128 on either axis throw.
        if (j < 0) {
            throw new GdxRuntimeException("Invalid x : " + j);
        }
        if (k < 0) {
            throw new GdxRuntimeException("Invalid y : " + k);
        }

        long mask = 1L << (j & 0b111111);
        // Cell (3, -5) maps to j = 131, k = 123: bit 3 of long 2 + 492 = 494.
        int l = (j >> 6) + (k << 2); //  x / 64 + y * 4
        return (occupancy[l] & mask) != 0;
    }

    /**
     * Gets the count of pips in each player hand
     */
    public final int[] getPlayerPipCounts() {
        int[] rv = new int[config.players.size];
        for (int b = 0; b < config.players.size; b++) {
            // Sums both halves of every tile in player b's hand.
            int dev = playerSlotBase + b, r = 0;
            SlotMap.SlotNode lnode = cardTable.slots[dev];
            while (lnode != null) {
                r += PairUtils.getLowNibble(lnode) + PairUtils.getHighNibble(lnode);
                lnode = lnode.prev;
            }
            rv[b] = r;
        }
        return rv;
    }

    public final int[] getRoundScores() {
        int cams = 0, ti = 0;
        int min = Integer.MAX_VALUE, r;
        int[] rv = new int[config.players.size];
        for (int b = 0; b < config.players.size; b++) {
            int dev = playerSlotBase + b;
            r = 0;
            SlotMap.SlotNode lnode = cardTable.slots[dev];
            while (lnode != null) {
                r += PairUtils.getLowNibble(lnode) + PairUtils.getHighNibble(lnode);
                lnode = lnode.prev;
            }
            rv[b] = r;
            cams += r;
            // ti is a bit mask of the players sharing the lowest total so far, and a lower total
            // replaces it.
            if (r == min) {
                //Tie
                ti |= 1 << b;
            } else {
                if (r < min) {
                    ti = 1 << b;
                    min = r;
                }
            }
        }
        switch (variant) {
            case 2: {
                for (int b = 0; b < config.players.size; b++) {
                    // Variant 2 charges each hand its pips divided by 5, rounded down, as a
                    // negative score: 23 pips give -4.
                    rv[b] = -Math.max(rv[b] / 5, 0);
                }
                break;
            }
            default: {
                //The single lowest hand scores the other hands' pips minus its own
                if (Integer.bitCount(ti) == 1) {
                    int i = Integer.numberOfTrailingZeros(ti);
                    // cams - 2 * own is the other hands' pips minus the winner's own. Hands of 10,
                    // 4 and 7 give 21 - 8 = 13 to the player holding 4.
                    int total = cams - rv[i] * 2;
                    Arrays.fill(rv, 0);
                    rv[i] = total;
                } else {
                    //Nobody wins.
                    Arrays.fill(rv, 0);
                }
                break;
            }
        }
        return rv;
    }

    final class PlacePieceAction extends PawnMoveAction {

        public PlacePieceAction() {
            super(moveListener, pieces);
        }

        @Override
        public final void onChange(int oldHash) {
            // The placing player is the lowest bit of the active mask; it is needed later for
            // scoring and the turn check.
            int rez = Integer.numberOfTrailingZeros(getActiveMask());
            PawnStore.PawnNode t = (PawnStore.PawnNode) selector.getMovePawn(oldHash);
            // The move duration carries the placement code built by update() or setupBoard.
            int ends = selector.getMoveDuration(oldHash);

            // The code is stored at chain position count + 1 before the tile joins the stock slot,
            // so the first tile goes to position 1, the second to 2, and so on.
            Domino.this.ends.setValue(cardTable.getSlotCount(stockSlot) + 1, ends);
            cardTable.relocateElement(t, stockSlot);
            cardTable.setNodeSubIndex(t, 1);

            // Low byte 0xff marks the opening tile. Any other value is an attach state, and the
            // middle byte names the parent.
            if ((ends & 0xff) != 0xff) {
                //Replace the open end the tile was attached to
                int attachId = ends >> 8 & 0xff;
                for (int i = endsStart; i <= endsEnd; i++) {
                    int value = Domino.this.ends.values[i];
                    int i0    = value >> 8;
                    int q     = value & 1;
                    int v     = PairUtils.getNibbleAt(i0, q);
                    // The open end on the parent whose pip the new tile carries is replaced by the
                    // new tile. Its half bit is 1 when the tile's half 0 holds that pip, else 0.
                    // Only the first match changes, so a parent holding both ends gives up one of
                    // them.
                    if (i0 == attachId && PairUtils.hasNibble(t, v)) {
                        boolean deja = PairUtils.getNibble(t, 0) == v;
                        Domino.this.ends.setValue(i, (t.index << 8) | (deja ? 1 : 0));
                        break;
                    }
                }
            } else {
                //First tile: both open ends are on it
                Domino.this.ends.setValue(endsStart + 0, (t.index << 8) | 0);
                Domino.this.ends.setValue(endsStart + 1, (t.index << 8) | 1);
            }

            super.onChange(oldHash);

            if (variant == 2) {
                //Score the open ends when their sum is a multiple of 5
                int sum = 0;
                // Adds the open ends' pips, with doubles counting twice: ends on a 6:6 and on a 3
                // give 15, which scores 15 for the placing player.
                for (int attachId = endsStart; attachId <= endsEnd; attachId++) {

                    int value = Domino.this.ends.values[attachId];
                    int i0    = value >> 8;
                    int q     = value & 1;

                    if (value != -1) {
                        int v = PairUtils.getNibbleAt(i0, q);
                        if (PairUtils.isSameNibbles(i0)) {
                            sum += v * 2;
                        } else {
                            sum += v;
                        }
                    }

                }

                if (sum % 5 == 0) {
                    scores.addToSlot(rez, sum, true);
                }
            }

            // The turn passes only if the player keeps tiles; with an empty hand, update() ends
            // the deal instead.
            if (!cardTable.isSlotEmpty(playerSlotBase + rez)) {
                rotateMask();
            }
            setDirty(true);

        }
    }

    /**
     * Moves a tile between slots for the active player.
     */
    final class MoveAction extends PileAccessor {

        public MoveAction() {
            super(moveListener, cardTable);
        }

        @Override
        public final void onChange(int oldHash) {
            //Move to new destination
            int rez = Integer.numberOfTrailingZeros(getActiveMask());
            SlotMap.SlotNode t = getNodeData(oldHash);
            // Moves the chosen tile to the move's target slot.
            board.relocateElement(t, getTarget(oldHash));

            // In variant 0, the same player keeps moving while the board slot still has tiles.
            if (variant == 0 && !board.isSlotEmpty(boardSlot)) {
                //Keep the current turn
                setActiveMask(1 << rez);
                setDirty(true);
                return;
            }

            setActiveMask(1 << rez);
            setDirty(false);

            // When end turn is pending, the turn passes to (rez + 1) mod players, so player 2 of 3
            // passes to player 0; otherwise notifyStart runs.
            if (containsPending(endTurnAction) == false) {
                notifyStart();
            } else {
                int b = (rez + 1) % config.players.size;
                setActiveMask(1 << b);
                setDirty(true);
            }
        }
    }

    /**
     * Scores the deal, then ends the game or deals again.
     */
    final class NextDealAction extends BitFieldView {

        public NextDealAction() {
            super(moveListener);
        }

        @Override
        public final void onChange(int oldHash) {
            int finishScore;

            int[] score = getRoundScores();

            // Target totals depend on variant and player count; variants other than 0 to 2 are
            // rejected here.
            switch (variant) {
                case 0:
                case 1:
                    finishScore = config.players.size == 2 ? 100 : 61;
                    break;
                case 2:
                    finishScore = config.players.size == 2 ? 250 : 200;
                    break;
                default:
                    throw new GdxRuntimeException("Unsupported variant");
            }

            boolean gameOver = false;
            for (int i = 0; i < config.players.size; i++) {
                scores.addToSlot(i, score[i], true);
                // The game ends once any player's total reaches the target, checked after the
                // deal's scores are added.
                gameOver |= scores.getSlotValue(i) >= finishScore;
            }
            //
            ends.setValue(0, (ends.values[0] + 1) % config.players.size);
            //
            if (gameOver) {
                // By this point the starting player has already moved on; the best total decides
                // the result.
                endWithResult(scores.findBestSlot(true));
                return;
            }


            // Otherwise a new deal starts, and the next player opens it.
            setupBoard();

        }

        @Override
        public final String describe(int value) {
            return "Next Deal";
        }
    }

    //
    //

    final class RelayoutAction extends BitFieldView {

        public RelayoutAction() {
            super(moveListener);
        }

        @Override
        public final void onChange(int oldHash) {
            // Change listeners are switched off while trial layouts run, and restored before
            // notifyStart.
            boolean listeners = cardTable.listenersEnabled;
            cardTable.listenersEnabled = false;
            int b = Integer.numberOfTrailingZeros(getActiveMask());
            // Searches attach states over the whole chain from position 1, for the active player.
            searchChain(b, 1, cardTable.getSlotCount(stockSlot));
            setDirty(false);
            // When the history still holds only relayout after setDirty(false), the patterned
            // reorientation is tried, then the straight one.
            if (getHistory().size == 1 && getHistory().first() == relayoutAction) {
                reorient(false);
                setDirty(false);
                //second pass
                if (getHistory().size == 1 && getHistory().first() == relayoutAction) {
                    reorient(true);
                    setDirty(false);
                }
            }
            cardTable.listenersEnabled = listeners;
            notifyStart();
        }

        /**
         * Resets the attach state of each non-double chain tile and lays the chain out again;
         * unless keep is set, the state changes every two tiles.
         */
        private void reorient(boolean keep) {
            int s = 0;
            int rotationCoef = 1;
            int rotationStep = -1;
            for (int i = 0; i < cardTable.getSlotCount(stockSlot); i++) {
                int attachId = ends.values[i + 1];
                int o        = attachId >> 16 & 0xff;
                int state = attachId >> 8 & 0xff;
                if (!PairUtils.isSameNibbles(o)) {
                    // A non-double gets state rotationCoef when it comes first in a pair, and 1
                    // otherwise. With keep false the states run 1, 1, 0, 1, 1, 1, 2, 1, because
                    // rotationCoef steps 1, 0, 1, 2, 1 every second tile. With keep set, every
                    // non-double gets state 1.
                    attachId = (o << 16) | (state << 8) | (s == 0 ? rotationCoef : 1);
                    ends.setValue(i + 1, attachId);
                    if (!keep) {
                        s++;
                        if (s == 2) {
                            //Reset
                            s = 0;
                            rotationCoef += rotationStep;
                            if (rotationCoef == 0) {
                                rotationStep = 1;
                            }
                            if (rotationCoef == 2) {
                                rotationStep = -1;
                            }
                        }
                    }
                } else {
                    // A double restarts the pairing.
                    s = 0;
                }
                // Positions from i + 1 onward are laid out again right after each entry changes.
                layoutChain(i);
            }

        }

        @Override
        public final String describe(int value) {
            return "Relayout";
        }
    }

    public static final class DominoRules extends Preset<DominoRules> {

        public DominoRules(PlayerRegistry i) {
            super(i, "domino", 52, 3, 3, 5, 15, 0, 2, 3, 4);
            // The game starts disabled, and only variants 0 to 2 are offered as options.
            enabled = false;
            addSet("variant", 0, 1, 2);
            addSheet(i.findProfile(PlayerRegistry.AI_IDS[0]));
            addSheet(i.findProfile(PlayerRegistry.AI_IDS[1]));
        }

        @Override
        public final BitIndexedResource createHelper(int flag, Match<DominoRules> game, int playerMask) {
            // Flag 0 gives random play and flag 1 the DominoAi; any other flag throws.
            switch (flag) {
                case 0:
                    return new RandomMoveSelector<>(game, playerMask);
                case 1:
                    return new DominoAi(this, (Domino) game, playerMask);
            }
            throw new GdxRuntimeException("Unsupported AI profile");
        }
    }
}
