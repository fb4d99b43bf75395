package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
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
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.backgammon.widgets.ShadowManager;
import org.welvidex.board.view.BoardView2;
import org.welvidex.board.view.PromotionDialog;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.games.ChessGame;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.fpack.card.Card;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.ProfileIcon;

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
		run.call(() -> {
			if (run.game.getScreen() instanceof GameScreen) ((GameScreen<?>) run.game.getScreen()).returnToMenu();
			return null;
		});
		MenuScreen menu = (MenuScreen) run.waitForScreen(s -> s instanceof MenuScreen, 60);
		run.call(() -> {
			DesktopRun.click(DesktopRun.find(menu.stage.getRoot(), Card.class, c -> c.item.name.equals(game)));
			return null;
		});
		GameScreen<?> screen = (GameScreen<?>) run.waitForScreen(s -> s instanceof GameScreen && ((GameScreen<?>) s).getMode().game.name.equals(game), 30);
		// The first run's consent and profile come first.
		for (String key : new String[]{"privacy.accept", "welcome.create"}) {
			run.call(() -> {
				String text = screen.getConfig().bundle.get(key);
				Label label = DesktopRun.find(screen.stage.getRoot(), Label.class, l -> l.getText().toString().equals(text));
				if (label != null) DesktopRun.click(label);
				return null;
			});
			Thread.sleep(400);
		}
		PlayerProfile ai = run.call(() -> screen.getConfig().gameState.getPlayers().findProfile(PlayerRegistry.AI_IDS[2]));
		run.call(() -> {
			PlayerSelectPanel<?> panel = screen.findSetupView();
			DesktopRun.click(DesktopRun.find(panel, ProfileIcon.class, i -> i.player == ai));
			if (panel.selector.frames.size() > 2) DesktopRun.click(panel.selector.frames.get(1));
			DesktopRun.click(panel.actionButton);
			return null;
		});
		waitFor(() -> screen.getGame() != null, 10);
		assertEquals(ai.getName(), run.call(() -> screen.getGame().getModel().getConfig().getPlayer(1).getName()));
		return screen;
	}

	/** Waits (frames go on meanwhile) until the test, run on the GL thread, passes. */
	private static void waitFor(java.util.concurrent.Callable<Boolean> test, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!run.call(test)) {
			assertTrue("not in " + seconds + " s", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	private static Match<?> model(GameScreen<?> screen) throws Exception {
		return run.call(() -> screen.getGame().getModel());
	}

	/** Taps the first shadow (a legal move) the board shows, and waits for the computer's answer. */
	@SuppressWarnings("unchecked")
	private static void tapAShadowAndAwaitTheAnswer(GameScreen<?> screen) throws Exception {
		Match<?> model = model(screen);
		waitFor(() -> model.isActive(0) || model.isFinished(), 60);
		if (model.isFinished()) return;
		int before = run.call(model::getFlags);
		Field field = ShadowLayer.class.getDeclaredField("shadowActors");
		field.setAccessible(true);
		waitFor(() -> {
			ShadowLayer<?, ?> board = DesktopRun.find(screen.stage.getRoot(), ShadowLayer.class, b -> true);
			Array<Actor> shadows = (Array<Actor>) field.get(board);
			if (shadows.size == 0 && model.getHistory().size > 0) {
				// Boards that show no moves before a piece is chosen: the piece of a legal move is tapped.
				TableGame<?> table = (TableGame<?>) model;
				int from = table.rules.getNode(table.mapIndex(model.getHistory().first()));
				DesktopRun.click((Actor) table.cardTable.getNodeByIndex(from).getPayloadAs());
			}
			if (shadows.size == 0) return false;
			DesktopRun.click(shadows.first());
			return true;
		}, 20);
		waitFor(() -> model.getFlags() > before, 10);
		waitFor(() -> model.isFinished() || model.isActive(0) && model.getFlags() > before + 1, 60);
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

	private static void play(String game, int seconds) throws Exception {
		GameScreen<?> screen = openAgainstTheComputer(game);
		tapAShadowAndAwaitTheAnswer(screen);
		playToTheEnd(screen, seconds);
	}


	/** Chess from a position set on the table: castling, the computer's only answer, then a promotion that mates. */
	@Test
	@SuppressWarnings("unchecked")
	public void chess() throws Exception {
		GameScreen<?> screen = openAgainstTheComputer("chess");
		ChessGame game = (ChessGame) model(screen);
		waitFor(() -> game.isActive(0), 30);
		// White: king e1, rook h1, pawns b7 and h6; black: king h8, pawn h7. White may castle on the king's side only.
		int[] ids = {0x0F, 0x09, 0x01, 0x07, 0x1F, 0x17}, cells = {4, 7, 49, 47, 63, 55};
		run.call(() -> {
			for (int id = 0; id < 32; id++) game.cardTable.relocateElement(game.cardTable.findElementById(id), ChessGame.whiteIds[id >> 4]);
			for (int i = 0; i < ids.length; i++) game.cardTable.relocateElement(game.cardTable.findElementById(ids[i]), cells[i]);
			Field state = ChessGame.class.getDeclaredField("gameState");
			state.setAccessible(true);
			((IntValueArray) state.get(game)).setValue(0, 0xD);
			game.loadState(game.saveState(null), false, false, false);
			return null;
		});
		BoardView2 board = run.call(() -> DesktopRun.find(screen.stage.getRoot(), BoardView2.class, b -> true));
		Field moves = ShadowManager.class.getDeclaredField("moves");
		moves.setAccessible(true);
		// The king is tapped, then its shadow on g1: the rook comes to f1.
		int before = run.call(game::getFlags);
		run.call(() -> {
			DesktopRun.click((Actor) game.cardTable.findElementById(0x0F).getPayloadAs());
			return null;
		});
		waitFor(() -> {
			for (ShadowManager.MoveEntry m : (Array<ShadowManager.MoveEntry>) moves.get(board.shadowManager))
				if (m.actor != null && m.pawn == game.cardTable.findElementById(0x0F) && game.rules.getTarget(m.actionIndex) == 6) {
					DesktopRun.click(m.actor);
					return true;
				}
			return false;
		}, 10);
		waitFor(() -> game.getFlags() > before && game.isActive(0), 60);
		assertEquals(6, (int) run.call(() -> game.cardTable.slotOf(game.cardTable.findElementById(0x0F).getKey())));
		assertEquals(5, (int) run.call(() -> game.cardTable.slotOf(game.cardTable.findElementById(0x09).getKey())));
		// The computer's only move: king h8 to g8.
		assertEquals(62, (int) run.call(() -> game.cardTable.slotOf(game.cardTable.findElementById(0x1F).getKey())));
		// The pawn to b8, a queen chosen in the promotion dialog: mate.
		run.call(() -> {
			DesktopRun.click((Actor) game.cardTable.findElementById(0x01).getPayloadAs());
			return null;
		});
		waitFor(() -> {
			for (ShadowManager.MoveEntry m : (Array<ShadowManager.MoveEntry>) moves.get(board.shadowManager))
				if (m.actor != null && m.pawn == game.cardTable.findElementById(0x01)) {
					DesktopRun.click(m.actor);
					return true;
				}
			return false;
		}, 10);
		waitFor(() -> {
			Actor dialog = DesktopRun.find(screen.stage.getRoot(), Actor.class, a -> a instanceof PromotionDialog);
			Array<Actor> choices = new Array<>();
			if (dialog instanceof com.badlogic.gdx.scenes.scene2d.Group)
				DesktopRun.find((com.badlogic.gdx.scenes.scene2d.Group) dialog, WidgetFactory.SelectableGroup.class, g -> choices.add(g) == null);
			if (choices.size < 4) return false;
			DesktopRun.click(choices.get(3));
			return true;
		}, 10);
		waitFor(game::isFinished, 20);
		assertEquals(1, (int) run.call(game::getResult));
		assertEquals(4, (int) run.call(() -> ChessGame.pieceKind(game.cardTable.slots[57].index)));
		expectResult(screen, "you.win.1");
	}


	/** A draught dragged straight ahead, a move no rule allows, is refused: the table and the piece stay as they were. */
	@Test
	public void illegalMoveIsRefused() throws Exception {
		GameScreen<?> screen = openAgainstTheComputer("draughts");
		TableGame<?> game = (TableGame<?>) model(screen);
		waitFor(() -> game.isActive(0), 30);
		int[] before = run.call(() -> game.saveState(null));
		Actor piece = run.call(() -> (Actor) game.cardTable.getNodeByIndex(game.rules.getNode(game.mapIndex(game.getHistory().first()))).getPayloadAs());
		Vector2 start = run.call(() -> piece.localToStageCoordinates(new Vector2(piece.getWidth() / 2, piece.getHeight() / 2)));
		Vector2 at = run.call(() -> new Vector2(piece.getX(), piece.getY()));
		// Two rows towards the middle of the board, by the pointer: down, dragged in steps, up.
		run.call(() -> {
			Stage stage = piece.getStage();
			Vector2 middle = piece.getParent().localToStageCoordinates(new Vector2(piece.getParent().getWidth() / 2, piece.getParent().getHeight() / 2));
			float dy = Math.signum(middle.y - start.y) * 2 * piece.getHeight() * piece.getParent().getScaleY();
			Vector2 p = stage.stageToScreenCoordinates(new Vector2(start));
			stage.touchDown((int) p.x, (int) p.y, 0, 0);
			for (int i = 1; i <= 10; i++) {
				p = stage.stageToScreenCoordinates(new Vector2(start.x, start.y + dy * i / 10));
				stage.touchDragged((int) p.x, (int) p.y, 0);
			}
			stage.touchUp((int) p.x, (int) p.y, 0, 0);
			return null;
		});
		Thread.sleep(1500);
		assertTrue(run.call(() -> game.isActive(0)));
		assertTrue(Match.sameState(before, run.call(() -> game.saveState(null))));
		assertEquals(at, run.call(() -> new Vector2(piece.getX(), piece.getY())));
	}

	@Test
	public void reversi() throws Exception {
		play("reversi", 120);
	}

	@Test
	public void draughts() throws Exception {
		play("draughts", 120);
	}

	@Test
	public void alquerque() throws Exception {
		play("alquerque", 120);
	}

	@Test
	public void chineseCheckers() throws Exception {
		play("chinese.checkers", 120);
	}

	@Test
	public void nineMensMorris() throws Exception {
		play("nine.mens.morris", 120);
	}
}
