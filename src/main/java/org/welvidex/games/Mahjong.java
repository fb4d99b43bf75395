/*
 * Deals and plays a tile-matching solitaire of 144 tiles on a table of 4904 slots. Slots 0–4759
 * are board positions encoded as column + row*34 + layer*680, which gives seven layers of 680.
 * Tile i rests in slot 4760+i whenever it is off the board. The constructor reads a layout from a
 * binary JSON resource and places 72 shuffled pairs on slots chosen by MahjongLayout.pickFreeSlot,
 * starting over whenever it gets stuck. update() finds the open tiles with getMatchMask and
 * records a MahjongMatcher move for each pair of open tiles in the same RankCalc tier. The
 * matcher's onChange removes both tiles, and timer slot 0 holds the elapsed milliseconds.
 */
package org.welvidex.games;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.UBJsonReader;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.RankCalc;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.model.VisibilityMask;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.util2.StringUtils;

/**
 * Represents a single game.
 */
public final class Mahjong extends TableGame<Mahjong.MahjongSettings> {


    /**
     * Packs a pair move as tile index and match mask for each of the two tiles, and removes both
     * tiles when the move is applied.
     */
    public final MahjongMatcher matcher;

    /**
     * Scratch lists rebuilt on every update(): openTiles[k] has match mask openTypes[k].
     */
    private final Array<SlotNode> openTiles = new Array<>(144);
    private final IntArray openTypes = new IntArray(144);

    /**
     * Update timer
     */
    private final SlotGroup timer;

    /**
     * Copied from the layout after computeBounds, so maxX and maxY already include the two extra
     * half cells of the last tile.
     */
    private final int minX, maxX, minY, maxY, minZ, maxZ;
    /**
     * Set to the count of pairs placed by the constructor, not of single tiles.
     */
    private final int tileCount;

    /**
     * Builds a twin for the controller. Its tiles start in their removed slots and its position is
     * then taken from the source's saved state, so no layout file is read.
     */
    private Mahjong(Mahjong source) {
        super(source.config, 4904, 1,
            new SlotGroup(new VisibilityMask(source.config.game.getEntry(source.config))));
        timer = getModule(SlotGroup.class);

        matcher = new MahjongMatcher();
        minX = source.minX;
        maxX = source.maxX;
        minY = source.minY;
        maxY = source.maxY;
        minZ = source.minZ;
        maxZ = source.maxZ;
        tileCount = source.tileCount;
        for(int i = 0; i < 144; i++)
            cardTable.addElement(new SlotNode(i), 4760 + i);
        loadState(source.saveState((int[]) null), false, true, true);
    }

    /**
     * Creates a game
     */
    public Mahjong(GameSetup<MahjongSettings> config) {
        super(config, 4904, 1,
            new SlotGroup(new VisibilityMask(config.game.getEntry(config))));
        timer = getModule(SlotGroup.class);

        //create all tiles
        for(int i = 0; i < 144; i++) {
            cardTable.addElement(new SlotNode(i), 4760 + i);
        }
        matcher = new MahjongMatcher();

        //init layout
        MahjongLayout layout =
            config.game.getLayout(config.options.getInteger("layout"));
        layout.computeBounds();
        minX = layout.minX;
        maxX = layout.maxX;
        minY = layout.minY;
        maxY = layout.maxY;
        minZ = layout.minZ;
        maxZ = layout.maxZ;

        //Shuffle pairs
        IntArray pairs = new IntArray(72);
        // Even values of i add i>>1, so each pair number 0..71 appears once. Pair p is made of
        // tiles 2p and 2p+1.
        for(int i = 0; i < 144; i++) {
            if((i & 1) != 0)
                continue;
            pairs.add(i >> 1);
        }
        pairs.shuffle();

        //Now place the pairs onto the free slots, starting over when stuck
        layout.resetAndShuffle();
        // Each inner pass places one pair on two slots picked in turn. If either pick fails, every
        // slot returns to the pool, every tile goes back to slot 4760+i and the labelled loop
        // restarts at index 0 with the same pair order.
        nextLayout:
        while(true) {
            int index = 0;
            while(layout.remaining.size > 0) {
                MahjongSlot fs1 = layout.pickFreeSlot(null);
                MahjongSlot fs2 = fs1 == null ? null : layout.pickFreeSlot(fs1);
                if(fs1 == null || fs2 == null) {
                    layout.resetAndShuffle();
                    for(int i = 0; i < 144; i++)
                        cardTable
                            .relocateElement(cardTable.getElement(i), 4760 + i);
                    continue nextLayout;
                }
                fs1.tileIndex = pairs.get(index) * 2;
                // For example, column 5, row 3, layer 1 gives slot 5 + 102 + 680 = 787.
                cardTable.relocateElement(cardTable.slots[4760 + fs1.tileIndex],
                    fs1.column + fs1.row * 34 + fs1.layer * 34 * 20);
                fs2.tileIndex = pairs.get(index) * 2 + 1;
                cardTable.relocateElement(cardTable.slots[4760 + fs2.tileIndex],
                    fs2.column + fs2.row * 34 + fs2.layer * 34 * 20);
                index++;
            }
            // Reached only once the remaining pool is empty, so every layout slot holds a tile.
            tileCount = index;
            break;
        }
    }

