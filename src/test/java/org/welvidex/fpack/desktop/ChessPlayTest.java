package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.AbstractCardBoard;
import org.welvidex.backgammon.widgets.MeshSprite;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.board.view.PromotionDialog;
import org.welvidex.backgammon.widgets.ShadowManager;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.ResultOverlay;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.games.ChessGame;
import org.welvidex.games.DraughtsGame;

/** Chess opened from the menu against the computer and played by touch; a move the draughts board refuses. */
public class ChessPlayTest {
	private static DesktopRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-chess").toString() + "/");
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	/** A finger down, moved and lifted (where up) at stage points, through the window's input. */
	private static void touch(Stage stage, boolean up, Vector2... points) {
		for (int i = 0; i < points.length; i++)
			DesktopRun.touch(stage, i == 0 ? InputEvent.Type.touchDown : InputEvent.Type.touchDragged, points[i]);
		if (up) DesktopRun.touch(stage, InputEvent.Type.touchUp, points[points.length - 1]);
	}

	private static Vector2 centre(Actor a) {
		return a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
	}

	private static AbstractCardBoard<?, ?> board(GameScreen<?> screen) {
		return (AbstractCardBoard<?, ?>) screen.getGame();
	}

	/** The middle of a cell (x + y * 8) on the board, in stage coordinates. */
	private static Vector2 cell(GameScreen<?> screen, ChessGame game, int cell) {
		// A piece stands with its corner on (file * 64 + 32, rank * 64 + 32) of its layer.
		Actor piece = (Actor) game.cardTable.getElement(0).getPayload();
		return piece.getParent().localToStageCoordinates(new Vector2(ChessGame.fileOf(cell) * 64 + 32 + piece.getWidth() / 2, ChessGame.rankOf(cell) * 64 + 32 + piece.getHeight() / 2));
	}

	/** The board's promotion choices while they show. */
	private static Popup promotion(GameScreen<?> screen) {
		return DesktopRun.find(screen.stage.getRoot(), Popup.class, p -> p instanceof PromotionDialog && p.getStage() != null);
	}

	/** The element index on each cell, -1 where empty. */
	private static int[] cellsOf(ChessGame game) {
		int[] c = new int[64];
		for (int i = 0; i < 64; i++) c[i] = game.cardTable.isSlotEmpty(i) ? -1 : game.cardTable.slots[i].index;
		return c;
	}

	private static int[] cells(ChessGame game) throws Exception {
		return run.call(() -> cellsOf(game));
	}

	/** Cell and piece pairs for setUp: every piece of the cells but those on the cells left out. */
	private static int[] piecesBut(int[] cells, int... left) {
		int[] pieces = new int[0];
		for (int c = 0; c < 64; c++)
			if (cells[c] != -1 && Arrays.binarySearch(left, c) < 0) { // left: in ascending order
				pieces = Arrays.copyOf(pieces, pieces.length + 2);
				pieces[pieces.length - 2] = c;
				pieces[pieces.length - 1] = cells[c];
			}
		return pieces;
	}

	/**
	 * Taps the piece on one cell, then its shadow on the other (retried while the board still moves
	 * the computer's answer), until the move leaves the first cell.
	 */
	private static void tapMove(GameScreen<?> screen, ChessGame game, int from, int to) throws Exception {
		SlotMap.SlotNode piece = run.call(() -> game.cardTable.slots[from]);
		tapMove(screen, game, from, to, () -> game.cardTable.slotOf(piece.getKey()) != from);
	}

	private static void tapMove(GameScreen<?> screen, ChessGame game, int from, int to, Callable<Boolean> done) throws Exception {
		Field moves = ShadowManager.class.getDeclaredField("moves");
		moves.setAccessible(true);
		SlotMap.SlotNode piece = run.call(() -> game.cardTable.slots[from]);
		long[] next = {0};
		run.waitFor("the move from " + from + " to " + to, () -> {
			if (done.call()) return true;
			if (System.currentTimeMillis() < next[0]) return false;
			next[0] = System.currentTimeMillis() + 3000;
			touch(screen.stage, true, centre((Actor) piece.getPayload()));
			Vector2 target = cell(screen, game, to);
			for (Object o : (Array<?>) moves.get(board(screen).shadowManager)) {
				ShadowManager.MoveEntry m = (ShadowManager.MoveEntry) o;
				if (m.pawn == piece && m.actor != null && centre(m.actor).epsilonEquals(target, 2f)) {
					touch(screen.stage, true, target);
					return false;
				}
			}
			return false;
		}, 30);
	}

	/** Waits until the computer (black) has moved and white is to move again. */
	private static void awaitTheAnswer(ChessGame game, int[] before) throws Exception {
		run.waitFor("the computer's answer", () -> game.getActiveMask() == 1 && !Arrays.equals(before, cellsOf(game)), 60);
	}

