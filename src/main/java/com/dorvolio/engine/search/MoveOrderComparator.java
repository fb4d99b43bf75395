package com.dorvolio.engine.search;

import com.b.a.chess.Move;
import com.b.a.chess.Position;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.King;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Used for sorting moves by expected order of "goodness".
 */
public final class MoveOrderComparator implements Comparator
{
	/**
	 * Keyed by runtime class, so every promoted or captured piece must be one of these six
	 * classes; otherwise get returns null and unboxing throws.
	 */
	private static Map<Class<?>, Integer> pieceOrder = new HashMap<Class<?>, Integer>();

	static
	{
		pieceOrder.put( King.class, Integer.valueOf( 6 ) );
		pieceOrder.put( Queen.class, Integer.valueOf( 5 ) );
		pieceOrder.put( Rook.class, Integer.valueOf( 4 ) );
		pieceOrder.put( Bishop.class, Integer.valueOf( 3 ) );
		pieceOrder.put( Knight.class, Integer.valueOf( 2 ) );
		pieceOrder.put( Pawn.class, Integer.valueOf( 1 ) );
	}

	private Position board;


	/**
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public final int compare( Object o1, Object o2 )
	{
		// Sorts in descending order, so the move with the higher order score comes first.
		Move m1 = (Move) o1;
		Move m2 = (Move) o2;
		int score1 = orderScore( board, m1 );
		int score2 = orderScore( board, m2 );
		if ( score1 > score2 )
			return -1;
		if ( score1 < score2 )
			return 1;
		return 0;
	}


	/**
	 * Creates Comparator for position.
	 *
	 * @param position
	 *            move source position
	 */
	public MoveOrderComparator( final Position position )
	{
		board = position;
	}


	/**
	 * Scores move with MVV-LVA (most valuable victim/least valuable attacker)
	 * heuristic. Promotions are ordered before captures.
	 *
	 * @param position
	 *            move source position
	 * @param move
	 *            move to score
	 * @return order score
	 */
	public static int orderScore( final Position position, final Move move )
	{
		// E.g. queen promotion scores 10005, pawn takes queen 1000+50-1=1049, queen takes pawn
		// 1000+10-5=1005. A capturing promotion adds both parts. The victim weight of 10 always
		// exceeds the attacker range 1..6, so a more valuable victim always ranks higher.
		int promotionScore = 0;
		if ( move.promotion != null )
		{
			Integer promotionIndex = pieceOrder.get( move.promotion.getClass() );
			promotionScore = 10000 + promotionIndex.intValue();
		}
		if ( move.capture == null )
		{ // no capture
			return promotionScore;
		}

		Integer victimIndex = pieceOrder.get( move.capture.getClass() );
		// Reads the from-square, so the move must not yet have been made on position.
		Integer attackerIndex = pieceOrder.get( position.pieceAt( move.from ).getClass() );

		int captureScore = 10 * victimIndex.intValue(); // victim outweighs
														// attacker
		captureScore += 1000; // captures have 4-digit scores; promotions
								// 5-digit
		captureScore -= attackerIndex.intValue();

		return captureScore + promotionScore;
	}
}
