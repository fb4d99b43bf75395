/*
 * Generates and runs a single-player Sudoku match. Without a saved state, the constructor fills a
 * SudokuBoard2 with a random solved grid and removes cells while the solver still finds exactly
 * one solution. It then grades the puzzle with a fixed ladder of solving techniques and gives
 * cells back until the grade fits the chosen level, then copies the givens into the flat cells
 * array and scores them. Player moves are listed in update and applied through two BitFieldView
 * subclasses that share one StateTree, so step can restore earlier states. Hint and candidate
 * queries copy player digits into grid and clear them afterwards, relying on grid holding only
 * givens between calls.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.DancingLinks;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.leaderboard.Leaderboard;

public final class SudokuBoard extends Match<SudokuBoard.SudokuMode> {

	/**
	 * Applies a "set digit" move: the packed move value holds three 4-bit fields, read in onChange
	 * as row, column and digit, with digit 0 meaning clear.
	 */
	public final class ValueSetter extends BitFieldView {
		public ValueSetter(StateTree history){
			super(history, 4, 4, 4);
		}

		@Override public final int getIndexed(int col, int row, int value) { return super.getIndexed(col, row, value); }

		@Override public final void onChange(int val){

			final int row=super.extractBits(val, 0);
			final int col=super.extractBits(val, 1);
			final int v=super.extractBits(val, 2);

			final int i=indexOf(row, col);

			// Only the low five bits are replaced, so the given flag (bit 5) and the candidate
			// marks (bit 6 up) survive the move.
			cells.setValue(i, v | (cells.values[i] & ~31));

			// cmpl stays 1 only if every cell equals grid's solution digit; a single mismatch or
			// empty cell ANDs it to 0.
			int cmpl=1;
			for(int a=0; a<gridSize; a++)
				for(int b=0; b<gridSize; b++)
					cmpl&=getValue(a, b)==grid.getFixed(a, b) ? 1 : 0;
			if(cmpl==1){
				score.lockSlot(0);
				endWithResult(1);
			}else
				setDirty(true);
		}
	}

	/**
	 * Applies a "toggle candidate mark" move, with the same three 4-bit fields as ValueSetter, the
	 * third being the candidate.
	 */
	public final class CandidateRemover extends BitFieldView {
		public CandidateRemover(StateTree history){
			super(history, 4, 4, 4);
		}

		@Override public final int getIndexed(int col, int row, int candidate) { return super.getIndexed(col, row, candidate); }

		@Override public final void onChange(int val){

			final int row=super.extractBits(val, 0);
			final int col=super.extractBits(val, 1);
			final int c=super.extractBits(val, 2);

			final int i=indexOf(row, col);

			// XOR flips bit c+5, so candidate 1 toggles the 64 bit, which getCellState reports as
			// its bit 0.
			cells.setValue(i, (1<<(c+6-1))^cells.values[i]);

			setDirty(true);
		}
	}

	// readonly fields
	public final IntValueArray cells;
	private final SlotGroup score;
	/**
	 * timeSlot and resultSlot index the two entries that follow the cell entries.
	 */
	private final int boxSize, gridSize, timeSlot, resultSlot;

	private final StateTree undoHistory;
	public final CandidateRemover candidateRemover;
	public final ValueSetter valueSetter;
	private SudokuBoard2 grid;

	public SudokuBoard(final GameSetup<SudokuMode> config){
		this(config, null);
	}

	public SudokuBoard(final GameSetup<SudokuMode> config, final int[] state){
		// One entry per cell plus two extra: for size 3 that is 81+2=83 entries, for size 2 it is
		// 16+2=18.
		super(config, new SlotGroup(1, config.options.getInteger("size")==2 ? config.game.board2x2 : config.game.board3x3), new IntValueArray(config.options.getInteger("size")*config.options.getInteger("size") * config.options.getInteger("size")*config.options.getInteger("size")+2));

		cells=getModule(IntValueArray.class);
		score=getModule(SlotGroup.class);

		// obtain settings
		boxSize=config.options.getInteger("size");
		gridSize=boxSize*boxSize;
		timeSlot=cells.values.length-2;
		resultSlot=cells.values.length-1;

		// Both move views record into this one history, which step uses to rewind.
		undoHistory=new StateTree();
		candidateRemover=new CandidateRemover(undoHistory);
		valueSetter=new ValueSetter(undoHistory);

		if(state==null){
			grid=new SudokuBoard2(boxSize);
			int rating=-1;
			int _nb_givens=3;
			int selector=config.options.getInteger("level");

			final IntArray cellOrder=new IntArray(grid.cellCount*grid.cellCount);
			for(int i=0; i<grid.cellCount*grid.cellCount; cellOrder.add(i++));

			// Size 2 ignores the chosen level and always aims for rating 1; other sizes only
			// differ in how many removed cells stop the easing loop.
			switch(grid.size){
				case 2:
					selector = 1;
					_nb_givens=3;
				break;
				case 3:
					_nb_givens=27;
				break;
				default:
					throw new GdxRuntimeException("Unsupported size");
			}

			// Each pass builds a fresh random puzzle; passes repeat until the grade equals the
			// requested level exactly.
			while(rating!=selector){

				// Reset board contents to zero
				for(int y=0; y<grid.cellCount; y++)
					for(int x=0; x<grid.cellCount; x++){
						final Cell2 c=grid.cells[ y ][ x ];
						c.fixedValue=0;
						c.candidates=c.allMask;
						c.value=0;
						c.depth=0;
					}

				// Generate a random solution

				// Seed the first line with a random permutation of the digits
				final IntArray digits=new IntArray(grid.cellCount);
				// Digits 1..cellCount in random order seed one line, so the solver's completion
				// gives a varied full grid.
				for(int i=0; i<grid.cellCount; digits.add(++i));
				digits.shuffle();
				for(int i=0; i<grid.cellCount; i++)
					grid.setValue(0, i, digits.get(i));

				// Solve the board to get the seed solution
				for(SudokuBoard2.Hint l : grid.collectHints().solve())
					grid.cells[ l.row ][ l.col ].setValue(l.value);

				// Remember the solution of every cell
				for(int y=0; y<grid.cellCount; y++)
					for(int x=0; x<grid.cellCount; x++)
						grid.cells[ y ][ x ].value=grid.cells[ y ][ x ].fixedValue;

				// Visit the cells in random order
				cellOrder.shuffle();

				// Remove as many cells as possible whilst retaining a unique solution

				int nb_givens=0;
				// nb_givens counts cells successfully removed, not cells left; a removal is kept
				// only while the puzzle stays uniquely solvable.
				for(int ci=0; ci<cellOrder.size; ci++){
					final int cellIndex=cellOrder.get(ci);
					final int col=cellIndex%grid.cellCount;
					final int row=cellIndex/grid.cellCount;

					final int oi=grid.getValue(col, row);
					grid.setValue(col, row, 0);

					final DancingLinks solver=grid.collectHints();
					// Solver counters are zeroed before each search so solutions reflects only
					// this board.
					solver.recording=0;
					solver.solutions=0;
					solver.search();

					if(solver.solutions!=1)
						// restore if no longer unique
						grid.setValue(col, row, oi);
					else
						nb_givens++;
				}

				// Grades the puzzle, and while it is too hard and enough cells were removed, gives
				// one back and grades again.
				while(true){
					if(grid.size!=2){
						// Reset solving depths
						for(int y=0; y<grid.cellCount; y++)
							for(int x=0; x<grid.cellCount; x++)
								grid.cells[ y ][ x ].depth=0;

						int open=grid.countOpenCells();

						if(open!=0){
							// Rate the puzzle by the hardest technique needed at any step,
							// each step using the simplest technique that yields a single
							float someVal=0f;
							// Each step uses the first technique, from simplest to hardest, that
							// leaves any single, and the puzzle grade is the largest weighted
							// step. More singles lower a step's weight: technique 2 with 1 single
							// gives 3/1=3, with 5 singles 3/(4*0.125+1)=2.
							final float[] pts={ 1f, 2f, 3f, 4f, 5f, 6f };
							final int[] strats=new int[ 6 ];
							while(open>0){
								grid.resetCandidates();

								boolean forced=true;
								for(int i=0; i<5; i++){
									switch(i){
										case 0:
											grid.eliminateCandidates(1);
											break;
										case 1:
											grid.eliminateHiddenSubsets(2);
											break;
										case 2:
											grid.eliminateNakedPairs(3);
											break;
										case 3:
											grid.eliminateLockedCandidates(4);
											break;
										case 4:
											grid.eliminateNakedTriples(5);
											break;
									}

									int singles=grid.countSingles();

									if(singles>0){
										strats[ i ]++;
										someVal=Math.max(someVal, pts[ i ]/(--singles*0.125f+1f));

										grid.applyLastCandidate();
										open--;
										forced=false;
										break;
									}
								}

								// No technique produced a single, so a value is placed directly
								// and the step counts as the hardest, weight 9.
								if(forced){
									strats[ 5 ]++;
									grid.placeForcedValue();
									someVal=Math.max(someVal, 9f);
									open--;
								}
							}

							// Undo all values placed while solving
							for(int i=0; i<grid.cellCount; i++)
								for(int j=0; j<grid.cellCount; j++){
									// Cells placed during the simulation carry a nonzero depth and
									// are cleared again, leaving only the givens.
									if(grid.cells[ i ][ j ].depth!=0)
										grid.cells[ i ][ j ].setValue(0);
								}

							// Maps the grade to a level: for instance, four or more technique-1
							// singles in every technique-1 step keep it at or below 1.5, giving 2.
							// Above 4, the level depends on how often the harder techniques were
							// needed.
							if(someVal<=1)
								rating=1;
							else if(someVal<=1.5f)
								rating=2;
							else if(someVal<=4)
								rating=3;
							else if((float)strats[ 3 ]+(float)strats[ 4 ]*1.5f+(float)strats[ 5 ]*2>=5)
								rating=5;
							else
								rating=4;

						}else
							// already solved.
							rating=0;
					}else
						rating=1;

					// Stops easing once the level is reached or fewer, or once removals drop to
					// the threshold. A rating below the selector then makes the outer loop start
					// over.
					if(rating<=selector||nb_givens<=_nb_givens)
						break;

					// Too hard: give back one of the cells solved deepest and rate again
					int rd=-1;
					for(int i=0; i<grid.cellCount; i++)
						for(int j=0; j<grid.cellCount; j++)
							rd=Math.max(rd, grid.cells[ i ][ j ].depth);

					cellOrder.shuffle();
					for(int i=0; i<grid.cellCount*grid.cellCount; i++){
						final int cellIndex=cellOrder.get(i);
						final int col=cellIndex%grid.cellCount;
						final int row=cellIndex/grid.cellCount;

						if(grid.cells[ col ][ row ].depth==rd){
							grid.setValue(col, row, grid.getFixed(col, row));
							nb_givens--;
							break;
						}
					}
				}
			}

			// Givens are stored with the 32 flag so isFixed marks them as unchangeable.
			for(int i=0; i<gridSize; i++)
				for(int j=0; j<gridSize; j++){
					final int v=grid.getValue(i, j);
					if(v!=0) cells.setValue(indexOf(i, j), v | 32);
				}

			// evaluate a puzzle according to simulated human techniques

			for(int y=0; y<grid.cellCount; y++)
				for(int x=0; x<grid.cellCount; x++)
					grid.cells[ y ][ x ].depth=0;

			int open=grid.countOpenCells();
			int points;

			if(open==0)
				points=0;
			else{

				float someVal=0f;
				// Scoring reruns the same simulation, but adds each step's points divided by its
				// number of singles. For example, technique 2 with 2 singles adds 3000/2=1500, and
				// a forced placement adds 10000.
				final float[] pts={ 1000f, 1500f, 3000f, 3500f, 5000f, 10000f };
				final int[] strats=new int[ 6 ];
				while(open>0){
					grid.resetCandidates();

					boolean forced=true;
					for(int i=0; i<5; i++){
						switch(i){
							case 0:
								grid.eliminateCandidates(1);
								break;
							case 1:
								grid.eliminateHiddenSubsets(2);
								break;
							case 2:
								grid.eliminateNakedPairs(3);
								break;
							case 3:
								grid.eliminateLockedCandidates(4);
								break;
							case 4:
								grid.eliminateNakedTriples(5);
								break;
						}

						int singles=grid.countSingles();

						if(singles>0){
							strats[ i ]++;
							someVal+=pts[ i ]/(--singles+1f);

							grid.applyLastCandidate();
							open--;
							forced=false;
							break;
						}
					}

					if(forced){
						strats[ 5 ]++;
						grid.placeForcedValue();
						someVal+=pts[ 5 ];
						open--;
					}
				}

				// Undo all values placed while solving
				for(int i=0; i<grid.cellCount; i++)
					for(int j=0; j<grid.cellCount; j++)
						if(grid.cells[ i ][ j ].depth!=0)
							grid.cells[ i ][ j ].setValue(0);

				// Rounds down to a multiple of 50: 12345.6 becomes 246*50=12300.
				points=(int)(someVal/50f)*50;
			}

			score.setSlot(0, points, false);
			cells.setValue(resultSlot, points);
		}else
			loadState(state, false, true, true);
	}

	@Override
	public final Action<SudokuMode, SudokuBoard> createController(){
		return new StateCopy<>(this, new SudokuBoard(config));
	}

	@Override
	public final void loadState(final int[] state, final boolean resetTime, final boolean fireInitMove, boolean continueGame){
		super.loadState(state, resetTime, fireInitMove, continueGame);

		boolean reset=false;

		// grid must hold exactly the givens and nothing else, or it is rebuilt from the loaded
		// givens.
		if(grid==null)
			reset=true;

		for(int i=0; i<gridSize && !reset; i++)
			for(int j=0; j<gridSize && !reset; j++){
				final int v1=grid.getValue(i, j);
				if(isFixed(i, j))
					// make sure that hints match
					reset|=v1!=getValue(i, j);
				else
					// other cells must be empty
					reset|=v1!=0;
			}

		if(reset){
			grid=new SudokuBoard2(boxSize);
			for(int i=0; i<gridSize; i++)
				for(int j=0; j<gridSize; j++){
					if(isFixed(i, j)) grid.setValue(i, j, getValue(i, j));
				}
			grid.applyHints();
		}
	}

	@Override
	public final void advance(final float v){
		super.advance(v);

		int penalty=0;
		final int t=(int)time;
		// Charges 25 points for each full 5 seconds since the checkpoint. At time 12.7 with
		// checkpoint 0 it charges twice, giving -50, and leaves the checkpoint at 10. The clamp
		// keeps the score from going below zero.
		while((t-cells.values[ timeSlot ]>=5)){
			penalty-=5*5;
			cells.addToValue(timeSlot, 5);
		}
		if(penalty<0)
			score.addToSlot(0, Math.max(penalty, -score.getSlotValue(0)), false);
	}

	public final void onFinish(){
		// Takes up to 1500 points, never more than the current score.
		score.addToSlot(0, Math.max(-100*15, -score.getSlotValue(0)), false);
	}

	public final void penalizeError(){
		// Takes up to 10 points, never more than the current score.
		score.addToSlot(0, Math.max(-10, -score.getSlotValue(0)), false);
	}

	/**
	 * An empty cell is never wrong; a filled one is wrong when it differs from grid's solution
	 * digit.
	 */
	public final boolean isWrong(int col, int row){
		final int cellValue=getValue(col, row);

		if(cellValue==0)
			return false;
		else
			return cellValue!=grid.getFixed(col, row);
	}

	public final int getSolution(int col, int row){
		return grid.getFixed(col, row);
	}

	public final int countEmpty(){
		int emptyCount=gridSize*gridSize;
		for(int col=0; col<gridSize; col++)
			for(int row=0; row<gridSize; row++)
				if(getValue(col, row)!=0)
					emptyCount--;

		return emptyCount;
	}

	/**
	 * Bit k-1 of the result is set when digit k is still possible after basic elimination against
	 * the player's digits.
	 */
	public final int getCandidateMask(int col, int row){
		for(int x=0; x<gridSize; x++)
			for(int y=0; y<gridSize; y++){
				if(!isFixed(x, y)&&getValue(x, y)!=0)
					grid.setValue(x, y, getValue(x, y));
			}
		grid.resetCandidates();
		grid.eliminateCandidates(0);

		int cands=grid.cells[ col ][ row ].candidates;

		// Clears every non-given cell in grid, restoring the givens-only state that loadState and
		// findHint expect.
		for(int x=0; x<gridSize; x++)
			for(int y=0; y<gridSize; y++){
				if(!isFixed(x, y))
					grid.setValue(x, y, 0);
			}

		return cands;
	}

	/**
	 * Returns an index as row*cellCount+col for a random empty cell that the simplest sufficient
	 * technique leaves with one candidate. If none exists it returns any empty cell, and -1 only
	 * when no cell is empty.
	 */
	public final int findHint(){
		int res=-1;
		for(int x=0; x<gridSize; x++)
			for(int y=0; y<gridSize; y++){
				if(!isFixed(x, y)&&getValue(x, y)!=0)
					grid.setValue(x, y, getValue(x, y));
			}
		final SudokuBoard2 board=grid;

		final IntArray order=new IntArray(board.cellCount*board.cellCount);
		for(int i=0; i<board.cellCount*board.cellCount; order.add(i++));
		order.shuffle();

		// Candidates are reset once, so each later technique narrows what the earlier ones left.
		board.resetCandidates();

		search:
		for(int i=0; i<6; i++){
			switch(i){
				case 0:
					board.eliminateCandidates(1);
					break;
				case 1:
					board.eliminateHiddenSubsets(1);
					break;
				case 2:
					board.eliminateNakedPairs(1);
					break;
				case 3:
					board.eliminateLockedCandidates(1);
					break;
				case 4:
					board.eliminateNakedTriples(1);
					break;
				case 5:
					// no technique left: any empty cell will do
					for(int j=0; j<order.size; j++){
						final int cell=order.get(j);
						final int col=cell%board.cellCount;
						final int row=cell/board.cellCount;
						if(board.cells[ col ][ row ].isEmpty()){
							res=cell;
							break search;
						}
					}
					break;
			}
			// look for a random empty cell left with a single candidate
			for(int j=0; j<order.size; j++){
				final int cell=order.get(j);
				final int col=cell%board.cellCount;
				final int row=cell/board.cellCount;
				// Order is shuffled, so among equally easy cells the hint is chosen at random.
				if(board.cells[ col ][ row ].isEmpty()&&Integer.bitCount(board.cells[ col ][ row ].candidates)==1){
					res=cell;
					break search;
				}
			}
		}

		for(int x=0; x<gridSize; x++)
			for(int y=0; y<gridSize; y++){
				if(!isFixed(x, y))
					grid.setValue(x, y, 0);
			}

		return res;
	}

	@Override
	public final void step(final int n){
		super.step(n);

		// Rewinds the shared move history to match the match state.
		undoHistory.restore(n);
	}

	/**
	 * Lists all legal moves for each non-given cell: clearing it, toggling each candidate mark,
	 * and setting each digit absent from its column, row and box.
	 */
	@Override
	public final void update(){

		for(int col=0; col<gridSize; col++)
			for(int row=0; row<gridSize; row++){
				if(!isFixed(col, row)){
					// clear value
					record(valueSetter.getIndexed(col, row, 0));
					for(int candidate=1; candidate<=gridSize; candidate++){
						// toggle candidate
						record(candidateRemover.getIndexed(col, row, candidate));
						// a digit can only be set if it's not yet in the row, column or box

						final int g1r=boxSize*(col/boxSize);
						// Box origin is rounded down to a multiple of boxSize: with boxSize 3,
						// index 7 gives 6.
						final int g1c=boxSize*(row/boxSize);

						boolean found=false;
						for(int n=0; n<gridSize; n++)
							found|=(getValue(col, n)==candidate)
									|(getValue(n, row)==candidate)
									|(getValue(g1r+n%boxSize, g1c+n/boxSize)==candidate);

						if(!found)
							record(valueSetter.getIndexed(col, row, candidate));
					}
				}
			}
	}

	public final int rowOf(final int pos){
		return pos/gridSize;
	}

	public final int colOf(final int pos){
		return pos%gridSize;
	}

	/**
	 * Flat index is row-major: with gridSize 9, row 2 and column 4 give 22.
	 */
	public final int indexOf(final int row, final int col){
		return row*gridSize+col;
	}

	public final boolean isFixed(int col, int row) {
		return (cells.values[indexOf(col, row)] & 32) != 0;
	}

	/**
	 * Shifts out the digit and given flag, leaving candidate marks with candidate k at bit k-1.
	 */
	public final int getCellState(int col, int row) {
		return cells.values[indexOf(col, row)] >>> 6;
	}

	/**
	 * Five bits hold the digit, enough for gridSize 9.
	 */
	public final int getValue(int col, int row) {
		return cells.values[indexOf(col, row)] & 31;
	}

	public final int getBoxSize(){ return boxSize; }

	public final int getGridSize(){ return gridSize; }

	/**
	 * A digit is complete when it appears gridSize times, regardless of whether those placements
	 * are correct.
	 */
	public final boolean isDigitComplete(int digit){

		int count=0;
		for(int col=0; col<gridSize; col++)
			for(int row=0; row<gridSize; row++)
				count+=getValue(col, row)==digit ? 1 :0;

		return count==gridSize;
	}

	public static final class SudokuMode extends Preset<SudokuMode> {
		public final Leaderboard board2x2=new Leaderboard("lb.sudoku.2x2", "icon-sudoku", Leaderboard.ScoreFormat.highestScoreInRange(0, Integer.MAX_VALUE));
		public final Leaderboard board3x3=new Leaderboard("lb.sudoku.3x3", "icon-sudoku", Leaderboard.ScoreFormat.highestScoreInRange(0, Integer.MAX_VALUE));

		public SudokuMode(final PlayerRegistry playerManager){
			super(playerManager, "sudoku", 6, 0, 5, 7, 15, 0, 1);
			addTile(board2x2);
			addTile(board3x3);
			// Size choices are 3 and 2, selecting the matching leaderboard and generator branch.
			addSet("size", new int[]{3, 2});
			addSet("level", 3, 1, 2, 4, 5);
		}
	}
}
