package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.widgets.BaseGroup;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.DiceRoller;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.ResultOverlay;
import org.welvidex.games.BackgammonGame;
import org.welvidex.games.GooseAi;
import org.welvidex.games.HorsesBoard;
import org.welvidex.games.ShutTheBox;
import org.welvidex.games.ZanzibarGame;
import org.welvidex.games.SnakesAndLadders;

/** Dice games opened from the menu, rolled by a fling and played against the computer to their end. */
public class DiceGamesPlay2Test {
	private static DesktopRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-dice2").toString() + "/");
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	private static <T> T gl(Callable<T> call) throws Exception {
		return run.call(call);
	}

	private static Group view(GameScreen<?> screen) {
		return (Group) screen.getGame();
	}

	private static DiceRoller roller(GameScreen<?> screen) {
		return DesktopRun.find(view(screen), DiceRoller.class, r -> true);
	}

	/**
	 * The human's throw: a fling on the dice roller, as the finger gives it, tried again until the
	 * dice are in the air (the roller refuses it while it fades in).
	 */
	private static void fling(GameScreen<?> screen) throws Exception {
		run.waitFor("the human's dice thrown", () -> {
			DiceRoller r = roller(screen);
			// As a person, once the roller shows.
			if (r.ascendantsVisible() && r.getColor().a == 1) DesktopRun.fling(r, 900, 700);
			return r.isRolling();
		}, 30);
	}

	/**
	 * Taps the shadow the board shows on the move's target, as a person on the part of it in sight;
	 * where the board shows none, the piece the move takes first.
	 */
	private static void tapMove(GameScreen<?> screen, TableGame<?> game, int move) throws Exception {
		int target = gl(() -> game.rules.getTarget(game.mapIndex(move)));
		// As a person, once the dice roller over the board is put away.
		run.waitFor("the roller put away", () -> !roller(screen).isVisible(), 10);
		Thread.sleep(1000);
		Callable<Actor> shadow = () -> DesktopRun.find(view(screen), Actor.class, a -> Integer.valueOf(target).equals(a.getUserObject()) && a.isTouchable());
		Callable<Actor> piece = () -> (Actor) game.cardTable.getNodeByIndex(game.rules.getNode(game.mapIndex(move))).getPayload();
		if (gl(shadow) == null) gl(() -> tapInSight(piece.call()));
		run.waitFor("a shadow on " + target, () -> shadow.call() != null, 10);
		if (gl(() -> tapInSight(shadow.call()))) return;
		// A shadow hidden under the checkers of its point: the piece is dragged onto it.
		Vector2 from = gl(() -> middle(piece.call())), to = gl(() -> middle(shadow.call()));
		for (int i = 0; i <= 10; i++) {
			Vector2 p = from.cpy().lerp(to, i / 10f);
			InputEvent.Type type = i == 0 ? InputEvent.Type.touchDown : InputEvent.Type.touchDragged;
			gl(() -> {
				DesktopRun.touch(screen.stage, type, p);
				return null;
			});
			Thread.sleep(40);
		}
		gl(() -> {
			DesktopRun.touch(screen.stage, InputEvent.Type.touchUp, to);
			return null;
		});
	}

