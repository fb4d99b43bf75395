/*
 * JUnit tests of the two-player AnimalWar card game. They check the starting deal, play a seeded
 * game to the end, and check that the AI first stacks each seat's own cards and then offers a
 * battle move.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welvidex.games.AnimalWar.*;

public class AnimalWarTest {

    private static AnimalWar newGame() {
        return new AnimalWar(new AnimalWarSettings(Cards.registry(), DiceTestKit.bundle()).createRunOfSize(2));
    }

    @Test
    public void newDealSplitsTheCardsIntoTheStocksAndBothPlayersStack() {
        final AnimalWar game = newGame();
        assertEquals(4, game.getCardCount());
        for (int p = 0; p < 2; p++) {
            // Each player's four cards start in secondPits, and firstPits starts empty.
            assertEquals(4, game.cardTable.getSlotCount(secondPits[p]));
            assertTrue(game.cardTable.isSlotEmpty(firstPits[p]));
        }
        // Mask 3 sets both player bits, so both seats may move at once.
        assertEquals(3, game.getActiveMask());
        assertEquals(2, game.getHistory().size);
        for (int p = 0; p < 2; p++)
            assertEquals(firstPits[p], game.rules.getTarget(game.getHistory().get(p)));
    }

    @Test
    public void lastPlayerWithCardsWinsThemAll() {
        // Must run before newGame so the deal built from MathUtils.random is the same each run.
        MathUtils.random.setSeed(1); // a fixed deal: with mirrored stocks a war deal goes round for ever
        final AnimalWar game = newGame();
        TableRig.playOut(game, 2000);
        // The winner's seat is the index of the result's lowest set bit; a result of 2 gives seat
        // 1, and the next line checks that no other bit is set.
        final int winner = Integer.numberOfTrailingZeros(game.getResult());
        assertEquals(1 << winner, game.getResult());
        // The winner holds all eight cards and the loser none.
        assertEquals(8, game.getRules().getSlotValue(winner));
        assertEquals(0, game.getRules().getSlotValue(1 - winner));
    }

    @Test
    public void animalWarAiStacksItsOwnCardsThenResolvesTheBattle() {
        final AnimalWar game = newGame();
        for (int seat = 0; seat < 2; seat++) {
            final int move = TableRig.aiMove(game, 0, seat);
            assertTrue(game.containsPending(move));
            assertEquals(secondPits[seat], game.rules.getPileIndex(move));
            game.step(move);
        }
        final int battle = TableRig.aiMove(game, 0, 0);
        assertTrue(game.containsPending(battle) && game.moveLists.hasValue(battle));
    }
}
