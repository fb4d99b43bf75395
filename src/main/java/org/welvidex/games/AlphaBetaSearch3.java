package org.welvidex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Arrays;

import org.welvidex.search.QuickSort;
import org.welvidex.search.NullSearchCache;
import org.welvidex.search.SearchCache;
import org.welvidex.search.TimeBoundedTask;
import org.welvidex.search.TranspositionTable;
import org.welvidex.util.MemoryUsage;

/**
 * Iterative-deepening negamax over two bitboards, one per player. Cell (column c, row r) is bit
 * 8*c + r. Rows 6 and 7 of each byte stay empty, so shifted lines never wrap into the next column.
 */
public final class AlphaBetaSearch3 extends TimeBoundedTask {
	private final int mode = 1;
	private boolean isMaxPlayer;
	private boolean bestMoveFound;

	private int searchNodes;
	private int leafCount;
	private final IntArray moveScores = new IntArray();
	private int[] history = new int[7];
	private int singleWeight = 256;
	private int pairWeight = 25600;
	private final ConnectFourGame game;
	private final int maxDepth;
	private int pieceCount;
	private int bestMove;
	private int iterationDepth;
	private long positionHash;
	private final long[] bitboards;
	private final long[] zobristKeys;
	private Pool<IntArray> arrayPool;
	/**
	 * Transposition table
	 */
	private SearchCache transpositionTable;

	public AlphaBetaSearch3(ConnectFourGame game, int player, int depthLimit, int timeLimit) {
		super(player, timeLimit);
		this.game = game;
		this.maxDepth = depthLimit + 1;

		// This value is far from any real count, so the first advance() always clears history.
		this.pieceCount = -1000;
		this.bitboards = new long[2];
		// Indexed by bit index + (player << 8). Bit indices reach at most 8*6 + 5 = 53.
		zobristKeys = new long[2 * 256];
		for (int i = 0; i < this.zobristKeys.length; i++) {
			zobristKeys[i] = MathUtils.random.nextLong();
		}
		this.arrayPool = new Pool<>() {
			@Override public final IntArray newObject() { return new IntArray(); }
		};
		// Test if memory is sufficient to allocate a large transposition table
		if (Runtime.getRuntime().maxMemory() - MemoryUsage.usedBytes() < 32 * 1024 * 1024) {
			Gdx.app.log("IterativeAlphaBeta",
				"Memory is too low to allocate a transposition table of 8192 ko ; transposition table disabled.");
			transpositionTable = new NullSearchCache();
		} else {
			transpositionTable = new TranspositionTable();
		}
		this.advance();
	}

