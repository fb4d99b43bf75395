package com.dorvolio.engine.pieces;

import com.dorvolio.engine.Color;

/**
 * A knight piece.
 */
public final class Knight extends Piece
{
	/** White knight. */
	public static final Knight white = new Knight( Color.WHITE );

	/** Black knight. */
	public static final Knight black = new Knight( Color.BLACK );


	/**
	 * Create new knight.
	 *
	 * @param color
	 *            knight's color
	 */
	private Knight( final Color color )
	{
		// Private, so the two static instances are the only knights and may be compared by
		// identity.
		super( color );
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		return isWhite() ? "N" : "n";
	}
}
