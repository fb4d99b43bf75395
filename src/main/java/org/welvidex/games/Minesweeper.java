/*
 * Runs a single-player minesweeper match whose grid is one int per cell: the low four bits hold
 * the count of adjacent mines, or 15 for a mine, and two higher bits mark flags and opened cells.
 * The constructor lays mines and counts from the options. update offers a flag and an explore move
 * for each unopened cell. step may move mines away from the click on the first explore, then
 * passes each ref to the base step. Flagger and Explorer, both built on the shared moves tree,
 * change the cells in their onChange, and advance keeps elapsed milliseconds in the timer slot.
 */
package org.welvidex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.GameModule;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.leaderboard.Leaderboard;

public final class Minesweeper extends Match<Minesweeper.MinesweeperInfo> {

   /**
    * Low four bits: 15 marks a mine, and any other value there is a neighbour count from 0 to 8,
    * so a mine test must check all four bits, not just non-zero.
    */
   private final int BOMB_VALUE = 15; // 1111
   /**
    * Flag and opened bits sit above the count bits, so they can be set or toggled without
    * disturbing the count.
    */
   private final int FLAG_BIT = 16; // 00010000
   private final int OPENED_BIT = 32; // 00100000

   private final int width;
   private final int height;

   /**
    * One value per cell in row-major order, index = row * width + col; for example width 9, row 2,
    * col 3 gives 21.
    */
   public final IntValueArray cells;
   /**
    * Player slot 0 holds elapsed time in milliseconds; its leaderboard is picked in createModules.
    */
   private final SlotGroup timer;

   /**
    * Shared by both move views; step restores it for the ref after every move.
    */
   private final StateTree moves;

   public final Flagger flagAction;
   public final Explorer exploreAction;

   public Minesweeper(GameSetup<MinesweeperInfo> setup) {
      // createModules is static because it has to run inside the super call, before these fields
      // are set; getModule then returns the two modules it built.
      super(setup, createModules(setup));
      width = setup.options.getInteger("width");
      height = setup.options.getInteger("height");

      cells = getModule(IntValueArray.class);
      timer = getModule(SlotGroup.class);

      moves = new StateTree();
      flagAction = new Flagger(moves);
      exploreAction = new Explorer(moves);

      IntArray indices = new IntArray(width * height);
      for (int i = 0, n = width * height; i < n; i++)
         indices.add(i);
      // Mines go on the first n.mines shuffled indices, so no cell gets two mines; the count is
      // capped below width * height so indices.get stays in range and one cell stays free.
      indices.shuffle();

      // With the allowed option ranges, an 8 by 8 grid asking for 99 mines gets 63.
      int nMines = Math.min(setup.options.getInteger("n.mines"), width * height - 1);
      for (int i = 0; i < nMines; i++) {
         int row = indices.get(i) / width;
         int col = indices.get(i) % width;
         cells.setValue(indices.get(i), BOMB_VALUE);

         // Each non-mine neighbour gets one increment per adjacent mine. A cell that later
         // receives a mine is overwritten with 15, and mine neighbours are skipped, so every count
         // stays exact whatever order the mines are placed in.
         for (int j = 0; j < DIRECTIONS.length; j++) {
            int col2 = col + DIRECTIONS[j][0];
            int row2 = row + DIRECTIONS[j][1];

            if (isInBounds(row2, col2)) {
               int idx2 = indexOf(row2, col2);

               if (cells.values[idx2] != BOMB_VALUE)
                  cells.incrementValue(idx2);
            }
         }
      }

   }

   private static GameModule[] createModules(GameSetup<MinesweeperInfo> setup) {

      // Index 0 is the timer SlotGroup and index 1 the cell array; the constructor looks both up
      // by class.
      GameModule[] modules = new GameModule[2];

      int width = setup.options.getInteger("width");
      int height = setup.options.getInteger("height");
      int bombs = setup.options.getInteger("n.mines");

      // Only these exact width, height and mine triples get a dedicated lowest-time leaderboard;
      // any other setup falls back to a highest-score format.
      if (width == 9 && height == 9 && bombs == 10) // beginer
         modules[0] = new SlotGroup(setup.players.size, setup.game.beginnerBoard);
      else if (width == 16 && height == 16 && bombs == 40) // intermediate
         modules[0] = new SlotGroup(setup.players.size, setup.game.intermediateBoard);
      else if (width == 22 && height == 22 && bombs == 99) // expert
         modules[0] = new SlotGroup(setup.players.size, setup.game.expertBoard);
      else
         modules[0] = new SlotGroup(setup.players.size, Leaderboard.ScoreFormat.highestScore());

      modules[1] = new IntValueArray(setup.options.getInteger("width") * setup.options.getInteger("height"));
      return modules;
   }