	/**
	 * Rebuilds the bitboards, piece count and hash from the game table on every call.
	 */
	@Override public final void advance() {
		final var pieceCountDelta = this.pieceCount;
		// Keeps the previous occupancy for the history test at the end.
		final long diff = this.bitboards[0] | this.bitboards[1];
		this.isMaxPlayer = this.bitIndex == this.game.getActiveMask() - 1;
		// Load bitboard
		this.bitboards[1] = this.bitboards[0] = 0;
		this.positionHash = 0;
		this.pieceCount = 0;
		for (int pieceRank = 0; pieceRank < 42; pieceRank++) {
			final var piece = this.game.cardTable.getElement(pieceRank);
			final int player = ConnectFourGame.playerOf(piece.index);
			final int slot = piece.key;
			final int column = this.game.cardTable.slotOf(slot);
			// Columns above 6 are the stock slots, and pieces there are not on the board.
			if (column > 6) continue;
			final int bbIndex = (slot & this.game.cardTable.elementMask) + (column << 3);
			this.bitboards[player] |= 1L << bbIndex;
			this.pieceCount++;
			this.positionHash ^= this.zobristKeys[bbIndex + (player << 8)];
		}
		// Reset history unless exactly one piece was added since the last call
		if (this.pieceCount != pieceCountDelta + 1
			|| Long.bitCount((this.bitboards[0] | this.bitboards[1]) ^ diff) != 1
		) {
			Arrays.fill(this.history, 0);
		}
	}
	@Override public final void onExpire() {
		// Only expire once a move has been found
		if (this.bestMoveFound) super.onExpire();
	}
	@Override public final int getResult() {
		int pieceSlot;
		this.bestMoveFound = false;
		final long occupied = this.bitboards[0] | this.bitboards[1];
		// Bit i is set when column i still has room
		int freeColumns = ~(int) ((0x20202020202020L & occupied) * 4539061041759232L >>> 57) & 0x7f;
		// only one column left: play it
		if (this.isMaxPlayer && Integer.bitCount(freeColumns) == 1) {
			return this.game.rules.getIndexed(
				this.game.cardTable.slots[ConnectFourGame.playerPieces[this.bitIndex]],
				Integer.numberOfTrailingZeros(freeColumns)
			);
		}
		// quick test for immediate win or obligatory block
		if (this.isMaxPlayer) {
			final long candidateBoard        = this.bitboards[this.bitIndex];
			final long opponentThreatenBoard = this.bitboards[1 - this.bitIndex];
			int nextMove = -1;
			while (freeColumns != 0) {
				final int nextBit = freeColumns &-freeColumns;
				freeColumns ^= nextBit;
				final int column = Integer.numberOfTrailingZeros(nextBit);
				// immediate win, play this move and exit
				final long testedSlot = (occupied >> column * 8 & 63) + 1L << column * 8;
				// testedSlot is the lowest empty cell of the column. A column's pieces fill its
				// low bits without gaps, so adding 1 sets the next bit: 3 pieces give 0b111 + 1 =
				// 0b1000, which is row 3.
				if (hasFourInRow(candidateBoard | testedSlot)) {
					pieceSlot = ConnectFourGame.playerPieces[this.bitIndex];
					return this.game.rules.getIndexed(this.game.cardTable.slots[pieceSlot], column);
				}
				// opponent would win on this column
				if (hasFourInRow(opponentThreatenBoard | testedSlot)) {
					// Only the last blocking column is kept. A winning column found later in the
					// loop still returns first.
					nextMove = column;
				}
			}
			// block the opponent's winning column
			if (nextMove != -1) {
				pieceSlot = ConnectFourGame.playerPieces[this.bitIndex];
				return this.game.rules.getIndexed(this.game.cardTable.slots[pieceSlot], nextMove);
			}
		}
		this.transpositionTable.nextAge();
		// Halves the history scores before each search, so older cutoffs weigh less.
		for (int columnIndex = 0; columnIndex < this.history.length; columnIndex++) this.history[columnIndex] >>>= 1;
		// Whole moves to consider
		final int maxIterations = Math.min(this.maxDepth, 42 - this.pieceCount);
		// Iterative alpha-beta
		int aspirationScore = 0;
		int resultMove = -1;
		// Depth stays below 42 - pieceCount, the number of empty cells, so no iteration searches
		// past a full board.
		SEARCH:
		for (iterationDepth = 1; iterationDepth < maxIterations; iterationDepth++) {
			TimeUtils.nanoTime();
			this.leafCount = this.searchNodes = 0;
			this.bestMove = -1;
			// We can't guess anything from the first iteration...
			if (iterationDepth == 1) {
				aspirationScore = alphaBeta(-Integer.MAX_VALUE, Integer.MAX_VALUE, iterationDepth);
			}
			// Null window around the previous score
			else {
				final int beta = aspirationScore;
				// The null window (beta - 1, beta) only tells whether the score reaches the
				// previous one. The branches below re-search with a wider window when it fails
				// either way.
				aspirationScore = alphaBeta(beta - 1, beta, iterationDepth);
				// The result will be in the low window
				if (aspirationScore <= beta - 1) {
					final int score = alphaBeta(-Integer.MAX_VALUE, beta, iterationDepth);
					if (score >= beta) {
						aspirationScore = alphaBeta(-Integer.MAX_VALUE, Integer.MAX_VALUE, iterationDepth);
					} else aspirationScore = score;
				}
				// The result will be in the high window
				else if (aspirationScore >= beta) {
					aspirationScore = alphaBeta(beta - 1, Integer.MAX_VALUE, iterationDepth);
					if (aspirationScore <= beta - 1) {
						aspirationScore = alphaBeta(-Integer.MAX_VALUE, Integer.MAX_VALUE, iterationDepth);
					}
				}
			}
			// A stopped iteration's bestMove is incomplete and is dropped. resultMove keeps the
			// move from the last finished depth.
			if (this.stopped) break SEARCH;
			// Only update the result if we are the player
			if (this.isMaxPlayer && this.bestMove != -1) {
				pieceSlot = ConnectFourGame.playerPieces[this.bitIndex];
				resultMove = this.game.rules.getIndexed(this.game.cardTable.slots[pieceSlot], this.bestMove);
				// Win scores are 2147400000 minus ply, so anything above 2147400000 - 42 =
				// 2147399958 is a win or loss within the board's 42 plies.
				this.bestMoveFound = true;
				// Shortcut : stop as soon as a win is found
				if (Math.abs(aspirationScore) > 2147399958) break SEARCH;
			}
		}
		return resultMove;
	}

