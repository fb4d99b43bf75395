/*
 * Runs a two-seat passe-trappe board on the headless backend, stepping physics in 1/60 s frames.
 * One test drags a bottom-row piece back past the rail, checks where it is held, then releases it
 * and checks that it crosses to the top side. The other lets seat 1's AI pick a move every frame
 * until the game ends, then loads the saved state into a fresh game and checks the result and
 * piece counts. The constructor starts HeadlessGdx before resolving the strings bundle and
 * building the game.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.utils.I18NBundle;
import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.ball.BallBody;
import org.welvidex.ball.DragController;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.search.MoveSelector;

import static org.welvidex.games.PasseTrappeGame.PasseTrappeInfo.SIDE_BOTTOM;
import static org.welvidex.games.PasseTrappeGame.PasseTrappeInfo.SIDE_TOP;

public class PasseTrappeGameTest {

    private final PasseTrappeGame game;

    public PasseTrappeGameTest() {
        HeadlessGdx.start();
        I18NBundle bundle = I18NBundle.createBundle(new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8");
        game = new PasseTrappeGame(new PasseTrappeGame.PasseTrappeInfo(new PlayerRegistry(bundle)).createRunOfSize(2));
    }

    @Test
    public void pieceDrawnBackOnTheRailAndReleasedFliesThroughTheGate() {
        BallBody piece = game.getPiece(2); // the middle one of the bottom row
        DragController drag = game.getBoundedPiece(2);
        drag.startDrag(0, piece.getX(), piece.getY());
        // The drag target of -7 lies beyond where the piece may go; the assertion below shows it
        // is held at -6.25.
        drag.dragTo(0, -7);
        // Sixty frames of 1/60 s give one simulated second for the piece to settle at its held
        // position.
        for (int f = 0; f < 60; f++) game.advance(1 / 60f);
        assertEquals(-6.25f, piece.getY(), 0.01f); // held 0.75 off the end wall, past the rail at -5
        drag.endDrag();
        for (int f = 0; f < 120; f++) game.advance(1 / 60f);
        assertTrue(piece.getY() > 1f);
        // After the crossing, the top side holds 6 pieces and the bottom side 4.
        assertEquals(6, game.countPiecesAt(SIDE_TOP));
        assertEquals(4, game.countPiecesAt(SIDE_BOTTOM));
        // A result of -1 means no winner has been decided yet.
        assertEquals(-1, game.getResult());
    }

    @Test
    public void aiFlicksItsPiecesAcrossAndWinsWhenItsSideIsEmpty() {
        MoveSelector ai = (MoveSelector) game.getConfig().game.createHelper(4, game, 1); // seat 1 plays the top
        // The frame cap of 60 * 30 is 30 simulated seconds. pickMove runs before each advance, so
        // the AI can act every frame.
        for (int f = 0; f < 60 * 30 && !game.isFinished(); f++) {
            ai.pickMove(0);
            game.advance(1 / 60f);
        }
        assertEquals(0, game.countPiecesAt(SIDE_TOP));
        // A result of 2 is 1 << 1, the bit for seat 1, whose top side was emptied.
        assertEquals(2, game.getResult());
        // The finished match opened again, as a saved game is, shows its pieces where they ended.
        PasseTrappeGame again = new PasseTrappeGame(game.getConfig());
        again.loadState(game.saveState(null), false, true, true);
        assertEquals(2, again.getResult());
        assertEquals(0, again.countPiecesAt(SIDE_TOP));
    }
}