   @Override
   public final Action<MinesweeperInfo, ? extends Match<MinesweeperInfo>> createController() {
      // The paired match is built from the same config, so its constructor lays its own random
      // mine field.
      return new StateCopy<>(this, new Minesweeper(config));
   }

   public final int getWidth() {
      return width;
   }

   public final int getHeight() {
      return height;
   }

   /**
    * Column is checked against width and row against height. indexOf would silently wrap an
    * out-of-range column onto the next row (width 9, row 0, col 9 gives index 9, which is row 1,
    * col 0), so callers test here first.
    */
   public final boolean isInBounds(int row, int col) {
      return col >= 0 && col < width && row >= 0 && row < height;
   }

   public boolean isFastStart() {
      return config.options.getBoolean("fast.start");
   }

   public int getMineCount() {
      // Has to match the cap in the constructor, because Explorer uses it to know how many safe
      // cells must be opened.
      return Math.min(config.options.getInteger("n.mines"), width * height - 1);
   }

   /**
    * Counts mines inside the 3 by 3 block around the cell and non-mine cells outside it. True
    * means every block mine can go to its own free cell outside the block, so the relocation loop
    * in step always ends. For example, 2 block mines and 69 free outside cells gives true.
    */
   private boolean canClearArea(int row, int col) {
      int free = 0, inBlock = 0;
      for (int i = 0, m = width * height; i < m; i++) {
         boolean near = Math.abs(rowOf(i) - row) <= 1 && Math.abs(columnOf(i) - col) <= 1;
         if ((cells.values[i] & BOMB_VALUE) == BOMB_VALUE) {
            if (near) inBlock++;
         } else if (!near) free++;
      }
      return free >= inBlock;
   }

   /**
    * Only unopened cells count, so a flag on a cell later opened by a flood is not included.
    */
   public int countFlags() {
      int n = 0;
      for (int i = 0, m = width * height; i < m; i++)
         if ((cells.values[i] & OPENED_BIT) == 0 && (cells.values[i] & FLAG_BIT) != 0)
            n++;

      return n;
   }

   public int rowOf(int index) {
      return index / width;
   }

   public int columnOf(int index) {
      return index % width;
   }

   public int indexOf(int row, int col) {
      return row * width + col;
   }

   public boolean isFlagged(int row, int col) {
      int index = indexOf(row, col);
      return (cells.values[index] & FLAG_BIT) != 0;
   }

   public boolean isOpened(int row, int col) {
      int index = indexOf(row, col);
      return (cells.values[index] & OPENED_BIT) != 0;
   }

   public boolean isBomb(int row, int col) {
      int index = indexOf(row, col);
      return (cells.values[index] & BOMB_VALUE) == BOMB_VALUE;
   }

   public int getNeighborCount(int row, int col) {
      int index = indexOf(row, col);
      // Returns 15 for a mine, so the result is a count only on non-mine cells.
      return cells.values[index] & BOMB_VALUE;
   }

   @Override
   public void onStart2() {
      super.onStart2();
      // Calls advance once right after the base start, which also writes timer slot 0.
      advance(10);
   }

   @Override
   public void advance(float e) {
      super.advance(e);
      // Seconds become milliseconds: 12.345 s stores 12345. The slot is not touched once the match
      // is finished, so the final time stays.
      if (!isFinished()) timer.setSlot(0, (int) (time * 1000), false);
   }