	/**
	 * The human's checker move dragged as a person drags it, through the window's input: pressed on
	 * the checker, carried onto the middle of its target's lit point, held there and let go; the
	 * checker lands on that point.
	 */
	private static void dragMove(GameScreen<?> screen, BackgammonGame game) throws Exception {
		int move = gl(() -> {
			for (int m : game.getHistory().toArray()) if (game.rules.hasValue(m)) return m;
			return -1;
		});
		int target = gl(() -> game.rules.getTarget(game.mapIndex(move)));
		SlotMap.SlotNode node = gl(() -> game.cardTable.getNodeByIndex(game.rules.getNode(game.mapIndex(move))));
		Actor piece = gl(() -> (Actor) node.getPayload());
		run.waitFor("the roller put away", () -> !roller(screen).isVisible(), 10);
		Thread.sleep(1000);
		Callable<Actor> shadow = () -> DesktopRun.find(view(screen), Actor.class, a -> Integer.valueOf(target).equals(a.getUserObject()) && a.isTouchable());
		// Where the board lights none, a tap on the checker lights its points.
		if (gl(shadow) == null) gl(() -> tapInSight(piece));
		run.waitFor("the lit point " + target, () -> shadow.call() != null, 10);
		Vector2 from = gl(() -> middle(piece)), to = gl(() -> middle(shadow.call()));
		for (int i = 0; i <= 10; i++) {
			Vector2 p = from.cpy().lerp(to, i / 10f);
			int step = i;
			gl(() -> {
				if (step == 0) DesktopRun.fire(piece, InputEvent.Type.touchDown, p);
				else DesktopRun.touch(screen.stage, InputEvent.Type.touchDragged, p);
				return null;
			});
			Thread.sleep(40);
		}
		// A drop counts once the drag has lasted a quarter of a second.
		Thread.sleep(400);
		gl(() -> {
			DesktopRun.touch(screen.stage, InputEvent.Type.touchUp, to);
			return null;
		});
		run.waitFor("the dragged checker on its point " + target, () -> game.cardTable.slotOf(node.getKey()) == target, 10);
	}

	private static Vector2 middle(Actor a) {
		return a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
	}

