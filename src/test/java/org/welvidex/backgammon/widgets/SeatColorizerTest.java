/*
 * Checks how SeatColorizer sets the colour of each seat in a two-seat setup. Chess seats become
 * white then black. A connect-four setup gets two different colours, with seat 0 taking the first
 * palette entry. Both tests share one registry built after headless libGDX starts.
 */
package org.welvidex.backgammon.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.I18NBundle;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.games.ChessGame;
import org.welvidex.games.ConnectFourGame;

public class SeatColorizerTest {

    private static PlayerRegistry registry;

    @BeforeClass
    public static void startGdx() {
        // Must run first, since the classpath resolver reads the bundle through Gdx.files.
        HeadlessGdx.start();
        registry = new PlayerRegistry(I18NBundle.createBundle(
                new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8"));
    }

    @Test
    public void chessSeatsPlayWhiteThenBlack() {
        GameSetup<ChessGame.ChessLevels> setup = new ChessGame.ChessLevels(registry).createRunOfSize(2);
        // Colours are written into the setup and read back by seat index.
        new SeatColorizer().assignColors(setup);
        assertEquals(Color.WHITE, setup.getColor(0));
        assertEquals(Color.BLACK, setup.getColor(1));
    }

    @Test
    public void paletteGameGivesEachSeatItsOwnColour() {
        GameSetup<ConnectFourGame.ConnectFourVariant> setup =
                new ConnectFourGame.ConnectFourVariant(registry).createRunOfSize(2);
        new SeatColorizer().assignColors(setup);
        // Only distinctness is required here, plus the first palette entry for seat 0.
        assertNotEquals(setup.getColor(0), setup.getColor(1));
        assertEquals(GameSetup.palette[0], setup.getColor(0));
    }
}
