package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.IntArray;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.ResultOverlay;
import org.welvidex.games.BaghBandiGame;
import org.welvidex.games.Battleship;
import org.welvidex.games.ConnectFourGame;
import org.welvidex.games.NeutronGame;
import org.welvidex.games.SquaresGame;
import org.welvidex.games.TicTacToe;

/** The board games that BoardGamesPlayTest leaves out, opened from the menu, played by touch against the computer to their end. */
public class BoardGamesPlay2Test {
	private static DesktopRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-play2").toString() + "/");
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	private static <T> T gl(Callable<T> call) throws Exception {
		return run.call(call);
	}

	/** Opens the game from the menu, seats a guest and the first computer level, and starts it. */
	private static GameScreen<?> open(String name) throws Exception {
		return run.openAgainstTheComputer(name, -1);
	}

	private static TableGame<?> model(GameScreen<?> screen) throws Exception {
		return gl(() -> (TableGame<?>) screen.getGame().getModel());
	}

	/** A finger down, moved and lifted at stage points, through the window's input. */
	private static void touch(Stage stage, Vector2... points) {
		for (int i = 0; i < points.length; i++)
			DesktopRun.touch(stage, i == 0 ? InputEvent.Type.touchDown : InputEvent.Type.touchDragged, points[i]);
		DesktopRun.touch(stage, InputEvent.Type.touchUp, points[points.length - 1]);
	}

	/** The middle of the view's points whose cell is the given index, in stage coordinates. */
	private static Vector2 cell(ShadowLayer<?, ?> view, int index) {
		Vector2 sum = new Vector2();
		int n = 0;
		for (float x = 0; x < view.getWidth(); x += 4)
			for (float y = 0; y < view.getHeight(); y += 4)
				if (view.findIndexAt(x, y) == index) {
					sum.add(x, y);
					n++;
				}
		assertTrue("cell " + index + " on the view", n > 0);
		return view.localToStageCoordinates(sum.scl(1f / n));
	}

	private static Vector2 centre(Actor a) {
		return a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
	}

	/** Waits until the seat to move is the given one. */
	private static void waitTurn(Match<?> m, int seat, int seconds) throws Exception {
		waitFor("seat " + seat + " to move", () -> m.getActiveMask() == 1 << seat, seconds);
	}

	/** Waits (frames go on) until the condition holds on the GL thread. */
	private static void waitFor(String what, Callable<Boolean> test, int seconds) throws Exception {
		run.waitFor(what, test, seconds);
	}

