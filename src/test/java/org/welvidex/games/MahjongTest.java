/*
 * Tests Mahjong: every bundled layout deals a full board, a match removes a pair of tiles, and
 * clearing the board wins while a stuck board loses. Layouts are chosen through the "layout" pref
 * before each game is built. boardWith moves all 144 tiles out of the layers and lays only the
 * given ones on the bottom row, so the pending moves cover just those tiles.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.Array;
import org.junit.Test;
import org.welvidex.backgammon.model.RankCalc;

public class MahjongTest {

    private final Mahjong.MahjongSettings settings = new Mahjong.MahjongSettings(TileTestKit.registry(3));

    @Test
    public void everyLayoutIsDealtWithAllItsSlotsFilledAndALeaderboard() {
        // Each layout id must have a settings entry, which the test treats as the layout's
        // leaderboard.
        Array<Mahjong.MahjongLayout> layouts = Mahjong.MahjongSettings.loadLayouts();
        assertTrue(layouts.size > 0);
        for (int i = 0; i < layouts.size; i++) {
            Mahjong.MahjongLayout layout = layouts.get(i);
            assertNotNull(settings.findEntry(layout.id));
            settings.putPrefValue("layout", i);
            Mahjong game = new Mahjong(settings.createRunOfSize(1));
            assertEquals(layout.slots.size, game.countTiles());
            for (Mahjong.MahjongSlot s : layout.slots)
                assertFalse(game.cardTable.isSlotEmpty(s.column + s.row * 34 + s.layer * 680));
        }
    }

    @Test
    public void aMatchRemovesTwoFreeTilesOfOneTier() {
        Mahjong game = new Mahjong(settings.createRunOfSize(1));
        int move = game.getHistory().first();
        // The matcher decodes the move's first and third slots as the element indices of the two
        // paired tiles, which must be of the same tier.
        int a = game.matcher.getFirstSlot(move), b = game.matcher.getThirdSlot(move);
        assertEquals(RankCalc.tierOf(a), RankCalc.tierOf(b));
        int tiles = game.countTiles();
        game.step(move);
        assertEquals(tiles - 2, game.countTiles());
        assertTrue(Mahjong.isTileIndex(game.cardTable.slotOf(game.cardTable.getElement(a).key)));
    }

    /** Takes every tile home, then lays the given tiles apart on the bottom row and lists the moves. */
    private Mahjong boardWith(int... tiles) {
        Mahjong game = new Mahjong(settings.createRunOfSize(1));
        // 4760 = 7 × 680, so every tile goes to a slot past the first seven layers.
        for (int i = 0; i < 144; i++)
            game.cardTable.relocateElement(game.cardTable.getElement(i), 4760 + i);
        for (int i = 0; i < tiles.length; i++)
            game.cardTable.relocateElement(game.cardTable.getElement(tiles[i]), i * 4);
        game.setDirty(false);
        return game;
    }

    @Test
    public void clearingTheBoardWinsWithItsTimeAndTilesLeftWithoutAMatchLose() {
        Mahjong game = boardWith(0, 1);
        // Advances the clock 12.5 units before the winning match. The score is 12.5 × 1000 =
        // 12500.
        game.advance(12.5f);
        game.step(game.getHistory().first());
        assertEquals(1, game.getResult());
        assertEquals(12500, game.getRules().getSlotValue(0));
        assertTrue(game.getRules().getSlot(0).allSet());

        // Of tiles 0, 1, 4 and 8, only one pair can match. After it the other two stay with no
        // move, which gives result 0 and two tiles left.
        game = boardWith(0, 1, 4, 8);
        assertEquals(1, game.getHistory().size);
        game.step(game.getHistory().first());
        assertEquals(0, game.getResult());
        assertEquals(2, game.countTiles());
        assertFalse(game.getRules().getSlot(0).allSet());
    }
}
