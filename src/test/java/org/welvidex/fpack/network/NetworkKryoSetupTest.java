/*
 * Round-trips network messages through Kryo instances obtained from one NetworkKryoSetup, writing
 * with one and reading with another as two peers would. The three tests cover a game setup in a
 * SetupWrapper, an ActionPlayedMessage inside a ReliableMessage, and a full GameState. Each test
 * checks that the values read back equal those sent. setUp runs once and gives the serializer the
 * shared GameSession as its library. The helpers then use that same session to look up the game
 * and player profiles, so profiles added by one test stay in the registry for later ones.
 */
package org.welvidex.fpack.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.graphics.Color;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.GameSession;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.fpack.network.connection.ReliableMessage;
import org.welvidex.games.TicTacToe;

/** Messages written by one peer's Kryo and read by another's, both from NetworkKryoSetup as FPackGame sets it up. */
public class NetworkKryoSetupTest {

    /**
     * Shared by every test and set as the serializer's library, so writer and reader resolve games
     * against the same session.
     */
    private static GameSession session;
    private static NetworkKryoSetup kryos;

    @BeforeClass
    public static void setUp() {
        HeadlessGdx.start();
        session = new GameSession("network.test", "tictactoe");
        kryos = new NetworkKryoSetup();
        // With the library set to the session, the first test expects the read setup's game to be
        // the very same object as the sent one.
        kryos.serializer.library = session;
    }

    @SuppressWarnings("unchecked")
    private static <T> T sendAndReceive(Object message) {
        // Starts with a 256-byte buffer; a maximum of -1 lets Kryo grow it without limit, so
        // larger states do not overflow.
        Output out = new Output(256, -1);
        ((Kryo) kryos.obtain()).writeClassAndObject(out, message);
        // obtain is called separately for writing and reading, and toBytes hands the reader only
        // the bytes written; the unchecked cast lets each caller assign the result to the type it
        // expects.
        return (T) ((Kryo) kryos.obtain()).readClassAndObject(new Input(out.toBytes()));
    }

    /** Ann against the first computer level, Ann in red, with a changed option. */
    private static GameSetup<TicTacToe.TicTacToeProfile> setup() {
        // Each call adds a new profile named Ann to the shared registry, so the registry grows
        // with every test that builds a setup.
        PlayerProfile ann = new PlayerProfile();
        ann.name = "Ann";
        session.getPlayers().addProfile(ann);
        GameSetup<TicTacToe.TicTacToeProfile> setup =
                ((TicTacToe.TicTacToeProfile) session.getGame("tictactoe")).createRunOfSize(2);
        setup.setPlayer(0, ann);
        // Seat 1 gets whatever profile the registry holds under the first AI id.
        setup.setPlayer(1, session.getPlayers().findProfile(PlayerRegistry.AI_IDS[0]));
        setup.setColor(0, new Color(Color.RED));
        setup.options.putString("network.test", "changed");
        return setup;
    }

    /**
     * Each pass advances the match 2.5 seconds and then steps the first entry of its history, so
     * moves is the number of steps taken.
     */
    private static TicTacToe playedMatch(int moves) {
        TicTacToe match = new TicTacToe(setup());
        for (int i = 0; i < moves; i++) {
            match.advance(2.5f);
            match.step(match.getHistory().get(0));
        }
        return match;
    }

    @Test
    public void gameSetupWithItsPlayersAndOptionsSurvivesTheWire() {
        GameSetup<TicTacToe.TicTacToeProfile> setup = setup();
        SetupWrapper received = sendAndReceive(new SetupWrapper(setup));
        GameSetup<?> read = received.getSetup();
        assertSame(setup.game, read.game);
        assertEquals(setup.getPlayers(), read.getPlayers());
        assertEquals("Ann", read.getPlayer(0).name);
        assertEquals(Color.RED, read.getColor(0));
        // The receiving setup nudges a seat angle already taken by 0.001 degree (GameSetup.setPosition).
        assertEquals(setup.getPosition(1), read.getPosition(1), 0.01f);
        assertEquals(setup.options, read.options);
    }

    @Test
    public void playedActionSurvivesTheWireInsideAReliableMessage() {
        TicTacToe match = playedMatch(1);
        int action = match.getHistory().get(0);
        // Hashes are taken before and after the step so the message carries both the state it
        // applies to and the state it should produce.
        GameState before = new GameState(match);
        match.step(action);
        GameState after = new GameState(match);
        ReliableMessage received = sendAndReceive(new ReliableMessage(7,
                new ActionPlayedMessage(before.getStateHash(), action, 1.5f, after.getStateHash())));
        assertEquals(7, received.getSequenceNumber());
        ActionPlayedMessage played = (ActionPlayedMessage) received.getData();
        assertEquals(action, played.getAction());
        // 1.5 seconds sent comes back as 1500, so the elapsed time is read in milliseconds.
        assertEquals(1500, played.getElapsed());
        assertEquals(before.getStateHash(), played.getState());
        assertEquals(after.getStateHash(), played.getNewState());
    }

    @Test
    public void fullGameStateSurvivesTheWire() {
        TicTacToe match = playedMatch(3);
        GameState state = new GameState(match);
        // An arbitrary code set by hand shows the field crosses the wire on its own, apart from
        // the match.
        state.stateCode = 0x1234;
        GameState received = sendAndReceive(state);
        assertArrayEquals(state.getState(), received.getState());
        assertEquals(state.getStateHash(), received.getStateHash());
        assertEquals(0x1234, received.stateCode);
        assertEquals(match.getConfig().getPlayers(), received.getSetup().getPlayers());
    }
}
