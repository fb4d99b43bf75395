package org.welvidex.fpack.desktop;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.IntArray;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.widgets.AbstractCardBoard;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.fpack.card.Card;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.ProfileIcon;
import org.welvidex.fpack.widget.ResultOverlay;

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
		run.call(() -> {
			if (run.game.getScreen() instanceof GameScreen) ((GameScreen<?>) run.game.getScreen()).returnToMenu();
			return null;
		});
		MenuScreen menu = (MenuScreen) run.waitForScreen(s -> s instanceof MenuScreen, 60);
		run.call(() -> {
			DesktopRun.click(DesktopRun.find(menu.stage.getRoot(), Card.class, c -> c.item.name.equals(game)));
			return null;
		});
		return (GameScreen<?>) run.waitForScreen(s -> s instanceof GameScreen && ((GameScreen<?>) s).getMode().game.name.equals(game), 30);
	}

	/** Opens the game with a human seat (and the computer in the second seat when asked), taps a card that has a legal move, plays the deal out and returns the result overlay's texts. */
	static String play(String id, boolean ai) throws Exception {
		GameScreen<?> screen = openFromMenu(id);
		Thread.sleep(500);
		String seats = run.call(() -> {
			PlayerSelectPanel<?> panel = screen.findSetupView();
			if (ai) {
				PlayerProfile p = DesktopRun.find(panel, ProfileIcon.class, i -> i.player.isAi()).player;
				DesktopRun.click(DesktopRun.find(panel, ProfileIcon.class, i -> i.player == p));
				for (int n = 0; n < 3 && panel.selector.frames.size() > 2; n++) DesktopRun.click(panel.selector.frames.get(1));
			}
			String names = "";
			for (int i = 0; i < panel.selector.frames.size(); i++) names += panel.selector.frames.get(i).player.isAi() ? "A" : "H";
			DesktopRun.click(panel.actionButton);
			return names;
		});
		assertTrue(seats, ai ? seats.startsWith("H") && seats.endsWith("A") : !seats.contains("A"));
		int aiSeat = seats.length() - 1;
		Thread.sleep(1500);
		// A card with a legal move is tapped on the human's turn: its move reaches the match.
		int[] flags = null;
		for (long end = System.currentTimeMillis() + 20000; flags == null && System.currentTimeMillis() < end; Thread.sleep(200))
			flags = run.call(() -> {
				AbstractCardBoard<?, ?> b = (AbstractCardBoard<?, ?>) screen.getGame();
				EffectActor card = DesktopRun.find(b, EffectActor.class, e -> b.shadowManager.findFreeIndex(e.data) != -1);
				if (!b.getModel().isActive(0) || card == null) return null;
				int before = b.getModel().getFlags();
				DesktopRun.click(card);
				return new int[]{before, b.getModel().getFlags()};
			});
		assertNotNull(id + " tap", flags);
		assertTrue(flags[1] > flags[0]);
		if (ai) {
			// The computer's turn comes and its moves reach the board.
			Integer aiFrom = null;
			for (long end = System.currentTimeMillis() + 20000; aiFrom == null && System.currentTimeMillis() < end; Thread.sleep(300))
				aiFrom = run.call(() -> {
					Match<?> m = screen.getGame().getModel();
					if (m.isActive(aiSeat)) return m.getFlags();
					if (m.getHistory().size > 0) m.step(m.getHistory().get(RANDOM.nextInt(m.getHistory().size)));
					return null;
				});
			assertNotNull(id + " computer's turn", aiFrom);
			int from = aiFrom;
			for (long end = System.currentTimeMillis() + 15000; run.call(() -> screen.getGame().getModel().getFlags()) == from && System.currentTimeMillis() < end; ) Thread.sleep(200);
			assertTrue(id + " computer moved", run.call(() -> screen.getGame().getModel().getFlags()) > from);
		}
		// The deal is played out through the match, a legal move picked at random each time.
		System.out.println("PLAYOUT " + id + " " + run.call(() -> {
			Match<?> m = screen.getGame().getModel();
			int n = 0;
			for (; n < 20000 && !m.isFinished() && m.getHistory().size > 0; n++) m.step(m.getHistory().get(RANDOM.nextInt(m.getHistory().size)));
			return n + " " + m.isFinished() + " " + m.getHistory().size + " mask " + m.getActiveMask();
		}));
		long end = System.currentTimeMillis() + 15000;
		ResultOverlay overlay = null;
		while (overlay == null && System.currentTimeMillis() < end) {
			Thread.sleep(300);
			overlay = run.call(() -> DesktopRun.find(screen.stage.getRoot(), ResultOverlay.class, o -> true));
		}
		assertNotNull(id + " result", overlay);
		ResultOverlay o = overlay;
		return run.call(() -> {
			StringBuilder sb = new StringBuilder();
			DesktopRun.find(o, Label.class, l -> sb.append(l.getText()).append('|') == null);
			return sb.toString();
		});
	}

	@Test
	public void golf() throws Exception {
		// One seat: the overlay gives the deal's score under the player's name.
		String result = play("golf", false);
		assertTrue(result, result.matches(".*\\|Guest\\|\\d+\\|.*"));
	}

	@Test
	public void crapette() throws Exception {
		System.out.println("RESULT crapette " + play("crapette", true));
	}

	@Test
	public void crapetteNordique() throws Exception {
		System.out.println("RESULT nordique " + play("crapette.nordique", true));
	}

	@Test
	public void crazyEights() throws Exception {
		System.out.println("RESULT c8 " + play("crazy.eights", true));
	}

	@Test
	public void kingsCorner() throws Exception {
		System.out.println("RESULT kc " + play("kings.corner", true));
	}

	@Test
	public void nainJaune() throws Exception {
		System.out.println("RESULT nj " + play("nain.jaune", true));
	}

	@Test
	public void animalWar() throws Exception {
		System.out.println("RESULT aw " + play("animal.war", true));
	}

	@Test
	public void memory() throws Exception {
		System.out.println("RESULT mem " + play("memory", false));
	}
}