	private int alphaBeta(int alpha, int beta, int depth) {
		int lowerBound;
		int altScore;
		int scoreChange;
		int bestMoveRank = -1;
		int tablePlayer;

		// The side to move follows from parity: player 0 moves when the piece count is even.
		tablePlayer = (this.pieceCount + 0) & 1;
		final int min = 1 - tablePlayer;
		lowerBound = alpha;
		// Check for a transposition
		if (this.transpositionTable.contains(this.positionHash) && this.transpositionTable.getDepth() >= depth) {
			int score;
			bestMoveRank = this.transpositionTable.getMove();
			final int bound = this.transpositionTable.getBound();
			score = this.transpositionTable.getValue();
			switch (bound) {
				case 0: // exact value
					// An exact hit at the root also has to supply the root move, because no search
					// runs below it.
					if (depth == this.iterationDepth && bestMoveRank != -1) {
						this.bestMove = bestMoveRank;
					}
					return score;
				case 1: // lower bound
					lowerBound = score > lowerBound ? score : lowerBound;
					break;
				default: // upper bound
					beta = score < beta ? score : beta;
					break;
			}
			if (lowerBound >= beta) {
				if (depth == this.iterationDepth && bestMoveRank != -1) {
					this.bestMove = bestMoveRank;
				}
				return score;
			}
		}
		/* Payoff if the opponent has a lineup. */
		if (hasFourInRow(this.bitboards[min]))
			return -(2147400000 - (this.iterationDepth - depth));
		/* Payoff if we have a lineup. */
		if (hasFourInRow(this.bitboards[tablePlayer]))
			return 2147400000 - (this.iterationDepth - depth);
		// 0x3F3F3F3F3F3F3F has rows 0 to 5 set in all 7 columns, so a full board scores as a draw.
		final long occupied = this.bitboards[tablePlayer] | this.bitboards[min];
		/* Search stopped or board is full. */
		if (this.stopped || occupied == 0x3F3F3F3F3F3F3FL) return 0;
		if (depth == 0) {
			return this.evaluate(this.bitboards[tablePlayer], this.bitboards[min]);
		}
		final var columnList = this.arrayPool.obtain();
		this.moveScores.clear();
		// Find all playable columns
		int freeColumns = ~(int) ((0x20202020202020L & occupied) * 4539061041759232L >>> 57) & 0x7f;
		while (freeColumns != 0) {
			final int nextBit = freeColumns &-freeColumns;
			freeColumns ^= nextBit;
			final int column = Integer.numberOfTrailingZeros(nextBit);
			columnList.add(column);
			// Sort keys: the transposition move gets one far below all others. Every other column
			// gets its distance from column 3 minus its history score.
			if (column == bestMoveRank) {
				this.moveScores.add(-100000 - history[column]);
				continue;
			}
			if (column > 3) this.moveScores.add(column - 3 - this.history[column]);
			else this.moveScores.add(3 - column - this.history[column]);
		}
		QuickSort.sortAscending(columnList.items, this.moveScores.items, 0, columnList.size - 1);
		// Only the mover's board changes inside the loop, so restoring it and the hash undoes each
		// move exactly.
		final var boardCopy = this.bitboards[tablePlayer];
		final var hashCopy  = this.positionHash;
		altScore = -Integer.MAX_VALUE;
		final int altDepth = depth - 1;
		final int size = columnList.size;
		for (int index = 0; index < size; index++) {
			final int column = columnList.get(index);
			final int bbIndex = column * 8;
			final long testedSlot = ((occupied >> bbIndex & 63) + 1);
			// This index must match the one advance() uses: bit index plus mover << 8, where the
			// mover is the piece-count parity.
			final int shift = Long.numberOfTrailingZeros(testedSlot) + column * 8 + ((this.pieceCount & 1) << 8);
			this.positionHash ^= this.zobristKeys[shift];
			this.bitboards[tablePlayer] |= (testedSlot << bbIndex);
			this.pieceCount++;
			// First alpha-beta search full depth in theory
			if (index == 0) {
				scoreChange = -this.alphaBeta(-beta, -lowerBound, altDepth);
			}
			// Remaining alpha-beta search a null-window (supposed to prune in theory)
			else {
				final int negatedBound = -lowerBound;
				// Later moves first get a null window at -lowerBound. Only a score strictly
				// between lowerBound and beta needs the full re-search.
				scoreChange = -this.alphaBeta(negatedBound - 1, negatedBound, altDepth);
				if (scoreChange > lowerBound && scoreChange < beta) {
					scoreChange = -this.alphaBeta(-beta, negatedBound, altDepth);
					lowerBound = scoreChange > lowerBound ? scoreChange : lowerBound;
				}
			}
			/* Undo the move. */
			this.bitboards[tablePlayer] = boardCopy;
			this.positionHash = hashCopy;
			this.pieceCount--;
			// If we have a better move, update our score
			if (scoreChange > altScore) {
				bestMoveRank = column;
				altScore = scoreChange;
				if (altScore > lowerBound) {
					lowerBound = altScore;
					altScore = lowerBound;
				}
			}
			// Alpha-beta cutoff
			if (scoreChange >= beta) {
				break;
			}
		}
		// Free the list (returned from object pool)
		columnList.clear();
		this.arrayPool.free(columnList);
		if (this.stopped) return altScore;

		// Store the score with the bound type given by the window
		if (altScore <= alpha) {
			// Bound codes as read back above: 2 is an upper bound (failed low), 1 a lower bound
			// (cut off), 0 exact.
			this.transpositionTable.store(this.positionHash, depth, 2, altScore, bestMoveRank);
		} else if (altScore >= beta) {
			this.transpositionTable.store(this.positionHash, depth, 1, altScore, bestMoveRank);
		} else {
			this.transpositionTable.store(this.positionHash, depth, 0, altScore, bestMoveRank);
		}
		if (bestMoveRank >= 0) {
			// A move that was best with more remaining depth earns more history weight.
			this.history[bestMoveRank] += 1 << depth;
		}
		if (depth == this.iterationDepth) {
			this.bestMove = bestMoveRank;
		}
		return altScore;
	}

