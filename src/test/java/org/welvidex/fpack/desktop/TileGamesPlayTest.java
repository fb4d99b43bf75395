package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.games.AirHockeyGame;
import org.welvidex.games.YahtzeeGame;
import org.welvidex.games.Domino;
import org.welvidex.games.MexicanTrainGame;
import org.welvidex.games.PasseTrappeGame;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.ScoreTable;
import com.badlogic.gdx.scenes.scene2d.Actor;
import org.welvidex.board.view.YahtzeeBoard;
import org.welvidex.backgammon.widgets.DiceRoller;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Tile, dice-sheet and table games opened from the menu against the computer, played by the view's input to their end. */
public class TileGamesPlayTest {
	private static DesktopRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-tile").toString() + "/");
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	/** The result overlay shows the text of the given key. */
	private static void expectResult(GameScreen<?> screen, String key) throws Exception {
		String text = run.call(() -> screen.getConfig().bundle.get(key));
		run.waitFor("the result " + text, () -> DesktopRun.find(screen.stage.getRoot(), Label.class, l -> l.getText().toString().equals(text)) != null, 30);
	}

	/** The finished game, opened again from the menu, shows its New game button, and a tap on it opens the setup. */
	private static void expectNewGameOnReopen(String name) throws Exception {
		GameScreen<?> again = run.tapInMenu(name);
		run.waitFor("the finished " + name + " with its New game button", () -> again.getGame() != null && again.getGame().getModel().isFinished()
			&& DesktopRun.findText(again, "options.new-game") != null && DesktopRun.fullSize(DesktopRun.findText(again, "options.new-game")), 30);
		run.call(() -> {
			DesktopRun.click(DesktopRun.findText(again, "options.new-game"));
			return null;
		});
		run.waitFor("the setup", () -> again.findSetupView() != null, 10);
	}

	/** Taps the score sheet's "Continue game", where the sheet shows and is at rest. */
	private static void tapContinue(GameScreen<?> screen) {
		ScoreTable sheet = DesktopRun.find(screen.stage.getRoot(), ScoreTable.class, t -> true);
		if (sheet == null || sheet.hasActions() || !sheet.ascendantsVisible()) return;
		String text = screen.getConfig().bundle.get("continue.game");
		Label label = DesktopRun.find(sheet, Label.class, l -> l.getText().toString().equals(text));
		if (label != null) DesktopRun.click(label);
	}

	/** The overlay's text for the model's result, seen from the guest in seat 0. */
	private static String resultKey(int result) {
		return result == 1 ? "you.win.1" : result == 2 ? "you.loose" : "tie";
	}

	/** A touch on the air hockey or passe-trappe table at a point of the model (the table's centre is 0, 0). */
	private static void touchTable(GameScreen<?> screen, InputEvent.Type type, float x, float y) {
		// The table's group takes the touches (its own listener); it turns the board in landscape.
		Group table = DesktopRun.find(screen.stage.getRoot(), Group.class, g -> {
			for (EventListener l : g.getListeners())
				if (l.getClass().getSimpleName().equals("TouchHandler") || l.getClass().getSimpleName().equals("BoardInputListener")) return true;
			return false;
		});
		DesktopRun.fire(table, type, table.localToStageCoordinates(new Vector2(x * 64f + table.getWidth() / 2, y * 64f + table.getHeight() / 2)));
	}

