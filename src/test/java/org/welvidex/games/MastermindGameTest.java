/*
 * Tests Mastermind: secret code creation, exact and partial key pegs, winning with the code, and
 * losing after twelve wrong rows. The secret code lies in slot 1. guess() plays a row by finding,
 * for each column, the pending move from that colour's supply slot to that guess column. missing()
 * picks a colour that is not in the code, used as filler that earns no key.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.IntArray;
import org.junit.Test;

public class MastermindGameTest {

    private final MastermindGame.MastermindDef def = new MastermindGame.MastermindDef(TileTestKit.registry(17));

    private static int code(MastermindGame game, int i) {
        // Gives the colour index of the peg at position i of the secret code in slot 1.
        return game.cardTable.getNodeInSlot(1, i).index;
    }

    /** Plays a row of pegs from the colour supplies, one pending move per column. */
    private static void guess(MastermindGame game, int... colors) {
        for (int i = 0; i < 4; i++) {
            IntArray moves = game.getHistory();
            int move = -1;
            // Takes the first pending move whose source is the wanted colour's supply slot and
            // whose target is column i. The assert then fails if no such move was listed.
            for (int m = 0; m < moves.size && move == -1; m++)
                if (game.rules.getPileIndex(moves.get(m)) == MastermindGame.rowColorSlots[colors[i]]
                        && game.rules.getTarget(moves.get(m)) == MastermindGame.guessSlots[i])
                    move = moves.get(m);
            assertTrue(move != -1);
            game.step(move);
        }
    }

    /** A colour absent from the code. */
    private static int missing(MastermindGame game) {
        // Returns the lowest colour that is not among the four code pegs. With six colours and
        // four pegs, one always exists.
        for (int c = 0; ; c++)
            if (c != code(game, 0) && c != code(game, 1) && c != code(game, 2) && c != code(game, 3))
                return c;
    }

    @Test
    public void rowsGetExactAndPartialKeysAndTheCodeWins() {
        def.putPrefValue("n.colors", 6);
        MastermindGame game = new MastermindGame(def.createRunOfSize(1));
        assertEquals(4, game.cardTable.getSlotCount(1));
        for (int i = 0; i < 4; i++)
            assertTrue(code(game, i) < 6);
        // 6 × 4 pending moves means each colour can go into each of the four columns.
        assertEquals(6 * 4, game.getHistory().size);

        int x = missing(game), c0 = code(game, 0);
        // c0 in its own place plus three absent colours gives a single key, whose index is 8.
        guess(game, c0, x, x, x);
        assertEquals(8, game.cardTable.slots[MastermindGame.feedbackSlots[0]].index);
        // Finds the first position from 1 to 3 whose code colour differs from c0. Placing c0 there
        // gives a right colour in the wrong place, which earns one key of index 9.
        int other = c0 != code(game, 1) ? 1 : c0 != code(game, 2) ? 2 : 3;
        int[] row = {x, x, x, x};
        row[other] = c0;
        guess(game, row);
        assertEquals(1, game.cardTable.getSlotCount(MastermindGame.feedbackSlots[1]));
        assertEquals(9, game.cardTable.slots[MastermindGame.feedbackSlots[1]].index);

        guess(game, c0, code(game, 1), code(game, 2), code(game, 3));
        assertEquals(1, game.getResult());
        assertTrue(game.getRules().getSlot(0).allSet());
    }

    @Test
    public void twelveWrongRowsLose() {
        MastermindGame game = new MastermindGame(def.createRunOfSize(1));
        int x = missing(game);
        // Twelve rows of a colour absent from the code use up every row and end the game with
        // result 0.
        for (int row = 0; row < 12; row++)
            guess(game, x, x, x, x);
        assertEquals(0, game.getResult());
    }
}
