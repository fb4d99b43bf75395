/*
 * Reports whether either side has no queens, rooks, knights or bishops, counting them through
 * Position.countOf for each piece type.
 */
package com.b.a.chess;

import com.dorvolio.engine.Color;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;
import com.melnorex.engine.util.PieceCounter;

public class InsufficientMaterial {
	public static boolean isInsufficientMaterial(Position position) {
		int whiteCount = position.countOf(Queen.white) + position.countOf(Rook.white) + position.countOf(Knight.white) + position.countOf(Bishop.white);
		int blackCount = position.countOf(Queen.black) + position.countOf(Rook.black) + position.countOf(Knight.black) + position.countOf(Bishop.black);



		// These checks against PieceCounter.countPieces run only when assertions are enabled.
		assert (whiteCount == PieceCounter.countPieces(position, Color.WHITE));
		assert (blackCount == PieceCounter.countPieces(position, Color.BLACK));

		// Kings and pawns are not counted, so a side with only king and pawns gives a count of 0
		// and the result true.
		return whiteCount == 0 || blackCount == 0;
	}
}
