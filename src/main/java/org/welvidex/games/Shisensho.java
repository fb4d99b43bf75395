/*
 * Runs a Shisen-Sho style tile-matching board of 16 by 9 cells, plus two extra slots: PILE_TILES
 * holds tiles that are not on the board (undealt or matched away), and PILE_REMOVED parks tiles
 * during the deal. The constructor deals by placing a tile and a same-tier partner on cells where
 * a pair code links them. It then takes pairs out again, and finally moves every parked tile back
 * to a board slot. update() records one PairTable code for each route joining two same-tier tiles.
 * PairTable.onChange removes a chosen pair from the board, and step() ends the game when no code
 * is left.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.RankCalc;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.util2.StringUtils;

import java.util.Random;

@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public final class Shisensho extends TableGame<Shisensho.ShisenshoDef> {

    // Board cells are numbered row * COLUMNS + col, so slot 0 is column 0, row 0 and slot 143 is
    // column 15, row 8.
    public static final int COLUMNS = 16;
    public static final int ROWS = 9;

    private static final int TILE_COUNT = COLUMNS * ROWS;

    // These are the two slots after the 144 board cells; the TILE_COUNT + 2 slot count given to
    // the super constructor makes room for exactly these.
    private static final int PILE_TILES = 144;
    private static final int PILE_REMOVED = 145;

    // This is the index of the single score slot created by new SlotGroup(1, ...), which advance
    // fills with elapsed milliseconds.
    private static final int SLOT_TIMER = 0;

    private final SlotGroup slotGroup = getModule(SlotGroup.class);

    public final PairTable pairs = new PairTable();


    public Shisensho(GameSetup<ShisenshoDef> gameConfig) {
        // Each of the 144 tiles begins on PILE_TILES, and RankCalc.tierOf on a node's index
        // decides which tiles can pair.
        super(gameConfig, TILE_COUNT + 2, PILE_TILES, new SlotGroup(1, gameConfig.game.leaderboard));

        final int startTiles = TILE_COUNT;

        //All cards on PILE_TILES slot
        for (int i = 0; i < TILE_COUNT; i++)
            cardTable.addElement(new SlotNode(i), PILE_TILES);

        //Deal
        Random RND = new RandomXS128();
        // The same "deal" value gives the same shuffle sequence; 53425 is used when the option is
        // absent.
        RND.setSeed(config.options.getInteger("deal", 53425));
        // These are placeholder nodes, one per board cell, that occupy undealt cells while pairs
        // are taken out; their indices start at PILE_REMOVED and step by 4.
        Array<SlotNode> aux = new Array<>();
        for (int i = 0; i < startTiles; i++)
            aux.add(new SlotNode(PILE_REMOVED + i * 4));

        // This lists the board cells not yet given a tile, in shuffled order; pop() takes from the
        // end.
        IntArray tilesToDeal = new IntArray();
        for (int i = 0; i < TILE_COUNT; i++)
            tilesToDeal.add(i);
        shuffle(tilesToDeal, RND);

        // Each pass of smain starts with a retry count of 0. It is restarted by continue after a
        // pair was placed and taken out, or after a full reset, and left by break once PILE_TILES
        // is empty.
        smain:
        while (true) {
            int placeRetryCount = 0;
            while (!cardTable.isSlotEmpty(PILE_TILES)) {
                // The node at slots[PILE_TILES] is the tile to place, and bot walks back through
                // prev to the nearest tile of the same tier to be its partner.
                SlotMap.SlotNode top = cardTable.slots[PILE_TILES];
                SlotMap.SlotNode bot = top.prev;
                int topConnections = RankCalc.tierOf(top.index);
                while (bot != null) {
                    if (RankCalc.tierOf(bot.index) == topConnections)
                        break;
                    bot = bot.prev;
                }

                // The top tile goes to the cell at the end of the shuffled list.
                int tileGroupCodeTop = tilesToDeal.pop();
                cardTable.relocateElement(top, tileGroupCodeTop);

                boolean noInitialMoveFoundForTop = true;
                //Search for a tile matching the top one
                for (int k = tilesToDeal.size - 1; noInitialMoveFoundForTop && k >= 0; k--) {
                    int tileGroupCodeBot = tilesToDeal.get(k);
                    cardTable.relocateElement(bot, tileGroupCodeBot);
                    setDirty(false);
                    IntArray posibileSteps = getHistory();
                    for (int i = 0, ni = posibileSteps.size; noInitialMoveFoundForTop && i < ni; i++) {
                        int action = posibileSteps.get(i);
                        int tile1 = pairs.firstTile(action), tile2 = pairs.secondTile(action);

                        if (tile1 == tileGroupCodeTop && tile2 == tileGroupCodeBot ||
                                tile1 == tileGroupCodeBot && tile2 == tileGroupCodeTop) {
                            tilesToDeal.removeIndex(k);
                            noInitialMoveFoundForTop = false;
                        }
                    }
                }

                //No move found for the top tile
                if (noInitialMoveFoundForTop) {
                    //Out of retries: put every tile back and reshuffle
                    if (placeRetryCount == tilesToDeal.size) {
                        // placeRetryCount counts how often top was put back in this pass. Once it
                        // equals the number of cells still to deal, every tile returns to
                        // PILE_TILES, all 144 cells go back into the list, and both the list and
                        // the pile are reshuffled.
                        tilesToDeal.clear();
                        for (int i = 0; i < startTiles; i++) {
                            tilesToDeal.add(i);
                            cardTable.relocateElement(cardTable.getElement(i), PILE_TILES);
                        }
                        shuffle(tilesToDeal, RND);
                        cardTable.shuffleSlot(PILE_TILES, RND);
                        continue smain;
                    }
                    else {
                        //Return the top tile to the deal list and retry
                        placeRetryCount++;
                        // Inserting top's cell at the front keeps pop() from handing it out again
                        // at once; both tiles go back to the pile for another try.
                        tilesToDeal.insert(0, tileGroupCodeTop);
                        cardTable.relocateElement(top, PILE_TILES);
                        cardTable.relocateElement(bot, PILE_TILES);
                    }
                } else {//Fill the remaining free slots with placeholders
                    // Every cell still in tilesToDeal gets a placeholder, so isVerticalClear and
                    // isHorizontalClear see those cells as occupied rather than as open passage.
                    for (int i = tilesToDeal.size - 1; i >= 0; i--)
                        cardTable.addElement(aux.get(i), tilesToDeal.get(i));

                    //Take out every playable pair
                    while (true) {
                        // Each round refreshes the pair list and stops when it is empty; otherwise
                        // it takes out one pair, picked at random with RND.
                        setDirty(false);

                        if (!hasPending())
                            break;

                        int action = getHistory().get(RND.nextInt(getHistory().size));

                        int code = pairs.firstTile(action);
                        SlotNode tile = cardTable.slots[code];
                        // Before each tile moves to PILE_REMOVED, its sub index is set to the
                        // board cell it leaves; the second tile reads that cell through slotOf.
                        cardTable.setNodeSubIndex(tile, code);
                        cardTable.relocateElement(tile, PILE_REMOVED);

                        code = pairs.secondTile(action);
                        tile = cardTable.slots[code];
                        cardTable.setNodeSubIndex(tile, cardTable.slotOf(tile.key));
                        cardTable.relocateElement(tile, PILE_REMOVED);
                    }

                    //Remove the placeholders
                    for (int i = tilesToDeal.size - 1; i >= 0; i--)
                        cardTable.removeElement(aux.get(i));
                    // Placeholders are gone and the outer pass restarts with a fresh retry count;
                    // cells whose tiles were parked stay empty and are not dealt again.
                    continue smain;
                }
            }
            // This is reached once PILE_TILES has no tile left to place.
            break;
        }

        //Put the taken out tiles back on their slots
        while (!cardTable.isSlotEmpty(PILE_REMOVED)) {
            // Each parked tile is moved to the slot given by its value and its sub index is reset
            // to 0, until PILE_REMOVED is empty.
            SlotNode tile = cardTable.slots[PILE_REMOVED];
            cardTable.relocateElement(tile, tile.value);
            cardTable.setNodeSubIndex(tile, 0);
        }

        setDirty(false);
    }

    // This builds the same 144 nodes as the dealing constructor but takes their positions from a
    // saved state array instead of dealing; createController uses it to copy the current game.
    private Shisensho(GameSetup<ShisenshoDef> gameConfig, int[] initialState) {
        super(gameConfig, TILE_COUNT + 2, PILE_TILES, new SlotGroup(1, gameConfig.game.leaderboard));

        for (int i = 0; i < TILE_COUNT; i++)
            cardTable.addElement(new SlotNode(i), PILE_TILES);

        loadState(initialState, false, true, true);
    }

    @Override
    public Action<ShisenshoDef, Shisensho> createController() {
        return new StateCopy<>(this, new Shisensho(config, saveState((int[]) null)));
    }

    // This is a Fisher-Yates shuffle of the first size entries of the backing array: each position
    // i swaps with a random index in 0..i. With size 3 the draws come from 0..2, then 0..1, then
    // 0..0.
    private static void shuffle(IntArray items, Random rnd) {
        int[] data = items.items;

        for (int i = items.size - 1; i >= 0; i--) {
            int idx = rnd.nextInt(i + 1);
            int tmp = data[idx];
            data[idx] = data[i];
            data[i] = tmp;
        }
    }

    // Returns the first pending pair code that includes the slot now holding key, or -1 if there
    // is none; hasValue skips codes that pairs did not build.
    @Override
    public int findSlotWithRank(int key) {
        IntArray steps = getHistory();

        int slot = cardTable.slotOf(key);
        for (int i = 0, ni = steps.size; i < ni; i++) {
            int action = steps.get(i);
            if (pairs.hasValue(action) && (pairs.firstTile(action) == slot || pairs.secondTile(action) == slot))
                return action;
        }
        return -1;
    }

    @Override
    public void update() {
        // Every unordered pair of occupied cells with equal tiers is tested, and each separate
        // route found is recorded as its own move.
        for (int i = 0; i < TILE_COUNT; i++) {
            SlotNode tile1 = cardTable.slots[i];
            if (tile1 == null)
                continue;

            for (int j = i + 1; j < TILE_COUNT; j++) {
                SlotNode tile2 = cardTable.slots[j];
                if (tile2 == null)
                    continue;

                if (RankCalc.tierOf(tile1.index) != RankCalc.tierOf(tile2.index))
                    continue;

                // Cell i sits at column i % 16 and row i / 16, so slot 35 is column 3, row 2.
                int col1 = i % COLUMNS, row1 = i / COLUMNS, col2 = j % COLUMNS, row2 = j / COLUMNS;

                //Vertical Search
                int startRowSearch, stopRowSearch;
                // These are the rows strictly between the two tiles. For tiles in the same or
                // adjacent rows start exceeds stop, and the vertical segment check is skipped.
                if (row1 < row2) {
                    startRowSearch = row1 + 1;
                    stopRowSearch = row2 - 1;
                }
                else {
                    startRowSearch = row2 + 1;
                    stopRowSearch = row1 - 1;
                }

                // Turning columns are tried outward from the midpoint. With col1 = 2 and col2 = 7
                // the start is 4, and k = 0 to 5 gives 4, 4, 3, 5, 2, 6. k / 2 reaches 17, so
                // every column from -1 to 16 is covered, the outer two lying just off the board.
                int startXSteps = (col1 + col2) / 2;
                for (int k = 0; k <= COLUMNS * 2 + 2; k++) {
                    int col = startXSteps + k / 2 * ((k & 1) == 0 ? -1 : 1);
                    if (col >= -1 && col <= (COLUMNS)) {
                        // A route turns at column col. It runs along row1 to col, along col
                        // between the rows, and along row2 to the second tile. Each segment leaves
                        // out the tile cells themselves, and a segment of zero length is not
                        // checked.
                        if (startRowSearch <= stopRowSearch)
                            if (!isVerticalClear(col, startRowSearch, stopRowSearch))
                                continue;

                        if (col < col1)
                            if (!isHorizontalClear(row1, col, col1 - 1))
                                continue;
                        if (col > col1)
                            if (!isHorizontalClear(row1, col1 + 1, col))
                                continue;

                        if (col < col2)
                            if (!isHorizontalClear(row2, col, col2 - 1))
                                continue;
                        if (col > col2)
                            if (!isHorizontalClear(row2, col2 + 1, col))
                                continue;

                        // The turning column goes into the code, so routes through different
                        // columns are different moves.
                        record(pairs.getIndexed(i, j, PairTable.DIR_VERTICAL, col));
                    }
                }

                //Horizontal Search
                int startColSearch, stopColSearch;
                // This is the same search with rows and columns swapped: the route turns at a row,
                // crosses between the two columns along it, and joins each tile along its own
                // column.
                if (col1 < col2) {
                    startColSearch = col1 + 1;
                    stopColSearch = col2 - 1;
                }
                else {
                    startColSearch = col2 + 1;
                    stopColSearch = col1 - 1;
                }

                // k up to 20 gives offsets up to 10, enough to reach rows -1 through 9 from any
                // midpoint.
                int startYSteps = (row1 + row2) / 2;
                for (int k = 0; k <= ROWS * 2 + 2; k++) {
                    int row = startYSteps + k / 2 * ((k & 1) == 0 ? -1 : 1);
                    if (row >= -1 && row <= (ROWS)) {
                        if (startColSearch <= stopColSearch)
                            if (!isHorizontalClear(row, startColSearch, stopColSearch))
                                continue;

                        if (row < row1)
                            if (!isVerticalClear(col1, row, row1 - 1))
                                continue;
                        if (row > row1)
                            if (!isVerticalClear(col1, row1 + 1, row))
                                continue;

                        if (row < row2)
                            if (!isVerticalClear(col2, row, row2 - 1))
                                continue;
                        if (row > row2)
                            if (!isVerticalClear(col2, row2 + 1, row))
                                continue;
                        record(pairs.getIndexed(i, j, PairTable.DIR_HORIZONTAL, row));
                    }
                }
            }
        }

    }

    // Columns off the board count as clear, which lets routes use the strip around the field. Rows
    // outside 0..8 are skipped, and reversed bounds are swapped first.
    private boolean isVerticalClear(int col, int startRow, int stopRow) {
        if (col < 0 || col >= COLUMNS)
            return true;

        if (startRow > stopRow) {
            int aux = startRow;
            startRow = stopRow;
            stopRow = aux;
        }
        for (int row = startRow; row <= stopRow; row++)
            if (row >= 0 && row < ROWS)
                if (!cardTable.isSlotEmpty(row * COLUMNS + col))
                    return false;
        return true;
    }

    // Rows off the board count as clear, columns outside 0..15 are skipped, and reversed bounds
    // are swapped first.
    private boolean isHorizontalClear(int row, int startCol, int stopCol) {
        if (row < 0 || row >= ROWS)
            return true;

        if (startCol > stopCol) {
            int aux = startCol;
            startCol = stopCol;
            stopCol = aux;
        }
        for (int col = startCol; col <= stopCol; col++)
            if (col >= 0 && col < COLUMNS)
                if (!cardTable.isSlotEmpty(row * COLUMNS + col))
                    return false;
        return true;
    }

    @Override
    public void advance(float delta) {
        // While the game runs, the timer slot is overwritten with elapsed seconds truncated to
        // whole milliseconds, so 12.3456 becomes 12345.
        super.advance(delta);
        if (!isFinished())
            slotGroup.setSlot(SLOT_TIMER, (int) (time * 1000), false);
    }

    @Override
    public void step(int actionCode) {
        super.step(actionCode);
        // With no pair left after a move the game ends. A cleared board gives result 1 and passes
        // true to addToSlot; any tile left gives result 0.
        if (getHistory().size == 0) {
            slotGroup.addToSlot(SLOT_TIMER, 0, countRemaining() == 0);
            endWithResult(countRemaining() != 0 ? 0 : 1);
        }
        else
            notifyStart();
    }

    // The column and row come from the node's current slot, so they describe a board cell only
    // while that slot is below 144.
    public int column(SlotNode node) {
        return cardTable.slotOf(node.key) % COLUMNS;
    }

    public int row(SlotNode node) {
        return cardTable.slotOf(node.key) / COLUMNS;
    }

    @Override
    public boolean isPlayable(SlotNode node) {
        int col = column(node), row = row(node);

        //The edge of the field
        if (col == 0 || cardTable.isSlotEmpty(row * COLUMNS + col - 1))
            return true;
        if (row == 0 || cardTable.isSlotEmpty((row - 1) * COLUMNS + col))
            return true;
        if (col == COLUMNS - 1 || cardTable.isSlotEmpty(row * COLUMNS + col + 1))
            return true;
        if (row == ROWS - 1 || cardTable.isSlotEmpty((row + 1) * COLUMNS + col))
            return true;

        //Must have pairs available
        int slot = cardTable.slotOf(node.key);

        IntArray posibileSteps = getHistory();
        for (int i = 0, ni = posibileSteps.size; i < ni; i++) {
            int action = posibileSteps.get(i);
            if (pairs.firstTile(action) == slot || pairs.secondTile(action) == slot)
                return true;
        }
        return false;
    }

    // Only slots 0..143 are counted, so tiles on PILE_TILES or PILE_REMOVED are left out.
    public int countRemaining() {
        int count = 0;
        for (int i = 0; i < TILE_COUNT; i++) {
            if (!cardTable.isSlotEmpty(i))
                count++;
        }
        return count;
    }

    static public boolean isNone(int index) {
        return index == Shisensho.PILE_TILES;
    }


    /**
     * Two Tiles related with a given direction and state
     */
    public final class PairTable extends BitFieldView {

        public static final int BITS_TILE = 8;
        static final int TILE1 = 0;
        static final int TILE2 = 1;
        static final int TILE_DIR = 2;
        static final int TILE_TURNINDEX = 3;

        public static final int DIR_VERTICAL = 1;
        public static final int DIR_HORIZONTAL = 0;

        public PairTable() {
            // Field widths are given in the order TILE1, TILE2, TILE_DIR, TILE_TURNINDEX. 8 bits
            // fit cells 0..143, 1 bit holds the direction, and 5 bits hold stored turn indices,
            // which run from 0 to 17.
            super(moveListener, BITS_TILE, BITS_TILE, 1, 5);
        }

        /**
         * The turn index is stored shifted by one so that -1 can be encoded.
         */
        @Override
        public int getIndexed(int from, int to, int axis, int navigationRef) {
            // Column -1, the strip left of the board, is stored as 0 and column 16 as 17;
            // turnIndex subtracts the 1 again.
            return super.getIndexed(from, to, axis, navigationRef + 1);
        }

        public int firstTile(int value) {
            return extractBits(value, TILE1);
        }

        public int secondTile(int value) {
            return extractBits(value, TILE2);
        }

        public int direction(int value) {
            return extractBits(value, TILE_DIR);
        }

        public int turnIndex(int code) {
            return extractBits(code, TILE_TURNINDEX) - 1;
        }

        @Override
        public void onChange(int value) {
            // Both cells are read from the code and their tiles go to PILE_TILES, which empties
            // those cells for later path checks.
            int tile1 = extractBits(value, TILE1);
            int tile2 = extractBits(value, TILE2);
            //Move both tiles off the board
            cardTable.relocateElement(cardTable.slots[tile1], PILE_TILES);
            cardTable.relocateElement(cardTable.slots[tile2], PILE_TILES);
        }

        @Override
        public String describe(int code) {
            // Each tile is shown as [column,row], with V or H and the turning column or row
            // between them.
            return StringUtils.format("[%d,%d] -> %s at %d -> [%d,%d]",
                    extractBits(code, TILE1) % COLUMNS,
                    extractBits(code, TILE1) / COLUMNS,
                    extractBits(code, TILE_DIR) == DIR_VERTICAL ? "V" : "H",
                    turnIndex(code),
                    extractBits(code, TILE2) % COLUMNS,
                    extractBits(code, TILE2) / COLUMNS);
        }
    }

    static public final class ShisenshoDef extends Preset<ShisenshoDef> {
        final public Leaderboard leaderboard;

        public ShisenshoDef(final PlayerRegistry registry) {
            super(registry, "shisensho", 12, 1, 5, 4, 15, 0, 1);

            // Times are ranked lowest first, matching the millisecond timer written by advance.
            leaderboard = new Leaderboard("lb.shisensho", "icon-shisensho", Leaderboard.ScoreFormat.lowestTime());

            addTile(leaderboard);

            // The random "deal" value between 1 and 1,000,000 is what the constructor uses as its
            // shuffle seed.
            addLimit("deal", MathUtils.random(1, 1_000_000));
        }

    }
}
