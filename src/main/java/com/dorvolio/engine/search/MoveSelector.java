package com.dorvolio.engine.search;

import com.b.a.chess.Move;
import com.b.a.chess.Position;
import com.melnorex.engine.util.MoveArrays;

import java.util.Arrays;
import java.util.List;

/**
 * Returns legal moves in bespoke order.
 */
public class MoveSelector
{
	private Position board;
	private Move[] moves;
	private Integer[] scores;

	private Move hashMove;
	private Move killer1;
	private Move killer2;
	private Move counterMove;

	// selection stage; stages may be skipped or repeated
	private int stage = SelectionStage.HASH_MOVE;


	/**
	 * Creates new selector.
	 *
	 * @param position
	 *            board position
	 * @param moves
	 *            legal moves
	 * @param hashMove
	 *            move proposed by hash, may be null
	 * @param killer1
	 *            killer move first offered, may be null
	 * @param killer2
	 *            killer move second offered, may be null
	 * @param counterMove
	 *            suggested counter move, may be null
	 */
	public MoveSelector( final Position position, final List<Move> moves, final Move hashMove,
			final Move killer1, final Move killer2, final Move counterMove )
	{
		this.board = position;
		// Copies into an array that nextMove reorders in place; the caller's list order is
		// untouched.
		this.moves = moves.toArray( new Move[moves.size()] );
		// Filled by scoreCaptures and swapped together with moves, so scores[i] always belongs to
		// moves[i].
		scores = new Integer[moves.size()];
		this.hashMove = hashMove;
		this.killer1 = killer1;
		this.killer2 = killer2;
		this.counterMove = counterMove;
	}


	/**
	 * Returns the next move out of the remaining portion of moves (starting
	 * with {@code start}). Through swapping, a sorted sequence of moves builds
	 * inside {@code moves}.
	 *
	 * @param start
	 *            start index (inclusive)
	 * @return a move
	 */
	public final Move nextMove( final int start )
	{
		// Each returned move is placed at index start, so the caller advances start by one per
		// call.
		assert start < moves.length;
		assert stage != 0;

		// return hash move first
		if ( stage == SelectionStage.HASH_MOVE && hashMove != null )
		{
			assert MoveArrays.indexOf( moves, hashMove, 0 ) >= 0;
			// The hash move is moved to index 0, so this matches the layout only on the first
			// call, with start 0.
			MoveArrays.moveToFront( moves, hashMove );
			stage = SelectionStage.KILLER_1;
			return hashMove;
		}

		// return first killer move
		if ( stage <= SelectionStage.KILLER_1 && killer1 != null )
		{
			int i = MoveArrays.indexOf( moves, killer1, start );
			if ( i != -1 )
			{
				assert Arrays.asList( moves ).subList( start, moves.length ).contains( killer1 );
				MoveArrays.swap( moves, start, i );
				stage = SelectionStage.PROMOTIONS;
				return killer1;
			}
		}

		if ( stage <= SelectionStage.GOOD_CAPTURES )
		{
			// Scores every remaining move, not only captures; a quiet non-promotion gets 0.
			scoreCaptures( start );
		}

		// return best capture
		if ( stage <= SelectionStage.KILLER_2 )
		{
			int index = bestCaptureIndex( start );
			// A capture or promotion is taken only if its score is non-negative; -1 means none
			// remains from start on.
			if ( index != -1 && scores[index] >= 0 )
			{
				MoveArrays.swap( moves, start, index );
				swapScores( start, index );
				stage = SelectionStage.KILLER_2;
				return moves[start];
			}
		}

		// return second killer move
		if ( stage <= SelectionStage.COUNTER_MOVE && killer2 != null )
		{
			// Killers and the counter move are looked up from start, so a move already returned is
			// never offered twice.
			int i = MoveArrays.indexOf( moves, killer2, start );
			if ( i != -1 )
			{
				MoveArrays.swap( moves, start, i );
				swapScores( start, i );
				stage = SelectionStage.COUNTER_MOVE;
				return moves[start];
			}
		}

		// return counter move
		if ( stage <= SelectionStage.QUIET_MOVES && counterMove != null )
		{
			int i = MoveArrays.indexOf( moves, counterMove, start );
			if ( i != -1 )
			{
				MoveArrays.swap( moves, start, i );
				swapScores( start, i );
				stage = SelectionStage.QUIET_MOVES;
				return moves[start];
			}
		}

		// return quiet moves
		if ( stage <= SelectionStage.BAD_CAPTURES )
		{
			// Quiet moves are not ranked; the first non-capture in current array order comes next.
			int index = quietMoveIndex( start );
			if ( index != -1 )
			{
				MoveArrays.swap( moves, start, index );
				swapScores( start, index );
				stage = SelectionStage.BAD_CAPTURES;
				return moves[start];
			}
		}

		// Once DONE, later calls skip every stage above and land here directly.
		stage = SelectionStage.DONE;

		// only bad captures left
		int i = bestCaptureIndex( start );
		if ( i != -1 )
		{
			assert scores[i].intValue() < 0;
			MoveArrays.swap( moves, start, i );
			swapScores( start, i );
		}
		// If no capture or promotion is left, moves[start] is returned in place.
		return moves[start];
	}


	/**
	 * Scores all captures in the subset of remaining moves. This uses the MVV
	 * (most valuable victim) heuristics.
	 *
	 * @param start
	 *            start index (inclusive)
	 */
	private void scoreCaptures( final int start )
	{
		// Recomputed on every call made while stage is at or below GOOD_CAPTURES; only indexes
		// from start onward are refreshed.
		for ( int i = start; i < moves.length; i++ )
		{
			scores[i] = MoveOrderComparator.orderScore( board, moves[i] );
		}
	}

	/**
	 * Returns index of the best capture in the subset of remaining moves.
	 *
	 * @param start
	 *            start index (inclusive)
	 */
	private int bestCaptureIndex( final int start )
	{
		int bestIndex = -1;
		// Starts below every orderScore, so any capture or promotion beats it; on a tie the
		// earlier index is kept.
		int bestScore = -9999;
		for ( int jj = start; jj < moves.length; jj++ )
		{
			Move m = moves[jj];
			if ( m.capture != null || m.promotion != null )
			{
				int score = scores[jj];
				if ( score > bestScore )
				{
					bestIndex = jj;
					bestScore = score;
				}
			}
		}
		return bestIndex;
	}

	/**
	 * Returns index of a quiet move in the subset of remaining moves.
	 *
	 * @param start
	 *            start index (inclusive)
	 */
	private int quietMoveIndex( final int start )
	{
		for ( int kk = start; kk < moves.length; kk++ )
		{
			if ( moves[kk].capture == null )
			{ // no promotions should be left
				return kk;
			}
		}
		return -1;
	}

	/**
	 * Swaps scores that belong to moves (indexes).
	 *
	 * @param i
	 *            index of first score to swap
	 * @param j
	 *            index of second score to swap
	 */
	private void swapScores( final int i, final int j )
	{
		Integer s = scores[i];
		scores[i] = scores[j];
		scores[j] = s;
	}

}