	/**
	 * Puts the given pieces (cell, element index pairs) on the board, every other piece aside, sets
	 * the castling bits and loads the table as a saved game.
	 */
	private static void setUp(ChessGame game, int castling, int... pieces) throws Exception {
		run.call(() -> {
			for (SlotMap.SlotNode node : new Array<>(game.cardTable.getElements()))
				if (game.cardTable.slotOf(node.getKey()) < 64) game.cardTable.relocateElement(node, ChessGame.whiteIds[ChessGame.sideOf(node.index)]);
			for (int i = 0; i < pieces.length; i += 2) {
				int index = pieces[i + 1];
				for (SlotMap.SlotNode node : game.cardTable.getElements())
					if (node.index == index && game.cardTable.slotOf(node.getKey()) == ChessGame.whiteIds[ChessGame.sideOf(index)]) {
						game.cardTable.relocateElement(node, pieces[i]);
						break;
					}
			}
			Field field = ChessGame.class.getDeclaredField("gameState");
			field.setAccessible(true);
			IntValueArray state = (IntValueArray) field.get(game);
			state.setValue(0, castling);
			state.setValue(1, -1);
			game.loadState(game.saveState(null), false, true, false);
			return null;
		});
	}

	/** The squares the board's mesh draws, in stage coordinates. */
	private static Rectangle boardOf(GameScreen<?> screen) throws Exception {
		MeshSpriteWidget mesh = DesktopRun.find(board(screen), MeshSpriteWidget.class, m -> true);
		Field sprite = MeshSpriteWidget.class.getDeclaredField("sprite");
		sprite.setAccessible(true);
		float[] v = ((MeshSprite) sprite.get(mesh)).data.passes[0].vertices;
		Rectangle r = null;
		for (int i = 0; i < v.length; i += 5) {
			Vector2 p = mesh.localToStageCoordinates(new Vector2(v[i], v[i + 1]));
			r = r == null ? new Rectangle(p.x, p.y, 0, 0) : r.merge(p);
		}
		return r;
	}

	@Test
	public void chess() throws Exception {
		// The setup's own seats, two guests at one table: the board turns to the first, at the top, and lies whole in the window.
		GameScreen<?> guests = run.openSetup("chess");
		run.play(run.call(guests::findSetupView));
		run.waitFor("the game of two guests", () -> guests.getGame() != null && guests.findSetupView() == null, 60);
		assertTrue(run.call(() -> !guests.getGame().getModel().getConfig().getPlayer(0).isAi() && !guests.getGame().getModel().getConfig().getPlayer(1).isAi()));
		Thread.sleep(3000);
		Rectangle window = new Rectangle(-1, -1, guests.stage.getWidth() + 2, guests.stage.getHeight() + 2), squares = run.call(() -> boardOf(guests));
		assertTrue("board " + squares + " in the window", window.contains(squares));
		// A white and a black pawn set aside: each shows, half size, in its row beyond the board, both within the window.
		ChessGame guestsGame = run.call(() -> (ChessGame) guests.getGame().getModel());
		setUp(guestsGame, 0xf, piecesBut(cells(guestsGame), 12, 51));
		Thread.sleep(2000);
		for (int side = 0; side < 2; side++) {
			int row = ChessGame.whiteIds[side];
			Rectangle aside = run.call(() -> {
				Actor a = (Actor) guestsGame.cardTable.slots[row].getPayload();
				Vector2 p = a.localToStageCoordinates(new Vector2(0, 0)), q = a.localToStageCoordinates(new Vector2(a.getWidth(), a.getHeight()));
				return new Rectangle(Math.min(p.x, q.x), Math.min(p.y, q.y), Math.abs(q.x - p.x), Math.abs(q.y - p.y));
			});
			assertTrue("pawn set aside " + aside + " in the window", window.contains(aside));
		}
		GameScreen<?> screen = run.openAgainstTheComputer("chess", 0);
		ChessGame game = run.call(() -> (ChessGame) screen.getGame().getModel());
		run.waitFor("white to move", () -> game.getActiveMask() == 1, 30);
		// 1. e2-e4 by tap; the computer answers with a black move.
		int[] before = cells(game);
		tapMove(screen, game, 12, 28);
		awaitTheAnswer(game, before);
		int[] now = cells(game);
		assertTrue(now[28] == 4 && now[12] == -1);
		// The white bishop and knight of the king's side are set aside: the king castles short, the rook follows.
		setUp(game, 0xf, piecesBut(now, 5, 6));
		before = cells(game);
		tapMove(screen, game, 4, 6);
		assertEquals(0x09, cells(game)[5]);
		awaitTheAnswer(game, before);
		// A white pawn on b7 beside the black king on h8, hemmed in by its pawns: b8=Q mates.
		setUp(game, 0, 6, 0x0F, 49, 0x01, 63, 0x1F, 54, 0x16, 55, 0x17);
		tapMove(screen, game, 49, 57, () -> promotion(screen) != null);
		// Rook, knight, bishop, queen: the last choice, tapped until the queen stands on b8.
		long[] next = {0};
		run.waitFor("the queen on b8", () -> {
			if (!game.cardTable.isSlotEmpty(57) && ChessGame.pieceKind(game.cardTable.slots[57].index) == 4) return true;
			if (System.currentTimeMillis() < next[0] || promotion(screen) == null) return false;
			next[0] = System.currentTimeMillis() + 1000;
			touch(screen.stage, true, centre(DesktopRun.findLast(promotion(screen), WidgetFactory.SelectableGroup.class)));
			return false;
		}, 20);
		assertEquals(1, (int) run.call(game::getResult));
		String win = run.call(() -> screen.getConfig().bundle.get("you.win.1"));
		run.waitFor("the result overlay naming the winner", () -> {
			ResultOverlay o = DesktopRun.find(screen.stage.getRoot(), ResultOverlay.class, r -> true);
			return o != null && DesktopRun.find(o, Label.class, l -> l.getText().toString().contains(win)) != null;
		}, 20);
	}