	/**
	 * Air hockey against Johnson, tapped into the second seat of the setup (the desktop has no
	 * multitouch): the guest drags the mallet into the puck, the computer's mallet answers, and
	 * from 6 : 6 the next goal, scored by the table's own physics, ends the match.
	 */
	@Test
	public void airHockeyGoalEndsTheMatch() throws Exception {
		GameScreen<?> screen = run.openAgainstTheComputer("air.hockey", 2);
		AirHockeyGame model = (AirHockeyGame) run.call(screen::getGame).getModel();
		assertTrue(run.call(() -> model.getConfig().getPlayer(1).isAi()));
		run.waitFor("the serve", () -> model.onFinish() > 2100, 30);
		int mine = run.call(() -> model.toSide(0));
		// The computer's mallet leaves its spot (4.25 from the middle) for its guard line (4.5) while the puck is in the guest's half.
		run.waitFor("the computer's mallet on guard", () -> Math.abs(model.getMallet(1 - mine).position.y) > 4.4f, 30);
		// The guest's finger takes the mallet and drags it aside.
		Vector2 mineAtServe = run.call(() -> model.getMallet(mine).position.cpy());
		run.call(() -> {
			touchTable(screen, InputEvent.Type.touchDown, mineAtServe.x, mineAtServe.y);
			return null;
		});
		run.waitFor("the guest's mallet under the finger", () -> {
			touchTable(screen, InputEvent.Type.touchDragged, mineAtServe.x + 1.5f, mineAtServe.y);
			return model.getMallet(mine).position.dst(mineAtServe) > 0.5f;
		}, 20);
		run.call(() -> {
			model.getRules().setSlot(0, 6, true);
			model.getRules().setSlot(1, 6, true);
			return null;
		});
		// The finger follows the puck: behind it in the guest's half, then through it; aside while it is over the line.
		float ahead = mine == 0 ? 1 : -1;
		long end = System.currentTimeMillis() + 120000;
		while (!run.call(model::isFinished) && System.currentTimeMillis() < end) {
			run.call(() -> {
				Vector2 mallet = model.getMallet(mine).position, puck = model.getPuck().position;
				float behind = puck.y - 1.6f * ahead;
				if (puck.y * ahead > 0) touchTable(screen, InputEvent.Type.touchDragged, -2.5f, -4.5f * ahead);
				else if ((puck.y - mallet.y) * ahead > 0.8f && Math.abs(mallet.x - puck.x) < 0.3f || Math.abs(behind) > 6f)
					touchTable(screen, InputEvent.Type.touchDragged, puck.x, puck.y + ahead);
				else touchTable(screen, InputEvent.Type.touchDragged, puck.x, behind);
				return null;
			});
			Thread.sleep(100);
		}
		int result = run.call(model::getResult);
		assertTrue("no goal in 120 s", result == 1 || result == 2);
		assertEquals(7, (int) run.call(() -> model.getRules().getSlotValue(result - 1)));
		expectResult(screen, resultKey(result));
		expectNewGameOnReopen("air.hockey");
	}

	/**
	 * Yahtzee against the computer, both sheets filled but for the chance line: the guest flings
	 * the dice, taps the free line of the sheet, the computer rolls and scores its own, and the
	 * full sheets end the game.
	 */
	@Test
	public void yahtzeeLastLinesEndTheGame() throws Exception {
		GameScreen<?> screen = run.openAgainstTheComputer("yahtzee", 2);
		YahtzeeBoard board = (YahtzeeBoard) run.call(screen::getGame);
		YahtzeeGame model = board.getModel();
		assertTrue(run.call(() -> model.getConfig().getPlayer(1).isAi()));
		run.waitFor("the guest's roll", () -> model.isActive(0) && model.anyMatch(model.rollAction) && !board.isEnabled(), 60);
		run.call(() -> {
			for (int p = 0; p < 2; p++)
				for (int line = 0; line < 12; line++) model.onFinish().setValue(13 + 13 * p + line, line < 6 ? 3 * (line + 1) : 10);
			model.setDirty(true);
			return null;
		});
		// A fling the tray takes while it still moves is lost: it is tried again after a while.
		long[] next = {0};
		run.waitFor("the guest's roll", () -> {
			if (model.getRollCount() > 0) return true;
			if (System.currentTimeMillis() > next[0] && !board.isEnabled()) {
				next[0] = System.currentTimeMillis() + 5000;
				DesktopRun.fling(board.diceGroup, 300, -1500);
			}
			return false;
		}, 60);
		// Every cell of the sheets is tapped: only the guest's free line takes the score.
		run.waitFor("the guest's score", () -> {
			if (!model.isActive(0) || model.isFinished()) return true;
			if (!board.isEnabled())
				DesktopRun.find(board, Label.class, l -> {
					// Only the cells shown: a sheet not laid out has cells of no size.
					if (l.getWidth() > 0 && l.ascendantsVisible())
						for (EventListener li : l.getListeners()) if (li instanceof ClickListener) DesktopRun.click(l);
					return false;
				});
			return false;
		}, 30);
		assertTrue(run.call(() -> model.getScore(0, 12) > 0));
		run.waitFor("the computer's score", model::isFinished, 90);
		assertTrue(run.call(() -> model.getScore(1, 12) > 0));
		expectResult(screen, resultKey(run.call(model::getResult)));
	}

	/** A tile of the hand that the player may lay now, or null. */
	private static SlotMap.SlotNode playableTile(Domino model, int player) {
		for (int i = 0; i < model.getHistory().size; i++) {
			int action = model.getHistory().get(i);
			if (model.selector.hasValue(action)) {
				SlotMap.SlotNode tile = (SlotMap.SlotNode) model.selector.getMovePawn(action);
				if (model.cardTable.slotOf(tile.key) == Domino.playerSlotBase + player) return tile;
			}
		}
		return null;
	}

