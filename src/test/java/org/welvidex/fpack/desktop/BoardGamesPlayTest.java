package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.widgets.MeshSprite;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.games.ChineseCheckersBoard;
import org.welvidex.games.DraughtsGame;
import org.welvidex.games.NineMensMorrisGame;
import org.welvidex.games.ReversiGame;
import org.welvidex.backgammon.model.SlotMap;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.FramedPanel;
import org.welvidex.fpack.widget.PlayerPanel;

/** Board games opened from the menu against the computer: a move by tap, its answer, the end and its result. */
public class BoardGamesPlayTest {
	private static DesktopRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-board").toString() + "/");
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	/** Opens the game from the menu and starts it with a guest in seat 1 and the computer in seat 2. */
	private static GameScreen<?> openAgainstTheComputer(String game) throws Exception {
		GameScreen<?> screen = run.openAgainstTheComputer(game, 2);
		PlayerProfile ai = run.call(() -> screen.getConfig().gameState.getPlayers().findProfile(PlayerRegistry.AI_IDS[2]));
		assertEquals(ai.getName(), run.call(() -> screen.getGame().getModel().getConfig().getPlayer(1).getName()));
		return screen;
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> test, int seconds) throws Exception {
		run.waitFor("a condition", test, seconds);
	}

	private static Match<?> model(GameScreen<?> screen) throws Exception {
		return run.call(() -> screen.getGame().getModel());
	}

	@SuppressWarnings("unchecked")
	private static Array<Actor> shadowsOf(GameScreen<?> screen) throws Exception {
		Field field = ShadowLayer.class.getDeclaredField("shadowActors");
		field.setAccessible(true);
		return (Array<Actor>) field.get(DesktopRun.find(screen.stage.getRoot(), ShadowLayer.class, b -> true));
	}

	private static Vector2 cellOf(GameScreen<?> screen, int slot, Vector2 at) {
		TableGame<?> game = (TableGame<?>) screen.getGame().getModel();
		DesktopRun.find(screen.stage.getRoot(), ShadowLayer.class, b -> true).layout2.getCellPosition(slot, game.cardTable.getSlotCount(slot), at);
		return at;
	}

	/** Taps the piece on one slot, then its shadow on the other, and waits for the move. */
	private static void tapMove(GameScreen<?> screen, TableGame<?> game, int from, int to) throws Exception {
		int last = run.call(game::getFlags);
		waitFor(() -> {
			for (SlotMap.SlotNode node : game.cardTable.getElements())
				if (game.cardTable.slotOf(node.getKey()) == from) DesktopRun.click((Actor) node.getPayloadAs());
			// The board puts a move's shadow where a piece would stand on its target.
			Vector2 cell = new Vector2();
			for (Actor a : shadowsOf(screen))
				if (cellOf(screen, to, cell.set(a.getX(), a.getY())).epsilonEquals(a.getX(), a.getY(), 0.5f)) {
					DesktopRun.click(a);
					return true;
				}
			return false;
		}, 20);
		waitFor(() -> game.getFlags() > last, 20);
	}