    @Override
    public final Action<MahjongSettings, ? extends Match<MahjongSettings>> createController() {
        return new StateCopy<>(this, new Mahjong(this));
    }

    @Override
    public final void advance(float dt) {
        super.advance(dt);
        // Once the match is finished the timer stops, keeping the final time in milliseconds.
        if(!isFinished())
            timer.setSlot(0, (int) (time * 1000f), false);
    }

    @Override
    public final void step(int valueIndex) {
        super.step(valueIndex);
        // An empty history ends the match. The final timer add is flagged only when the board is
        // clear, and countTiles() == 0 gives result 1, otherwise 0.
        if(getHistory().size != 0) {
            notifyStart();
        } else {
            timer.addToSlot(0, 0, countTiles() == 0);
            endWithResult(countTiles() != 0 ? 0 : 1);
        }
    }

    @Override
    public final void update() {
        // A mask of 3 means the tile is removed, covered from above or blocked on both sides, so
        // it can't be taken. Masks 0, 1 and 2 are open.
        openTiles.clear();
        openTypes.clear();
        for(int i = 0; i < 144; i++) {
            SlotNode tile = cardTable.getElement(i);
            int pairedWith = getMatchMask(tile);
            if(pairedWith == 3) {
                continue;
            }
            openTiles.add(tile);
            openTypes.add(pairedWith);
        }

        int tiles = openTiles.size;
        // Starting j at i+1 records each unordered pair once. Two tiles match when RankCalc.tierOf
        // gives the same tier for their indices.
        for(int i = 0; i < tiles; i++) {
            int tileRank = RankCalc.tierOf(openTiles.get(i).index);
            for(int j = i + 1; j < tiles; j++) {
                if(tileRank == RankCalc.tierOf(openTiles.get(j).index))
                    record(matcher
                        .getIndexed(openTiles.get(i).index, openTypes.get(i), openTiles.get(j).index,
                            openTypes.get(j)));
            }
        }
    }

    /**
     * @return 1 if a tile lies to the left on the same layer, 2 if to the right, 3 if both,
     * if the tile is covered from above or if it is removed
     */
    public final int getMatchMask(SlotNode tile) {
        // A tile counts as a left or right neighbour if it lies on the same layer exactly two half
        // cells to the side and within one half-cell row. For example, a tile at (10,4,0) gets bit
        // 1 from a tile at (8,5,0). Any tile one layer up within one half cell in both directions
        // returns 3 at once.
        int x = getTileX(tile);
        int y = getTileY(tile);
        int z = getTileZ(tile);
        if(x == -1)
            return 3;
        int result = 0;
        for(int i = 0; i < 144; i++) {
            SlotNode other = cardTable.getElement(i);
            int tx = getTileX(other);
            int ty = getTileY(other);
            int tz = getTileZ(other);
            if(tx == -1)
                continue; //Removed tile
            if(tz == z && x - 2 == tx && y - 1 <= ty && ty <= y + 1) {
                result |= 1; //Left match
                if(result == 3)
                    break;
            } else if(tz == z && tx == x + 2 && y - 1 <= ty && ty <= y + 1) {
                result |= 2; //Right match
                if(result == 3)
                    break;
            } else if(tz == z + 1 && x - 1 <= tx && tx <= x + 1 && y - 1 <= ty && ty <= y + 1)
                return result | 3; //Covered from above
        }
        return result;
    }

    /**
     * @return The column for the tile column or -1 if the tile is removed
     */
    public final int getTileX(SlotNode tile) {
        int location = cardTable.slotOf(tile.key);
        // Any slot at or above 4760 marks a removed tile. For board slot 787, x is 787 % 34 = 5.
        return isTileIndex(location) ? -1 : location % 34;
    }