   /**
    * The source has to be a mine and the target must not be one, or the neighbour counts go wrong.
    */
   private void moveMine(int row1, int col1, int row2, int col2) {
      int neighbors = 0;
      for (int j = 0; j < DIRECTIONS.length; j++) {
         int col = col1 + DIRECTIONS[j][0];
         int row = row1 + DIRECTIONS[j][1];

         if (isInBounds(row, col)) {
            int idx = indexOf(row, col);

            // Non-mine neighbours of the old spot lose one count; mine neighbours are tallied
            // instead and become the old cell's own count.
            if ((cells.values[idx] & BOMB_VALUE) != BOMB_VALUE)
               cells.decrementValue(idx);
            else
               neighbors++;
         }
      }

      // The old cell is rewritten with just that count. It is cleared before the target's
      // neighbours are incremented, so if the two cells touch, the old cell also counts the new
      // mine.
      cells.setValue(indexOf(row1, col1), neighbors);

      int idx2 = indexOf(row2, col2);
      // The OR sets all four count bits to 15 whatever count was there, and keeps any flag or
      // opened bit.
      cells.setValue(idx2, cells.values[idx2] | BOMB_VALUE);

      for (int j = 0; j < DIRECTIONS.length; j++) {
         int col = col2 + DIRECTIONS[j][0];
         int row = row2 + DIRECTIONS[j][1];

         if (isInBounds(row, col)) {
            int idx = indexOf(row, col);

            if ((cells.values[idx] & BOMB_VALUE) != BOMB_VALUE)
               cells.incrementValue(idx);
         }
      }
   }

   @Override
   public void step(int ref) {
      // Only an explore on a board with no opened cell, that is the first explore, may rearrange
      // mines.
      if (exploreAction.hasValue(ref)) {
         int movedCount = 0;
         for (int i = 0, m = width * height; i < m; i++)
            if ((cells.values[i] & OPENED_BIT) != 0) movedCount++;

         if (movedCount == 0) {
            int row = exploreAction.getRow(ref);
            int col = exploreAction.getColumn(ref);

            if (config.options.getBoolean("fast.start")) {
               int idx = indexOf(row, col);
               // Any non-zero low bits, mine or count, trigger the clean-up when enough free cells
               // lie outside the block: the aim is a zero cell under the click so the first
               // explore opens an area.
               if ((cells.values[idx] & BOMB_VALUE) != 0 && canClearArea(row, col)) {
                  Gdx.app.log("Minesweeper", "Fast start cleaning up the initial area from bomb and neighbours.");
                  // Visits the eight neighbours and then, at i == 8, the clicked cell itself.
                  for (int i = 0; i < 9; i++) {
                     int row2;
                     int col2;

                     if (i < DIRECTIONS.length) {
                        col2 = col + DIRECTIONS[i][0];
                        row2 = row + DIRECTIONS[i][1];
                     } else {
                        row2 = row;
                        col2 = col;
                     }

                     if (isInBounds(row2, col2) && isBomb(row2, col2)) {
                        int newRow2, newCol2;
                        // MathUtils.random(n) includes n, so targets can be anywhere on the grid.
                        // The loop rejects any cell inside the 3 by 3 block or already holding a
                        // mine, and canClearArea guarantees enough such cells remain.
                        do {
                           newRow2 = MathUtils.random(height - 1);
                           newCol2 = MathUtils.random(width - 1);
                        } while ((row - 1 <= newRow2 && newRow2 <= row + 1 && col - 1 <= newCol2 && newCol2 <= col + 1) || isBomb(newRow2, newCol2));

                        moveMine(row2, col2, newRow2, newCol2);
                     }
                  }

                  // With the block emptied, the clicked cell now counts zero, so the explore
                  // floods outward. Returning here skips the single-mine check below.
                  super.step(ref);
                  moves.restore(ref);
                  return;
               }
            }

            // Without fast start, or when the block cannot be cleared, only a mine under the click
            // is moved, to any other non-mine cell, which may be next to the click.
            if (isBomb(row, col)) {
               Gdx.app.log("Minesweeper", "Bomb moved since it was played on first explore move.");
               int newRow, newCol;
               do {
                  newRow = MathUtils.random(height - 1);
                  newCol = MathUtils.random(width - 1);
               } while ((newRow == row && newCol == col) || isBomb(newRow, newCol));

               moveMine(row, col, newRow, newCol);
            }
         }
      }

      super.step(ref);
      moves.restore(ref);
   }

   @Override
   public void update() {
      // Opened cells offer no moves. Each unopened cell, flagged or not, offers both a flag toggle
      // and an explore.
      for (int i = 0, m = width * height; i < m; i++)
         if ((cells.values[i] & OPENED_BIT) == 0) {
            int row3 = rowOf(i);
            int col3 = columnOf(i);
            record(flagAction.getIndexed(row3, col3));
            record(exploreAction.getIndexed(row3, col3));
         }
   }

   //@formatter:off
    public final static int DIRECTIONS[][] = {
	            { -1, -1 },   
	            { -1, 0 },        
	            { -1, 1 },
	            { 0, -1 },
	            { 0, 1 },
	            { 1, -1 },
	            { 1, 0 },
	            { 1, 1 }       
	    };
	//@formatter:on