	/** Taps a shadow (a legal move) the board shows, and waits for the computer's answer. */
	@SuppressWarnings("unchecked")
	private static void tapAShadowAndAwaitTheAnswer(GameScreen<?> screen) throws Exception {
		Match<?> model = model(screen);
		waitFor(() -> model.isActive(0) || model.isFinished(), 60);
		if (model.isFinished()) return;
		int before = run.call(model::getFlags);
		Field field = ShadowLayer.class.getDeclaredField("shadowActors");
		field.setAccessible(true);
		// A tap the board takes while it still moves the answer before is lost: it is tried again after a while.
		long[] next = {0};
		waitFor(() -> {
			if (model.getFlags() > before) return true;
			if (System.currentTimeMillis() < next[0]) return false;
			next[0] = System.currentTimeMillis() + 3000;
			ShadowLayer<?, ?> board = DesktopRun.find(screen.stage.getRoot(), ShadowLayer.class, b -> true);
			Array<Actor> shadows = (Array<Actor>) field.get(board);
			boolean pass = model.getHistory().size == 1 && model instanceof ReversiGame && model.getHistory().first() == ((ReversiGame) model).passIndex;
			// Reversi's pass has no piece to pick (its node field, 0, names the disc on a1 where one lies): its own prompt is below.
			if (shadows.size == 0 && model.getHistory().size > 0 && !pass) {
				// Boards that show no moves before a piece is chosen: the piece of a legal move is tapped.
				TableGame<?> table = (TableGame<?>) model;
				SlotMap.SlotNode from = table.cardTable.getNodeByIndex(table.rules.getNode(table.mapIndex(model.getHistory().first())));
				if (from != null) DesktopRun.click((Actor) from.getPayloadAs());
			}
			// Reversi's pass prompt, once tapped, fades out over the board for 0.4 s, and a quick answer can come before it is gone.
			if (!pass && model instanceof ReversiGame && DesktopRun.find(screen.stage.getRoot(), FramedPanel.class, p -> true) != null) return false;
			if (pass) {
				// No move: the pass prompt's button.
				Object ok = screen.getConfig().skin.getDrawable("icon-ok");
				Image button = DesktopRun.find(screen.stage.getRoot(), Image.class, i -> i.getDrawable() == ok);
				if (button == null) return false;
				DesktopRun.click(button);
				return false;
			}
			if (shadows.size > 0) {
				// Any legal move, so that the two sides don't walk the same round for ever; a jump chain's ghost piece takes the tap.
				Actor shadow = shadows.random();
				DesktopRun.click(shadow instanceof Group && shadow.getListeners().size == 0 ? ((Group) shadow).getChildren().peek() : shadow);
			}
			return false;
		}, 30);
		// The same player goes on after a mill; the computer's answer comes otherwise.
		waitFor(() -> model.isFinished() || model.isActive(0) && model.getFlags() > before, 60);
	}

