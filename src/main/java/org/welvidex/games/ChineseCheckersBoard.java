/*
 * Models a Chinese checkers star on a 17 by 17 grid where slot = row * 17 + column and each cell
 * has six hexagonal neighbours. cellMasks marks the triangle each cell lies in and whose goal it
 * is, playerMasks gives each player one or more triangles, and movesByPlayer lists each player's
 * pieces. update generates the active player's moves: single steps directly, and chains of jumps
 * through the recursive floodFill. The live board stores multi-jump chains as composite moves in
 * transpositionTable, while copies made by copyOf record every jump target as a direct move, and
 * mapIndex maps the former onto the latter. step ends the game when the mover's pieces all sit on
 * goal cells, and evaluate and progressOf score by hex distance to each piece's goal corner.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;

import java.util.Arrays;

import org.welvidex.backgammon.model.CompositeAction;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;

public final class ChineseCheckersBoard extends TableGame<ChineseCheckersBoard.Rules> {

    /**
     * Goal cell (column, row) for pieces of triangle p, looked up by the piece's triangle index.
     */
    public static final int[][] START_CORNERS = {
        {0x04, 0x10}, {0x0C, 0x0C}, {0x10, 0x04}, {0x0C, 0x00}, {0x04, 0x04}, {0x00, 0x0C}
    };

    /**
     * Slot offsets to the six hexagonal neighbours: plus or minus 1 along a row, plus or minus 17
     * along a column, and -16 or +16 changing both; each of them changes hexDistance by exactly 2.
     */
    private final int[] neighborOffsets = new int[]{
        1, -1, 17, -17, -16, 16
    };
    /**
     * path is the chain of cells of the jump being built, starting at the piece's slot; visited
     * holds triples of landing slot, path size on arrival and recorded move.
     */
    private final IntArray path = new IntArray();
    private final IntArray visited = new IntArray();

    public final int variant;
    /**
     * Null on copies made by copyOf, which makes floodFill record direct moves instead of
     * composites.
     */
    public final CompositeAction transpositionTable;
    private final int[] playerMasks;
    private final int[] cellMasks;
    private final Array<SlotMap.SlotNode>[] movesByPlayer;

    /**
     * Copies both mask tables and a fresh node for each piece on the same slot, then rebuilds
     * movesByPlayer from those new nodes.
     */
    private ChineseCheckersBoard(ChineseCheckersBoard board) {
        super(board.config, 17 * 17, 1);
        variant = board.variant;
        transpositionTable = null;
        playerMasks = new int[config.players.size];
        System.arraycopy(board.playerMasks, 0, playerMasks, 0, playerMasks.length);

        cellMasks = new int[17 * 17];
        System.arraycopy(board.cellMasks, 0, cellMasks, 0, cellMasks.length);

        for (int i = 0; i < board.cardTable.elements.size; i++) {
            final SlotMap.SlotNode pieceB = board.cardTable.getElement(i);
            cardTable.addElement(new SlotMap.SlotNode(pieceB.index), board.cardTable.slotOf(pieceB.key));
        }

        // Pieces owned by each player
        movesByPlayer = new Array[config.players.size];
        for (int p = 0; p < config.players.size; p++) {
            movesByPlayer[p] = new Array<>();
            for (int slot = 0, slotCount = cardTable.elements.size; slot < slotCount; slot++) {
                final Slot piece = cardTable.getElement(slot);
                if ((piece.index & playerMasks[p]) != 0) {
                    ((Array) movesByPlayer[p]).add(piece);
                }
            }
        }
    }

    public ChineseCheckersBoard(GameSetup<Rules> config) {
        super(config, 17 * 17, 1);
        transpositionTable = new CompositeAction(moveListener, 1024);

        // The option falls back to 0 with more than three players, and variant 4 with three
        // players also becomes 0.
        int variant = config.options.getInteger("variant", 0);
        this.variant = config.players.size > 3
            ? 0
            : (config.players.size == 3 && variant == 4
            ? 0
            : variant);

        playerMasks = new int[config.players.size];

        // Triangle p is bit p + 1, and a player owns each triangle whose bit is set; with two
        // players on variant 3, one holds triangles 1 and 5 and the other 2 and 4.
        if (config.players.size == 2 && (this.variant == 0 || this.variant == 2)) {
            playerMasks[0] = 1 << 1;
            playerMasks[1] = 1 << 4;
        } else if (config.players.size == 2 && this.variant == 3) {
            playerMasks[0] = (1 << 2) | (1 << 6);
            playerMasks[1] = (1 << 3) | (1 << 5);
        } else if (config.players.size == 2 && this.variant == 4) {
            playerMasks[0] = (1 << 1) | (1 << 2) | (1 << 6);
            playerMasks[1] = (1 << 3) | (1 << 4) | (1 << 5);
        } else if (config.players.size == 3 && (this.variant == 0 || this.variant == 2)) {
            playerMasks[0] = 1 << 1;
            playerMasks[1] = 1 << 3;
            playerMasks[2] = 1 << 5;
        } else if (config.players.size == 3 && this.variant == 3) {
            playerMasks[0] = 0 | (1 << 1) | (1 << 4);
            playerMasks[1] = 0 | (1 << 2) | (1 << 5);
            playerMasks[2] = 0 | (1 << 3) | (1 << 6);
        } else if (config.players.size == 4) {
            playerMasks[0] = 1 << 2;
            playerMasks[1] = 1 << 3;
            playerMasks[2] = 1 << 5;
            playerMasks[3] = 1 << 6;
        } else if (config.players.size == 6) {
            for (int i = 0; i < 6; i++)
                playerMasks[i] = 1 << i + 1;
        }

        int maskAll = 0;
        for (int i : playerMasks)
            maskAll |= i;

        // Low byte: the triangle a cell belongs to (bit 0 for the centre);
        // second byte: the triangle whose pieces have this cell as goal.
        cellMasks = new int[17 * 17];
        Arrays.fill(cellMasks, 0);

        int[][] diff = {
            {4, -8},
            {-5, -4},
            {-5, 1},
            {-5, 5},
            {4, 1},
            {4, -4}
        };

        // Each triangle is filled row by row: tri 4 gives 1 + 2 + 3 + 4 = 10 cells and tri 5, on
        // variant 2, gives 15, with vx and vy shifting triangles 2 and 4 in that case.
        for (int p = 0; p < 6; p++) {
            final int mask = 1 << p + 1;
            final int col0 = (1 << 0) | mask;
            final int tri = this.variant == 2 ? 5 : 4;
            final int vx = tri == 5 ? p == 2 ? 1 : (p == 4 ? 0 : 0) : 0;
            final int vy = tri == 5 ? p == 2 ? -1 : (p == 4 ? -1 : 0) : 0;

            for (int x = 0; x < tri; x++) {
                for (int y = 0; y <= x; y++) {
                    final int i = p % 2 == 0
                        ? 8 + vx + y - x + diff[p][0] + (8 + vy + x + diff[p][1]) * 17
                        : 8 + vx + tri - x + diff[p][0] + (8 + vy + y + (4 - tri) + diff[p][1]) * 17;

                    cellMasks[i] |= mask;
                    // The second byte gets the bit of the opposite triangle, (p + 3) % 6, whose
                    // pieces have this cell as goal; p = 0 sets 2 << 3 << 8, the bit of triangle
                    // 3.
                    cellMasks[i] |= 2 << (p + 3) % 6 << 8;

                    // A piece, tagged with bit 0 plus its triangle bit, is placed only where some
                    // player owns that triangle.
                    if ((maskAll & col0) != 0) {
                        cardTable.addElement(new SlotMap.SlotNode(col0), i);
                    }
                }
            }
        }
        // Centre hexagon flagged with bit 0: rows 4 to 12, 5 cells at row 4 growing to 9 at row 8
        // and back to 5 at row 12, 61 cells in all.
        for (int y = 4; y <= 12; y++) {
            final int x0 = y < 8 ? 12 - y : 4;
            final int x1 = y >= 8 ? 20 - y : 12;
            for (int x = x0; x <= x1; x++) {
                cellMasks[y * 17 + x] |= 1;
            }
        }

        // Pieces owned by each player
        movesByPlayer = new Array[config.players.size];
        for (int p = 0; p < config.players.size; p++) {
            movesByPlayer[p] = new Array<>();
            for (int slot = 0, slotCount = cardTable.elements.size; slot < slotCount; slot++) {
                final Slot piece = cardTable.getElement(slot);
                // Piece indices carry bit 0 as well, but playerMasks never set bit 0, so only the
                // triangle bit decides ownership.
                if ((piece.index & playerMasks[p]) != 0) {
                    ((Array) movesByPlayer[p]).add(piece);
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Action<Rules, ? extends Match<Rules>> createController() {
        return new StateCopy<>(this, new ChineseCheckersBoard(config));
    }

    static ChineseCheckersBoard copyOf(ChineseCheckersBoard board) {
        return new ChineseCheckersBoard(board);
    }

    @Override
    public final void setActiveMask(int pieceColor) {
        super.setActiveMask(pieceColor);
        // Changing the turn sets the dirty flag, as step does after rotating.
        setDirty(true);
    }

    public final int getPlayerMask(int player) {
        return playerMasks[player];
    }

    @Override
    public final void update() {
        if (transpositionTable != null)
            transpositionTable.recycle();

        // The lowest set bit of the active mask gives the player number used to pick that player's
        // pieces.
        int player = Integer.numberOfTrailingZeros(getActiveMask());

        for (Slot rawSlot : movesByPlayer[player]) {
            final SlotMap.SlotNode t = (SlotMap.SlotNode) rawSlot;
            final int pawnMask = t.index;
            // tColor accepts a cell whose low byte has the centre bit or the piece's own triangle,
            // or whose second byte names that triangle as goal; cells of other triangles fail.
            final int tColor = pawnMask | (pawnMask << 8);
            final int s0 = cardTable.slotOf(t.key);

            //Move on
            for (int i = 0; i < 6; i++) {
                final int slot = s0 + neighborOffsets[i];
                // The bounds test only keeps the index inside the array; the cellMasks test
                // decides whether the cell can take this piece.
                if (slot < 0 || slot >= 17 * 17) continue;
                if ((cellMasks[slot] & tColor) != 0 && cardTable.isSlotEmpty(slot)) {
                    stackFaceUp(t, slot);
                }
            }

            //Jump
            visited.clear();
            path.clear();
            path.add(s0);
            floodFill(s0, tColor);
        }
    }

    private void floodFill(int s0, int tColor) {
        // A jump passes an occupied neighbour and lands on the empty cell just beyond it in the
        // same direction; landings already on path are skipped, so a chain cannot loop back on
        // itself.
        for (int i = 0; i < 6; i++) {
            final int isl = s0 + neighborOffsets[i];
            if (isl < 0 || isl >= 17 * 17) continue;
            if (cardTable.isSlotEmpty(isl))
                continue;

            final int slot = isl + neighborOffsets[i];
            if (slot < 0 || slot >= 17 * 17) continue;
            if (path.contains(slot)) continue;
            if (!cardTable.isSlotEmpty(slot)) continue;

            // On a copy, a landing this piece may stop on yields a direct move from the start
            // slot, which is recorded and explored further only if it is not yet listed; any other
            // star cell, low byte set, is only passed through.
            if (transpositionTable == null) {
                if ((cellMasks[slot] & tColor) != 0) {
                    final int move = rules.getIndexed(
                        cardTable.encodeKey(path.first(), 0),
                        slot,
                        false);

                    if (!getHistory().contains(move)) {
                        record(move);
                        path.add(slot);
                        floodFill(slot, tColor);
                        path.pop();
                    }
                } else if ((cellMasks[slot] & 0xFF) != 0) {
                    path.add(slot);
                    floodFill(slot, tColor);
                    path.pop();
                }
                continue;
            }

            // A landing this piece may not stop on starts out as a duplicate, so it can be passed
            // through but is never recorded.
            boolean bDup = (cellMasks[slot] & tColor) == 0;
            if (!bDup) {
                // Example: a slot first reached with path size 3 and now with size 2 has its older
                // move removed from the move list and its triple dropped, and the shorter chain is
                // recorded below; reaching it again with an equal or longer path counts as a
                // duplicate.
                for (int j = 0, jCount = visited.size; j < jCount; j += 3) {
                    final int prevSlot = visited.get(j);
                    if (prevSlot == slot) {
                        final int prevPathSize = visited.get(j + 1);
                        if (prevPathSize > path.size) {
                            getHistory().removeValue(visited.get(j + 2));
                            visited.removeRange(j, j + 2);
                            break;
                        } else {
                            bDup = true;
                            break;
                        }
                    }
                }
            }

            if (!bDup) {
                visited.add(slot);
                visited.add(path.size);
                path.add(slot);

                // A single jump is a plain indexed move; a longer chain gets a new composite id
                // whose steps list each hop, so path [s0, a, b] adds s0 to a, then a to b.
                final int move = path.size == 2
                    ? rules.getIndexed(cardTable.encodeKey(path.first(), 0), slot, false)
                    : transpositionTable.getBase();

                if (path.size > 2) {
                    final IntArray steps = transpositionTable.getSteps(move);

                    for (int j = 0, cj = path.size - 1; j < cj; ) {
                        final int pawn0 = cardTable.encodeKey(path.get(j++), 0);
                        final int slot1 = path.get(j);
                        steps.add(rules.getIndexed(pawn0, slot1, false));
                    }
                }

                record(move);
                // The move completes the triple begun above, so a later shorter path can remove
                // it.
                visited.add(move);
                floodFill(slot, tColor);
                path.pop();
            } else {
                // Duplicate and forbidden landings still extend the chain when the cell is on the
                // star.
                if ((cellMasks[slot] & 0xFF) == 0) continue;
                path.add(slot);
                floodFill(slot, tColor);
                path.pop();
            }
        }
    }

    @Override
    public final int mapIndex(int move) {
        // Moves without steps in transpositionTable come back unchanged; a composite becomes one
        // index from the first step's node to the last step's target, the form a copy records for
        // the same chain.
        if (transpositionTable == null
            || !transpositionTable.hasValue(move)) return move;

        final IntArray steps = transpositionTable.getSteps(move);
        if (steps == null)
            return move;

        return rules.getIndexed(
            rules.getNode(steps.first()),
            rules.getTarget(steps.peek()), false);
    }

    @Override
    public final void step(int move) {
        // The mover is read before super.step, and only that player's pieces are checked for a
        // finish.
        final int activePlayer = Integer.numberOfTrailingZeros(getActiveMask());

        super.step(move);

        final Array<SlotMap.SlotNode> moves = movesByPlayer[activePlayer];
        boolean end = true;
        for (Slot rawSlot : moves) {
            final SlotMap.SlotNode node = (SlotMap.SlotNode) rawSlot;
            // Clearing bit 0 and shifting into the second byte leaves the piece's triangle bit,
            // which matches its goal cells; a single piece outside the goal keeps the game going.
            final int pawnMask = (node.index & ~1) << 8;
            final int slot0 = cardTable.slotOf(node.key);
            if ((cellMasks[slot0] & pawnMask) == 0) {
                end = false;
                break;
            }
        }

        if (end) {
            // The result is the winner's bit, 1 << player.
            endWithResult(1 << activePlayer);
        } else {
            rotateMask();
            setDirty(true);
        }
    }

    public static int pieceIndex(SlotMap.SlotNode node) {
        // Example: index 1 | 1 << 3 shifted right once is 0b100, giving triangle 2.
        return Integer.numberOfTrailingZeros(node.index >>> 1);
    }

    public static int rowOf(int slot) {
        return slot / 17;
    }

    public static int columnOf(int slot) {
        return slot % 17;
    }

    /**
     * Sum of the differences of the axial coordinates of two cells, i.e. twice
     * their hex distance.
     */
    private static int hexDistance(int col1, int row1, int col2, int row2) {
        return Math.abs(row1 - row2) + Math.abs(row1 + col1 - row2 - col2) + Math.abs(col1 - col2);
    }

    /**
     * How much closer to its corner the moved piece gets with this move.
     */
    public final int progressOf(int move) {
        // The piece is read on the source slot, so this must run before the move is applied;
        // because hexDistance is doubled, advancing one cell gives 2.
        final int node = mapIndex(move);
        final int sourceSlot = rules.getPileIndex(node);
        final int targetSlot = rules.getTarget(node);
        final int index = Integer.numberOfTrailingZeros(cardTable.slots[sourceSlot].index >> 1);
        final int goalCol = START_CORNERS[index][0];
        final int goalRow = START_CORNERS[index][1];
        return hexDistance(columnOf(sourceSlot), rowOf(sourceSlot), goalCol, goalRow)
            - hexDistance(columnOf(targetSlot), rowOf(targetSlot), goalCol, goalRow);
    }

    /** Distances of the other pieces to their corners minus those of the player's own pieces. */
    public final int evaluate(int player) {
        // Example: one own piece at doubled distance 6 and one other piece at 10 give -6 + 10 = 4;
        // higher favours player.
        final int mask = playerMasks[player];
        int distances = 0;
        for (int slot = 0, count = cardTable.elements.size; slot < count; slot++) {
            final SlotMap.SlotNode piece = cardTable.getElement(slot);
            final int index = piece.index;
            final int position = cardTable.slotOf(piece.key);
            final int corner = Integer.numberOfTrailingZeros(index >> 1);
            final int goalCol = START_CORNERS[corner][0];
            final int goalRow = START_CORNERS[corner][1];
            final int distance = hexDistance(columnOf(position), rowOf(position), goalCol, goalRow);
            if ((index & mask) != 0) distances -= distance;
            else distances += distance;
        }
        return distances;
    }

    public static final class Rules extends Preset<Rules> {

        /**
         * Search depth and time in milliseconds for AI profiles 0, 1 and 2, indexed by assist.
         */
        private final int[] searchDepths = new int[]{0, 1, 2};
        private final int[] timeLimits = new int[]{700, 1000, 1300};

        public Rules(PlayerRegistry registry) {
            super(registry,
                "chinese.checkers",
                6,
                0,
                5,
                6,
                20,
                0,
                2,3,4,6);

            // Registers the profiles at AI_IDS 1 to 3 and the variant option with choices 0, 2, 3
            // and 4.
            for (int profile = 0; profile < 3; profile++) {
                addSheet(registry.findProfile(PlayerRegistry.AI_IDS[1 + profile]));
            }

            addSet("variant", 0, 2, 3, 4);
        }

        @Override
        public final BitIndexedResource createHelper(int assist, Match<Rules> controller, int player) {
            // Profiles 0 to 2 give DepthLimitedSearch of depth 0, 1 or 2 with 700, 1000 or 1300
            // ms, 100 gives ShuffleAi and 101 AlphaBetaSearch2 with 1300 ms; any other value
            // throws.
            switch (assist) {
                case 0:
                case 1:
                case 2: {
                    return new DepthLimitedSearch((ChineseCheckersBoard) controller, player, searchDepths[assist], timeLimits[assist]);
                }
                case 100: {
                    return new ShuffleAi((ChineseCheckersBoard) controller, player);
                }
                case 101: {
                    return new AlphaBetaSearch2((ChineseCheckersBoard) controller, player, timeLimits[2]);
                }
            }
            throw new GdxRuntimeException("Unsupported Ai Profile #" + assist);
        }
    }
}
