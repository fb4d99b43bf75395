package com.dorvolio.engine.pieces;

import com.dorvolio.engine.Color;

/**
 * A king piece.
 */
public final class King extends Piece
{
	/** White king. */
	public static final King white = new King( Color.WHITE );

	/** Black king. */
	public static final King black = new King( Color.BLACK );


	/**
	 * Create new king.
	 *
	 * @param color
	 *            king's color
	 */
	private King( final Color color )
	{
		// Private, so the two static instances are the only kings and may be compared by identity.
		super( color );
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		return isWhite() ? "K" : "k";
	}

}
