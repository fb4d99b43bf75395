/*
 * Runs a game-tree search for one side of a Match as a time-bounded task, acting as both position
 * and evaluator for its own Searcher. advance stops any running search, records the side to move,
 * and either takes the only move in the history or copies board into altBoard. getResult then
 * searches on altBoard. Pooled iterators walk a copy of altBoard's history, saving and restoring
 * its state around each move, and sideToMove flips on every make and undo, so evaluate always
 * scores from the side now moving.
 */
package org.welvidex.search.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Locale;

import org.welvidex.backgammon.model.Match;
import org.welvidex.search.TimeBoundedTask;

public abstract class MoveSearch<T extends Match<?>> extends TimeBoundedTask implements SearchEvaluator<MoveSearch<T>>, SearchPosition
{
	/////////////////////////////////////
	// Parameters
	/////////////////////////////////////
	protected final Searcher<MoveSearch<T>> searcher;

	public final T board, altBoard;
	private final Pool<MoveSearch<T>.MoveListIterator> iteratorPool;
	private final int depthLimit;
	private int bestMove, sideToMove;
	private boolean logging = true;

	/////////////////////////////////////
	// Constructor
	/////////////////////////////////////
	protected MoveSearch(T ai, T ai2, int timeLimit, int maxDepth, int expirationLag)
	{
		super(timeLimit, expirationLag);
		// One more than asked because Searcher's iterative-deepening loop stops before maxDepth,
		// so its last pass reaches the caller's maxDepth.
		depthLimit = maxDepth + 1;
		board = ai;
		altBoard = ai2;
		altBoard.pause();

		iteratorPool = new Pool<MoveListIterator>() {
			@Override
			public final MoveListIterator newObject()
			{
				return new MoveListIterator();
			};
		};

		searcher = new Searcher<>(this, this);
		// Method 2 is iterative deepening with aspiration windows.
		searcher.method = 2;
	}

	@Override
	public final void advance()
	{
		requestStop();
		// Active mask 1 or 2 becomes side 0 or 1, matching the 1 << sideToMove test in evaluate.
		sideToMove = board.getActiveMask() - 1;
		// With a single move in the history, that move is taken without searching.
		if(board.getHistory().size == 1)
		{
			bestMove = board.getHistory().first();
		}
		else
		{
			bestMove = -1;
			altBoard.loadState(board.saveState(null), false, true, true);
		}
	}

	@Override
	public final void onExpire()
	{
		// Expiry goes ahead only once a root result exists or when it is not this task's side to
		// move, so its own turn keeps at least the first pass.
		if((searcher.rootResult != null) || ((board.getActiveMask() - 1) != bitIndex))
			super.onExpire();
	}

	@Override
	public final void requestStop()
	{
		super.requestStop();
		searcher.stopped = true;
	}

	@Override
	public final int getResult()
	{
		// On its own turn a move fixed in advance by advance is returned at once; otherwise it
		// searches to depthLimit. On the other side's turn it searches with maxDepth 1000 but
		// returns -1.
		boolean aiTurn = (sideToMove == bitIndex);

		if(aiTurn && bestMove != -1)
			return bestMove;
		else
		{
			searcher.maxDepth = aiTurn ? depthLimit : 1000;
			long start = TimeUtils.nanoTime();
			SearchResult result = searcher.rootSearch();
			// lop is in microseconds: the log divides it by 1000 for milliseconds and multiplies
			// by 1000 over nodeCount for nanoseconds per node.
			long lop = (TimeUtils.timeSinceNanos(start)) / 1000;

			if(logging)
			{
				altBoard.getHistory();
				Gdx.app.log("SearchAi", String.format(Locale.getDefault(),
					"Selected move: %s, Value: %5d, Method #%d, Node count: %9d in %9.2fms, length per node: %8.02fns, LOP: %s",
					formatMove(altBoard, result.move), result.score, searcher.method, searcher.nodeCount, lop / 1000f,
					lop * 1000.0f / searcher.nodeCount, "-"));
			}

			return aiTurn ? result.move : -1;
		}
	}

	@Override
	public final void evaluate(SearchResult dest, int depth)
	{
		// A win for the side to move scores 2147400000 minus the ply, so nearer wins rank higher;
		// a loss is the negation and anything else 0. Example: a win at ply 3 gives 2147399997.
		int result = altBoard.getResult();
		int ourMask = 1 << sideToMove;

		if(result == ourMask)
			dest.score = 2147400000 - depth;
		else if(result == (ourMask ^ 3))
			dest.score = -(2147400000 - depth);
		else
			dest.score = 0;
	}

	@Override
	public final MoveIterator moveIterator()
	{
		// An empty history returns null, which Searcher treats as a terminal position.
		if(altBoard.getHistory().size == 0)
			return null;

		MoveListIterator iterator = iteratorPool.obtain();
		iterator.moves.clear();
		iterator.moves.addAll(altBoard.getHistory());

		iterator.index = 0;
		// remaining counts moves not yet released; at zero the iterator goes back to the pool.
		iterator.remaining = iterator.moves.size;
		return iterator;
	}

	@Override
	public MoveIterator prioritize(MoveIterator moveList, int priorityMove)
	{
		// Swaps the table's move to the front so it is searched first; a move absent from the list
		// leaves the order unchanged.
		if(priorityMove != -1)
		{
			MoveListIterator ml = (MoveListIterator)moveList;
			int index = ml.moves.indexOf(priorityMove);
			if(index != -1)
				ml.moves.swap(index, 0);
		}
		return moveList;
	}

	protected String formatMove(final T board, int move)
	{
		return String.format(Locale.getDefault(), "%08x", move);
	}

	public final class MoveListIterator implements MoveIterator
	{
		public IntArray moves;
		int index, remaining;

		private int[] savedState;

		MoveListIterator()
		{
			moves = new IntArray();
		}

		@Override
		public final MoveIterator next()
		{
			if(++index < moves.size)
				return this;
			return null;
		}

		@Override
		public final void makeMove()
		{
			// savedState is reused as the save buffer, so each iterator holds one level of undo;
			// every search level obtains its own iterator.
			sideToMove = (sideToMove ^ 1);
			savedState = altBoard.saveState(savedState);
			altBoard.step(moves.get(index));
		}

		@Override
		public final void undoMove()
		{
			sideToMove = (sideToMove ^ 1);
			altBoard.loadState(savedState, false, true, true);
		}

		@Override
		public final void release()
		{
			if(--remaining == 0)
				iteratorPool.free(this);
		}

		@Override
		public final void releaseRemaining()
		{
			// Subtracts the current move and all later ones. Example: after k release calls at
			// index k, remaining is size - k, and this brings it to zero.
			remaining -= moves.size - index;
			if(remaining == 0)
				iteratorPool.free(this);
		}

		@Override
		public final int currentMove()
		{
			return moves.get(index);
		}

		@Override
		public final boolean contains(int move)
		{
			return moves.contains(move);
		}

		@Override
		public final String toString()
		{
			return formatMove(altBoard, moves.get(index));
		}
	}
}
