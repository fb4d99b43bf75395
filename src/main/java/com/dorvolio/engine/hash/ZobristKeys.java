package com.dorvolio.engine.hash;

import com.dorvolio.engine.Color;
import com.b.a.chess.CastlingRight;
import com.b.a.chess.Position;
import com.game.engine.chess.board.Square;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.King;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Piece;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Zobrist hash keys for position.
 */
public final class ZobristKeys
{

	/**
	 * Each piece maps to 64 keys, one per square index. Piece does not override equals, so lookups
	 * match the shared white and black instances by identity.
	 */
	private static Map<Piece, Long[]> pieceKeys = new HashMap<Piece, Long[]>();
	private static Map<Color, Long> sideKeys = new HashMap<Color, Long>();
	private static Map<CastlingRight, Long> castlingKeys = new HashMap<CastlingRight, Long>();
	private static Map<Square, Long> enPassantKeys = new HashMap<Square, Long>();

	/**
	 * Keys are random for each run, so a hash is only meaningful within the same run and should
	 * not be stored across runs.
	 */
	static
	{
		// initialize keys w/ random values
		Random rnd = new Random();

		// generate random keys for each piece on each square
		initPieceKeys( Pawn.black );
		initPieceKeys( Pawn.white );
		initPieceKeys( Rook.black );
		initPieceKeys( Rook.white );
		initPieceKeys( Knight.black );
		initPieceKeys( Knight.white );
		initPieceKeys( Bishop.black );
		initPieceKeys( Bishop.white );
		initPieceKeys( Queen.black );
		initPieceKeys( Queen.white );
		initPieceKeys( King.black );
		initPieceKeys( King.white );

		// generate random keys for each side
		sideKeys.put( Color.BLACK, rnd.nextLong() );
		sideKeys.put( Color.WHITE, rnd.nextLong() );

		// generate random keys for each castling right
		for ( CastlingRight cr : EnumSet.allOf( CastlingRight.class ) )
		{
			castlingKeys.put( cr, rnd.nextLong() );
		}

		// generate random keys for all possible en passant squares
		for ( Square s : Square.all() )
		{
			enPassantKeys.put( s, rnd.nextLong() );
		}
	}


	private static void initPieceKeys( final Piece piece )
	{
		Random rnd = new Random();
		Long[] keys = new Long[64];
		for ( int ii = 0; ii < 64; ii++ )
		{
			keys[ii] = rnd.nextLong();
		}
		pieceKeys.put( piece, keys );
	}


	/**
	 * Zobrist key for piece on square.
	 */
	public static long pieceSquareKey( final Square square, final Piece piece )
	{
		// square.index() must be in 0..63. A piece that was never registered above makes get
		// return null, and indexing it throws.
		return pieceKeys.get( piece )[square.index()];
	}


	/**
	 * Zobrist key for side to move.
	 */
	public static long sideKey( final Color side )
	{
		// Both colors are registered, so a color change means XORing out the old side key and
		// XORing in the new one.
		return sideKeys.get( side );
	}


	/**
	 * Zobrist key for castling right.
	 */
	public static long castlingKey( final CastlingRight right )
	{
		return castlingKeys.get( right );
	}


	/**
	 * Zobrist key for en passant square.
	 */
	public static long enPassantKey( final Square square )
	{
		// Every square from Square.all() has a key, so any en passant square can be hashed.
		return enPassantKeys.get( square );
	}


	/**
	 * Computes a pawn hash key form a board position.
	 */
	public static long pawnHash( final Position position )
	{
		// XORs pawn keys only, so positions with the same pawns share a pawn hash whatever the
		// other pieces; a board with no pawns gives 0.
		long key = 0;
		for ( Square square : Square.all() )
		{
			Piece piece = position.pieceAt( square );
			if (piece instanceof Pawn)
				key ^= pieceSquareKey( square, piece );
		}
		return key;
	}

	/**
	 * Computes a hash key from a board position.
	 */
	public static long positionHash( final Position position )
	{
		// XOR is order-independent and its own inverse, so an incremental update can remove a term
		// by XORing the same key again.
		long key = 0;
		for ( Square square : Square.all() )
		{
			Piece piece = position.pieceAt( square );
			if ( piece != null )
				key ^= ZobristKeys.pieceSquareKey( square, piece );
		}
		for ( CastlingRight cr : EnumSet.allOf( CastlingRight.class ) )
		{
			if ( position.hasCastlingRight( cr ) )
				key ^= ZobristKeys.castlingKey( cr );
		}

		Square ep = position.enPassantSquare;
		if ( ep != null )
		{
			key ^= ZobristKeys.enPassantKey( ep );
		}
		key ^= ZobristKeys.sideKey( position.sideToMove );
		return key;
	}


}
