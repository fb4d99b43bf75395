package org.welvidex.games;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;

import java.lang.reflect.Constructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Oh Hell has no public game and no screen: GameSession registers its preset only. The AIs are
 * tried on a game made through the private constructor.
 */
public class OhHellAiTest {

    private static OhHellGame newGame(OhHellGame.Settings settings, int players) throws Exception {
        final Constructor<OhHellGame> c = OhHellGame.class.getDeclaredConstructor(GameSetup.class);
        c.setAccessible(true);
        return c.newInstance(settings.createRunOfSize(players));
    }

    @Test
    public void randomAndSearchAisBidLegallyThenPlayALegalCard() throws Exception {
        final OhHellGame.Settings settings = new OhHellGame.Settings(Cards.registry());
        assertEquals(5, settings.sheets.size);
        final OhHellGame game = newGame(settings, 3);
        game.counters.setValue(0, 4);
        game.resetDeal();
        assertEquals(5, game.getHistory().size);
        TableRig.assertAisPlayLegally(game, 0, 1);

        game.step(game.bidding.getIndexed(0, 1));
        game.step(game.bidding.getIndexed(1, 1));
        // The last bid may not make the bids add up to the tricks.
        assertFalse(game.containsPending(game.bidding.getIndexed(2, 2)));
        assertEquals(4, game.getHistory().size);
        game.step(game.bidding.getIndexed(2, 0));

        assertEquals(1, game.getActiveMask());
        TableRig.assertAisPlayLegally(game, 0, 1);
        game.step(game.getHistory().first());
        // The next seat follows the led suit if it can.
        TableRig.assertAisPlayLegally(game, 1);
    }
}