    /**
     * @return The row for the tile or -1 if the tile is removed
     */
    public final int getTileY(SlotNode tile) {
        int location = cardTable.slotOf(tile.key);
        // For slot 787, (787 / 34) % 20 = 23 % 20 = 3.
        return isTileIndex(location) ? -1 : (location / 34) % 20;
    }

    /**
     * @return The layer for the tile or -1 if the tile is removed
     */
    public final int getTileZ(SlotNode tile) {
        int location = cardTable.slotOf(tile.key);
        // For slot 787, 787 / 680 = 1.
        return isTileIndex(location) ? -1 : (location / (20 * 34));
    }

    /**
     * An empty removed slot 4760+i means tile i is still on the board, so this counts the tiles
     * left in play.
     */
    public final int countTiles() {
        int tiles = 0;
        for(int i = 0; i < 144; i++) {
            if(cardTable.isSlotEmpty(4760 + i))
                tiles++;
        }
        return tiles;
    }

    public final int getMinX() {
        return minX;
    }

    public final int getMinY() {
        return minY;
    }

    public final int getMaxX() {
        return maxX;
    }

    public final int getMaxY() {
        return maxY;
    }

    @Override
    public final int findSlotWithRank(int slot) {
        //find it in the movement list
        int index = -1;
        // Looks up the node in the slot where the given key lies, then scans the history in order
        // and returns the first matcher move whose first or third field is that node's index. It
        // returns -1 when the slot is empty or no move matches.
        SlotNode node = cardTable.slots[cardTable.slotOf(slot)];
        if(node == null)
            return index;
        index = node.index;

        IntArray h = getHistory();
        for(int i = 0, s = h.size; i < s; i++) {
            int mid = h.get(i);
            if(!matcher.hasValue(mid))
                continue;
            if(matcher.getFirstSlot(mid) == index || matcher.getThirdSlot(mid) == index)
                return mid;
        }
        return -1;
    }

    public static boolean isTileIndex(int slot) {
        return slot >= 4760;
    }

    /**
     * The fields are 8, 2, 8 and 2 bits wide: tile A's index (0..143 fits in 8 bits), A's mask,
     * tile B's index and B's mask, matching the arguments that update() passes to getIndexed.
     */
    public final class MahjongMatcher extends BitFieldView {

        public MahjongMatcher() {
            super(Mahjong.this.moveListener, 8, 2, 8, 2);
        }

        @Override
        public final int getIndexed(int indexA, int rootA, int indexB, int rootB) {
            return super.getIndexed(indexA, rootA, indexB, rootB);
        }

        public final int getFirstSlot(int tileState) {
            return extractBits(tileState, 0);
        }

        public final int getSecondSlot(int tileState) {
            return extractBits(tileState, 1);
        }

        public final int getThirdSlot(int tileState) {
            return extractBits(tileState, 2);
        }

        public final int getFourthSlot(int tileState) {
            return extractBits(tileState, 3);
        }

        @Override
        public final void onChange(int stateIndex) {
            // Fields 0 and 2 are tile indices. Each one serves as the element index and as the
            // offset from 4760, in the same way the constructors add tile i to slot 4760+i.
            int nlow = extractBits(stateIndex, 0);
            int nhigh = extractBits(stateIndex, 2);
            cardTable
                .relocateElement(cardTable.getElement(nlow), 4760 + nlow);
            cardTable
                .relocateElement(cardTable.getElement(nhigh), 4760 + nhigh);
        }
    }

    /**
     * Adds one leaderboard per layout in file order, ranking the lowest time from 1 to 3600000 ms.
     * The "layout" option is an index into that same order.
     */
    public static final class MahjongSettings extends Preset<MahjongSettings> {

        private MahjongLayout cachedLayout;

        public MahjongSettings(PlayerRegistry registry) {
            super(registry, "mahjong", 20, 0, 5, 7, 15,
                0, new int[] { 1 });

            //layout options
            Array<MahjongLayout> layouts = parseLayouts("org/welvidex/bgl/res/mahjong.layouts");
            int[] ints = new int[layouts.size];
            for(int i = 0, n = layouts.size; i < n; i++) {
                // The key is built like the one in findEntry: the id is lowercased and spaces
                // become dots, so the two must stay in step.
                String lname = "lb.mahjong." + layouts.get(i).id.toLowerCase().replaceAll(" ", ".");
                addTile(new Leaderboard(lname, "icon-mahjong", Leaderboard.ScoreFormat.lowestTimeInRange(1, 3600000)));
                ints[i] = i;
            }
            addSet("layout", ints);
        }

