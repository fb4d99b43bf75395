/*
 * Tests GameSession and the model around it under headless libGDX. It covers saving players,
 * options and statistics so that a new session with the same name reads them back, the match
 * history and ratings, undo and redo, the JSON form of a setup, and how free seats are counted.
 * Each test uses its own session name. Tic-tac-toe matches are driven by play(), which advances
 * the match clock and steps the offered move for each cell.
 */
package org.welvidex.backgammon.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.IntArray;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.games.ChessGame;
import org.welvidex.games.TicTacToe;

public class GameSessionTest {

    @BeforeClass
    public static void startGdx() {
        // Preferences need Gdx.app and Gdx.files, so the backend starts before any session is
        // made.
        HeadlessGdx.start();
    }

    private static PlayerProfile person(GameSession session, String name) {
        PlayerProfile p = new PlayerProfile();
        p.name = name;
        // The profile joins the session's registry, so setups and saved state can find it by its
        // id.
        session.getPlayers().addProfile(p);
        return p;
    }

    /** A tic-tac-toe match of the person (seat 0) against the first computer level. */
    private static TicTacToe ticTacToe(GameSession session, PlayerProfile person) {
        TicTacToe.TicTacToeProfile game = (TicTacToe.TicTacToeProfile) session.getGame("tictactoe");
        GameSetup<TicTacToe.TicTacToeProfile> setup = game.createRunOfSize(2);
        setup.setPlayer(0, person);
        setup.setPlayer(1, session.getPlayers().findProfile(PlayerRegistry.AI_IDS[0]));
        return new TicTacToe(setup);
    }

    /** Plays cells in turn, one move every 2.5 seconds. */
    private static void play(TicTacToe match, int... cells) {
        for (int cell : cells) {
            // 2.5 seconds pass before each move, so five moves add 12.5 seconds to the match.
            match.advance(2.5f);
            IntArray moves = match.getHistory();
            for (int i = 0; i < moves.size; i++) {
                // A cell with no offered move is passed over without a step.
                if (match.rules.getTarget(moves.get(i)) == cell) {
                    match.step(moves.get(i));
                    break;
                }
            }
        }
    }

    @Test
    public void sessionSavesPlayersOptionsAndStatisticsAndANewSessionReadsThemBack() {
        GameSession session = new GameSession("session.test", "tictactoe", "draughts");
        PlayerProfile ann = person(session, "Ann");
        Preset<?> draughts = session.getGame("draughts");
        session.loadGame(draughts);
        draughts.putPrefValue("variant", 1);
        session.loadGame(session.getGame("tictactoe"));
        // Ann plays 0, 1 and 2 and the computer plays 3 and 4, which the history below counts as
        // Ann's win.
        play(ticTacToe(session, ann), 0, 3, 1, 4, 2);
        session.saveState();

        // Using the same session name makes the new session read what saveState wrote.
        GameSession again = new GameSession("session.test", "tictactoe", "draughts");
        PlayerProfile read = again.getPlayers().findProfile(ann.getId());
        assertNotNull(read);
        assertEquals("Ann", read.name);
        assertTrue(read.isAvatar());
        // The draughts preference is read only after the game has been loaded in the new session.
        again.loadGame(again.getGame("draughts"));
        assertEquals(1, again.getGame("draughts").getPrefValue("variant", 0));
        Preset<?> ticTacToe = again.getGame("tictactoe");
        again.loadGame(ticTacToe);
        assertEquals(1, ticTacToe.getManager().countGames());
        assertEquals(1, ticTacToe.getManager().countWins(ann.getId()));
    }

