/*
 * Tests draughts on boards addressed as column + row * 16, so 0x22 is column 2, row 2. position()
 * rebuilds a bare board from variant 1 to set up test positions. Tests cover the opening move
 * counts of two boards, a double capture taken as one move, crowning on the far row, and the
 * search returning a pending move.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntArray;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.search.TimeBoundedTask;

public class DraughtsGameTest {

    /**
     * One config, with its string bundle loaded from the classpath, serves every game in the
     * class.
     */
    private static final DraughtsGame.DraughtsConfig config = new DraughtsGame.DraughtsConfig(Cards.registry(),
            I18NBundle.createBundle(new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8"));

    private static DraughtsGame newGame(int variant) {
        GameSetup<DraughtsGame.DraughtsConfig> setup = config.createRunOfSize(2);
        // The variant option has to be in place before the game is constructed from the setup.
        setup.options.putInteger("variant", variant);
        return new DraughtsGame(setup);
    }

    /** An 8x8 board holding only the given men (squares column + row * 16), side 0 to move. */
    private static DraughtsGame position(int[] side0, int[] side1) {
        DraughtsGame game = newGame(1);
        SlotMap table = game.cardTable;
        for (int i = 0; i < table.elements.size; i++) {
            SlotMap.SlotNode node = table.elements.get(i);
            // Every man not already on a king square is sent to its side's entry in kingSquares,
            // which then works as that side's holding pile.
            if (!DraughtsGame.isKingSquare(table.slotOf(node.key)))
                table.relocateElement(node, DraughtsGame.kingSquares[DraughtsGame.groupOf(node.index)]);
        }
        // Each listed square takes the top man from its side's holding pile, so only the given men
        // are on the board.
        for (int sq : side0) table.relocateElement(table.slots[DraughtsGame.kingSquares[0]], sq);
        for (int sq : side1) table.relocateElement(table.slots[DraughtsGame.kingSquares[1]], sq);
        game.setDirty(false);
        return game;
    }

    @Test
    public void newGamesOfferTheOpeningMovesOfEachBoard() {
        assertEquals(7, newGame(1).getHistory().size);
        assertEquals(9, newGame(0).getHistory().size);
    }

    @Test
    public void aDoubleCaptureIsOneMoveAndTakingTheLastPieceWins() {
        // Side 0 at (2,2), side 1 at (3,3) and (5,5), with a quiet move for side 0 at (0,0).
        DraughtsGame game = position(new int[]{0x22, 0x00}, new int[]{0x33, 0x55});
        IntArray moves = game.getHistory();
        // The quiet move at (0,0) is not offered while a capture exists, and both jumps form one
        // entry.
        assertEquals(1, moves.size);
        int capture = moves.first();
        assertTrue(game.squares.hasValue(capture));
        // mapIndex turns the history entry into the rules' move. It starts at 0x22 and lands on
        // 0x66, jumping 0x33 and then 0x55.
        assertEquals(0x22, game.rules.getPileIndex(game.mapIndex(capture)));
        assertEquals(0x66, game.rules.getTarget(game.mapIndex(capture)));
        TimeBoundedTask ai = (TimeBoundedTask) config.createHelper(0, game, 0);
        ai.advance();
        assertEquals(capture, ai.getResult());
        game.step(capture);
        assertTrue(game.cardTable.isSlotEmpty(0x33) && game.cardTable.isSlotEmpty(0x55));
        // Side 0 scores 2, one for each man taken. Result 1 is a win for side 0, since side 1 has
        // no men left.
        assertEquals(2, game.getRules().getSlotValue(0));
        assertEquals(1, game.getResult());
    }

    @Test
    public void aManReachingTheFarRowIsCrowned() {
        DraughtsGame game = position(new int[]{0x62}, new int[]{0x57});
        // encodeKey(0x62, 0) names the man at square 0x62, and the target 0x73 lies on row 7, the
        // far row for side 0.
        int move = game.rules.getIndexed(game.cardTable.encodeKey(0x62, 0), 0x73);
        assertTrue(game.getHistory().contains(move));
        game.step(move);
        assertTrue(game.isKing(game.cardTable.getSlotTail(0x73)));
        assertFalse(game.isFinished());
        // Side 1 still has a man on 0x57, so the game goes on with mask 2, side 1 to move.
        assertEquals(2, game.getActiveMask());
    }

    @Test
    public void searchPlaysALegalMove() {
        DraughtsGame game = newGame(1);
        game.step(game.getHistory().first());
        // After side 0's first move, the level-1 helper is built for side 1, which is now to move.
        TimeBoundedTask ai = (TimeBoundedTask) config.createHelper(1, game, 1);
        ai.advance();
        assertTrue(game.getHistory().contains(ai.getResult()));
    }
}
