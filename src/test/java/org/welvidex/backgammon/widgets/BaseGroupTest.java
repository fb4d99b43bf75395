/*
 * Checks that a board view holds back a computer player's move while its busy counter is held, and
 * plays it once the counter is released. Seat 0 of a two-seat tic-tac-toe run gets a computer
 * profile, and the game is wrapped in a view with fixed 300 x 300 bounds. The frames helper
 * advances that view and polls the game's move count.
 */
package org.welvidex.backgammon.widgets;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.TimeUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.games.TicTacToe;

public class BaseGroupTest {

    /**
     * Built once for the class, after HeadlessGdx.start, because the classpath resolver reads the
     * bundle through Gdx.files.
     */
    private static PlayerRegistry registry;

    @BeforeClass
    public static void startGdx() {
        HeadlessGdx.start();
        registry = new PlayerRegistry(I18NBundle.createBundle(
                new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8"));
    }

    /** Frames the view for up to two seconds and returns how many moves the match took meanwhile. */
    private static int frames(BaseGroup<?, ?> view, TicTacToe game) throws InterruptedException {
        // getFlags serves as the move count: the loop stops at the first change it sees, so the
        // result is 0 when two seconds pass with no move.
        int before = game.getFlags();
        long end = TimeUtils.millis() + 2000;
        while (game.getFlags() == before && TimeUtils.millis() < end) {
            // Each pass advances 0.05 s of scene time but sleeps only 5 ms, so the view gets far
            // more scene time than wall time.
            view.act(0.05f);
            Thread.sleep(5);
        }
        return game.getFlags() - before;
    }

    @Test
    public void computerMoveWaitsUntilTheViewIsIdleThenIsPlayed() throws InterruptedException {
        GameSetup<TicTacToe.TicTacToeProfile> setup = new TicTacToe.TicTacToeProfile(registry).createRunOfSize(2);
        // The first computer profile takes seat 0, so the side that moves first is played by the
        // computer.
        setup.setPlayer(0, registry.findProfile(PlayerRegistry.AI_IDS[0]));
        TicTacToe game = new TicTacToe(setup);
        BaseGroup<TicTacToe.TicTacToeProfile, TicTacToe> view =
                new BaseGroup<TicTacToe.TicTacToeProfile, TicTacToe>(game, null, null) {
            @Override
            protected void computeBounds(Rectangle out) {
                // Fixed to the same 300 x 300 the view is sized to below.
                out.set(0, 0, 300, 300);
            }
        };
        view.setSize(300, 300);
        // A running animation holds the counter: no move is made.
        view.stateHandler.acquire();
        // Zero because the counter stays held for the whole two-second window.
        assertEquals(0, frames(view, game));
        view.stateHandler.release();
        // After the release the first frame that sees a move ends the loop.
        assertEquals(1, frames(view, game));
        assertEquals("the guest is to move next", 2, game.getActiveMask());
        view.dispose();
    }
}
