package com.dorvolio.engine.pieces;

import com.dorvolio.engine.Color;

/**
 * A bishop piece.
 */
public final class Bishop extends Piece
{
	/** White bishop. */
	public static final Bishop white = new Bishop( Color.WHITE );

	/** Black bishop. */
	public static final Bishop black = new Bishop( Color.BLACK );


	/**
	 * Create new bishop.
	 *
	 * @param color
	 *            bishop's color
	 */
	private Bishop( Color color )
	{
		// Private, so the two static instances are the only bishops and may be compared by
		// identity.
		super( color );
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		return isWhite() ? "B" : "b";
	}
}
