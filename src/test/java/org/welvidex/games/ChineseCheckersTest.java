/*
 * JUnit tests of two-player Chinese checkers. They check the opening move count and that the
 * shuffling level plays a best-progress move only on its own seat. They also set a position one
 * step from winning by swapping the two sides' pieces, then check that the step wins and that
 * every search level finds it.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.IntArray;

import org.junit.Test;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.search.MoveSelector;
import org.welvidex.search.TimeBoundedTask;

public class ChineseCheckersTest {

    private static final ChineseCheckersBoard.Rules rules = new ChineseCheckersBoard.Rules(Cards.registry());

    private static int bestProgress(ChineseCheckersBoard game) {
        int best = Integer.MIN_VALUE;
        IntArray moves = game.getHistory();
        // Takes the largest progressOf value over all listed moves; Integer.MIN_VALUE is kept only
        // when no move is listed.
        for (int i = 0; i < moves.size; i++) best = Math.max(best, game.progressOf(moves.get(i)));
        return best;
    }

    @Test
    public void newGameOffersStepsAndJumpsOutOfTheHomeTriangle() {
        ChineseCheckersBoard game = new ChineseCheckersBoard(rules.createRunOfSize(2));
        // Four front pieces step two ways each; three second-row pieces jump two ways each.
        assertEquals(14, game.getHistory().size);
        // The shuffling level plays a move with the most progress, on its own turn only.
        int move = ((MoveSelector) rules.createHelper(100, game, 0)).pickMove(0);
        assertTrue(game.getHistory().contains(move));
        assertEquals(bestProgress(game), game.progressOf(move));
        // Seat 1 is not on turn, so pickMove returns -1.
        assertEquals(-1, ((MoveSelector) rules.createHelper(100, game, 1)).pickMove(0));
    }

    /**
     * Both sides stand on their goal triangles (slot 0, off the star, helps the swap); side 0
     * steps out, side 1 moves, and side 0 may step back in: the returned move.
     */
    private static int[] oneStepFromWinning(ChineseCheckersBoard game) {
        for (int i = 0; i < 10; i++) {
            SlotMap.SlotNode a = game.cardTable.getElement(i), b = game.cardTable.getElement(10 + i);
            int sa = game.cardTable.slotOf(a.key), sb = game.cardTable.slotOf(b.key);
            // Parking piece a on slot 0 frees its point, so b can move there before a takes b's
            // old point.
            game.cardTable.relocateElement(a, 0);
            game.cardTable.relocateElement(b, sa);
            game.cardTable.relocateElement(a, sb);
        }
        // Called after the swaps so that the offered moves match the new layout.
        game.setDirty(false);
        // Recorded before stepping, because getHistory changes once the move is played.
        int out = game.mapIndex(game.getHistory().first());
        game.step(game.getHistory().first());
        game.step(game.getHistory().first());
        // Returns the step's target and source, so the winning move is the same step played back.
        return new int[] {game.rules.getTarget(out), game.rules.getPileIndex(out)};
    }

    @Test
    public void fillingTheOppositeTriangleWins() {
        ChineseCheckersBoard game = new ChineseCheckersBoard(rules.createRunOfSize(2));
        int[] back = oneStepFromWinning(game);
        assertEquals(-1, game.getResult());
        game.step(Boards.find(game, back[0], back[1]));
        assertEquals(1, game.getResult());
    }

    @Test
    public void everySearchLevelTakesTheWinningStep() {
        ChineseCheckersBoard game = new ChineseCheckersBoard(rules.createRunOfSize(2));
        int[] back = oneStepFromWinning(game);
        // Both the plain search levels and level 101 must find the same winning step.
        for (int level : new int[] {0, 1, 2, 101}) {
            TimeBoundedTask search = (TimeBoundedTask) rules.createHelper(level, game, 0);
            search.advance();
            int move = game.mapIndex(search.getResult());
            assertEquals("level " + level, back[0], game.rules.getPileIndex(move));
            assertEquals("level " + level, back[1], game.rules.getTarget(move));
        }
    }
}