    @Test
    public void finishedMatchAddsItsResultTimeAndRatingToTheHistory() {
        GameSession session = new GameSession("history.test", "tictactoe");
        PlayerProfile ann = person(session, "Ann");
        GameHistory<?> history = session.getGame("tictactoe").getManager();
        // Four moves are fewer than the game asks for before a match counts.
        TicTacToe short_ = ticTacToe(session, ann);
        play(short_, 0, 3, 1, 4);
        // The match is ended by hand after four moves and still leaves the history empty.
        short_.endWithResult(1);
        assertEquals(0, history.countGames());

        play(ticTacToe(session, ann), 0, 3, 1, 4, 2);
        assertEquals(1, history.countGames());
        assertEquals(1, history.countWins(ann.getId()));
        assertEquals(0, history.countWins(PlayerRegistry.AI_IDS[0]));
        // The score equals the 12.5 seconds of five 2.5 second steps.
        assertEquals(12.5f, history.getScoreFor(ann.getId()), 0.01f);
        float[][] ratings = history.computeRatings();
        // findPlayer is one-based here, hence the minus one when indexing the ratings.
        float[] winner = ratings[history.findPlayer(ann.getId()) - 1];
        float[] loser = ratings[history.findPlayer(PlayerRegistry.AI_IDS[0]) - 1];
        assertEquals(1500f, winner[0], 0f);
        // Index 0 stays at 1500 for the winner, while index 1 rises for the winner and falls for
        // the loser.
        assertTrue(winner[1] > 1500f && loser[1] < 1500f);
    }

    @Test
    public void undoThenRedoRestoresTheMatchExactly() {
        GameSession session = new GameSession("undo.test", "chess");
        ChessGame match = new ChessGame(((ChessGame.ChessLevels) session.getGame("chess")).createRunOfSize(2));
        UndoHistory<ChessGame.ChessLevels> undo = new UndoHistory<>(match);
        int[] start = match.saveState(null);
        for (int i = 0; i < 4; i++) {
            // The state is recorded before each move, so each undo goes back exactly one move.
            undo.record();
            match.step(match.getHistory().get(i));
        }
        int[] end = match.saveState(null);
        for (int i = 0; i < 4; i++) {
            undo.undo();
        }
        assertArrayEquals(start, match.saveState(null));
        // Back at the start position, white again has its 20 legal moves.
        assertEquals(20, match.getHistory().size);
        for (int i = 0; i < 4; i++) {
            undo.redo();
        }
        assertArrayEquals(end, match.saveState(null));
        // The saved history reads back to the state shown: the end state, and after an undo the
        // state with that move undone, with the moves before it still to undo.
        UndoHistory<ChessGame.ChessLevels> read = new UndoHistory<>(match);
        // A fresh history over the same match loads the bytes and returns the state they leave
        // shown.
        assertArrayEquals(end, read.load(undo.toBytes()));
        undo.undo();
        int[] undone = match.saveState(null);
        assertArrayEquals(undone, read.load(undo.toBytes()));
        // With one of the four moves undone, the loaded history stands at position 3.
        assertEquals(3, read.getPosition());
    }

    @Test
    public void setupSurvivesItsJsonForm() {
        GameSession session = new GameSession("json.test", "draughts");
        PlayerProfile ann = person(session, "Ann");
        Preset draughts = session.getGame("draughts");
        GameSetup setup = draughts.createRunOfSize(2);
        // A copy of Ann is seated, so the setup read back matches her effective id but not her own
        // id.
        setup.setPlayer(1, ann.copy());
        setup.options.putInteger("variant", 1);
        GameSetup read = GameSetup.load(setup.toJson(), draughts, session.getPlayers());
        assertEquals(setup.toJson(), read.toJson());
        assertEquals(ann.getId(), read.getPlayer(1).getEffectiveId());
        // Seat 0 was never set and reads back as the guest.
        assertEquals(PlayerRegistry.GUEST_ID, read.getPlayer(0).getEffectiveId());
        assertEquals(1, read.options.getInteger("variant"));
        assertFalse(ann.getId().equals(read.getPlayer(1).getId()));
        // The setup of another game is refused.
        assertNull(GameSetup.load(setup.toJson(), new ChessGame.ChessLevels(session.getPlayers()), session.getPlayers()));
    }

    @Test
    public void firstFreeSeatIsTheLocalPersonNotTheOnlineOne() {
        GameSession session = new GameSession("seat.test", "tictactoe");
        PlayerProfile remote = person(session, "Remote");
        // Remote is marked active, so the one free seat counted is Ann's seat 1, not seat 0.
        remote.setActive(true);
        PlayerProfile ann = person(session, "Ann");
        GameSetup<TicTacToe.TicTacToeProfile> setup =
                ((TicTacToe.TicTacToeProfile) session.getGame("tictactoe")).createRunOfSize(2);
        setup.setPlayer(0, remote);
        setup.setPlayer(1, ann);
        assertEquals(1, setup.countFreeSeats());
        assertEquals(1, setup.findFirstFreeSeat());
    }
}