   public final class Flagger extends BitFieldView {

      public Flagger(StateTree tree) {
         // Two fields, read back by extractBits as row at index 0 and column at index 1.
         super(tree, 6, 6);
      }

      @Override
      public int getIndexed(int row, int col) {
         return super.getIndexed(row, col);
      }

      @Override
      public void onChange(int ref) {
         int row = extractBits(ref, 0);
         int col = extractBits(ref, 1);
         int index = indexOf(row, col);

         // XOR toggles the flag, so applying the same move twice clears it; the count and opened
         // bits are untouched.
         cells.setValue(index, cells.values[index] ^ FLAG_BIT);
         setDirty(true);
      }
   }

   public final class Explorer extends BitFieldView {
      public Explorer(StateTree tree) {
         // Row and column are read from fields 0 and 1; the third field is not read in this class.
         super(tree, 5, 5, 5);
      }

      @Override
      public int getIndexed(int row, int col) {
         return super.getIndexed(row, col);
      }

      public int getRow(int ref) {
         return super.extractBits(ref, 0);
      }

      public int getColumn(int ref) {
         return super.extractBits(ref, 1);
      }

      @Override
      public void onChange(int ref) {
         int row = extractBits(ref, 0);
         int col = extractBits(ref, 1);

         // Opening comes first, so a mine cell is already marked opened when the match ends with
         // result 0.
         floodOpen(row, col);

         if (isBomb(row, col)) {
            endWithResult(0);
            return;
         }

         // Counts safe cells still closed: 9 by 9 with 10 mines starts at 71, and the game is won
         // once 71 cells are open. Floods never open a mine, because they only spread from zero
         // cells, and a directly opened mine ends the game above, so every opened cell counted
         // here is safe.
         int openedCount = width * height - getMineCount();
         for (int i = 0, m = width * height; i < m; i++)
            if ((cells.values[i] & OPENED_BIT) != 0) openedCount--;

         if (openedCount == 0) {
            // Adds nothing to the time but passes true, where advance passes false, before result
            // 1 is reported.
            timer.addToSlot(0, 0, true);
            endWithResult(1);
         } else setDirty(true);
      }

      /**
       * Recursive flood. The opened-bit check stops any cell being visited twice, which keeps
       * neighbouring zero cells from recursing into each other forever; only zero cells spread to
       * their eight neighbours.
       */
      private void floodOpen(int row, int col) {
         int index = indexOf(row, col);
         int value = cells.values[index];

         if ((value & OPENED_BIT) != 0) return;

         cells.setValue(index, value | OPENED_BIT);

         if (getNeighborCount(row, col) == 0) {
            for (int i = 0; i < DIRECTIONS.length; i++) {
               int col2 = col + DIRECTIONS[i][0];
               int row2 = row + DIRECTIONS[i][1];

               if (isInBounds(row2, col2)) floodOpen(row2, col2);
            }
         }
      }
   }

   public static final class MinesweeperInfo extends Preset<MinesweeperInfo> {

      public final Leaderboard beginnerBoard, intermediateBoard, expertBoard;

      public MinesweeperInfo(PlayerRegistry playerProfiles) {
         super(playerProfiles, "minesweeper", 6, 3, 4, 7, 15, 0, 1);

         // Leaderboards for the three fixed setups chosen in createModules, each with a
         // lowest-time format whose range starts at 1000.
         beginnerBoard = new Leaderboard("lb.minesweeper.beginer", "icon-minesweeper", Leaderboard.ScoreFormat.lowestTimeInRange(1000, Integer.MAX_VALUE));
         intermediateBoard = new Leaderboard("lb.minesweeper.intermediate", "icon-minesweeper", Leaderboard.ScoreFormat.lowestTimeInRange(1000, Integer.MAX_VALUE));
         expertBoard = new Leaderboard("lb.minesweeper.expert", "icon-minesweeper", Leaderboard.ScoreFormat.lowestTimeInRange(1000, Integer.MAX_VALUE));

         addTile(beginnerBoard);
         addTile(intermediateBoard);
         addTile(expertBoard);

         // Grid sides range from 8 to 32 and mines from 10 to 99; fast.start is given true.
         addRange("width", 8, 32);
         addRange("height", 8, 32);
         addRange("n.mines", 10, 99);
         addBool("fast.start", true);
      }
   }

}