	/**
	 * On the draughts board, a man of the front row dragged two rows straight ahead (a dark, empty
	 * cell no move reaches) is refused: it goes back to its cell, and the table and the turn stay.
	 */
	@Test
	public void illegalMoveIsRefused() throws Exception {
		GameScreen<?> screen = run.openAgainstTheComputer("draughts", 2);
		DraughtsGame game = run.call(() -> (DraughtsGame) screen.getGame().getModel());
		ShadowLayer<?, ?> view = run.call(() -> (ShadowLayer<?, ?>) screen.getGame());
		run.waitFor("the first player to move", () -> game.isActive(0), 30);
		// The man of the first legal move and the cell two rows ahead of it.
		int[] move = run.call(() -> {
			int from = game.cardTable.slotOf(game.cardTable.getNodeByIndex(game.rules.getNode(game.mapIndex(game.getHistory().first()))).getKey());
			return new int[]{from, DraughtsGame.encode(DraughtsGame.column(from), DraughtsGame.row(from) + 2)};
		});
		Actor man = run.call(() -> (Actor) game.cardTable.slots[move[0]].getPayload());
		int[] before = run.call(() -> slotsOf(game));
		int moves = run.call(() -> game.getHistory().size);
		Vector2 home = run.call(() -> new Vector2(man.getX(), man.getY()));
		Field field = ShadowLayer.class.getDeclaredField("dragAndDrop");
		field.setAccessible(true);
		DragAndDrop drag = (DragAndDrop) field.get(view);
		run.call(() -> {
			assertTrue(game.cardTable.isSlotEmpty(move[1]));
			Vector2 from = centre(man), to = cellOf(view, man, move[1]);
			Vector2[] path = new Vector2[11];
			for (int i = 0; i <= 10; i++) path[i] = from.cpy().lerp(to, i / 10f);
			touch(screen.stage, false, path);
			return null;
		});
		assertTrue("the drag started", run.call(drag::isDragging));
		// The finger rests over the cell (a drop counts after a quarter of a second), then lifts.
		Thread.sleep(500);
		run.call(() -> {
			Vector2 p = cellOf(view, man, move[1]);
			DesktopRun.touch(screen.stage, InputEvent.Type.touchDragged, p);
			DesktopRun.touch(screen.stage, InputEvent.Type.touchUp, p);
			return null;
		});
		run.waitFor("the man back on its cell", () -> !drag.isDragging() && man.isVisible() && man.getActions().size == 0
			&& home.epsilonEquals(man.getX(), man.getY(), 0.5f), 10);
		assertTrue(Arrays.equals(before, run.call(() -> slotsOf(game))));
		assertTrue(run.call(() -> game.isActive(0)));
		assertEquals(moves, (int) run.call(() -> game.getHistory().size));
	}

	/** The middle of a man standing on the cell, in stage coordinates. */
	private static Vector2 cellOf(ShadowLayer<?, ?> view, Actor man, int cell) {
		Vector2 at = new Vector2();
		view.layout2.getCellPosition(cell, 0, at);
		return man.getParent().localToStageCoordinates(at.add(man.getWidth() / 2, man.getHeight() / 2));
	}

	/** The slot of each element of the table. */
	private static int[] slotsOf(DraughtsGame game) {
		int[] slots = new int[game.cardTable.getElements().size];
		for (int i = 0; i < slots.length; i++) slots[i] = game.cardTable.slotOf(game.cardTable.getElement(i).getKey());
		return slots;
	}
}
