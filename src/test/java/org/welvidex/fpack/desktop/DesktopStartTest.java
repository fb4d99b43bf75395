package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.lwjgl.glfw.GLFW;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.games.TicTacToe;
import org.welvidex.fpack.card.Card;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.fpack.widget.ConsentScreen;
import org.welvidex.fpack.widget.OptionsDialog;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.ProfileIcon;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.StatsView;
import org.welvidex.gsm.screen.InvalidDeviceScreen;
import org.welvidex.html.HtmlWidget;

/** The start in a real window (Xvfb in CI): loading, the menu, a game opened from it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesktopStartTest {
	private static DesktopRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-desktop").toString() + "/");
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	/** Taps the game's box in the menu and waits for its screen. */
	static GameScreen<?> openFromMenu(String game) throws Exception {
		return run.tapInMenu(game);
	}

	@Test
	public void a_loadingEndsInTheMenuWithTheRegisteredGames() throws Exception {
		MenuScreen menu = (MenuScreen) run.waitForScreen(s -> s instanceof MenuScreen, 180);
		int[] cards = run.call(() -> {
			int[] n = new int[2];
			DesktopRun.find(menu.stage.getRoot(), Card.class, c -> {
				n[0]++;
				if (c.item.data instanceof GameWidgetFactory) n[1]++;
				return false;
			});
			return n;
		});
		assertEquals(45, cards[0]);
		assertEquals(45, cards[1]);
	}

	/**
	 * The first start, by mouse: the privacy screen shows above the game's setup and stays until it
	 * is answered (Refuse explains), Accept leads to the profile form, a two-letter name is refused,
	 * a proper one makes the profile and seats it in the setup; then a move is played, and the
	 * options open by their button and by Escape.
	 */
	@Test
	public void b_firstStartAnswersPrivacyAndProfileThenPlaysWithOptions() throws Exception {
		GameScreen<?> screen = openFromMenu("tictactoe");
		tap(screen, "privacy.refuse");
		assertNotNull(run.call(() -> DesktopRun.findText(screen, "privacy.refuse.content")));
		tap(screen, "ok");
		tap(screen, "privacy.accept");
		for (String name : new String[]{"Al", "Zoltan"}) {
			run.call(() -> {
				DesktopRun.click(DesktopRun.find(screen.stage.getRoot(), TextField.class, f -> true));
				DesktopRun.type(name);
				return null;
			});
			tap(screen, "welcome.create");
			if (name.equals("Al")) {
				assertNotNull(run.call(() -> DesktopRun.findText(screen, "invalid.name")));
				tap(screen, "ok");
			}
		}
		run.waitFor("the new profile seated in the setup", () -> DesktopRun.find(screen.stage.getRoot(), ConsentScreen.class, c -> true) == null
			&& screen.findSetupView() != null && DesktopRun.find(screen.findSetupView().selector, ProfileIcon.class, i -> i.player.getName().equals("Zoltan")) != null, 10);
		run.play(run.call(screen::findSetupView));
		run.waitFor("the game", () -> screen.getGame() != null, 10);
		Match<?> game = run.call(() -> screen.getGame().getModel());
		Field field = ShadowLayer.class.getDeclaredField("shadowActors");
		field.setAccessible(true);
		long[] next = {0};
		run.waitFor("a move by tap", () -> {
			if (game.getFlags() > 0) return true;
			Array<Actor> shadows = (Array<Actor>) field.get(DesktopRun.find(screen.stage.getRoot(), ShadowLayer.class, b -> true));
			if (shadows.size > 0 && System.currentTimeMillis() > next[0]) DesktopRun.click(shadows.first());
			next[0] = System.currentTimeMillis() + 1000;
			return false;
		}, 20);
		for (int key : new int[]{0, GLFW.GLFW_KEY_ESCAPE}) {
			run.waitFor("the options button", () -> options(screen).getParent().getScaleX() == 1, 10);
			run.call(() -> {
				if (key == 0) DesktopRun.click(options(screen));
				else DesktopRun.key(key);
				return null;
			});
			run.waitFor("the options", () -> DesktopRun.findText(screen, "options.play") != null, 5);
			tap(screen, "options.play");
		}
		// Answered once, the privacy screen doesn't come back in the next game.
		GameScreen<?> squares = run.tapInMenu("squares");
		Thread.sleep(1000);
		assertNull(run.call(() -> DesktopRun.find(squares.stage.getRoot(), ConsentScreen.class, c -> true)));
	}

	private static Image options(GameScreen<?> screen) {
		Object icon = screen.getConfig().skin.getDrawable("icon-options");
		return DesktopRun.find(screen.stage.getRoot(), Image.class, i -> i.getDrawable() == icon);
	}

	@Test
	public void c_playerSelectionHandsTheGameTheChosenSetup() throws Exception {
		GameScreen<?> screen = run.openSetup("squares");
		PlayerProfile ai = run.call(() -> run.game.getScreen() == screen ? screen.getConfig().gameState.getPlayers().findProfile(PlayerRegistry.AI_IDS[2]) : null);
		run.call(() -> {
			PlayerSelectPanel<?> panel = screen.findSetupView();
			// The third computer level is tapped among the opponents, then the second seat is
			// tapped off until two are left.
			DesktopRun.click(DesktopRun.find(panel, ProfileIcon.class, i -> i.player == ai));
			for (int n = 0; n < 3 && panel.selector.frames.size() > 2; n++) DesktopRun.click(panel.selector.frames.get(1));
			return null;
		});
		run.play(run.call(screen::findSetupView));
		GameSetup<?> setup = run.call(() -> screen.getGame() == null ? null : screen.getGame().getModel().getConfig());
		assertEquals(2, setup.getPlayerCount());
		assertTrue(!setup.getPlayer(0).isAi());
		assertEquals(ai.getName(), setup.getPlayer(1).getName());
	}

	/** Taps the label of the key's text, then lets the popups it opens or closes fade. */
	private static void tap(GameScreen<?> screen, String key) throws Exception {
		run.waitFor("the text of " + key, () -> DesktopRun.findText(screen, key) != null, 10);
		Thread.sleep(600);
		run.call(() -> {
			DesktopRun.click(DesktopRun.findText(screen, key));
			return null;
		});
		Thread.sleep(600);
	}

	@Test
	public void e_optionsOpenTheRulesTheStatisticsTheSettingsAndTheMenu() throws Exception {
		GameScreen<?> screen = (GameScreen<?>) run.waitForScreen(s -> s instanceof GameScreen, 10);
		for (String option : new String[]{"rules", "stats", "settings", "home"}) {
			// The options button in the corner of the game screen.
			run.waitFor("the options button", () -> options(screen).getParent().getScaleX() == 1, 10);
			OptionsDialog dialog = run.call(() -> {
				DesktopRun.click(options(screen));
				return DesktopRun.findLast(screen.stage.getRoot(), OptionsDialog.class);
			});
			OptionsDialog options = dialog;
			// The dialog grows in before its options are tapped.
			Thread.sleep(800);
			run.call(() -> {
				String label = screen.getConfig().bundle.get("options." + option);
				DesktopRun.click(DesktopRun.find(options, Label.class, l -> l.getText().toString().equals(label)));
				return null;
			});
			if (option.equals("home")) break;
			Class<? extends Actor> page = option.equals("rules") ? HtmlWidget.class : option.equals("stats") ? StatsView.class : SoundSettingsPanel.class;
			assertNotNull(option, run.call(() -> DesktopRun.find(screen.stage.getRoot(), page, a -> true)));
			// The page is closed by its own button (the rules by Play, the others by Done).
			tap(screen, option.equals("rules") ? "play" : "done");
		}
		run.waitForScreen(s -> s instanceof MenuScreen, 10);
	}

	@Test
	public void f_resultOverlayShowsTheWinnerOfAFinishedGame() throws Exception {
		GameScreen<?> screen = run.openSetup("tictactoe");
		run.play(run.call(screen::findSetupView));
		Thread.sleep(600);
		run.call(() -> {
			// The first player fills the top row (cells 0, 1, 2), the second plays 3 and 4.
			TicTacToe game = (TicTacToe) screen.getGame().getModel();
			for (int cell : new int[]{0, 3, 1, 4, 2}) {
				IntArray moves = game.getHistory();
				for (int i = 0; i < moves.size; i++)
					if (game.rules.getTarget(moves.get(i)) == cell) {
						game.step(moves.get(i));
						break;
					}
			}
			return null;
		});
		String winner = run.call(() -> screen.getConfig().bundle.format("player.win.1", screen.getGame().getModel().getConfig().getPlayer(0).getName()));
		String seat = run.call(() -> screen.getConfig().bundle.format("player.win.seat.1", 1));
		// The overlay comes after the last move's animation: wait for it, however slow the machine.
		Label shown = null;
		for (long end = System.currentTimeMillis() + 20000; shown == null && System.currentTimeMillis() < end; Thread.sleep(200))
			shown = run.call(() -> DesktopRun.find(screen.stage.getRoot(), Label.class,
				l -> l.getText().toString().equals(winner) || l.getText().toString().equals(seat)));
		assertNotNull(shown);
	}

	@Test
	public void g_invalidDeviceScreenShowsItsImageAndText() throws Exception {
		Stage stage = run.call(() -> {
			InvalidDeviceScreen screen = new InvalidDeviceScreen(new ScreenViewport());
			Field f = InvalidDeviceScreen.class.getDeclaredField("stage");
			f.setAccessible(true);
			return (Stage) f.get(screen);
		});
		String text = I18NBundle.createBundle(Gdx.files.classpath("org/welvidex/gsm/res/strings"), "UTF-8").get("invalid.device");
		assertNotNull(DesktopRun.find(stage.getRoot(), Label.class, l -> l.getText().toString().equals(text)));
		assertTrue(DesktopRun.find(stage.getRoot(), Image.class, i -> true) != null);
	}
}
