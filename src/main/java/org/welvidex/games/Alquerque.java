/*
 * Implements Alquerque on a 5×5 grid of slots 0–24 (slot = row × 5 + column), with slots 25 and 26
 * as bins for captured pieces. update() builds the move list for the side to move. First a
 * recursive jump search records capture chains: single jumps as plain indexed moves and longer
 * chains as CompositeAction ids. Then simple steps are added, unless compulsory capture is on and
 * a capture was found. The PileAccessor from onFinish decodes a capture's flag to put the jumped
 * piece in a bin. step() ends the game when a bin reaches 12 or no move is listed. The hash field
 * caches a Zobrist key for AlquerqueSearch and is zeroed whenever the position changes.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CompositeAction;
import org.welvidex.backgammon.model.Directions;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.RandomLongs;
import org.welvidex.search.RandomMoveSelector;

public final class Alquerque extends TableGame<Alquerque.AlquerqueSettings> {

    /**
     * Bins are indexed by active mask − 1: pieces taken while mask 2 moves land in endSquares[0],
     * and those taken while mask 1 moves land in endSquares[1], so endSquares[m − 1] counts the
     * pieces side m has lost.
     */
    public static final int[] endSquares = {25, 26};

    /**
     * Alquerque on a 5×5 board; slots 25 and 26 collect the captured pieces.
     */
    public static final class AlquerqueSettings extends Preset<AlquerqueSettings> {

        /**
         * depths and timeLimits are read together at index i − 1 for helper profile i; for
         * example, profile 1 gets 1 and 500.
         */
        private final int[] depths = {1, 3, 5, 6, 8};

        private final int[] timeLimits = {500, 700, 900, 1100, 1300};

        public AlquerqueSettings(PlayerRegistry registry) {
            super(registry, "alquerque", 5, 0, 5, 3, 1, 2, 2);

            // When true, update() keeps only the longest capture chains and drops simple steps
            // whenever any capture exists.
            addBool("compulsory.capture", false);
            for (int i = 0; i < 5; i++)
                addSheet(registry.findProfile(PlayerRegistry.AI_IDS[i]));
        }

        @Override
        public BitIndexedResource createHelper(int i, Match<AlquerqueSettings> instance, int playerMask) {
            // Profile 0 picks random legal moves. Profiles 1–4 each get an AlquerqueSearch built
            // from the player mask and that profile's depths and timeLimits entries; for example,
            // profile 3 gets 5 and 900. Any other id throws.
            switch (i) {
                case 0:
                    return new RandomMoveSelector<Alquerque>((Alquerque) instance, playerMask);
                case 1:
                case 2:
                case 3:
                case 4:
                    return new AlquerqueSearch((Alquerque) instance, playerMask, depths[i - 1], timeLimits[i - 1]);
                default: {
                    throw new GdxRuntimeException("Unsupported AI profile");
                }
            }
        }

    }

    /**
     * Each chain id's steps list holds its single-jump moves in order; the ids are released at the
     * start of each update().
     */
    public final CompositeAction              multiJumps;
    /**
     * Stack of the jumps on the chain being explored; each push is matched by a pop, so it is
     * empty again when collectJumpChains returns.
     */
    private final IntArray capturePath = new IntArray();
    private final boolean compulsoryCapture;
    /**
     * Length of the longest chain recorded in the current update(); consulted only under
     * compulsory capture.
     */
    private int                     bestCaptureCount;
    /**
     * Holds two keys per board slot (index slot × 2 + side) plus index 50 for the side to move.
     */
    final         long[]             zobristKeys;
    /**
     * A value of 0 means not yet computed; step() and loadState() zero it so getKey rebuilds it.
     */
    long                             hash = 0;

    public Alquerque(GameSetup<AlquerqueSettings> config) {
        super(config, 27, 12);
        // Ids past this count would share their step lists; a crowded board offers several hundred chains.
        multiJumps = new CompositeAction(moveListener, 1 << 16);
        compulsoryCapture = config.options.getBoolean("compulsory.capture", false);
        zobristKeys = RandomLongs.generate(51);

        // Side-0 keys 0–11 fill slots 0–11 and side-1 keys 256–267 fill slots 24 down to 13,
        // leaving centre slot 12 empty. Adding them alternately puts side-0 pieces at even element
        // indices and side-1 pieces at odd ones, which update() relies on when stepping by 2.
        for (int i = 0; i < 12; i++) {
            cardTable.addElement(new SlotNode(i), i);
            cardTable.addElement(new SlotNode(i + 256), 24 - i);
        }
    }

    @Override
    public Action<AlquerqueSettings, ? extends Match<AlquerqueSettings>> createController() {
        return new StateCopy<AlquerqueSettings, Alquerque>(this, new Alquerque(config));
    }

    public static int sideOf(SlotNode slotNode) {
        // Bit 8 and above of the key give the side: keys below 256 are side 0, and keys from 256
        // upward are side 1.
        return slotNode.index >> 8;
    }

    /**
     * Only meaningful for board slots 0–24; for example, slot 13 is column 3, row 2.
     */
    public static int column(int slotIndex) {
        return slotIndex % 5;
    }

    public static int row(int slotIndex) {
        return slotIndex / 5;
    }

    public static boolean isEndSquare(int slotIndex) {
        return slotIndex == endSquares[0] || slotIndex == endSquares[1];
    }

    private static boolean isOnBoard(int col, int row) {
        return col >= 0 && col < 5 && row >= 0 && row < 5;
    }

    @Override
    public PileAccessor onFinish() {
        return new PileAccessor(moveListener, cardTable, cardTable.slotBits) {

            @Override
            public void onChange(int moveIndex) {
                super.onChange(moveIndex);
                // A capture's flag is the jumped slot + 1, and 0 marks a simple step. For example,
                // flag 14 sends the piece on slot 13 to the bin chosen by the mover's mask: mask 1
                // uses endSquares[1], and mask 2 uses endSquares[0].
                int idx = getFlags(moveIndex);
                if (idx != 0) {
                    int newEndSq = endSquares[(Alquerque.this.getActiveMask() - 1) ^ 1];
                    board.relocateElement(board.slots[idx - 1], newEndSq);
                }
            }
        };

    }

    @Override
    public void step(int move) {
        // Zeroed before the board changes, so the next getKey call hashes the new position.
        hash = 0;
        super.step(move);
        rotateMask();

        // The newly active side has lost all 12 pieces, so the turn rotates back and the side that
        // just moved wins.
        if (cardTable.getSlotCount(endSquares[getActiveMask() - 1]) == 12) {
            rotateMask();
            endWithResult(getActiveMask());

        } else if (getHistory().size == 0) {
            rotateMask();
            endWithResult(getActiveMask());

        } else
            setDirty(true);
    }

    @Override
    public void loadState(int[] saveState, boolean restartHistory,
                          boolean preserveState, boolean retainListeners) {
        hash = 0;
        super.loadState(saveState, restartHistory, preserveState, retainListeners);
    }

    @Override
    public int mapIndex(int moveIndex) {
        // Collapses a chain id to the plain indexed move from the first jump's piece to the last
        // jump's landing slot; for example, chain 12→14→4 maps to move 12→4. Ids without steps and
        // all other moves pass through unchanged.
        if (multiJumps.hasValue(moveIndex)) {
            IntArray steps = multiJumps.getSteps(moveIndex);
            if (steps == null)
                return moveIndex;
            return rules.getIndexed(rules.getNode(steps.first()), rules.getTarget(steps.peek()));

        } else
            return moveIndex;
    }

    @Override
    public void update() {
        multiJumps.recycle();

        // Active mask 1 or 2 gives start index 0 or 1; stepping by 2 then visits only that side's
        // 12 pieces.
        int maskIndex = getActiveMask() - 1;
        int nodeIndex = maskIndex;
        bestCaptureCount = 0;

        for (int i = 0; i < 12; i++) {
            SlotNode pieceNode = cardTable.elements.get(nodeIndex);
            int      fromSlot  = cardTable.slotOf(pieceNode.key);
            // Pieces already in a bin are out of play.
            if (!isEndSquare(fromSlot))
                collectJumpChains(pieceNode, fromSlot, 0);
            nodeIndex += 2;
        }

        // Captures are collected first. With compulsory capture, this ordering means clearing the
        // list for a longer chain never discards simple steps, and simple steps are added only
        // when no capture was recorded.
        if (!compulsoryCapture || getHistory().size == 0) {
            nodeIndex = maskIndex;
            for (int i = 0; i < 12; i++) {
                SlotNode pieceNode = cardTable.elements.get(nodeIndex);
                int      fromSlot  = cardTable.slotOf(pieceNode.key);
                if (!isEndSquare(fromSlot)) {
                    int   fromCol     = column(fromSlot);
                    int   fromRow     = row(fromSlot);
                    // Points where column + row is even use Directions.OFFSETS, and the others use
                    // ORTHOGONAL_OFFSETS; for example, slot 7 (column 2, row 1) has an odd sum.
                    int[][] dirTable = ((fromCol + fromRow) & 1) == 0 ? Directions.OFFSETS : Directions.ORTHOGONAL_OFFSETS;
                    for (int d = 0; d < dirTable.length; d++) {
                        int toCol = fromCol + dirTable[d][0];
                        int toRow = fromRow + dirTable[d][1];
                        int toSlot = toRow * 5 + toCol;
                        if (isOnBoard(toCol, toRow) && cardTable.isSlotEmpty(toSlot))
                            record(rules.getIndexed(pieceNode, toSlot, 0));
                    }
                }
                nodeIndex += 2;
            }
        }
    }

    /**
     * Explores jump continuations recursively and records every capture chain;
     * with compulsory capture only the longest chains are kept.
     */
    private void collectJumpChains(SlotNode activeNode, int currentSlot, int capturedMask) {
        // Bit s of capturedMask marks slot s as already jumped in this chain, so no piece is taken
        // twice in one chain; slots 0–24 fit in an int.
        int opponentSide = sideOf(activeNode) ^ 1;
        int fromCol      = column(currentSlot);
        int fromRow      = row(currentSlot);
        int[][] dirTable = ((fromCol + fromRow) & 1) == 0 ? Directions.OFFSETS : Directions.ORTHOGONAL_OFFSETS;

        for (int d = 0; d < dirTable.length; d++) {
            int dCol     = dirTable[d][0];
            int dRow     = dirTable[d][1];
            int midCol   = fromCol + dCol;
            int midRow   = fromRow + dRow;
            if (!isOnBoard(midCol, midRow))
                continue;

            int midSlot      = midRow * 5 + midCol;
            int capturedBit  = 1 << midSlot;
            SlotNode middleNode = cardTable.slots[midSlot];
            if ((capturedMask & capturedBit) != 0 || middleNode == null || sideOf(middleNode) != opponentSide)
                continue;

            int toCol  = midCol + dCol;
            int toRow  = midRow + dRow;
            if (!isOnBoard(toCol, toRow))
                continue;

            int toSlot = toRow * 5 + toCol;
            SlotNode targetNode = cardTable.slots[toSlot];
            // The landing point must be empty or hold the moving piece itself. The board is not
            // changed during this search, so the piece still sits on its starting slot, and a
            // chain may return there.
            if (targetNode != null && targetNode != activeNode)
                continue;

            // The jump is encoded from the current slot's key with flag midSlot + 1; the +1 keeps
            // a capture on slot 0 distinct from flag 0.
            int move = rules.getIndexed(cardTable.encodeKey(currentSlot, 0), toSlot, midSlot + 1);
            capturePath.add(move);
            // Deeper jumps are recorded before this one, and the call pops what it pushes, so
            // capturePath.size afterwards equals this chain's depth.
            collectJumpChains(activeNode, toSlot, capturedMask | capturedBit);

            int chainLength = capturePath.size;
            // Every prefix of every chain is recorded. Under compulsory capture, a strictly longer
            // chain clears the move list and releases older chain ids. Because deeper chains are
            // recorded first, their shorter prefixes then fail this test; for example, a 2-jump
            // chain sets bestCaptureCount to 2 and its 1-jump prefix is skipped.
            if (!compulsoryCapture || chainLength >= bestCaptureCount) {
                if (compulsoryCapture && chainLength > bestCaptureCount) {
                    getHistory().clear();
                    multiJumps.recycle();
                    bestCaptureCount = chainLength;
                }
                if (chainLength == 1) {
                    record(move);
                } else {
                    int baseIndex = multiJumps.getBase();
                    multiJumps.getSteps(baseIndex).addAll(capturePath);
                    record(baseIndex);
                }
            }

            // Undoes this jump before the next direction is tried.
            capturePath.pop();
        }
    }
}