	/**
	 * Taps a tile the guest may lay, or the hand's Draw button while none fits, and waits until the
	 * tile lies on the table. The boneyard's tiles take no taps: a tap there is refused, and ten
	 * refused taps in a row open the rules over the table.
	 */
	private static void layATile(GameScreen<?> screen, Domino model, Actor board) throws Exception {
		SlotMap.SlotNode[] laid = {null};
		long[] next = {0};
		run.waitFor("the guest's tile on the table", () -> {
			if (laid[0] != null && model.cardTable.slotOf(laid[0].key) == Domino.stockSlot) return true;
			// A tap the board takes while it still moves the answer before is lost: it is tried again.
			if (System.currentTimeMillis() < next[0]) return false;
			next[0] = System.currentTimeMillis() + 3000;
			if (((org.welvidex.backgammon.widgets.BaseGroup<?, ?>) board).isEnabled()) return false;
			// With no tile that fits, the guest draws by the hand's Draw button.
			SlotMap.SlotNode tile = playableTile(model, 0);
			String draw = screen.getConfig().bundle.get("domino.draw");
			Label button = DesktopRun.find((Group) board, Label.class, l -> l.getText().toString().equals(draw) && l.ascendantsVisible());
			if (tile != null) DesktopRun.click((Actor) (laid[0] = tile).getPayload());
			else if (button != null) {
				DesktopRun.click(button);
				next[0] = System.currentTimeMillis() + 1000;
			}
			return false;
		}, 90);
	}

	/**
	 * Domino against the computer: the guest lays a tile by tap, the computer answers on the
	 * table; the guest, left no tile that fits, draws by the hand's Draw button and lays the drawn
	 * tile; with 99 points and one tile left the guest's last tile ends the deal, and the deal's
	 * score, taken from the score sheet, the game.
	 */
	@Test
	public void dominoLastTileEndsTheGame() throws Exception {
		GameScreen<?> screen = run.openAgainstTheComputer("domino", 1);
		Actor board = (Actor) run.call(screen::getGame);
		Domino model = (Domino) run.call(screen::getGame).getModel();
		assertTrue(run.call(() -> model.getConfig().getPlayer(1).isAi()));
		run.waitFor("the guest's turn", () -> model.isActive(0), 60);
		layATile(screen, model, board);
		int aiTiles = run.call(() -> model.cardTable.getSlotCount(Domino.playerSlotBase + 1));
		int laid = run.call(() -> model.cardTable.getSlotCount(Domino.stockSlot));
		int steps = run.call(model::getFlags);
		run.waitFor("the computer's answer", () -> model.isActive(0) && model.getFlags() > steps, 60);
		// The computer laid a tile, or drew from the boneyard.
		assertTrue(run.call(() -> model.cardTable.getSlotCount(Domino.stockSlot) > laid
				|| model.cardTable.getSlotCount(Domino.playerSlotBase + 1) != aiTiles));
		// The guest's tiles that fit go on top of the boneyard, each for one from its bottom, so the turn starts with a draw.
		int boneyard = run.call(() -> {
			for (SlotMap.SlotNode t = playableTile(model, 0); t != null; t = playableTile(model, 0)) {
				model.cardTable.relocateElement(model.cardTable.getSlotTail(Domino.boardSlot), Domino.playerSlotBase);
				model.cardTable.relocateElement(t, Domino.boardSlot);
				model.setDirty(true);
			}
			return model.cardTable.getSlotCount(Domino.boardSlot);
		});
		layATile(screen, model, board);
		assertTrue(run.call(() -> model.cardTable.getSlotCount(Domino.boardSlot) < boneyard));
		int answered = run.call(model::getFlags);
		run.waitFor("the computer's answer", () -> model.isActive(0) && model.getFlags() > answered, 60);
		// Near the end: the guest has 99 points and keeps one tile that fits, or none when none fits.
		boolean lastTile = run.call(() -> {
			SlotMap.SlotNode tile = playableTile(model, 0);
			for (SlotMap.SlotNode t = model.cardTable.slots[Domino.playerSlotBase]; t != null; t = model.cardTable.slots[Domino.playerSlotBase]) {
				if (t == tile) t = t.prev;
				if (t == null) break;
				model.cardTable.relocateElement(t, Domino.boardSlot);
			}
			model.scores.setSlot(0, 99, true);
			model.setDirty(true);
			return tile != null;
		});
		if (lastTile) layATile(screen, model, board);
		run.waitFor("the end of the deal", () -> model.getHistory().size == 1 && model.getHistory().first() == model.nextDealAction, 30);
		run.waitFor("the next deal", () -> {
			if (model.isFinished()) return true;
			tapContinue(screen);
			return false;
		}, 30);
		assertEquals(1, (int) run.call(model::getResult));
		expectResult(screen, "you.win.1");
	}