	/** Plays on by tapping shadows until the game ends, then finds the result the overlay shows. */
	private static void playToTheEnd(GameScreen<?> screen, int seconds) throws Exception {
		Match<?> model = model(screen);
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!run.call(model::isFinished) && System.currentTimeMillis() < end) tapAShadowAndAwaitTheAnswer(screen);
		int result = run.call(model::getResult);
		assertTrue("not finished", result != -1);
		expectResult(screen, result == 1 ? "you.win.1" : result == 2 ? "you.loose" : "tie");
	}

	/** The result overlay shows the text of the given key. */
	private static void expectResult(GameScreen<?> screen, String key) throws Exception {
		String text = run.call(() -> screen.getConfig().bundle.get(key));
		waitFor(() -> DesktopRun.find(screen.stage.getRoot(), Label.class, l -> l.getText().toString().equals(text)) != null, 10);
	}

	/** Opens the game, taps a legal move and sees the computer answer on the board. */
	private static GameScreen<?> openAndPlayAMove(String game) throws Exception {
		GameScreen<?> screen = openAgainstTheComputer(game);
		Match<?> model = model(screen);
		waitFor(() -> model.isActive(0), 30);
		int before = run.call(model::getFlags);
		tapAShadowAndAwaitTheAnswer(screen);
		waitFor(() -> model.isActive(0) && model.getFlags() >= before + 2, 60);
		return screen;
	}

	private static void play(String game, int seconds) throws Exception {
		playToTheEnd(openAndPlayAMove(game), seconds);
	}

	/** Puts the table's elements on the given slots (all others on the slot given last) and loads the table as a saved game. */
	private static void setTable(TableGame<?> game, java.util.function.IntUnaryOperator slotOf) throws Exception {
		run.call(() -> {
			Array<SlotMap.SlotNode> nodes = new Array<>(game.cardTable.getElements());
			for (SlotMap.SlotNode node : nodes) game.cardTable.relocateElement(node, slotOf.applyAsInt(node.index));
			game.loadState(game.saveState(null), false, true, false);
			return null;
		});
	}


	@Test
	public void reversi() throws Exception {
		play("reversi", 180);
	}

	/** After a move and its answer, a white man with one black man to take: the capture ends the game. */
	@Test
	public void draughts() throws Exception {
		GameScreen<?> screen = openAndPlayAMove("draughts");
		DraughtsGame game = (DraughtsGame) model(screen);
		setTable(game, i -> i == 0 ? DraughtsGame.encode(2, 4) : i == 40 ? DraughtsGame.encode(3, 5) : DraughtsGame.kingSquares[i < 40 ? 0 : 1]);
		tapMove(screen, game, DraughtsGame.encode(2, 4), DraughtsGame.encode(4, 6));
		assertEquals(DraughtsGame.encode(4, 6), (int) run.call(() -> game.cardTable.slotOf(game.cardTable.findElementById(0).getKey())));
		assertEquals(1, (int) run.call(game::getResult));
		expectResult(screen, "you.win.1");
	}

	@Test
	public void alquerque() throws Exception {
		play("alquerque", 120);
	}

	/** After a move and its answer, the two sides' pieces swap triangles and one of the first player's steps out: stepping back wins. */
	@Test
	public void chineseCheckers() throws Exception {
		GameScreen<?> screen = openAndPlayAMove("chinese.checkers");
		ChineseCheckersBoard game = (ChineseCheckersBoard) model(screen);
		Field field = ChineseCheckersBoard.class.getDeclaredField("cellMasks");
		field.setAccessible(true);
		int[] masks = (int[]) field.get(game);
		// Cells of a triangle have its bit in the low byte; the first player's pieces are triangle 1, the second's triangle 4.
		IntArray mine = new IntArray(), theirs = new IntArray();
		for (int cell = 0; cell < masks.length; cell++) {
			if ((masks[cell] & 2) != 0) mine.add(cell);
			if ((masks[cell] & 16) != 0) theirs.add(cell);
		}
		// The goal cell left free and a centre cell beside it.
		int goal = -1, out = -1;
		for (int i = 0; i < theirs.size && out == -1; i++)
			for (int d : new int[]{1, -1, 17, -17, 16, -16})
				if (theirs.get(i) + d >= 0 && theirs.get(i) + d < masks.length && (masks[theirs.get(i) + d] & 0xFF) == 1) {
					goal = theirs.get(i);
					out = goal + d;
					break;
				}
		int[] count = {0, 0};
		int free = goal, step = out;
		setTable(game, i -> {
			int side = (i & 2) != 0 ? 0 : 1;
			int cell = side == 0 ? theirs.get(count[0]++) : mine.get(count[1]++);
			return cell == free ? step : cell;
		});
		tapMove(screen, game, step, free);
		assertEquals(1, (int) run.call(game::getResult));
		expectResult(screen, "you.win.1");
	}

	/**
	 * After a move and its answer, the first player keeps four men (on 0, 1, 14, 21) and the second three (on 7, 16, 19):
	 * the man from 14 to 2 closes a mill, and taking a man leaves the second player two.
	 */
	@Test
	public void nineMensMorris() throws Exception {
		GameScreen<?> screen = openAndPlayAMove("nine.mens.morris");
		NineMensMorrisGame game = (NineMensMorrisGame) model(screen);
		int[] cells = {0, 1, 14, 21, 7, 16, 19};
		setTable(game, i -> i < 4 ? cells[i] : i >= 16 && i < 19 ? cells[i - 12] : NineMensMorrisGame.blackHandSlots[i < 16 ? 0 : 1]);
		tapMove(screen, game, 14, 2);
		tapAShadowAndAwaitTheAnswer(screen);
		assertEquals(1, (int) run.call(game::getResult));
		expectResult(screen, "you.win.1");
	}

	/** A piece of a legal move dragged onto its target through the window's input plays the move. */
	@Test
	public void chineseCheckersDragPlaysAMove() throws Exception {
		GameScreen<?> screen = openAgainstTheComputer("chinese.checkers");
		ChineseCheckersBoard game = (ChineseCheckersBoard) model(screen);
		waitFor(() -> game.isActive(0) && !((ShadowLayer<?, ?>) screen.getGame()).stateHandler.isEnabled(), 30);
		int before = run.call(game::getFlags);
		Object[] drag = run.call(() -> {
			int move = game.mapIndex(game.getHistory().first());
			Actor piece = (Actor) game.cardTable.getNodeByIndex(game.rules.getNode(move)).getPayload();
			Vector2 to = new Vector2();
			((ShadowLayer<?, ?>) screen.getGame()).layout2.getCellPosition(game.rules.getTarget(move), 0, to);
			Vector2 middle = new Vector2(piece.getWidth() / 2, piece.getHeight() / 2);
			return new Object[]{piece, piece.localToStageCoordinates(middle.cpy()), piece.getParent().localToStageCoordinates(to.add(middle))};
		});
		for (int i = 0; i <= 10; i++) {
			Vector2 p = ((Vector2) drag[1]).cpy().lerp((Vector2) drag[2], i / 10f);
			int step = i;
			run.call(() -> {
				if (step == 0) DesktopRun.fire((Actor) drag[0], InputEvent.Type.touchDown, p);
				else DesktopRun.touch(screen.stage, InputEvent.Type.touchDragged, p);
				return null;
			});
			Thread.sleep(40);
		}
		run.call(() -> {
			DesktopRun.touch(screen.stage, InputEvent.Type.touchUp, (Vector2) drag[2]);
			return null;
		});
		waitFor(() -> game.getFlags() > before, 10);
	}

	/**
	 * Each board game's placeholder board lies in the window, below the players' bar, and every
	 * piece and legal move's shadow the view lays out stands on it.
	 */
	@Test
	public void boardsHoldTheirCellsInTheWindow() throws Exception {
		for (String name : new String[]{"tictactoe", "nine.mens.morris", "alquerque", "neutron", "bagh.bandi", "connect.four", "horses", "chinese.checkers"}) {
			GameScreen<?> screen = run.openFromMenu(name);
			if (run.call(screen::findSetupView) != null) run.play(run.call(screen::findSetupView));
			waitFor(() -> screen.getGame() != null && screen.findSetupView() == null, 30);
			Thread.sleep(3000);
			assertNull(name, run.call(() -> {
				ShadowLayer<?, ?> view = (ShadowLayer<?, ?>) screen.getGame();
				MeshSpriteWidget mesh = DesktopRun.find(view, MeshSpriteWidget.class, m -> true);
				Field sprite = MeshSpriteWidget.class.getDeclaredField("sprite");
				sprite.setAccessible(true);
				float[] v = ((MeshSprite) sprite.get(mesh)).data.passes[0].vertices;
				Rectangle board = null;
				for (int i = 0; i < v.length; i += 5) {
					Vector2 p = mesh.localToStageCoordinates(new Vector2(v[i], v[i + 1]));
					board = board == null ? new Rectangle(p.x, p.y, 0, 0) : board.merge(p);
				}
				PlayerPanel bar = DesktopRun.find(view, PlayerPanel.class, b -> true);
				float top = bar == null ? screen.stage.getHeight() : bar.localToStageCoordinates(new Vector2(0, bar.getHeight() - bar.getPrefHeight())).y;
				if (board.x < -1 || board.y < -1 || board.x + board.width > screen.stage.getWidth() + 1 || board.y + board.height > top + 1)
					return "board " + board + " not in the window below " + top;
				Array<Actor> cells = new Array<>(shadowsOf(screen));
				for (SlotMap.SlotNode node : ((TableGame<?>) view.getModel()).cardTable.getElements())
					if (node.getPayload() instanceof Actor && ((Actor) node.getPayload()).isVisible()) cells.add((Actor) node.getPayload());
				for (Actor a : cells) {
					Vector2 middle = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
					if (!board.contains(middle)) return DesktopRun.describe(a) + " at " + middle + " off the board " + board;
				}
				return null;
			}));
		}
	}
}
