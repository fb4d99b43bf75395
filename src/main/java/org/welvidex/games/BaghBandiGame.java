/*
 * Runs a two-sided board game on a 5×5 grid of positions 0–24, with slot 25 as a reserve of pieces
 * still to be placed and slot 26 as the pile of captured pieces. The first pieceCount pieces step
 * along the grid lines or capture by jumping over an adjacent other piece into the empty square
 * beyond. The other 20 pieces are placed from slot 25 while it holds any, then step without
 * jumping. update lists the legal moves for the side to move, and step applies one, moves any
 * captured piece, switches sides and pushes the new Zobrist hash into a 32-entry ring. Move
 * generation for the non-capturing pieces consults that ring to refuse repeated positions, and the
 * game ends when the side to move has no moves or captures reach roundLimit.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.Directions;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.RandomLongs;
import org.welvidex.search.RandomMoveSelector;
import org.welvidex.search.BitIndexedResource;

public final class BaghBandiGame extends TableGame<BaghBandiGame.BaghBandiProfile> {
    /**
     * Pieces with indices 0 to pieceCount-1 are the movers: addListener returns 1 for them, and
     * only they move in the capturing branch of update. There are 2 in variant 0 and 4 in variant
     * 1.
     */
    final int pieceCount;
    /**
     * Number of pieces in capture slot 26 that ends the game with result 2: 7 in variant 0 and 5
     * in variant 1.
     */
    private final int roundLimit;
    // Slot 0 holds the cursor; the int pairs after it form a ring of recent position hashes.
    private final IntValueArray hashState;
    /**
     * Indexed by slot × 20 + 8 × mover flag + owner bits for slots 0–26, which gives entries up to
     * 539; entry 540 is toggled when mask 1 is to move.
     */
    private final long[] zobristKeys;

    public static final class BaghBandiProfile extends Preset<BaghBandiProfile> {
        /**
         * Depth and threshold for AI profiles 1–4, picked by idx - 1 in createHelper.
         */
        private final int[] depths = new int[]{1, 3, 5, 6, 8};
        private final int[] thresholds = new int[]{500, 700, 900, 1100, 1300};

        @Override
        public final BitIndexedResource createHelper(int idx, Match<BaghBandiProfile> match, int pOrig) {
            // Profile 0 plays random legal moves, profiles 1–4 use BaghBandiPlayer with rising
            // depth and threshold, and any other index throws.
            switch (idx) {
                case 0:
                    return new RandomMoveSelector<>((BaghBandiGame) match, pOrig);
                case 1:
                case 2:
                case 3:
                case 4:
                    int i = idx - 1;
                    return new BaghBandiPlayer((BaghBandiGame) match, pOrig, this.depths[i], this.thresholds[i]);
                default:
                    throw new GdxRuntimeException("Unsupported AI profile");
            }
        }

        public BaghBandiProfile(PlayerRegistry reg) {
            super(reg, "bagh.bandi", 5, 0, 5, 3, 1, 2, new int[]{2});
            // The variant option, 0 or 1, is read by the game constructor to choose the starting
            // layout and the limits.
            addSet("variant", new int[]{0, 1});
            for (int i = 0; i < 5; i++) {
                addSheet(reg.findProfile(PlayerRegistry.AI_IDS[i]));
            }
        }
    }

    public BaghBandiGame(GameSetup<BaghBandiProfile> setup) {
        // Slots 0–24 are the board squares, 25 is the placement reserve and 26 the capture pile;
        // the 65 ints hold the cursor plus 32 hash pairs.
        super(setup, 27, 20, new IntValueArray(65));
        this.hashState = getModule(IntValueArray.class);
        int variant = setup.options.getInteger("variant", 0);
        this.zobristKeys = RandomLongs.generate(541);
        int startIdx = 0;
        int i = 0;
        // Variant 1 puts four movers on the corners 0, 20, 4 and 24; variant 0 puts two movers on
        // 17 and 7.
        if (variant == 1) {
            this.pieceCount = 4;
            this.roundLimit = 5;
            this.cardTable.addElement(new SlotNode(0), 0);
            this.cardTable.addElement(new SlotNode(1), 20);
            this.cardTable.addElement(new SlotNode(2), 4);
            this.cardTable.addElement(new SlotNode(3), 24);
            i = 4;
        } else {
            this.pieceCount = 2;
            this.roundLimit = 7;
            this.cardTable.addElement(new SlotNode(0), 17);
            this.cardTable.addElement(new SlotNode(1), 7);
            i = 2;
        }
        // Zone 25 sends all 20 remaining pieces to the reserve in variant 1; variant 0 instead
        // stacks five on each of 21, 23, 11 and 13.
        int startZone = 25;
        int endZone = 25;
        int leftZone = 25;
        int rightZone = 25;
        if (variant == 0) {
            startZone = 21;
            endZone = 23;
            leftZone = 11;
            rightZone = 13;
        }
        // Each pass adds four consecutive indices, one per zone, so the non-movers take indices
        // pieceCount to pieceCount+19. With pieceCount 2, the first pass puts 2, 3, 4 and 5 on 21,
        // 23, 11 and 13.
        for (int rank = 0; rank < 5; rank++) {
            int i2 = i + 1;
            this.cardTable.addElement(new SlotNode(i), startZone);
            startIdx = i2 + 1;
            this.cardTable.addElement(new SlotNode(i2), endZone);
            i = startIdx + 1;
            this.cardTable.addElement(new SlotNode(startIdx), leftZone);
            this.cardTable.addElement(new SlotNode(i), rightZone);
            i++;
        }
        // Stores the starting hash in ring entry 1–2 and points the cursor at it, so currentHash
        // is valid before any step.
        long fingerprint = computeHash();
        this.hashState.setValue(0, 1);
        this.hashState.setValue(1, (int) (fingerprint >>> 32));
        this.hashState.setValue(2, (int) fingerprint);
    }

    @Override
    public final Action<BaghBandiProfile, ? extends Match<BaghBandiProfile>> createController() {
        // Pairs this game with a fresh instance built from the same config for StateCopy.
        return new StateCopy<>(this, new BaghBandiGame(this.config));
    }

    /**
     * Rebuilds the hash from scratch by XORing one key per piece, taken from its slot, its mover
     * flag and its owner bits, then key 540 when mask 1 is to move. For example, a mover with
     * owner bits 0 on slot 17 contributes key 17×20 + 8 = 348.
     */
    private long computeHash() {
        long fingerprint = 0;
        int n = this.cardTable.elements.size;
        for (int i = 0; i < n; i++) {
            SlotNode piece = this.cardTable.getElement(i);
            int slot = this.cardTable.slotOf(piece.key);
            int owner = this.cardTable.elementMask & piece.key;
            int idx = (slot * 20) + (8 * addListener(piece)) + owner;
            fingerprint ^= this.zobristKeys[idx];
        }
        if (getActiveMask() == 1) {
            fingerprint ^= this.zobristKeys[540];
        }
        return fingerprint;
    }

    /**
     * Joins the high and low ints at the cursor; the low half is masked with 0xFFFFFFFFL so its
     * sign bit cannot spill into the high half.
     */
    final long currentHash() {
        return (((long) this.hashState.values[this.hashState.values[0]]) << 32) | (this.hashState.values[this.hashState.values[0] + 1] & 0xFFFFFFFFL);
    }

    @Override
    public final PileAccessor onFinish() {
        return new PileAccessor(this.moveListener, this.cardTable, this.cardTable.slotBits);
    }

    /**
     * Returns 1 for movers (index below pieceCount) and 0 for the rest. It supplies the 8-per-flag
     * offset in hash keys and decides which pieces can be jumped.
     */
    public final int addListener(SlotNode piece) {
        return piece.index < this.pieceCount ? 1 : 0;
    }

    final SlotNode getSlot(int idx) {
        return this.cardTable.getElement(idx);
    }

    /**
     * Positions are row-major with 5 columns: position 17 is column 2, row 3.
     */
    public static int columnOf(int pos) {
        return pos % 5;
    }

    public static int rowOf(int pos) {
        return pos / 5;
    }

    @Override
    public final void update() {
        int i;
        // side is 0 when the mask is 2 (one trailing zero) and -1 when it is 1, so the capturing
        // branch serves mask 2 only.
        int side = Integer.numberOfTrailingZeros(getActiveMask()) - 1;
        int i2 = 0;
        if (side == 0) {
            for (i = 0; i < this.pieceCount; i++) {
                SlotNode piece = getSlot(i);
                int pos = this.cardTable.slotOf(piece.key);
                int col = columnOf(pos);
                int row = rowOf(pos);
                // Squares whose column plus row is even use Directions.OFFSETS, the others
                // ORTHOGONAL_OFFSETS. Square 12 (2,2) uses OFFSETS; square 7 (2,1) uses
                // ORTHOGONAL_OFFSETS.
                int[][] movePatterns = (col + row) % 2 == 0 ? Directions.OFFSETS : Directions.ORTHOGONAL_OFFSETS;
                for (int[] shift : movePatterns) {
                    int nextCol = col + shift[0];
                    int nextRow = row + shift[1];
                    if (inBounds(nextCol, nextRow)) {
                        int targetPos = (nextRow * 5) + nextCol;
                        SlotNode neighbor = this.cardTable.slots[targetPos];
                        // A jump needs a non-mover on the adjacent square and an empty, in-bounds
                        // square one more shift along the same line.
                        if (!(neighbor == null || addListener(neighbor) != 0)) {
                            int destCol = nextCol + shift[0];
                            int destRow = nextRow + shift[1];
                            int destPos = (destRow * 5) + destCol;
                            if (inBounds(destCol, destRow) && this.cardTable.isSlotEmpty(destPos)) {
                                // The third argument holds the jumped square plus one, so step can
                                // tell 0 (no capture) from a capture on square 0.
                                record(this.rules.getIndexed(piece, destPos, targetPos + 1));
                            }
                        }
                    }
                }
                // Adds this mover's plain one-step moves.
                removeListener(piece);
            }
            return;
        } else if (this.cardTable.isSlotEmpty(25)) {
            for (i = 0; i < 20; i++) {
                SlotNode deployed = this.cardTable.getElement(i + this.pieceCount);
                if (this.cardTable.slotOf(deployed.key) != 26) {
                    removeListener(deployed);
                }
            }
            return;
        } else {
            // While the reserve holds pieces, only its top piece may move, onto any empty square
            // 0–24.
            SlotNode head = this.cardTable.slots[25];
            while (i2 < 25) {
                if (this.cardTable.isSlotEmpty(i2)) {
                    stackFaceUp(head, i2);
                }
                i2++;
            }
            return;
        }
    }

    private static boolean inBounds(int col, int row) {
        return col >= 0 && col < 5 && row >= 0 && row < 5;
    }

    /**
     * Only a piece with nothing linked after it (next is null) gets moves, each to an empty
     * adjacent in-bounds square. Movers get every such step; other pieces get only steps whose
     * resulting hash is not in the ring.
     */
    private void removeListener(SlotNode piece) {
        if (piece.next == null) {
            long key;
            int pos = this.cardTable.slotOf(piece.key);
            int col = columnOf(pos);
            int row = rowOf(pos);
            boolean isOwner = addListener(piece) != 0;
            int[][] movePatterns = (col + row) % 2 == 0 ? Directions.OFFSETS : Directions.ORTHOGONAL_OFFSETS;
            int i = 0;
            long key2 = 0;
            while (i < movePatterns.length) {
                int[] shift = movePatterns[i];
                int nextCol = col + shift[0];
                int nextRow = row + shift[1];
                int destPos = nextCol + (nextRow * 5);
                if (!inBounds(nextCol, nextRow) || !this.cardTable.isSlotEmpty(destPos)) {
                    key = key2;
                } else if (isOwner) {
                    record(this.rules.getIndexed(piece, destPos, 0));
                    key = key2;
                } else {
                    // Skip moves that would recreate a position from the recent-hash ring
                    long key3 = key2;
                    if (key3 == 0) {
                        // Computed once per piece and carried in key2: the current hash with this
                        // piece taken off its square.
                        key = currentHash() ^ this.zobristKeys[(pos * 20) + (piece.key & this.cardTable.elementMask)];
                    } else {
                        key = key3;
                    }
                    // Puts the piece on destPos and flips the side key, which predicts the hash
                    // step would store after this move.
                    long tempKey = key ^ this.zobristKeys[(destPos * 20) + (piece.key & this.cardTable.elementMask)] ^ this.zobristKeys[540];
                    int hi = (int) (tempKey >>> 32);
                    int lo = (int) tempKey;
                    boolean found = false;
                    // Checks all 32 stored pairs at odd offsets 1 through 63.
                    int j = 1;
                    while (true) {
                        if (j >= this.hashState.values.length) {
                            break;
                        } else if (this.hashState.values[j] == hi && this.hashState.values[j + 1] == lo) {
                            found = true;
                            break;
                        } else {
                            j += 2;
                        }
                    }
                    if (!found) {
                        record(this.rules.getIndexed(piece, destPos, 0));
                    }
                }
                i++;
                key2 = key;
            }
        }
    }

    @Override
    public final void step(int move) {
        // super.step applies the move. A nonzero flag then sends the top piece of square flags-1
        // to capture pile 26.
        super.step(move);
        int flags = this.rules.getFlags(move);
        if (flags != 0) {
            this.cardTable.relocateElement(this.cardTable.slots[flags - 1], 26);
        }
        // The side is switched before hashing, so the stored hash carries the new side key and
        // matches the prediction made in removeListener.
        rotateMask();
        long nextHash = computeHash();
        // Advances the cursor by two and wraps it: 63 becomes 65, which is past the end, so it
        // becomes 1. The ring therefore keeps the last 32 hashes.
        int pageOffset = this.hashState.values[0] + 2;
        if (pageOffset >= this.hashState.values.length) {
            pageOffset = 1;
        }
        this.hashState.setValue(0, pageOffset);
        this.hashState.setValue(pageOffset, (int) (nextHash >>> 32));
        this.hashState.setValue(pageOffset + 1, (int) nextHash);
        setDirty(false);
        // An empty history means the new side to move has no recorded move; mask ^ 3 names the
        // other side (1 and 2 swap).
        if (getHistory().size == 0) {
            endWithResult(getActiveMask() ^ 3);
        } else if (this.cardTable.getSlotCount(26) >= this.roundLimit) {
            endWithResult(2);
        } else {
            setDirty(true);
        }
    }
}