	/** A tile of the guest's hand (slot 1) that a move lays on a train now, or null. */
	private static SlotMap.SlotNode playableTrainTile(MexicanTrainGame model) {
		for (int i = 0; i < model.getHistory().size; i++) {
			int action = model.getHistory().get(i);
			if (model.rules.hasValue(action) && model.rules.getTarget(action) >= 10) {
				SlotMap.SlotNode tile = model.rules.getNodeData(action);
				if (model.cardTable.slotOf(tile.key) == 1) return tile;
			}
		}
		return null;
	}

	/** Two taps in a row: the train board lays a double-tapped tile (one tap shows where it may go). */
	private static void doubleTap(Actor tile) {
		DesktopRun.click(tile);
		DesktopRun.click(tile);
	}

	/**
	 * Double-taps a tile the guest may lay, or taps the hand's Draw button (Pass once the stock is
	 * empty), until the guest's turn has moved on or the hand is empty. The stock's tiles take no
	 * taps: a tap there is refused, and ten refused taps in a row open the rules over the table.
	 */
	private static void playTheGuestsTurn(GameScreen<?> screen, MexicanTrainGame model, Actor board) throws Exception {
		int flags = run.call(model::getFlags);
		long[] next = {0};
		run.waitFor("the guest's move", () -> {
			boolean idle = !((org.welvidex.backgammon.widgets.BaseGroup<?, ?>) board).isEnabled();
			if (model.getFlags() > flags && idle && (!model.isActive(0) || model.cardTable.isSlotEmpty(1))) return true;
			// A tap the board takes while it still moves the answer before is lost: it is tried again.
			if (System.currentTimeMillis() < next[0] || !idle || !model.isActive(0)) return false;
			next[0] = System.currentTimeMillis() + 3000;
			SlotMap.SlotNode tile = playableTrainTile(model);
			if (tile != null) doubleTap((Actor) tile.getPayload());
			else
				for (String key : new String[]{"domino.draw", "domino.skip"}) {
					String text = screen.getConfig().bundle.get(key);
					Label button = DesktopRun.find((Group) board, Label.class, l -> l.getText().toString().equals(text) && l.ascendantsVisible());
					if (button != null) {
						DesktopRun.click(button);
						break;
					}
				}
			return false;
		}, 60);
	}

	/**
	 * Mexican train against the computer: the guest, left no tile that fits, draws by the hand's
	 * Draw button and lays a tile by tap, the computer answers; the deals are stepped on to the
	 * double-blank one, where the guest's last tile ends the deal, and the score sheet's tap the
	 * game.
	 */
	@Test
	public void mexicanTrainLastDealEndsTheGame() throws Exception {
		GameScreen<?> screen = run.openAgainstTheComputer("mexican.train", 1);
		Actor board = (Actor) run.call(screen::getGame);
		MexicanTrainGame model = (MexicanTrainGame) run.call(screen::getGame).getModel();
		assertTrue(run.call(() -> model.getConfig().getPlayer(1).isAi()));
		run.waitFor("the guest's turn", () -> model.isActive(0) && !((org.welvidex.backgammon.widgets.BaseGroup<?, ?>) board).isEnabled(), 60);
		// The guest's tiles that fit go back to the stock (at most six of the ten fit the engine), so the turn starts with a draw.
		int stock = run.call(() -> {
			for (SlotMap.SlotNode t = playableTrainTile(model); t != null; t = playableTrainTile(model)) {
				model.cardTable.relocateElement(t, 0);
				model.setDirty(true);
			}
			return model.cardTable.getSlotCount(0);
		});
		playTheGuestsTurn(screen, model, board);
		assertTrue(run.call(() -> model.cardTable.getSlotCount(0) < stock));
		int aiMoves = run.call(model::getFlags);
		run.waitFor("the computer's answer", () -> model.isActive(0) && model.getFlags() > aiMoves, 60);
		// The deals are ended by the model's own step, up to the last one (double blank).
		run.call(() -> {
			while (model.turnState.values[2] > 0) model.step(model.rightEnd);
			return null;
		});
		run.waitFor("the guest's turn", () -> model.isActive(0) && !((org.welvidex.backgammon.widgets.BaseGroup<?, ?>) board).isEnabled(), 60);
		// Near the end: the guest keeps one tile that fits, or none when none fits.
		boolean lastTile = run.call(() -> {
			SlotMap.SlotNode tile = playableTrainTile(model);
			for (SlotMap.SlotNode t = model.cardTable.slots[1]; t != null; t = model.cardTable.slots[1]) {
				if (t == tile) t = t.prev;
				if (t == null) break;
				model.cardTable.relocateElement(t, 0);
			}
			model.setDirty(true);
			return tile != null;
		});
		if (lastTile) playTheGuestsTurn(screen, model, board);
		run.waitFor("the end of the deal", () -> model.getHistory().size == 1 && model.getHistory().first() == model.rightEnd, 30);
		run.waitFor("the end", () -> {
			if (model.isFinished()) return true;
			tapContinue(screen);
			return false;
		}, 30);
		expectResult(screen, resultKey(run.call(model::getResult)));
	}