        public final Leaderboard getEntry(GameSetup<MahjongSettings> cfg) {
            final MahjongLayout forcedLayout = getLayout(cfg.options.getInteger("layout"));
            // Falls back to the first layout's leaderboard when getLayout returns null, and
            // returns null if no leaderboard matches the id.
            return findEntry((forcedLayout == null ? getLayout(0) : forcedLayout).id);
        }

        /**
         * Parses the whole resource on every call and returns null when the index is past the last
         * layout. Unlike parseLayouts it doesn't compute bounds; the constructor does that.
         */
        private static MahjongLayout readLayout(String filename, int index) {
            MahjongLayout l = new MahjongLayout();

            FileHandle lfile = new com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver().resolve(filename);
            UBJsonReader reader = new UBJsonReader();
            reader.oldFormat = false;

            JsonValue root = reader.parse(lfile);
            if(index >= root.size)
                return null;
            JsonValue layout = root.get(index);
            l.id = layout.getString("id");
            l.level = layout.getFloat("level", -1);
            for(JsonValue p = layout.get("slots").child; p != null; p = p.next) {
                int c = p.asInt();
                // Each int packs two slots. Bits 0–5 hold the column, 6–10 the row and 11–15 the
                // layer, then bits 16–21, 22–26 and 27–31 hold the second slot. For example, 5 |
                // 3<<6 | 1<<11 decodes to column 5, row 3, layer 1.
                l.slots.add(new MahjongSlot((c >> 0) & 0x3F, (c >> 6) & 0x1F, (c >> 11) & 0x1F));
                l.slots.add(new MahjongSlot((c >> 16) & 0x3F, (c >> 22) & 0x1F, (c >> 27) & 0x1F));
            }
            return l;
        }

        /**
         * Reads every layout in file order and computes each one's bounds before adding it.
         */
        private static Array<MahjongLayout> parseLayouts(String filename) {
            FileHandle lfile = new com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver().resolve(filename);
            UBJsonReader reader = new UBJsonReader();
            reader.oldFormat = false;

            JsonValue root = reader.parse(lfile);
            Array<MahjongLayout> ll = new Array<>(root.size);
            MahjongLayout l;
            for(JsonValue layout = root.child; layout != null; layout = layout.next) {
                l = new MahjongLayout();
                l.id = layout.getString("id");
                l.level = layout.getFloat("level", -1);
                for(JsonValue p = layout.get("slots").child; p != null; p = p.next) {
                    int c = p.asInt();

                    l.slots.add(new MahjongSlot((c >> 0) & 0x3F, (c >> 6) & 0x1F, (c >> 11) & 0x1F));
                    l.slots.add(
                        new MahjongSlot((c >> 16) & 0x3F, (c >> 22) & 0x1F, (c >> 27) & 0x1F));
                }
                l.computeBounds();
                ll.add(l);
            }

            return ll;
        }

        public final Leaderboard findEntry(String origId) {
            // Linear search over the registered tiles by key, returning null when nothing matches.
            String key = "lb.mahjong." + origId.toLowerCase().replaceAll(" ", ".");
            for(int i = 0, c = tiles.size; i < c; i++)
                if(tiles.get(i).key.equals(key))
                    return tiles.get(i);
            return null;
        }

        public final MahjongLayout getLayout(int midx) {
            if(cachedLayout != null)
                return cachedLayout;
            return readLayout("org/welvidex/bgl/res/mahjong.layouts", midx);
        }

        public static Array<MahjongLayout> loadLayouts() {
            return parseLayouts("org/welvidex/bgl/res/mahjong.layouts");
        }

    }

    /**
     * remaining is an unordered Array, so removeIndex may move its last element into the freed
     * index. This doesn't matter because the pool is shuffled anyway.
     */
    public static final class MahjongLayout {

        public int minX, maxX, minY, maxY, minZ, maxZ;
        public String id;
        public float level;
        public Array<MahjongSlot> slots = new Array<>();
        Array<MahjongSlot> remaining = new Array<>(false, 16);

        /**
         * Maps level onto six bands, for example 0.7 gives 2. A missing level reads as -1 and
         * gives 0.
         */
        public final int getDifficulty() {
            if(level < 0.2f)
                return 0;
            if(level < 0.6f)
                return 1;
            if(level < 0.9f)
                return 2;
            if(level < 0.95f)
                return 3;
            if(level < 0.975f)
                return 4;
            return 5;
        }

