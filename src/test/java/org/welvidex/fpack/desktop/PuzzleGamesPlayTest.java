package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.RankCalc;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.ResultOverlay;
import org.welvidex.games.Mahjong;
import org.welvidex.games.MastermindGame;
import org.welvidex.games.SudokuBoard;

/** Puzzle and real-time games opened from the menu, played through their views, and played to their end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleGamesPlayTest {
	private static DesktopRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-puzzles").toString() + "/");
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	/** Taps the game's box in the menu, then the start button of the player selection. */
	static Match<?> open(String game) throws Exception {
		GameScreen<?> screen = run.openFromMenu(game);
		// A game left unfinished comes back without the player selection.
		if (run.call(screen::findSetupView) != null) run.play(run.call(screen::findSetupView));
		Thread.sleep(1000);
		// The screen opens under a black fade that takes every tap until it is gone: half a second of frames, longer on a loaded machine.
		run.waitFor("the screen's fade gone", () -> DesktopRun.find(screen.stage.getRoot(), Image.class,
				i -> i.getParent() == screen.stage.getRoot() && i.getDrawable() == screen.getConfig().skin.getDrawable("black")) == null, 30);
		return run.call(() -> screen.getGame().getModel());
	}

	static GameScreen<?> screen() {
		return (GameScreen<?>) run.game.getScreen();
	}

	/** Runs the taps on the GL thread and tells whether the model's state changed. */
	static boolean changes(Match<?> model, Callable<?> taps) throws Exception {
		int[] before = run.call(() -> model.saveState(null).clone());
		run.call(taps);
		Thread.sleep(800);
		return !Arrays.equals(before, run.call(() -> model.saveState(null)));
	}

	/** Taps single actors of the game's view, then pairs, until one changes the model. */
	static boolean tapSomething(Match<?> model) throws Exception {
		Array<Actor> actors = run.call(() -> {
			Array<Actor> all = new Array<>();
			DesktopRun.find((Group) screen().getGame(), Actor.class, a -> {
				if (a.getListeners().size > 0 && a.isVisible()) all.add(a);
				return false;
			});
			return all;
		});
		for (Actor a : actors) if (changes(model, () -> { DesktopRun.click(a); return null; })) return true;
		for (Actor a : actors)
			if (changes(model, () -> {
				for (Actor b : actors) {
					int[] s = model.saveState(null).clone();
					DesktopRun.click(a);
					DesktopRun.click(b);
					if (!Arrays.equals(s, model.saveState(null))) break;
				}
				return null;
			})) return true;
		return false;
	}

	/** Plays random legal moves to the end, then finds the result overlay's texts. */
	static String playToEnd(Match<?> model) throws Exception {
		Random random = new Random(1);
		for (int i = 0; i < 400; i++) {
			boolean more = run.call(() -> {
				IntArray moves = model.getHistory();
				if (model.isFinished() || moves.size == 0) return false;
				model.step(moves.get(random.nextInt(moves.size)));
				return true;
			});
			if (!more) break;
			Thread.sleep(20);
		}
		return resultText();
	}

	static String resultText() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			String text = run.call(() -> {
				ResultOverlay overlay = DesktopRun.find(screen().stage.getRoot(), ResultOverlay.class, o -> true);
				if (overlay == null) return null;
				StringBuilder sb = new StringBuilder();
				DesktopRun.find(overlay, Label.class, l -> {
					sb.append(l.getText()).append('|');
					return false;
				});
				return sb.toString();
			});
			if (text != null) return text;
			Thread.sleep(200);
		}
		return null;
	}

	static void assertResult(String text) throws Exception {
		assertNotNull("no result overlay", text);
		String[] keys = {"you.win.1", "you.loose", "tie"};
		boolean named = false;
		for (String key : keys) named |= text.contains(run.call(() -> screen().getConfig().bundle.get(key)));
		assertTrue(text, named);
	}

	static void tap(SlotMap.SlotNode node) {
		DesktopRun.click((Actor) node.getPayloadAs());
	}

	/** Two free tiles of different kinds stay; a free pair of one kind goes. */
	@Test
	public void mahjong() throws Exception {
		Mahjong model = (Mahjong) open("mahjong");
		int tiles = run.call(model::countTiles);
		run.call(() -> {
			IntArray moves = model.getHistory();
			int a = model.matcher.getFirstSlot(moves.get(0)), b = a;
			for (int i = 1; i < moves.size; i++)
				if (RankCalc.tierOf(model.matcher.getFirstSlot(moves.get(i))) != RankCalc.tierOf(a)) b = model.matcher.getFirstSlot(moves.get(i));
			assertNotEquals(a, b);
			tap(model.cardTable.getElement(a));
			tap(model.cardTable.getElement(b));
			return null;
		});
		Thread.sleep(800);
		assertEquals(tiles, (int) run.call(model::countTiles));
		run.call(() -> {
			int move = model.getHistory().get(0);
			tap(model.cardTable.getElement(model.matcher.getFirstSlot(move)));
			tap(model.cardTable.getElement(model.matcher.getThirdSlot(move)));
			return null;
		});
		run.waitFor("the pair gone", () -> model.countTiles() == tiles - 2, 10);
		// Pairs of the list's last move are tapped until one whose index lies past the list the
		// match rebuilds on its step: the view reads that move for the pair's flight after the step.
		boolean past = false;
		for (int n = 0; n < 20 && !past; n++) {
			Thread.sleep(1000);
			int left = run.call(model::countTiles);
			past = run.call(() -> {
				IntArray moves = model.getHistory();
				int last = moves.size - 1, move = moves.get(last);
				tap(model.cardTable.getElement(model.matcher.getFirstSlot(move)));
				tap(model.cardTable.getElement(model.matcher.getThirdSlot(move)));
				return last >= model.getHistory().size;
			});
			run.waitFor("the pair gone", () -> model.countTiles() == left - 2, 10);
		}
		assertTrue("a pair whose move lay past the rebuilt list", past);
		assertResult(playToEnd(model));
	}

	@Test
	public void shisensho() throws Exception {
		Match<?> model = open("shisensho");
		assertTrue(tapSomething(model));
		assertResult(playToEnd(model));
	}

	@Test
	public void minesweeper() throws Exception {
		Match<?> model = open("minesweeper");
		assertTrue(tapSomething(model));
		assertResult(playToEnd(model));
	}

	/**
	 * A guess of four colours, the code's first: each palette peg tapped, then its column's
	 * shadow. The row shows the four colours and earns half-size key pegs.
	 */
	@Test
	public void mastermind() throws Exception {
		MastermindGame model = (MastermindGame) open("mastermind");
		IntArray colours = run.call(() -> {
			IntArray c = new IntArray();
			for (int i = 0; i < 8 && c.size < 4; i++) {
				int colour = i < 4 ? model.cardTable.getNodeInSlot(1, i).index : i;
				if (!c.contains(colour)) c.add(colour);
			}
			return c;
		});
		for (int i = 0; i < 4; i++) {
			int column = MastermindGame.guessSlots[i], colour = colours.get(i);
			run.call(() -> {
				tap(model.cardTable.slots[MastermindGame.rowColorSlots[colour]]);
				// The tapped peg's shadows are the last added.
				Actor[] shadow = new Actor[1];
				DesktopRun.find((Group) screen().getGame(), Actor.class, a -> {
					if (Integer.valueOf(column).equals(a.getUserObject()) && a.getListeners().size > 0) shadow[0] = a;
					return false;
				});
				DesktopRun.click(shadow[0]);
				return null;
			});
			run.waitFor("the peg in its column", () -> model.cardTable.getSlotCount(column) == 1, 10);
		}
		run.waitFor("the key pegs", () -> !model.cardTable.isSlotEmpty(MastermindGame.feedbackSlots[0]), 10);
		run.call(() -> {
			HashSet<Color> shown = new HashSet<>();
			for (int column : MastermindGame.guessSlots) shown.add(((Actor) model.cardTable.slots[column].getPayload()).getColor());
			assertEquals(4, shown.size());
			for (SlotMap.SlotNode n = model.cardTable.slots[MastermindGame.feedbackSlots[0]]; n != null; n = n.prev)
				assertEquals(0.5f, ((Actor) n.getPayload()).getScaleX(), 0);
			return null;
		});
		assertResult(playToEnd(model));
	}

	@Test
	public void pegSolitaire() throws Exception {
		Match<?> model = open("peg.solitaire");
		assertTrue(tapSomething(model));
		assertResult(playToEnd(model));
	}

	/** The cell groups of the sudoku view, the empty ones only. */
	static Array<Actor> emptyCells(SudokuBoard model) throws Exception {
		return run.call(() -> {
			Array<Actor> cells = new Array<>();
			DesktopRun.find((Group) screen().getGame(), Actor.class, a -> {
				if (a.getClass().getSimpleName().equals("CellGroup") && model.getValue(row(a), col(a)) == 0) cells.add(a);
				return false;
			});
			return cells;
		});
	}

	static int row(Actor cell) {
		return field(cell, "row");
	}

	static int col(Actor cell) {
		return field(cell, "col");
	}

	static int field(Actor cell, String name) {
		try {
			java.lang.reflect.Field f = cell.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(cell);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the empty cell, then the number pad's digit. */
	static void enter(Actor cell, int digit) throws Exception {
		run.call(() -> {
			DesktopRun.click(cell);
			DesktopRun.click(DesktopRun.find((Group) screen().getGame(), Actor.class, a -> Integer.valueOf(digit).equals(a.getUserObject()) && a.getListeners().size > 0));
			return null;
		});
		Thread.sleep(500);
	}

	@Test
	public void sudoku() throws Exception {
		SudokuBoard model = (SudokuBoard) open("sudoku");
		Actor cell = emptyCells(model).first();
		int solution = run.call(() -> model.getSolution(row(cell), col(cell)));
		enter(cell, solution);
		assertEquals(solution, (int) run.call(() -> model.getValue(row(cell), col(cell))));
		// The other empty cells get their solution digits.
		Array<Actor> rest = emptyCells(model);
		run.call(() -> {
			for (Actor c : rest) model.step(model.valueSetter.getIndexed(row(c), col(c), model.getSolution(row(c), col(c))));
			return null;
		});
		assertResult(resultText());
	}

	@Test
	public void rowBreakingSudokuDigitIsRefused() throws Exception {
		SudokuBoard model = (SudokuBoard) open("sudoku");
		// An empty cell whose row holds a digit (a puzzle may leave a whole row empty).
		Actor[] cell = new Actor[1];
		Array<Actor> empty = emptyCells(model);
		int taken = run.call(() -> {
			for (Actor c : empty)
				for (int i = 0; i < model.getGridSize(); i++) if (model.getValue(row(c), i) != 0) {
					cell[0] = c;
					return model.getValue(row(c), i);
				}
			return 0;
		});
		assertTrue(taken > 0);
		enter(cell[0], taken);
		assertEquals(0, (int) run.call(() -> model.getValue(row(cell[0]), col(cell[0]))));
	}
}
