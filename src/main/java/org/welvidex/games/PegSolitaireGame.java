/*
 * Runs single-player peg solitaire on a 9 by 9 grid of slots 0-80, with slot 81 holding every peg
 * that is off the board. The constructor marks the playable cells from the chosen board's row bit
 * masks, moves a peg onto each one and then takes the peg off the starting hole. update records
 * every legal jump. step applies one jump, removes the jumped peg and ends the game when no move
 * is left, counting it as a win only when a single peg remains. The timer slot tracks the elapsed
 * milliseconds.
 */
package org.welvidex.games;

import java.util.Arrays;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.model.VisibilityMask;
import org.welvidex.leaderboard.Leaderboard;

public final class PegSolitaireGame extends TableGame<PegSolitaireGame.PegSolitaireInfo>
{
    //Static resources: one bit mask per row, one board per board type
    private static final int[][] boardShapes = new int[][]{
            {28, 28, 127, 127, 127, 28, 28},
            {28, 62, 127, 127, 127, 62, 28},
            {56, 56, 56, 511, 511, 511, 56, 56, 56},
            {56, 124, 254, 511, 511, 511, 254, 124, 56},
            {56, 56, 56, 255, 255, 255, 56, 56},
    };
    /**
     * These are steps of one column or one row in each direction; a jump covers two of them.
     */
    private final int[][] directions = new int[][]{{+1, 0}, {-1, 0}, {0, +1}, {0, -1}};
    /**
     * For each board type, the slot whose peg is taken off at the start.
     */
    private final int[] holeIndex = new int[]{30, 30, 40, 40, 30};

    //Fields
    private final int[] cellState;
    private final SlotGroup timer;

    public PegSolitaireGame(GameSetup<PegSolitaireInfo> config)
    {
        super(config, 82, 81, new SlotGroup(
                new VisibilityMask(config.game.levels[config.options.getInteger(PegSolitaireInfo.WOOD)])));
        // cellState is -1 for cells outside the board shape and 0 for playable ones, and only the
        // constructor writes it.
        cellState = new int[81];

        //Build board
        for (int si = 0; si < cellState.length; ++si)
            cardTable.addElement(new SlotNode(si), 81);
        int wood = config.options.getInteger(PegSolitaireInfo.WOOD);
        int[] table = boardShapes[wood];
        Arrays.fill(cellState, -1);
        int rows = table.length;
        int cols = 32;
        // cols is the bit width of the widest row mask, 32 minus the smallest leading-zero count.
        // For example, a row whose top set bit is bit 8 gives 9.
        for (int r = 0; r < rows; ++r)
            cols = Math.min(cols, Integer.numberOfLeadingZeros(table[r]));
        cols = 32 - cols;

        //Populate board
        for (int r = 0; r < rows; ++r)
        {
            // Rows are read from the last mask to the first, so the final mask becomes row 0.
            int rowMask = table[rows - r - 1];
            for (int x = 0; x < cols; ++x)
            {
                int index = r * 9 + x;
                // Column x tests bit cols - x - 1, so each mask's highest bit is column 0; with
                // cols 7, x = 0 checks bit 6.
                int mask = (1 << cols - x - 1) & rowMask;
                if (mask != 0)
                {
                    cellState[index] = 0;//Play-able cell
                    this.cardTable.relocateElement(this.cardTable.slots[81], index);
                }
            }
        }
        //Empty the starting hole
        this.cardTable.relocateElement(this.cardTable.slots[holeIndex[wood]], 81);
        timer = this.getModule(SlotGroup.class);
    }

    @Override
    public Action<PegSolitaireInfo, PegSolitaireGame> createController()
    {
        return new StateCopy<>(this, new PegSolitaireGame(config));
    }

    @Override
    public void advance(float dt)
    {
        super.advance(dt);
        if (!isFinished())
        {
            // While the game runs, slot 0 holds the elapsed milliseconds; step writes the final
            // value together with the win flag.
            timer.setSlot(0, (int)(time * 1000f), false);
        }
    }