	/** Where the piece stands, as (x, y). */
	private static Vector2[] positions(PasseTrappeGame model) {
		Vector2[] at = new Vector2[model.pieceCount];
		for (int i = 0; i < at.length; i++) at[i] = model.getPiece(i).position.cpy();
		return at;
	}

	/**
	 * Passe-trappe against the computer: the guest pulls a puck back against the rail and lets go,
	 * the computer shoots its own, and play goes on until one half is empty; the result names the
	 * winner.
	 */
	@Test
	public void passeTrappeShotsEndTheGame() throws Exception {
		GameScreen<?> screen = run.openAgainstTheComputer("passe.trappe", 4);
		PasseTrappeGame model = (PasseTrappeGame) run.call(screen::getGame).getModel();
		assertTrue(run.call(() -> model.getConfig().getPlayer(1).isAi()));
		// The guest's half: the one whose pieces the guest plays.
		float home = run.call(() -> model.getDirection(PasseTrappeGame.PasseTrappeInfo.SIDE_BOTTOM) == 0 ? -1f : 1f);
		// The countdown's shadow lies over the table until play starts.
		run.waitFor("the table", () -> model.time > 0 && DesktopRun.find((Group) screen.getGame(), org.welvidex.backgammon.widgets.Popup.class, p -> true) == null, 60);
		Vector2[] start = run.call(() -> positions(model));
		// The guest's piece nearest the middle: pulled back to the end of the half in steps, held, let go.
		int piece = run.call(() -> {
			int nearest = -1;
			for (int i = 0; i < model.pieceCount; i++)
				if (model.getPiece(i).position.y * home > 0 && (nearest == -1 || Math.abs(model.getPiece(i).position.x) < Math.abs(model.getPiece(nearest).position.x))) nearest = i;
			return nearest;
		});
		// A pull the table doesn't turn into a shot (the puck slipped the finger) is tried again.
		for (int attempt = 1; ; attempt++) {
			Vector2 from = run.call(() -> model.getPiece(piece).position.cpy());
			run.call(() -> {
				touchTable(screen, InputEvent.Type.touchDown, from.x, from.y);
				return null;
			});
			for (int step = 1; step <= 10; step++) {
				float y = from.y + (home * 6.25f - from.y) * step / 10f;
				run.call(() -> {
					touchTable(screen, InputEvent.Type.touchDragged, from.x, y);
					return null;
				});
				Thread.sleep(50);
			}
			run.waitFor("the piece pulled back", () -> model.getPiece(piece).position.y * home > 5.5f, 10);
			run.call(() -> {
				touchTable(screen, InputEvent.Type.touchUp, from.x, home * 6.25f);
				return null;
			});
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end && !run.call(() -> model.getPiece(piece).position.y * home < 4f)) Thread.sleep(100);
			if (run.call(() -> model.getPiece(piece).position.y * home < 4f)) break;
			assertTrue("the guest's shot", attempt < 3);
		}
		// The computer's shot: one of its pieces leaves its place.
		run.waitFor("the computer's shot", () -> {
			for (int i = 0; i < model.pieceCount; i++)
				if (start[i].y * home < 0 && model.getPiece(i).position.dst(start[i]) > 1f) return true;
			return false;
		}, 60);
		run.waitFor("one half empty", model::isFinished, 120);
		expectResult(screen, resultKey(run.call(model::getResult)));
		expectNewGameOnReopen("passe.trappe");
	}
}
