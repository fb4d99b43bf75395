package com.dorvolio.engine.pieces;

import com.dorvolio.engine.Color;

/**
 * A queen piece.
 */
public final class Queen extends Piece
{
	/** White queen. */
	public static final Queen white = new Queen( Color.WHITE );

	/** Black queen. */
	public static final Queen black = new Queen( Color.BLACK );


	/**
	 * Returns new queen.
	 *
	 * @param color
	 *            queen's color
	 */
	private Queen( final Color color )
	{
		// Private, so the two static instances are the only queens and may be compared by
		// identity.
		super( color );
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		return isWhite() ? "Q" : "q";
	}
}
