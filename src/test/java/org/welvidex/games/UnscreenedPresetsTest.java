package org.welvidex.games;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerRegistry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Barbu and Trou du cul have no screen and no public game: GameSession only registers their presets. */
public class UnscreenedPresetsTest {

    @Test
    public void presetsRegisterTheirPlayerCountsOptionsAndAiProfiles() {
        final PlayerRegistry registry = Cards.registry();

        final BarbuGame.BarbuProfile barbu = new BarbuGame.BarbuProfile(registry);
        assertEquals("barbu", barbu.name);
        assertArrayEquals(new int[]{3, 4, 5, 6}, barbu.values);
        assertEquals(PlayerRegistry.AI_IDS[0], barbu.sheets.first().getId());

        final TrouDuCul.TrouDuCulProfile trou = new TrouDuCul.TrouDuCulProfile(registry);
        assertArrayEquals(new int[]{3, 4, 5, 6, 7}, trou.values);
        final GameSetup<TrouDuCul.TrouDuCulProfile> run = trou.createRunOfSize(3);
        assertEquals(3, run.getPlayerCount());
        assertFalse(run.options.getBoolean("deck.32"));
    }
}
