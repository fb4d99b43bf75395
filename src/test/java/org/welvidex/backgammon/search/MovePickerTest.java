/*
 * Tests that MovePicker plays only computer seats, returns -1 at once while a search runs so that
 * no frame waits on it, and drops a search whose position was undone. Moves are awaited by polling
 * pick() for up to five seconds.
 */
package org.welvidex.backgammon.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.TimeUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.UndoHistory;
import org.welvidex.games.ChessGame;
import org.welvidex.games.TicTacToe;

public class MovePickerTest {

    private static PlayerRegistry registry;

    @BeforeClass
    public static void startGdx() {
        HeadlessGdx.start();
        registry = new PlayerRegistry(I18NBundle.createBundle(
                new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8"));
    }

    /** Polls as the board view does on each frame until a move comes, for at most five seconds. */
    private static int awaitMove(MovePicker<?> picker) throws InterruptedException {
        long end = TimeUtils.millis() + 5000;
        int move;
        // Polls every 5 ms and returns -1 if no move comes before the deadline.
        while ((move = picker.pick()) == -1 && TimeUtils.millis() < end) {
            Thread.sleep(5);
        }
        return move;
    }

    private static int cell(TicTacToe game, int cell) {
        for (int i = 0; i < game.getHistory().size; i++) {
            if (game.rules.getTarget(game.getHistory().get(i)) == cell) {
                return game.getHistory().get(i);
            }
        }
        // A cell the game does not offer fails the test here.
        throw new AssertionError("cell " + cell + " not offered");
    }

    @Test
    public void computerSeatToMoveGetsItsSearchMoveWithoutHoldingUpAFrame() throws InterruptedException {
        TicTacToe.TicTacToeProfile profile = new TicTacToe.TicTacToeProfile(registry);
        GameSetup<TicTacToe.TicTacToeProfile> setup = profile.createRunOfSize(2);
        setup.setPlayer(0, registry.findProfile(PlayerRegistry.AI_IDS[2]));
        TicTacToe game = new TicTacToe(setup);
        MovePicker<TicTacToe.TicTacToeProfile> picker = new MovePicker<>(game);
        // The computer (side 0) holds 6 and 7, the guest 3 and 4: the search wins at 8.
        for (int c : new int[] {6, 3, 7}) {
            // Moves alternate starting from seat 0: the computer plays 6, the guest 3, the
            // computer 7.
            game.step(cell(game, c));
        }
        assertEquals("the guest is to move", -1, picker.pick());
        game.step(cell(game, 4));
        // The first pick after the guest's 4 only starts the search, so it returns -1.
        assertEquals("the search starts on its own thread", -1, picker.pick());
        int move = awaitMove(picker);
        assertEquals(8, game.rules.getTarget(move));
        game.step(move);
        assertEquals(1, game.getResult());
        picker.dispose();
    }

    @Test
    public void searchForAPositionThatWasUndoneIsDropped() throws InterruptedException {
        ChessGame.ChessLevels levels = new ChessGame.ChessLevels(registry);
        GameSetup<ChessGame.ChessLevels> setup = levels.createRunOfSize(2);
        // Only seat 1, black, is a computer; white's first move sets its search going.
        setup.setPlayer(1, registry.findProfile(PlayerRegistry.AI_IDS[0]));
        ChessGame game = new ChessGame(setup);
        UndoHistory<ChessGame.ChessLevels> undo = new UndoHistory<>(game);
        MovePicker<ChessGame.ChessLevels> picker = new MovePicker<>(game);
        // As the game screen does, the state is recorded before each move.
        undo.record();
        game.step(game.getHistory().first());
        assertEquals(-1, picker.pick());
        // The undo brings white back to move while that search may still be running.
        undo.undo();
        // White is to move again: nothing may come from the search that began after the first move,
        // which ends within its one second budget.
        for (long end = TimeUtils.millis() + 1200; TimeUtils.millis() < end; Thread.sleep(5)) {
            assertEquals(-1, picker.pick());
        }
        // A different white move gives black a new position to search.
        game.step(game.getHistory().get(1));
        int move = awaitMove(picker);
        // The move belongs to the current position, and mask 2 means only seat 1 is active.
        assertTrue(game.containsPending(move));
        assertEquals(2, game.getActiveMask());
        picker.dispose();
    }

    @Test
    public void seatsOfPeopleAreNeverPlayed() {
        TicTacToe game = new TicTacToe(new TicTacToe.TicTacToeProfile(registry).createRunOfSize(2));
        MovePicker<TicTacToe.TicTacToeProfile> picker = new MovePicker<>(game);
        // Neither seat is set to a computer, so pick stays -1 both before and after a move.
        assertEquals(-1, picker.pick());
        game.step(game.getHistory().first());
        assertEquals(-1, picker.pick());
    }
}
