package com.dorvolio.engine.search;

import com.b.a.chess.Move;
import com.b.a.chess.Position;
import com.game.engine.chess.board.Rank;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Piece;

import java.util.Collections;

/**
 * Rules for extending search depth.
 */
public class ExtensionRules
{
	/**
	 * Checks extension rules.
	 *
	 * @param position
	 *            board position
	 * @param move
	 *            move performed on board
	 * @param givesCheck
	 *            true if move gives check
	 * @return extension depth
	 */
	public static int checkExtension( final Position position, final Move move,
			final boolean givesCheck )
	{
		// Precondition: move has already been made, so it is the last history entry and move.to
		// holds the moved piece.
		assert Collections.unmodifiableList( position.history )
				.get( Collections.unmodifiableList( position.history ).size() - 1 ).move.equals( move );

		if ( givesCheck )
		{
			return 1;
		}

		if ( move.promotion != null )
		{
			return 1;
		}

		// Read after the move, so this is the piece now on the target square, not the one that was
		// captured.
		Piece piece = position.pieceAt( move.to );
		if ( piece instanceof Pawn )
		{
			// Extends by one ply when a pawn reaches the rank before promotion: rank 7 for white,
			// rank 2 for black.
			if ( piece.isWhite() && move.to.rank == Rank.RANK_7 )
			{
				return 1;
			}

			if ( !piece.isWhite() && move.to.rank == Rank.RANK_2 )
			{
				return 1;
			}
		}

		return 0;
	}
}
