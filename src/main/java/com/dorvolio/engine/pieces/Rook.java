package com.dorvolio.engine.pieces;

import com.dorvolio.engine.Color;

/**
 * A rook piece.
 */
public final class Rook extends Piece
{
	/** White rook. */
	public static final Rook white = new Rook( Color.WHITE );

	/** Black rook. */
	public static final Rook black = new Rook( Color.BLACK );


	/**
	 * Create new rook.
	 *
	 * @param color
	 *            rook's color
	 */
	private Rook( final Color color )
	{
		// Private, so the two static instances are the only rooks and may be compared by identity.
		super( color );
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		return isWhite() ? "R" : "r";
	}
}
