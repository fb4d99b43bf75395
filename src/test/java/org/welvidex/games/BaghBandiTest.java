package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.search.MoveSelector;
import org.welvidex.search.TimeBoundedTask;

public class BaghBandiTest {

    private static final BaghBandiGame.BaghBandiProfile profile = new BaghBandiGame.BaghBandiProfile(Cards.registry());

    private static BaghBandiGame newGame(int variant) {
        GameSetup<BaghBandiGame.BaghBandiProfile> setup = profile.createRunOfSize(2);
        setup.options.putInteger("variant", variant);
        return new BaghBandiGame(setup);
    }


    /** Variant 0 with six goats taken, after the goat on top of 11 stepped next to the tiger on 7. */
    private static BaghBandiGame sixTakenGoatBesideTiger() {
        BaghBandiGame game = newGame(0);
        for (int e : new int[] {2, 6, 10, 14, 18, 3}) game.cardTable.relocateElement(game.cardTable.getElement(e), 26);
        game.step(Boards.find(game, 11, 6));
        return game;
    }

    @Test
    public void goatsMoveFromTheirStacksOrArePlaced() {
        // The tops of the stacks on 21 and 23 have three free neighbours, those on 11 and 13 four.
        assertEquals(14, newGame(0).getHistory().size);
        // In variant 1 the goats wait in slot 25 and may be placed on any of the 21 free points.
        BaghBandiGame game = newGame(1);
        assertEquals(21, game.getHistory().size);
        game.step(game.getHistory().first());
        assertEquals(19, game.cardTable.getSlotCount(25));
        assertEquals(2, game.getActiveMask());
    }

    @Test
    public void theSeventhCaptureWinsForTheTigers() {
        BaghBandiGame game = sixTakenGoatBesideTiger();
        game.step(Boards.find(game, 7, 5));
        assertEquals(7, game.cardTable.getSlotCount(26));
        assertEquals(2, game.getResult());
    }

    @Test
    public void searchTakesTheGoatAndRandomPlaysAListedMove() {
        BaghBandiGame game = sixTakenGoatBesideTiger();
        TimeBoundedTask search = (TimeBoundedTask) profile.createHelper(1, game, 1);
        search.advance();
        assertEquals(Boards.find(game, 7, 5), search.getResult());
        MoveSelector random = (MoveSelector) profile.createHelper(0, game, 1);
        assertTrue(game.getHistory().contains(random.pickMove(0)));
    }

    @Test
    public void goatsMayNotStepBackIntoARecentPosition() {
        BaghBandiGame game = newGame(0);
        game.step(Boards.find(game, 11, 10));
        game.step(Boards.find(game, 7, 2));
        game.step(Boards.find(game, 10, 5));
        game.step(Boards.find(game, 2, 7));
        // 5 to 10 would give the position after the first move again, tigers to move.
        assertEquals(-1, Boards.find(game, 5, 10));
        assertTrue(Boards.find(game, 5, 6) != -1);
    }
}
