package com.dorvolio.engine.search;

import com.dorvolio.engine.Color;
import com.b.a.chess.Attacks;
import com.b.a.chess.Move;
import com.b.a.chess.Position;
import com.game.engine.chess.board.Directions;
import com.game.engine.chess.board.Square;
import com.dorvolio.engine.eval.Evaluator;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.King;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Piece;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates capture sequences on a single square (has similarity w/ SEE).
 */
public class StaticExchangeEvaluator {
    /**
     * Same 1..6 ranking as MoveOrderComparator; here it is used only for the promotion bonus,
     * while exchange values come from Evaluator.pieceValue.
     */
    private static Map<Class<?>, Integer> pieceValues = new HashMap<Class<?>, Integer>();
    static {
        pieceValues.put(King.class, Integer.valueOf(6));
        pieceValues.put(Queen.class, Integer.valueOf(5));
        pieceValues.put(Rook.class, Integer.valueOf(4));
        pieceValues.put(Bishop.class, Integer.valueOf(3));
        pieceValues.put(Knight.class, Integer.valueOf(2));
        pieceValues.put(Pawn.class, Integer.valueOf(1));
    }


    /**
     * Find attacker with least value on given square.
     *
     * @param position
     *            board position
     * @param attackers
     *            set of attacking pieces
     * @return square of least valuable attacker; null if none
     */
    private static Square leastValuableAttacker(final Position position,
        final Set<Square> attackers)
    {
        Square bestSq = null;
        // bestVal is only read once a first attacker has been seen; on a tie the square met first
        // in the set's iteration order is kept.
        int bestVal = 0;
        for (Square sq : attackers)
        {
            if (sq != null)
            {
                int val = Evaluator.pieceValue(position.pieceAt(sq));
                if (bestSq == null || val < bestVal)
                {
                    bestSq = sq;
                    bestVal = val;
                }
            }
        }
        return bestSq;
    }


    /**
     * Score move by static exchange heuristic. Used for ordering captures.
     * Promotion is considered as a gain, but not the capture itself.
     *
     * Note: Needs to verify equals(Object) is used for removing elements.
     *
     * @param position
     *            move source position
     * @param move
     *            move to score
     * @return order score
     */
    public static int staticExchangeScore(Position position, Move move) {

        // E.g. a quiet queen promotion returns 10005, and a capture adds the exchange result to
        // it.
        int promotionScore = 0;
        if (move.promotion != null) {
            Integer promoValue = pieceValues.get(move.promotion.getClass());
            promotionScore = 10000 + promoValue.intValue();
        }
        if (move.capture == null) { // no capture
            return promotionScore;
        }

        assert move.capture != null;
        // Precondition: the move is already made, so the from-square is empty and the mover stands
        // on move.to.
        assert position.pieceAt(move.from) == null;

        // scoreAtDepth[d] is the net gain for the side capturing at step d if the exchange ended
        // there.
        int[] scoreAtDepth = new int[32]; // max number of captures in chess is
                                          // < 32
        scoreAtDepth[0] = Evaluator.pieceValue(move.capture);

        Set<Square> whiteAttackers = Attacks.attackersTo(position, move.to, Color.WHITE);
        Set<Square> blackAttackers = Attacks.attackersTo(position, move.to, Color.BLACK);

        int depth = 1;
        // The side to move in position makes the first recapture.
        Color side = position.sideToMove; // side that exchanges now
        // Starting at the from-square, the first x-ray search looks behind the original mover on
        // its line to move.to.
        Square lastAttacker = move.from;
        Piece inDangerP = position.pieceAt(move.to);
        int inDangerVal = Evaluator.pieceValue(inDangerP);

        while (true) {
            // knights and kings preclude X-ray attacks
            if (!((inDangerP instanceof Knight) || (inDangerP instanceof King))) {
                // A piece found behind the last attacker on the same line joins its own color's
                // attacker set.
                Square newAttackerSq = Attacks.xRayAttacker(Directions.directionBetween(move.to, lastAttacker)
                        , position, lastAttacker);
                if (newAttackerSq != null) {
                    Piece newAttacker = position.pieceAt(newAttackerSq);
                    assert newAttacker != null; // because xRayAttacker guarantees an
                                                // attacker
                    if (newAttacker.isWhite()) {
                        whiteAttackers.add(newAttackerSq);
                    } else {
                        blackAttackers.add(newAttackerSq);
                    }
                }
            }

            Set<Square> sideAttackers = (side == Color.WHITE) ? whiteAttackers : blackAttackers;
            // Each side always recaptures with its cheapest remaining attacker, so the sequence
            // ends when one side runs out.
            lastAttacker = leastValuableAttacker(position, sideAttackers);
            if (lastAttacker == null) { // no more piece exchanges
                break;
            }

            // exchange pieces ...
            sideAttackers.remove(lastAttacker);
            // The piece that just captured becomes the next victim.
            inDangerP = position.pieceAt(lastAttacker);
            assert inDangerP != null; // because must be a piece at from-square

            // ... and compute the value of thie exchange
            scoreAtDepth[depth] = inDangerVal - scoreAtDepth[depth - 1];
            depth++;
            inDangerVal = Evaluator.pieceValue(inDangerP);
            side = Color.opposite(side); // black <-> white
        }

        // algorithm uses minimax, which is the same thing as negamax
        while (depth > 1) {
            depth--;
            // The replying side picks whichever is better for it: stopping (-s[d-1]) or
            // recapturing (s[d]).
            scoreAtDepth[depth - 1] = -Math.max(-scoreAtDepth[depth - 1],
                    scoreAtDepth[depth]);
        }

        // add promotion value to the total value of this exchange
        return promotionScore + scoreAtDepth[0];
    }

}