	/**
	 * A tap on the first point of a 5 x 5 grid over the actor where the actor, or a shadow of the
	 * same target over it (two dice bearing off alike), is on top; false where it is nowhere.
	 */
	private static boolean tapInSight(Actor actor) {
		for (int i = 0; i < 25; i++) {
			Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() * (i % 5 + 0.5f) / 5, actor.getHeight() * (i / 5 + 0.5f) / 5));
			Actor hit = actor.getStage().hit(p.x, p.y, true);
			if (hit != null && (hit.isDescendantOf(actor) || actor.getUserObject() != null && actor.getUserObject().equals(hit.getUserObject()))) {
				DesktopRun.fire(hit, InputEvent.Type.touchDown, p);
				DesktopRun.fire(hit, InputEvent.Type.touchUp, p);
				return true;
			}
		}
		return false;
	}

	/** Waits until the board's animations are over and no die rolls. */
	private static void idle(GameScreen<?> screen) throws Exception {
		run.waitFor("the board at rest", () -> !((BaseGroup<?, ?>) screen.getGame()).stateHandler.isEnabled() && !roller(screen).isRolling(), 30);
	}

	/** Waits for the result overlay and returns its texts. */
	private static String result(GameScreen<?> screen) throws Exception {
		String[] text = new String[1];
		run.waitFor("the result overlay (board busy " + gl(() -> ((BaseGroup<?, ?>) screen.getGame()).stateHandler.isEnabled()) + ")", () -> {
			ResultOverlay o = DesktopRun.find(screen.stage.getRoot(), ResultOverlay.class, r -> true);
			if (o == null) return false;
			StringBuilder b = new StringBuilder();
			DesktopRun.find(o, Label.class, l -> b.append(l.getText()).append('|') == null);
			text[0] = b.toString();
			return true;
		}, 30);
		return text[0];
	}

	private static String text(GameScreen<?> screen, String key) throws Exception {
		return gl(() -> screen.getConfig().bundle.get(key));
	}

	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Slots of the computer's fifteen checkers. */
	private static String checkers(BackgammonGame game, int player) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 15; i++) b.append(game.cardTable.slotOf(game.cardTable.findElementById(player * 16 + i).getKey())).append(',');
		return b.toString();
	}

	/**
	 * Plays the human's side until the condition holds: his dice are flung on the roller and his
	 * checkers moved by a tap on the checker and its shadow; the computer plays its own turns.
	 */
	private static void playBackgammon(GameScreen<?> screen, BackgammonGame game, Callable<Boolean> until, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!gl(until)) {
			assertTrue("backgammon stalled at " + gl(() -> game.getActiveMask() + " " + game.getHistory()), System.currentTimeMillis() < end);
			int move = gl(() -> {
				if (game.getActiveMask() != 1 || roller(screen).isRolling() || game.isFinished()) return -1;
				int take = game.cubeAction.getAt(game.cubeAction.takeCube);
				if (game.containsPending(take)) return take;
				for (int m : game.getHistory().toArray()) if (game.rules.hasValue(m)) return m;
				for (int m : game.getHistory().toArray()) if (game.dice.hasValue(m)) return 0;
				return -1;
			});
			if (move == 0) fling(screen);
			else if (move > 0 && gl(() -> game.rules.hasValue(move))) tapMove(screen, game, move);
			else if (move > 0) gl(() -> {
				// The computer doubled: the human takes the cube by the panel's accept button.
				String accept = ((com.badlogic.gdx.utils.I18NBundle) field(screen.getGame(), "bundle")).get("backgammon.accept");
				Label label = DesktopRun.find((Group) field(screen.getGame(), "resignPanel"), Label.class, l -> l.getText().toString().equals(accept));
				if (label != null && label.getStage() != null) DesktopRun.click(label);
				return null;
			});
			Thread.sleep(300);
		}
	}

	/** The human is to throw (or to offer a double first). */
	private static boolean humanToThrow(BackgammonGame game) {
		return game.getActiveMask() == 1 && !game.isCubeOwned() && game.getDie(0) == 0 && !game.containsPending(game.cubeAction.getAt(game.cubeAction.takeCube));
	}

	@Test
	public void backgammon() throws Exception {
		GameScreen<?> screen = run.openAgainstTheComputer("backgammon", 1);
		BackgammonGame game = gl(() -> (BackgammonGame) screen.getGame().getModel());
		// A three-point match: the cube is only offered while the match is not on its last point.
		gl(() -> game.getConfig().options.putInteger("n.points", 3));
		// The opening throws, until the human has a checker to move: dragged onto its lit point, it
		// plays there.
		playBackgammon(screen, game, () -> game.getActiveMask() == 1 && !roller(screen).isRolling()
			&& java.util.Arrays.stream(game.getHistory().toArray()).anyMatch(game.rules::hasValue), 120);
		dragMove(screen, game);
		// The opening throws (one die each, again on a tie), then turns until the computer is to
		// throw its own dice.
		playBackgammon(screen, game, () -> game.getActiveMask() == 2 && !game.isCubeOwned() && game.getDie(0) == 0, 120);
		String before = gl(() -> checkers(game, 1));
		int[] computerMoves = countComputerMoves(screen, game);
		// The computer throws and moves; then the human is to throw.
		playBackgammon(screen, game, () -> humanToThrow(game), 60);
		// Its two dice reached the board, and its checkers moved unless the throw left no move.
		assertTrue("the computer's throw played", gl(() -> computerMoves[0] >= 2));
		assertTrue("the computer's checkers moved", !gl(() -> checkers(game, 1)).equals(before) || gl(() -> computerMoves[0] == 2));
		// No die of a throw still in the air: the board ignores the cube while the roller rolls.
		playBackgammon(screen, game, () -> humanToThrow(game) && !roller(screen).isRolling() && game.containsPending(game.cubeAction.getAt(game.cubeAction.doubleCube)), 120);
		int cube = gl(game::getCubeValue);
		// The human offers a double on the cube, says yes, and the computer takes or drops it.
		gl(() -> {
			DesktopRun.click((Actor) field(screen.getGame(), "doubleCounter"));
			return null;
		});
		String yes = gl(() -> ((com.badlogic.gdx.utils.I18NBundle) field(screen.getGame(), "bundle")).get("yes"));
		run.waitFor("the double confirmed", () -> {
			Label label = DesktopRun.find((Group) field(screen.getGame(), "confirmPanel"), Label.class, l -> l.getText().toString().equals(yes));
			if (label != null && label.getStage() != null) DesktopRun.click(label);
			return !game.containsPending(game.cubeAction.getAt(game.cubeAction.doubleCube));
		}, 10);
		run.waitFor("the computer's answer (cube " + cube + ", now " + gl(() -> game.getCubeValue() + ", seat " + game.getActiveMask() + ", moves " + game.getHistory()) + ")", () -> game.getCubeValue() == 2 * cube || game.containsPending(game.nextDeal), 60);
		while (gl(() -> !game.isFinished())) {
			if (gl(() -> !game.containsPending(game.nextDeal))) {
				playBackgammon(screen, game, () -> humanToThrow(game) || game.containsPending(game.nextDeal), 120);
				// Near the finish: fourteen of the human's checkers are off and the last stands on
				// the farthest point of his home the computer does not hold; his throws bear it off.
				gl(() -> {
					if (!humanToThrow(game)) return null;
					int point = 23;
					while (game.cardTable.slots[point] != null && game.cardTable.slots[point].index >> 4 == 1) point--;
					for (int i = 0; i < 15; i++) game.cardTable.relocateElement(game.cardTable.findElementById(i), i == 0 ? point : 24);
					return null;
				});
				playBackgammon(screen, game, () -> game.containsPending(game.nextDeal), 180);
			}
			// The deal's score shows; a tap on it goes on to the next deal or ends the match.
			run.waitFor("the deal's end taken", () -> {
				// The score's continue button.
				Group panel = (Group) field(screen.getGame(), "scorePanel");
				if (panel.getStage() != null) DesktopRun.click(DesktopRun.find(panel, Label.class, l -> l.getText().toString().equals(screen.getConfig().bundle.get("continue.game"))));
				return !game.containsPending(game.nextDeal);
			}, 20);
		}
		assertTrue(result(screen).contains(text(screen, "you.win.1")));
	}

	/** Opens a game whose computer player is its own profile: the first computer the setup offers takes seat 2. */
	private static GameScreen<?> openAgainstItsComputer(String name) throws Exception {
		GameScreen<?> screen = run.openAgainstTheComputer(name, -1);
		assertTrue(name + " against the computer", gl(() -> ((Match<?>) screen.getGame().getModel()).getConfig().getPlayer(1).isAi()));
		return screen;
	}

	/** Waits until the human is to throw, then flings the dice. */
	private static void humanThrows(GameScreen<?> screen, Match<?> game, Callable<Boolean> toThrow) throws Exception {
		run.waitFor("the human to throw", () -> game.getActiveMask() == 1 && toThrow.call() && !roller(screen).isRolling(), 60);
		fling(screen);
	}

	@Test
	public void gameOfGoose() throws Exception {
		GameScreen<?> screen = openAgainstItsComputer("game.of.goose");
		GooseAi game = gl(() -> (GooseAi) screen.getGame().getModel());
		// The human throws his two dice and moves his goose by a tap on it and on its shadow.
		humanThrows(screen, game, () -> game.anyMatch(game.golf));
		run.waitFor("the human's move", () -> game.getActiveMask() == 1 && game.anyMatch(game.trail) && !roller(screen).isRolling(), 30);
		int move = gl(() -> game.getHistory().first());
		tapMove(screen, game, move);
		run.waitFor("the human's goose left the start", () -> game.cardTable.slotOf(game.cardTable.getElement(0).getKey()) != 0, 10);
		// The computer throws and moves its goose off the start.
		run.waitFor("the computer's goose moved", () -> game.getActiveMask() == 1 && game.anyMatch(game.golf)
			&& game.cardTable.slotOf(game.cardTable.getElement(1).getKey()) != 0, 60);
		// Near the finish: the human's goose on 55 throws four and four, which lands on 63.
		idle(screen);
		gl(() -> {
			game.cardTable.relocateElement(game.cardTable.getElement(0), 55);
			return null;
		});
		idle(screen);
		gl(() -> {
			game.step(game.golf.getIndexed(0, 4));
			game.step(game.golf.getIndexed(1, 4));
			game.step(game.getHistory().first());
			return null;
		});
		assertTrue(result(screen).contains(text(screen, "you.win.1")));
	}

	/**
	 * Plays the human's side of a race game until the condition holds: he flings the dice when he
	 * is to throw and moves his pawn by a tap on it and its shadow; the computer plays its turns.
	 */
	private static void playOn(GameScreen<?> screen, TableGame<?> game, Callable<Boolean> until, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!gl(until)) {
			assertTrue("stalled at " + gl(() -> game.getActiveMask() + " " + game.getHistory()), System.currentTimeMillis() < end);
			int move = gl(() -> {
				if (game.getActiveMask() != 1 || roller(screen).isRolling() || !game.hasPending()) return -1;
				int m = game.getHistory().first();
				return game.rules.hasValue(game.mapIndex(m)) ? m : 0;
			});
			if (move == 0) fling(screen);
			else if (move > 0) tapMove(screen, game, move);
			Thread.sleep(300);
		}
	}

	@Test
	public void snakesAndLadders() throws Exception {
		GameScreen<?> screen = openAgainstItsComputer("snakes.n.ladders");
		SnakesAndLadders game = gl(() -> (SnakesAndLadders) screen.getGame().getModel());
		// The human throws and moves his pawn (again after a six) until the computer has thrown and
		// moved its own.
		playOn(screen, game, () -> game.getActiveMask() == 1 && game.anyMatch(game.playerMoves)
			&& game.cardTable.slotOf(game.cardTable.getElement(1).getKey()) != 0, 120);
		assertTrue("the human's pawn moved", gl(() -> game.cardTable.slotOf(game.cardTable.getElement(0).getKey()) != 0));
		// Near the finish: the human's pawn on 97 throws a two and reaches 99.
		idle(screen);
		gl(() -> {
			game.cardTable.relocateElement(game.cardTable.getElement(0), 97);
			return null;
		});
		idle(screen);
		gl(() -> {
			game.step(game.playerMoves.getIndexed(0, 2));
			game.step(game.getHistory().first());
			return null;
		});
		assertTrue(result(screen).contains(text(screen, "you.win.1")));
	}

	/** The overlay's text for the game's result with the human on seat 0. */
	private static String resultText(GameScreen<?> screen, Match<?> game) throws Exception {
		int result = gl(game::getResult);
		return text(screen, result == 1 ? "you.win.1" : result == 2 ? "you.loose" : "tie");
	}

	@Test
	public void shutTheBox() throws Exception {
		GameScreen<?> screen = openAgainstItsComputer("shut.the.box");
		ShutTheBox game = gl(() -> (ShutTheBox) screen.getGame().getModel());
		Actor[] tiles = gl(() -> (Actor[]) field(screen.getGame(), "numberLabels"));
		boolean[] computerShut = new boolean[1];
		// The human's turn: he throws, shuts a tile the throw allows by a tap on it, and throws
		// again until nothing can be shut; a tap on the score then passes to the computer, whose
		// whole turn ends the game.
		long end = System.currentTimeMillis() + 180000;
		while (gl(() -> !game.isFinished())) {
			assertTrue("stalled at " + gl(() -> game.getActiveMask() + " " + game.getHistory()), System.currentTimeMillis() < end);
			int move = gl(() -> {
				if (game.getActiveMask() == 2) {
					for (int i = 0; i < game.getTileCount(); i++) computerShut[0] |= game.isMarked(i);
					return -1;
				}
				if (roller(screen).isRolling() || !game.hasPending()) return -1;
				if (game.anyMatch(game.choices)) return 0;
				if (game.containsPending(game.fallbackMove)) return -2;
				for (int i = 0; i < game.getTileCount(); i++) if (game.containsPending(game.slots.getAt(i))) return i + 1;
				return -1;
			});
			if (move == 0) fling(screen);
			else if (move > 0) gl(() -> {
				DesktopRun.click(tiles[move - 1]);
				return null;
			});
			else if (move == -2) gl(() -> {
				// The score's continue button.
				Group popup = (Group) field(screen.getGame(), "scoreTable");
				String go = screen.getConfig().bundle.get("continue.game");
				if (popup.getStage() != null) DesktopRun.click(DesktopRun.find(popup, Label.class, l -> l.getText().toString().equals(go)));
				return null;
			});
			Thread.sleep(move == -1 ? 100 : 400);
		}
		// (Unless the human shut the whole box, which ends the game before the computer's turn.)
		assertTrue("the computer shut tiles on its turn", computerShut[0] || gl(() -> game.getRules().getSlotValue(1) == -1));
		assertTrue(result(screen).contains(resultText(screen, game)));
	}

	/** Taps the view's button (the actor holding it takes the tap). */
	private static void tapButton(GameScreen<?> screen, String name) throws Exception {
		gl(() -> {
			Actor button = (Actor) field(screen.getGame(), name);
			DesktopRun.click((Actor) button.getUserObject());
			return null;
		});
	}

	@Test
	public void zanzibar() throws Exception {
		GameScreen<?> screen = openAgainstItsComputer("zanzibar");
		ZanzibarGame game = gl(() -> (ZanzibarGame) screen.getGame().getModel());
		int[] computerMoves = countComputerMoves(screen, game);
		// The richer seat starts. The human flings his dice and marks his roll by the button (or
		// goes on by the continue button); the computer rolls and marks its own.
		boolean humanRolled = false;
		long end = System.currentTimeMillis() + 120000;
		while (!humanRolled || gl(() -> computerMoves[0] == 0)) {
			assertTrue("stalled at " + gl(() -> game.getActiveMask() + " " + game.getHistory().size), System.currentTimeMillis() < end);
			int action = gl(() -> {
				if (game.getActiveMask() != 1 || roller(screen).isRolling() || game.isFinished()) return -1;
				if (game.containsPending(game.nextDealIndex)) return 1;
				if (game.anyMatch(game.rollAction) && game.getRollCount() == 0 && roller(screen).dice.get(0).held) return 0;
				return game.containsPending(game.markIndex) ? 2 : -1;
			});
			if (action == 0) {
				fling(screen);
				run.waitFor("the human's roll played", () -> game.getRollCount() > 0 || game.getActiveMask() != 1, 30);
				humanRolled = true;
			} else if (action == 1) tapButton(screen, "continueButton");
			else if (action == 2) tapButton(screen, "markButton");
			Thread.sleep(action == -1 ? 100 : 500);
		}
		// The match goes on by the game's own steps, at random, until one side has no chips left.
		gl(() -> {
			for (int n = 0; n < 50000 && !game.isFinished(); n++) {
				int[] moves = game.getHistory().toArray();
				game.step(moves[com.badlogic.gdx.math.MathUtils.random(moves.length - 1)]);
			}
			return null;
		});
		assertTrue("the match ended", gl(game::isFinished));
		assertTrue(result(screen).contains(resultText(screen, game)));
	}

	/** Counts every move the computer's seat (seat 2) plays through the view. */
	private static int[] countComputerMoves(GameScreen<?> screen, Match<?> game) throws Exception {
		int[] computerMoves = new int[1];
		gl(() -> {
			((BaseGroup<?, ?>) screen.getGame()).addListener2(new BorderHost.ListenerAdapter() {
				@Override
				public void onStateChange(int move, boolean human) {
					if (!human && game.getActiveMask() == 2) computerMoves[0]++;
				}
			});
			return null;
		});
		return computerMoves;
	}

	@Test
	public void horses() throws Exception {
		GameScreen<?> screen = openAgainstItsComputer("horses");
		HorsesBoard game = gl(() -> (HorsesBoard) screen.getGame().getModel());
		int[] computerMoves = countComputerMoves(screen, game);
		// The human throws (a six takes a horse out of the stable by a tap on it and its shadow,
		// and throws again); the computer throws its own die in turn.
		// A throw flung just before the computer's turn ended leaves the human's throw pending while the dice still roll,
		// and it lands once they stop: the human is to throw only when that holds with the board at rest.
		Callable<Boolean> humanToThrow = () -> computerMoves[0] > 0 && game.getActiveMask() == 1 && game.anyMatch(game.moveTracker);
		do {
			playOn(screen, game, humanToThrow, 120);
			idle(screen);
		} while (!gl(humanToThrow));
		// Near the finish: the human's other horses are home and the last stands on the top cell
		// of his home column; a six takes it out.
		gl(() -> {
			for (int i = 1; i < 4; i++)
				if (game.cardTable.slotOf(game.cardTable.getElement(i).getKey()) != 101) game.cardTable.relocateElement(game.cardTable.getElement(i), 97);
			game.cardTable.relocateElement(game.cardTable.getElement(0), game.finalCells[0] + 5);
			return null;
		});
		idle(screen);
		gl(() -> {
			game.step(game.moveTracker.getIndexed(0, 6));
			for (int m : game.getHistory().toArray())
				if (game.rules.hasValue(m) && game.rules.getTarget(m) == 80) {
					game.step(m);
					break;
				}
			return null;
		});
		assertTrue(result(screen).contains(text(screen, "you.win.1")));
	}
}
