/*
 * Searches the game tree below a SearchPosition and returns a pooled SearchResult whose score is
 * from the view of the side to move, with each child's score negated. rootSearch chooses by method
 * between a plain full-width search, alpha-beta with a null-window test for later moves, and
 * iterative deepening with aspiration windows over alpha-beta. The position changes only through
 * MoveIterator makeMove and undoMove, and a null iterator marks a terminal node. Results go to a
 * TranspositionTable, the null table until allocateTable succeeds. The stopped flag turns the
 * remaining nodes into static evaluations, so a stopped search still returns a result.
 */
package org.welvidex.search.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Pool;

import org.welvidex.util.MemoryUsage;

public final class Searcher<T extends SearchPosition>
{
	/**
	 * Counts expanded interior nodes, not leaves; reset by rootSearch.
	 */
	int nodeCount;
	boolean stopped = false;
	/**
	 * depth is the current pass's full depth, so depth - remainingDepth is the ply handed to
	 * terminal scoring.
	 */
	int depth, maxDepth = 100;
	int method = 0;

	TranspositionTable table;

	final Pool<SearchResult> resultPool;
	private final T position;
	private SearchEvaluator<T> evaluator;
	SearchResult rootResult;

	public Searcher(T position, SearchEvaluator<T> ev)
	{
		this.position = position;
		evaluator = ev;
		resultPool = new Pool<SearchResult>() {
			@Override
			public final SearchResult newObject()
			{
				return new SearchResult();
			}
		};

		table = new NullTranspositionTable();
	}

	/**
	 * Returns whether the bucket table was installed; on low memory the null table stays in place
	 * and searches run without caching.
	 */
	public final boolean allocateTable()
	{
		// Requires 34 MB of free memory
		if(Runtime.getRuntime().maxMemory() - MemoryUsage.usedBytes() < 35651584L)
		{
			Gdx.app.debug("Search", "Memory is too low to allocate a transposition table of 8704 ko ; transposition table disabled.");
			table = new NullTranspositionTable();
			return false;
		}
		table = new BucketTranspositionTable();
		return true;
	}

	public final SearchResult searchPlain(int remainingDepth)
	{
		MoveIterator moves = position.moveIterator();

		long boardHash = position.getKey();

		// A hit of any depth and bound is returned as is; the unused iterator is released first so
		// it returns to the pool.
		if(table.probe(boardHash, moves))
		{
			if(moves != null)
				moves.releaseRemaining();
			SearchResult result = resultPool.obtain();
			result.move = table.getMove();
			result.score = table.getValue();
			return result;
		}

		// No moves means a terminal node, scored by ply.
		if(moves == null)
		{
			return evaluateAt(depth - remainingDepth);
		}

		if(stopped || remainingDepth == 0)
		{
			moves.releaseRemaining();
			return evaluate();
		}

		nodeCount++;

		SearchResult bestResult = null;
		while(moves != null)
		{
			moves.makeMove();
			SearchResult result = searchPlain(remainingDepth - 1);
			moves.undoMove();
			// The child's score is from the opponent's view, hence the negation.
			result.score = -result.score;

			if((bestResult == null) || (result.score > bestResult.score))
			{
				if(bestResult != null)
					resultPool.free(bestResult);
				bestResult = result;
				// The move comes from this level's iterator, replacing whatever move the child
				// result carried.
				bestResult.move = moves.currentMove();
			}
			else
			{
				resultPool.free(result);
			}
			MoveIterator moves2 = moves.next();
			// next is taken before release, because release can return the iterator to the pool
			// once its count reaches zero.
			moves.release();
			moves = moves2;
		}

		// Exact value
		table.store(boardHash, remainingDepth, 0, bestResult.score, bestResult.move);

		return bestResult;
	}