        /**
         * Columns 0..30 give maxX 32 because of the two-half-cell extension. Layers are not
         * extended, so maxZ is the top layer itself.
         */
        public final void computeBounds() {
            minX = minY = minZ = Integer.MAX_VALUE;
            maxX = maxY = maxZ = -Integer.MAX_VALUE;
            for(int i = 0; i < slots.size; i++) {
                final MahjongSlot s = slots.get(i);
                if(s.column < minX)
                    minX = s.column;
                if(s.row < minY)
                    minY = s.row;
                if(s.layer < minZ)
                    minZ = s.layer;
                if(s.column > maxX)
                    maxX = s.column;
                if(s.row > maxY)
                    maxY = s.row;
                if(s.layer > maxZ)
                    maxZ = s.layer;
            }
            maxX++;
            maxX++; //Every tile spans two half cells
            maxY++;
            maxY++;
        }

        /**
         * All slots, placed and unplaced, go back into remaining in shuffled order and are marked
         * unassigned. slots is emptied so that it then holds only placed slots, which isBlocked
         * and pickFreeSlot rely on.
         */
        final void resetAndShuffle() {
            for(int i = 0, n = slots.size; i < n; i++)
                slots.get(i).tileIndex = -1;
            remaining.addAll(slots);
            remaining.shuffle();
            slots.clear();
        }

        /**
         * Scans the pool in shuffled order for a slot with no unplaced slot directly beneath it
         * that isn't already boxed in on both sides. It then adds the slot to slots on trial and
         * keeps it only if it doesn't overlap the pair partner and no other pooled slot overlaps
         * it. On success the slot leaves the pool and stays in slots; if no slot qualifies, null
         * is returned.
         */
        final MahjongSlot pickFreeSlot(MahjongSlot friend) {
            for(int i = 0, n = remaining.size; i < n; i++) {
                final MahjongSlot s = remaining.get(i);
                boolean free = true;
                if(s.layer != 0)
                    for(int j = 0; j < remaining.size; j++) {
                        final MahjongSlot t = remaining.get(j);
                        if(t.layer == s.layer - 1 && s.column - 1 <= t.column &&
                            t.column <= s.column + 1 && s.row - 1 <= t.row && t.row <= s.row + 1) {
                            free = false;
                            break;
                        }
                    }
                if(!free)
                    continue;
                if(isBlocked(s))
                    continue;
                slots.add(s); //Temp
                free = false;
                if(friend == null || !overlaps(s, friend)) {
                    free = true;
                    for(int j = 0; j < n; j++) {
                        if(j != i && overlaps(s, remaining.get(j))) {
                            free = false;
                            break;
                        }
                    }
                }
                if(!free) {
                    slots.pop(); //Remove temp
                    continue;
                }
                remaining.removeIndex(i);
                return s;
            }
            return null;
        }

        /**
         * s counts as overlapping t when it is within one row and either lies directly under t
         * (one layer down, within one column), or lies on t's layer and is now blocked on both
         * sides by placed slots.
         */
        private boolean overlaps(MahjongSlot t, MahjongSlot s) {
            if(s.row <= t.row - 2 || s.row >= t.row + 2)
                return false;
            if(s.layer == t.layer - 1)
                return s.column >= t.column - 1 && s.column <= t.column + 1;
            if(s.layer == t.layer) {
                return isBlocked(s);
            }
            return false;
        }

        /**
         * Only placed slots on the same layer within one row count. A slot in the same column
         * counts as right. Placed slots at columns 4 and 8 block a slot at column 6.
         */
        private boolean isBlocked(MahjongSlot s) {
            //Check coverage on the same layer (<col,>col)
            int sides = 0;
            for(int i = 0; i < slots.size; i++) {
                MahjongSlot t = slots.get(i);
                if(t.layer != s.layer || t.row < s.row - 1 || t.row > s.row + 1)
                    continue;
                if(t.column < s.column) {
                    if(sides == 2)
                        return true;
                    sides = 1; //Fill left
                } else {
                    if(sides == 1)
                        return true;
                    sides = 2; //Fill right
                }
            }
            return false;
        }
    }

    public static final class MahjongSlot {

        public MahjongSlot(int column, int row, int layer) {
            super();
            this.column = column;
            this.row = row;
            this.layer = layer;
            // A negative tileIndex means no tile is placed. resetAndShuffle sets it to -1, and the
            // constructor sets 2p or 2p+1 once a tile is placed.
            this.tileIndex = -1 - layer;
        }

        @Override
        public final String toString() {
            return StringUtils.format("%s [%d, %d, %d => %d]", this.getClass().getName(), this.column, this.row,
                this.layer, this.tileIndex);
        }

        public int column; //half cell (34x20 grid)
        public int row; //half cell
        public int layer;
        /**
         * Index of the placed tile, or negative if none
         */
        int tileIndex;

    }
}