	/** Waits for the result overlay and returns its texts. */
	private static String result(GameScreen<?> screen) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			String text = gl(() -> {
				ResultOverlay o = DesktopRun.find(screen.stage.getRoot(), ResultOverlay.class, r -> true);
				if (o == null) return null;
				StringBuilder b = new StringBuilder();
				DesktopRun.find(o, Label.class, l -> b.append(l.getText()).append('|') == null);
				return b.toString();
			});
			if (text != null) return text;
			Thread.sleep(200);
		}
		throw new AssertionError("no result overlay");
	}

	/** Plays the first legal move onto the given cell, as the game's own step. */
	private static void play(TableGame<?> game, int target) {
		IntArray moves = game.getHistory();
		for (int i = 0; i < moves.size; i++)
			if (game.rules.getTarget(moves.get(i)) == target) {
				game.step(moves.get(i));
				return;
			}
		throw new AssertionError("no move to " + target);
	}

	/** Taps the piece's actor, then the shadow it shows on the target cell. */
	private static void tapMove(GameScreen<?> screen, Actor piece, int target) throws Exception {
		gl(() -> {
			touch(screen.stage, centre(piece));
			return null;
		});
		Thread.sleep(300);
		gl(() -> {
			Actor shadow = DesktopRun.find(screen.stage.getRoot(), Actor.class, a -> Integer.valueOf(target).equals(a.getUserObject()) && a != piece);
			assertNotNull("a shadow on " + target, shadow);
			touch(screen.stage, centre(shadow));
			return null;
		});
	}

	/** The overlay's text for the game's result with the human on seat 0. */
	private static String resultText(GameScreen<?> screen, Match<?> game) throws Exception {
		return text(screen, gl(game::getResult) == 1 ? "you.win.1" : "you.loose");
	}

	private static String text(GameScreen<?> screen, String key) throws Exception {
		return gl(() -> screen.getConfig().bundle.get(key));
	}

	@Test
	public void ticTacToe() throws Exception {
		GameScreen<?> screen = open("tictactoe");
		TicTacToe game = (TicTacToe) model(screen);
		waitTurn(game, 0, 5);
		// The human taps the centre cell.
		gl(() -> {
			touch(screen.stage, cell((ShadowLayer<?, ?>) screen.getGame(), 4));
			return null;
		});
		waitTurn(game, 0, 15);
		assertTrue("the computer's cross or circle on the board", gl(() -> {
			int n = 0;
			for (int c = 0; c < 9; c++) if (game.cardTable.slots[c] != null && TicTacToe.sideOf(game.cardTable.slots[c].index) == 1) n++;
			return n == 1;
		}));
		// A line through the centre that the computer left open is finished; the computer's move
		// between falls off that line.
		gl(() -> {
			for (int a = 0; a < 4; a++)
				if (game.cardTable.slots[a] == null && game.cardTable.slots[8 - a] == null) {
					play(game, a);
					for (int c = 0; c < 9; c++)
						if (c != 8 - a && game.cardTable.slots[c] == null) {
							play(game, c);
							break;
						}
					play(game, 8 - a);
					break;
				}
			return null;
		});
		assertTrue(result(screen).contains(text(screen, "you.win.1")));
	}

	@Test
	public void connectFour() throws Exception {
		GameScreen<?> screen = open("connect.four");
		ConnectFourGame game = (ConnectFourGame) model(screen);
		waitTurn(game, 0, 5);
		// The frame in which the computer's move starts, as the board tells its listeners.
		AtomicLong computerFrame = new AtomicLong(-1);
		gl(() -> {
			screen.getGame().addListener2(new BorderHost.ListenerAdapter() {
				@Override
				public void onStateChange(int state, boolean player) {
					if (!player && computerFrame.get() < 0) computerFrame.set(Gdx.graphics.getFrameId());
				}
			});
			return null;
		});
		// The human taps the middle column; the computer drops its disc after.
		gl(() -> {
			touch(screen.stage, cell((ShadowLayer<?, ?>) screen.getGame(), 3));
			return null;
		});
		// The window renders on request only: with the mouse at rest and no call posted to the GL
		// thread (a call brings a frame of its own), the computer's search is picked up, and its disc
		// falls, only in frames the game asks for itself.
		for (long end = System.currentTimeMillis() + 15000; computerFrame.get() < 0 && System.currentTimeMillis() < end; ) Thread.sleep(100);
		assertTrue("the computer's move came in a frame with no input", computerFrame.get() >= 0);
		Thread.sleep(2000);
		gl(() -> {
			assertTrue("frames after the computer's move", Gdx.graphics.getFrameId() > computerFrame.get() + 1);
			for (int i = 21; i < 42; i++) {
				SlotMap.SlotNode node = game.cardTable.getElement(i);
				if (game.cardTable.slotOf(node.getKey()) >= 7) continue;
				EffectActor disc = (EffectActor) node.getPayloadAs();
				assertTrue("the computer's disc drawn where it fell", disc.isVisible() && disc.getColor().a == 1 && !disc.getTimeline().hasFlags(1));
			}
			return null;
		});
		waitTurn(game, 0, 15);
		int[] columns = gl(() -> {
			int[] c = new int[7];
			for (int i = 0; i < 7; i++) c[i] = game.cardTable.getSlotCount(i);
			return c;
		});
		assertTrue(java.util.Arrays.toString(columns), columns[3] >= 1 && java.util.Arrays.stream(columns).sum() == 2);
		// The human fills an empty outer column while the computer stacks another one.
		gl(() -> {
			int human = -1, ai = -1;
			for (int c : new int[]{0, 6, 1, 5})
				if (columns[c] == 0) {
					if (human < 0) human = c;
					else if (ai < 0) ai = c;
				}
			for (int i = 0; i < 3; i++) {
				play(game, human);
				play(game, ai);
			}
			play(game, human);
			return null;
		});
		assertTrue(result(screen).contains(text(screen, "you.win.1")));
	}

	@Test
	public void squares() throws Exception {
		GameScreen<?> screen = open("squares");
		SquaresGame game = gl(() -> (SquaresGame) screen.getGame().getModel());
		waitTurn(game, 0, 5);
		int edges = gl(() -> game.getHistory().size);
		assertTrue(gl(() -> game.getMiddleEdge(0, 0) == -1));
		// The human taps between the first two dots of the bottom row (the board's mesh holds
		// them 64 apart, past a margin of 64).
		gl(() -> {
			Actor board = DesktopRun.find((com.badlogic.gdx.scenes.scene2d.Group) screen.getGame(), MeshSpriteWidget.class, m -> true).getParent();
			touch(screen.stage, board.localToStageCoordinates(new Vector2(128, 96)));
			return null;
		});
		waitTurn(game, 0, 15);
		// The tapped edge is the human's; the computer drew at least one after it.
		assertTrue(gl(() -> game.getMiddleEdge(0, 0) == 0 && game.getHistory().size < edges - 1));
		// The human closes a box whenever one can be closed; the computer draws edges that close none.
		boolean humanWins = gl(() -> {
			while (!game.isFinished()) {
				IntArray moves = new IntArray(game.getHistory());
				int pick = moves.first();
				for (int i = 0; i < moves.size; i++) {
					int m = moves.get(i);
					boolean closes = false;
					for (int r = 0; r < game.rows(); r++)
						for (int c = 0; c < game.cols(); c++)
							for (boolean h : new boolean[]{true, false})
								if (game.placer.encode(r, c, h) == m) closes = game.placer.tryPlace(r, c, h);
					if (closes == (game.getActiveMask() == 1)) {
						pick = m;
						break;
					}
				}
				game.step(pick);
			}
			return game.scoreCounter.getSlotValue(0) > game.scoreCounter.getSlotValue(1);
		});
		assertTrue(result(screen).contains(text(screen, humanWins ? "you.win.1" : "you.loose")));
	}

	@Test
	public void neutron() throws Exception {
		GameScreen<?> screen = open("neutron");
		NeutronGame game = (NeutronGame) model(screen);
		waitTurn(game, 0, 5);
		// The human opens with a piece: the second one on row 0 goes up its column, which opens no
		// line for the neutron to a home row.
		int target = gl(() -> {
			int best = -1;
			for (int m : game.getHistory().toArray())
				if (game.rules.getNode(m) == game.nodeAt(0, 1).getKey() && game.column(game.rules.getTarget(m)) == 1) best = game.rules.getTarget(m);
			return best;
		});
		tapMove(screen, (Actor) game.nodeAt(0, 1).getPayload(), target);
		waitTurn(game, 0, 60);
		// The computer moved the neutron out of the centre and one of its pieces.
		assertTrue(gl(() -> game.cardTable.slotOf(game.rootNode().getKey()) != 12 && game.cardTable.slotOf(game.nodeAt(0, 1).getKey()) == target));
		// The game goes on at random until the neutron reaches a home row; either side brings it
		// to the first row when it can.
		gl(() -> {
			for (int n = 0; n < 3000 && !game.isFinished(); n++) {
				int[] moves = game.getHistory().toArray();
				int pick = moves[com.badlogic.gdx.math.MathUtils.random(moves.length - 1)];
				for (int m : moves) {
					int row = game.row(game.rules.getTarget(m));
					if (game.hasFlag() && row == 0) {
						pick = m;
						break;
					}
					if (game.hasFlag() && row == game.size - 1 && pick == m) pick = moves[0];
				}
				game.step(pick);
			}
			return null;
		});
		assertTrue(result(screen).contains(resultText(screen, game)));
	}

	@Test
	public void baghBandi() throws Exception {
		GameScreen<?> screen = open("bagh.bandi");
		BaghBandiGame game = (BaghBandiGame) model(screen);
		waitTurn(game, 0, 5);
		// The human's goats stand in stacks; the top goat of one stack steps to a free point.
		int[] move = gl(() -> {
			int m = game.getHistory().first();
			return new int[]{game.rules.getNode(m), game.rules.getTarget(m), game.cardTable.slotOf(game.rules.getNode(m))};
		});
		tapMove(screen, (Actor) game.cardTable.getNodeByIndex(move[0]).getPayload(), move[1]);
		waitTurn(game, 0, 20);
		// A goat of the stack stands on the target, and a tiger left its point.
		assertTrue(gl(() -> game.cardTable.getSlotCount(move[2]) == 4 && game.cardTable.getSlotCount(move[1]) == 1
			&& (game.cardTable.slotOf(game.cardTable.getElement(0).getKey()) != 17 || game.cardTable.slotOf(game.cardTable.getElement(1).getKey()) != 7)));
		// The goats step at random while the tigers take whatever they can.
		gl(() -> {
			for (int n = 0; n < 5000 && !game.isFinished(); n++) {
				int[] moves = game.getHistory().toArray();
				int pick = moves[com.badlogic.gdx.math.MathUtils.random(moves.length - 1)];
				for (int m : moves)
					if (game.getActiveMask() == 2 && game.rules.getFlags(m) != 0) pick = m;
				game.step(pick);
			}
			return null;
		});
		assertTrue(result(screen).contains(resultText(screen, game)));
	}

	@Test
	public void battleship() throws Exception {
		GameScreen<?> screen = open("battleship");
		Battleship game = (Battleship) model(screen);
		ShadowLayer<?, ?> view = gl(() -> (ShadowLayer<?, ?>) screen.getGame());
		waitFor("both seats place their fleets", () -> game.isPlacing() && (game.getActiveMask() & 1) != 0, 5);
		// A tap on the human's first ship turns it; then the done button ends the placing.
		int[] ship = gl(() -> new int[]{game.cardTable.getElement(0).value, game.cardTable.slotOf(game.cardTable.getElement(0).getKey())});
		gl(() -> {
			touch(screen.stage, centre((Actor) game.cardTable.getElement(0).getPayload()));
			return null;
		});
		waitFor("the ship turned", () -> game.cardTable.getElement(0).value != ship[0], 5);
		String done = text(screen, "done");
		gl(() -> {
			touch(screen.stage, centre(DesktopRun.find(view, Label.class, l -> l.getText().toString().equals(done)).getParent()));
			return null;
		});
		waitFor("the computer placed too and the human fires first", () -> game.isSetupComplete() && game.getActiveMask() == 1, 20);
		// The human fires at an empty inner cell of the computer's sea: a miss, so the computer fires back.
		int target = gl(() -> {
			for (int c = 111; c < 189; c++) if (c % 10 != 0 && c % 10 != 9 && !game.hasShipAt(c)) return c;
			return -1;
		});
		gl(() -> {
			touch(screen.stage, cell(view, target));
			return null;
		});
		waitFor("the human's miss and the computer's shots on the human's sea", () -> game.getActiveMask() == 1
			&& game.cardTable.slots[target] != null && game.cardTable.getSlotCount(Battleship.markerIds[1]) < 110, 30);
		// The human sinks the whole fleet: every hit keeps the turn.
		gl(() -> {
			for (int c = 100; c < 200 && !game.isFinished(); c++)
				if (game.hasShipAt(c)) play(game, c);
			return null;
		});
		assertTrue(result(screen).contains(text(screen, "you.win.1")));
	}
}
