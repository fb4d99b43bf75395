package org.welvidex.fpack.desktop;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.IntArray;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.I18NBundle;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.AbstractCardBoard;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.ResultOverlay;
import org.welvidex.games.MemoryGame;

/** Golf, crapette, crapette nordique, crazy eights, kings corner, nain jaune, animal war and memory played from the menu to their result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardGamesPlay2Test {
	private static DesktopRun run;
	private static final java.util.Random RANDOM = new java.util.Random(1);

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-play2").toString() + "/");
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	static GameScreen<?> openFromMenu(String game) throws Exception {
		return run.openSetup(game);
	}

	/** Opens the game with a human seat (and the computer in the second seat when asked), taps a card that has a legal move, plays the deal out and returns the result overlay's texts. */
	static String play(String id, boolean ai) throws Exception {
		return play(id, ai, ai);
	}

	static String play(String id, boolean ai, boolean aiTurn) throws Exception {
		GameScreen<?> screen = ai ? run.openAgainstTheComputer(id, -1) : openFromMenu(id);
		if (!ai) run.play(run.call(screen::findSetupView));
		run.waitFor("a game of " + id, () -> screen.getGame() != null && screen.findSetupView() == null, 30);
		String seats = run.call(() -> {
			GameSetup<?> setup = screen.getGame().getModel().getConfig();
			String names = "";
			for (int i = 0; i < setup.getPlayerCount(); i++) names += setup.getPlayer(i).isAi() ? "A" : "H";
			return names;
		});
		assertTrue(seats, ai ? seats.startsWith("H") && seats.endsWith("A") : !seats.contains("A"));
		int aiSeat = seats.length() - 1;
		Thread.sleep(1500);
		// A card with a legal move is tapped on the human's turn: its move reaches the match.
		int[] flags = null;
		for (long end = System.currentTimeMillis() + 60000; flags == null && System.currentTimeMillis() < end; Thread.sleep(200))
			flags = run.call(() -> {
				AbstractCardBoard<?, ?> b = (AbstractCardBoard<?, ?>) screen.getGame();
				EffectActor card = DesktopRun.find(b, EffectActor.class, e -> b.shadowManager.findFreeIndex(e.data) != -1);
				if (ai && !b.getModel().isActive(0)) return null;
				if (card == null) {
					// A deal can leave the human no card to play (kings corner: only the turn's end):
					// the match goes on by its first move while the board is at rest.
					Match<?> m = b.getModel();
					if (!b.isEnabled() && m.isActive(0) && m.getHistory().size > 0) m.step(m.getHistory().first());
					return null;
				}
				int before = b.getModel().getFlags();
				DesktopRun.click(card);
				return new int[]{before, b.getModel().getFlags()};
			});
		assertNotNull(id + " tap", flags);
		assertTrue(flags[1] > flags[0]);
		if (aiTurn) {
			// The computer's moves reach the board: the board starts moves that no tap gave.
			AtomicInteger aiMoves = new AtomicInteger();
			run.call(() -> {
				screen.getGame().addListener2(new BorderHost.ListenerAdapter() {
					@Override
					public void onStateChange(int state, boolean player) {
						if (!player) aiMoves.incrementAndGet();
					}
				});
				return null;
			});
			for (long end = System.currentTimeMillis() + 30000; aiMoves.get() == 0 && System.currentTimeMillis() < end; Thread.sleep(300))
				run.call(() -> {
					Match<?> m = screen.getGame().getModel();
					if (!m.isActive(aiSeat) && m.getHistory().size > 0) m.step(m.getHistory().get(RANDOM.nextInt(m.getHistory().size)));
					return null;
				});
			assertTrue(id + " computer moved", aiMoves.get() > 0);
		}
		// The deal is played out through the match, a legal move picked at random each time.
		assertTrue(id + " played out", run.call(() -> {
			Match<?> m = screen.getGame().getModel();
			for (int n = 0; n < 20000 && !m.isFinished() && m.getHistory().size > 0; n++) m.step(m.getHistory().get(RANDOM.nextInt(m.getHistory().size)));
			return m.isFinished();
		}));
		long end = System.currentTimeMillis() + 60000;
		ResultOverlay overlay = null;
		while (overlay == null && System.currentTimeMillis() < end) {
			Thread.sleep(300);
			overlay = run.call(() -> DesktopRun.find(screen.stage.getRoot(), ResultOverlay.class, o -> true));
		}
		assertNotNull(id + " result", overlay);
		ResultOverlay o = overlay;
		String texts = run.call(() -> {
			StringBuilder sb = new StringBuilder();
			DesktopRun.find(o, Label.class, l -> sb.append(l.getText()).append('|') == null);
			return sb.toString();
		});
		// The overlay names the outcome, then the scores under the players' names.
		I18NBundle bundle = screen.getConfig().bundle;
		String outcome = texts.substring(0, texts.indexOf('|'));
		assertTrue(texts, outcome.equals(bundle.get("you.win.1")) || outcome.equals(bundle.get("you.loose")) || outcome.equals(bundle.get("tie"))
			|| outcome.equals(bundle.format("player.win.seat.1", 1)) || outcome.equals(bundle.format("player.win.seat.1", 2)) || outcome.endsWith(bundle.format("player.win.1", "")));
		assertTrue(texts, texts.matches(".*\\|" + bundle.get("scores") + "\\|[^|]+\\|\\d+\\|.*"));
		return texts;
	}

	@Test
	public void golf() throws Exception {
		play("golf", false);
	}

	@Test
	public void crapette() throws Exception {
		play("crapette", false);
	}

	@Test
	public void crapetteNordique() throws Exception {
		play("crapette.nordique", true);
	}

	@Test
	public void crazyEights() throws Exception {
		play("crazy.eights", true);
	}

	@Test
	public void kingsCorner() throws Exception {
		play("kings.corner", true);
	}

	@Test
	public void nainJaune() throws Exception {
		play("nain.jaune", true);
	}

	@Test
	public void animalWar() throws Exception {
		play("animal.war", true, false);
	}

	@Test
	public void memory() throws Exception {
		play("memory", false);
		// Against the computer: a mismatched pair that the human taps passes the turn, and the
		// computer turns the two cards back and plays on.
		GameScreen<?> screen = run.openAgainstTheComputer("memory", -1);
		AbstractCardBoard<?, ?> board = run.call(() -> (AbstractCardBoard<?, ?>) screen.getGame());
		MemoryGame game = (MemoryGame) board.getModel();
		java.util.List<Integer> computer = new java.util.concurrent.CopyOnWriteArrayList<>();
		run.call(() -> {
			board.addListener2(new BorderHost.ListenerAdapter() {
				@Override
				public void onStateChange(int state, boolean player) {
					if (!player) computer.add(state);
				}
			});
			return null;
		});
		SlotMap.SlotNode[] pair = run.call(() -> {
			SlotMap.SlotNode first = game.cardTable.slots[0];
			for (int i = 1; ; i++)
				if (game.cardTable.slots[i].index != first.index) return new SlotMap.SlotNode[]{first, game.cardTable.slots[i]};
		});
		for (SlotMap.SlotNode card : pair) {
			run.waitFor("the human's turn, the board at rest", () -> game.isActive(0) && !board.isEnabled(), 10);
			run.call(() -> {
				DesktopRun.click((Actor) card.getPayloadAs());
				return null;
			});
		}
		run.waitFor("the computer's turning back and a card of its own", () -> computer.size() >= 2, 20);
		assertEquals(game.checkTurn, (int) computer.get(0));
	}
}
