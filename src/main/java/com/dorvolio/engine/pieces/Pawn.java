package com.dorvolio.engine.pieces;

import com.dorvolio.engine.Color;

/**
 * A pawn piece.
 */
public final class Pawn extends Piece
{
	/** White pawn. */
	public static final Pawn white = new Pawn( Color.WHITE );

	/** Black pawn. */
	public static final Pawn black = new Pawn( Color.BLACK );


	/**
	 * Create new pawn.
	 *
	 * @param color
	 *            pawn's color
	 */
	private Pawn( Color color )
	{
		// Private, so the two static instances are the only pawns and can be compared by identity.
		super( color );
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		return isWhite() ? "P" : "p";
	}
}