    /**
     * Checks each of the 81 pegs. A peg that is not in slot 81 can jump in a direction when the
     * next cell is playable and occupied and the cell beyond it is playable and empty. Each such
     * jump is recorded as a move from that peg to slot tx + ty * 9.
     */
    @Override
    public void update()
    {

        //Generate all playable hole-jumps
        for (int index = 0; index < 81; ++index)
        {
            SlotNode e = cardTable.getElement(index);
            int cell = e.key;
            int slot = cardTable.slotOf(cell);
            if (slot != 81)
            {
                int x = columnOf(slot);
                int y = rowOf(slot);
                for (int d = 0; d < directions.length; ++d)
                {
                    int hx = x + directions[d][0], hy = y + directions[d][1], tx = hx + directions[d][0],
                            ty = hy + directions[d][1];
                    if (isPlayable(hx, hy) && isPlayable(tx, ty) && !isFree(hx, hy) && isFree(tx, ty))
                        record(this.rules.getIndexed(e, tx + ty * 9));
                }
            }
        }
    }

    @Override
    public void step(int n)
    {
        super.step(n);
        //Remove the jumped-over peg
        int middle = (rules.getPileIndex(n) + rules.getTarget(n)) / 2;
        // A jump spans two cells in a straight line, so the jumped slot is the average of the
        // start and end slots: 30 to 32 gives 31, and 12 to 30 gives 21.
        SlotNode e = cardTable.slots[middle];
        cardTable.relocateElement(e, 81);

        if (!hasPending())
        {
            // There are 81 pegs in total, so 80 in slot 81 means one peg is left. That is the only
            // winning result (1); any other end scores 0.
            int result = cardTable.getSlotCount(81) == 80 ? 1 : 0;
            timer.setSlot(0, (int)(time * 1000f), result != 0);
            endWithResult(result);
        }
        else
            notifyStart();
    }

    public int getBoardType()
    {
        return config.options.getInteger(PegSolitaireInfo.WOOD);
    }

    //Helper functions
    private boolean isPlayable(int x, int y)
    {
        // The range checks come first, so cellState is never read outside 0-80; a cell off the
        // grid or outside the board shape is unplayable.
        return x >= 0 && x < 9 && y >= 0 && y < 9 && cellState[x + y * 9] == 0;
    }

    private boolean isFree(int x, int y)
    {
        return cardTable.isSlotEmpty(x + y * 9);
    }

    public static int columnOf(int slot)
    {
        // Slots run row by row, nine per row; for example, slot 31 is column 4 in row 3.
        return slot % 9;
    }

    public static int rowOf(int slot)
    {
        return slot / 9;
    }

    public static final class PegSolitaireInfo extends Preset<PegSolitaireInfo>
    {
        public final Leaderboard[] levels;

        public PegSolitaireInfo(PlayerRegistry profileRegistry)
        {
            super(profileRegistry, "peg.solitaire", 10, 0, 5, 7, 5 * 2, 0, 1);
            // One leaderboard per board type; the game constructor picks one through the WOOD
            // option.
            levels = new Leaderboard[5];
            levels[0] = new Leaderboard("lb.pegsolitaire.0", "icon-pegsolitaire", Leaderboard.ScoreFormat.lowestTime());
            levels[1] = new Leaderboard("lb.pegsolitaire.1", "icon-pegsolitaire", Leaderboard.ScoreFormat.lowestTime());
            levels[2] = new Leaderboard("lb.pegsolitaire.2", "icon-pegsolitaire", Leaderboard.ScoreFormat.lowestTime());
            levels[3] = new Leaderboard("lb.pegsolitaire.3", "icon-pegsolitaire", Leaderboard.ScoreFormat.lowestTime());
            levels[4] = new Leaderboard("lb.pegsolitaire.4", "icon-pegsolitaire", Leaderboard.ScoreFormat.lowestTime());
            addTile(levels[0]);
            addTile(levels[1]);
            addTile(levels[2]);
            addTile(levels[3]);
            addTile(levels[4]);
            addSet(WOOD, 0, 1, 2, 3, 4);
        }

        /**
         * The option key whose value, 0-4, selects the board shape, the starting hole and the
         * leaderboard.
         */
        public static final String WOOD = "board.type";
    }
}