	/**
	 * Weights for a single threat cell and for a threat directly above another of the same side.
	 * evaluate() multiplies the sum by a further 256.
	 */
	public final void setWeights(int single, int pair) {
		this.singleWeight = single;
		this.pairWeight = pair;
	}

	private int evaluate(long candidatBoard, long opponentBoard) {
		final long fullBoard = candidatBoard | opponentBoard;
		int score = 0;
		for (int column = 0; column < 7; column++) {
			final int bbIndex = column * 8;
			long candidatSlot = (fullBoard >> bbIndex & 63) + 1;
			candidatSlot <<= bbIndex;
			final long sideMask = (fullBoard | fullBoard << 8 | fullBoard >> 8)
				>> bbIndex & 63;
			// limitSlot is two rows above the highest piece in this column or its neighbours. With
			// 3 pieces and empty neighbours it is row 4, so only row 3 is tested. An empty column
			// beside empty columns gives limit == candidate and is skipped.
			long limitSlot = (sideMask | sideMask << 1 & 63) + 1;
			limitSlot <<= bbIndex;
			boolean canTest = true;
			boolean candidatePair = false;
			boolean opponentPair = false;
			while (candidatSlot != limitSlot) {
				if (hasFourInRow(candidatBoard | candidatSlot)) {
					// A line completed on the first playable cell counts as a win for the side to
					// move.
					if (canTest) {
						return 2147400000 - (this.iterationDepth + 1);
					}
					score += candidatePair ? this.pairWeight: this.singleWeight;
					candidatePair = true;
				} else candidatePair = false;
				if (hasFourInRow(opponentBoard | candidatSlot)) {
					score -= opponentPair ? this.pairWeight: this.singleWeight;
					opponentPair = true;
				} else opponentPair = false;
				candidatSlot <<= 1;
				canTest = false;
			}
		}
		// The first mask covers columns 0, 2, 3, 4 and 6, and the second covers column 3 again.
		// Centre pieces count twice, and columns 1 and 5 not at all.
		return 256 * score + (Long.bitCount(candidatBoard & 0x3F003F3F3F003FL)
				+ Long.bitCount(candidatBoard & 0x3F000000L))
				- (Long.bitCount(opponentBoard & 0x3F003F3F3F003FL)
				+ Long.bitCount(opponentBoard & 0x3F000000L));
	}

	/**
	 * Shifts of 8, 1, 7 and 9 test horizontal, vertical and the two diagonals. Each step pairs
	 * adjacent cells and then pairs the pairs.
	 */
	private static boolean hasFourInRow(long bb) {
		long tmp;
		tmp = (bb >> 8) & bb;
		if ((tmp & (tmp >> (16))) != 0L) {
			return true;
		}
		tmp = (bb >> 1) & bb;
		if ((tmp & (tmp >> (2))) != 0L) {
			return true;
		}
		tmp = (bb >> 7) & bb;
		if ((tmp & (tmp >> (14))) != 0L) {
			return true;
		}
		tmp = bb & (bb >> 9);
		return (tmp & (tmp >> (18))) != 0;
	}
}