	public final SearchResult searchAlphaBeta(int alpha, int beta, int remainingDepth)
	{
		MoveIterator moves = position.moveIterator();

		// First, we check the transposition table.

		long boardHash = position.getKey();

		int bestMove = -1;
		int a = alpha;

		// Only entries searched at least as deep count; a shallower hit is ignored, its move
		// included.
		if(table.probe(boardHash, moves) && table.getDepth() >= remainingDepth)
		{
			bestMove = table.getMove();

			// Bound 0: exact value
			if(table.getBound() == 0)
			{
				if(moves != null)
					moves.releaseRemaining();
				SearchResult result = resultPool.obtain();
				result.move = bestMove;
				result.score = table.getValue();
				return result;
			}
			else
			{
				// Bound 1: lower bound, otherwise upper bound
				if(table.getBound() == 1)
				{
					// A lower bound raises alpha and an upper bound lowers beta; if the window
					// closes, the stored value is returned.
					if(table.getValue() > a)
						a = table.getValue();
				}
				else
				{
					if(table.getValue() < beta)
					{
						beta = table.getValue();
					}
				}

				if(a >= beta)
				{
					if(moves != null)
						moves.releaseRemaining();
					SearchResult result = resultPool.obtain();
					result.move = bestMove;
					result.score = table.getValue();
					return result;
				}
			}
		}

		if(moves == null)
		{
			return evaluateAt(depth - remainingDepth);
		}

		if(stopped || remainingDepth == 0)
		{
			moves.releaseRemaining();
			return evaluate();
		}

		// Now that we know that we don't have to cut the search and return immediately,
		// we can sort the moves.
		moves = position.prioritize(moves, bestMove);

		nodeCount++;

		SearchResult bestResult = null;
		do
		{
			moves.makeMove();
			// The first move gets the full window. Later moves are first tried with the null
			// window (-a-1, -a), which only tests whether they beat a, and are searched again with
			// the full window only when the test lands strictly inside (a, beta).
			if(bestResult == null)
			{
				// First move.
				bestResult = searchAlphaBeta(-beta, -a, remainingDepth - 1);
				bestResult.score = -bestResult.score;
				moves.undoMove();
				bestResult.move = moves.currentMove();
				if(bestResult.score > a)
					a = bestResult.score;
				if(bestResult.score >= beta)
				{
					// Beta-cutoff.
					moves.releaseRemaining();
					break;
				}

				// Continue the loop.
			}
			else
			{
				SearchResult result = searchAlphaBeta(-a - 1, -a, remainingDepth - 1);
				result.score = -result.score;
				if(result.score > a && result.score < beta)
				{
					// Research with window [a;beta].
					result = searchAlphaBeta(-beta, -a, remainingDepth - 1);
					result.score = -result.score;
					if(result.score > a)
						a = result.score;
				}
				moves.undoMove();
				if(result.score > bestResult.score)
				{
					resultPool.free(bestResult);
					bestResult = result;
					bestResult.move = moves.currentMove();
					if(result.score > a)
						a = result.score;
				}
				else
				{
					resultPool.free(result);
				}
				if(result.score >= beta)
				{ // Beta-cutoff.
					moves.releaseRemaining();
					break;
				}

				// Continue the loop.
			}
			MoveIterator moves2 = moves.next();
			moves.release();
			moves = moves2;
		} while(moves != null);

		// Classified against the caller's alpha but the beta possibly lowered from the table: 0
		// exact, 1 lower bound, 2 upper bound, as the probe above reads them.
		if(bestResult.score <= alpha)
		{
			// Here we have a FAIL-LOW: stored as an upper bound.
			// Answer is: the best move for us (bestresult.move) doesn't improve alpha.
			// In this case bestresult.move is the first searched move,
			// and therefore probably not the best ...
			table.store(boardHash, remainingDepth, 2, bestResult.score, bestResult.move);
		}
		else if(bestResult.score >= beta)
		{
			// Here we have a FAIL-HIGH: stored as a lower bound.
			table.store(boardHash, remainingDepth, 1, bestResult.score, bestResult.move);
		}
		else
		{
			// Exact value
			table.store(boardHash, remainingDepth, 0, bestResult.score, bestResult.move);
		}

		return bestResult;
	}

	SearchResult rootSearch()
	{
		nodeCount = 0;
		stopped = false;
		// The new age lets store prefer replacing entries left by earlier root searches.
		table.nextAge();
		depth = maxDepth;

		switch(method)
		{
		case 0:
			return searchPlain(maxDepth);
		case 1:
			// -Integer.MAX_VALUE rather than MIN_VALUE, so negating the window for a child cannot
			// overflow.
			return searchAlphaBeta(-Integer.MAX_VALUE, Integer.MAX_VALUE, maxDepth);
		case 2:
			// Iterative deepening with a null window around the previous score.
			rootResult = null;
			// Example: maxDepth 5 runs passes at depths 1 to 4.
			for(depth = 1; (depth < maxDepth) && !stopped; ++depth)
			{
				if(depth == 1)
				{
					rootResult = searchAlphaBeta(-Integer.MAX_VALUE, Integer.MAX_VALUE, depth);
				}
				else
				{
					// Window (score-1, score) around the previous pass. Example: a previous score
					// of 40 gives (39, 40); 39 or less re-searches with (-MAX, 40), 40 or more
					// with (39, MAX), and a second surprise falls back to the full window.
					int a = rootResult.score - 1;
					int b = rootResult.score;
					rootResult = searchAlphaBeta(a, b, depth);
					if(rootResult.score <= a)
					{
						// Fail-low, it's interesting how bad it actually is.
						resultPool.free(rootResult);
						rootResult = searchAlphaBeta(-Integer.MAX_VALUE, b, depth);
						if(rootResult.score >= b)
						{
							// Not really interesting how good it is...
							resultPool.free(rootResult);
							rootResult = searchAlphaBeta(-Integer.MAX_VALUE, Integer.MAX_VALUE, depth);
						}
					}
					else if(rootResult.score >= b)
					{
						// Fail-high
						resultPool.free(rootResult);
						rootResult = searchAlphaBeta(a, Integer.MAX_VALUE, depth);
						if(rootResult.score <= a)
						{
							// Really bad after all?!
							resultPool.free(rootResult);
							rootResult = searchAlphaBeta(-Integer.MAX_VALUE, Integer.MAX_VALUE, depth);
						}
					}
				}
				if(stopped)
					break;
			}
			// Null when maxDepth is 1 or less, since no pass runs.
			return rootResult;
		default:
			throw new GdxRuntimeException("Unsupported method");
		}
	}

	/**
	 * Terminal scoring by ply; evaluate below instead scores the position itself when depth runs
	 * out or a stop is requested.
	 */
	private SearchResult evaluateAt(int ply)
	{
		SearchResult result = resultPool.obtain();
		evaluator.evaluate(result, ply);

		return result;
	}

	private SearchResult evaluate()
	{
		SearchResult result = resultPool.obtain();
		evaluator.evaluate(position, result);

		return result;
	}
}
