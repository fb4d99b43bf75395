package com.dorvolio.engine.pieces;

import com.dorvolio.engine.Color;

/**
 * Abstract base class for chess pieces.
 */
public abstract class Piece
{
	/** Piece's color. */
	public Color color;


	/**
	 * Constructor initializes the color.
	 *
	 * @param color
	 *            piece's color
	 */
	public Piece( Color color )
	{
		this.color = color;
	}


	/**
	 * Query method to check if piece is white.
	 *
	 * @return true if white
	 */
	public final boolean isWhite()
	{
		// Compares the underlying color values, not references; a piece with a null color throws
		// here.
		return color.value == Color.WHITE.value;
	}
}
