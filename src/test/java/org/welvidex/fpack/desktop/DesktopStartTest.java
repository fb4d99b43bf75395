package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.games.TicTacToe;
import org.welvidex.fpack.card.Card;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.screen.GameWidgetFactory;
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

	@Test
	public void b_aGameChosenInTheMenuOpensItsScreen() throws Exception {
		GameScreen<?> screen = openFromMenu("tictactoe");
		assertEquals("tictactoe", screen.getMode().game.name);
		// A new game starts from the player selection.
		assertNotNull(run.call(screen::findSetupView));
	}

	@Test
	public void c_playerSelectionHandsTheGameTheChosenSetup() throws Exception {
		GameScreen<?> screen = openFromMenu("squares");
		PlayerProfile ai = run.call(() -> run.game.getScreen() == screen ? screen.getConfig().gameState.getPlayers().findProfile(PlayerRegistry.AI_IDS[2]) : null);
		run.call(() -> {
			PlayerSelectPanel<?> panel = screen.findSetupView();
			// Two guests are seated at first: the third computer level is tapped among the opponents,
			// then the second guest is tapped off its seat.
			DesktopRun.click(DesktopRun.find(panel, ProfileIcon.class, i -> i.player == ai));
			DesktopRun.click(panel.selector.frames.get(1));
			DesktopRun.click(panel.actionButton);
			return null;
		});
		GameSetup<?> setup = run.call(() -> screen.getGame() == null ? null : screen.getGame().getModel().getConfig());
		assertEquals(2, setup.getPlayerCount());
		assertTrue(setup.getPlayer(0).isGuest());
		assertEquals(ai.getName(), setup.getPlayer(1).getName());
	}

	@Test
	public void d_firstRunProfileRefusesAShortNameAndKeepsAValidOne() throws Exception {
		GameScreen<?> screen = (GameScreen<?>) run.waitForScreen(s -> s instanceof GameScreen, 10);
		I18NBundle bundle = screen.getConfig().bundle;
		// The first run asks for consent, then for the player's profile.
		clickText(screen, bundle.get("privacy.accept"));
		for (String name : new String[]{"Al", "Alice"}) {
			run.call(() -> {
				DesktopRun.find(screen.stage.getRoot(), TextField.class, f -> true).setText(name);
				return null;
			});
			clickText(screen, bundle.get("welcome.create"));
			if (name.equals("Al")) {
				assertNotNull(run.call(() -> DesktopRun.find(screen.stage.getRoot(), Label.class, l -> l.getText().toString().equals(bundle.get("invalid.name")))));
				clickText(screen, bundle.get("ok"));
			}
		}
		Array<String> names = run.call(() -> {
			Array<String> n = new Array<>();
			for (PlayerProfile p : screen.getConfig().gameState.getPlayers().getProfiles()) n.add(p.getName());
			return n;
		});
		assertTrue(names.contains("Alice", false));
		assertTrue(!names.contains("Al", false));
	}

	private static void clickText(GameScreen<?> screen, String text) throws Exception {
		run.call(() -> {
			DesktopRun.click(DesktopRun.find(screen.stage.getRoot(), Label.class, l -> l.getText().toString().equals(text)));
			return null;
		});
		Thread.sleep(600);
	}

	@Test
	public void e_optionsOpenTheRulesTheStatisticsTheSettingsAndTheMenu() throws Exception {
		GameScreen<?> screen = (GameScreen<?>) run.waitForScreen(s -> s instanceof GameScreen, 10);
		for (String option : new String[]{"rules", "stats", "settings", "home"}) {
			// The options button in the corner of the game screen.
			OptionsDialog dialog = run.call(() -> {
				Object icon = screen.getConfig().skin.getDrawable("icon-options");
				DesktopRun.click(DesktopRun.find(screen.stage.getRoot(), Image.class, i -> i.getDrawable() == icon));
				return DesktopRun.findLast(screen.stage.getRoot(), OptionsDialog.class);
			});
			OptionsDialog options = dialog;
			run.call(() -> {
				String label = screen.getConfig().bundle.get("options." + option);
				DesktopRun.click(DesktopRun.find(options, Label.class, l -> l.getText().toString().equals(label)));
				return null;
			});
			if (option.equals("home")) break;
			Class<? extends Actor> page = option.equals("rules") ? HtmlWidget.class : option.equals("stats") ? StatsView.class : SoundSettingsPanel.class;
			assertNotNull(option, run.call(() -> DesktopRun.find(screen.stage.getRoot(), page, a -> true)));
		}
		run.waitForScreen(s -> s instanceof MenuScreen, 10);
	}

	@Test
	public void f_resultOverlayShowsTheWinnerOfAFinishedGame() throws Exception {
		GameScreen<?> screen = openFromMenu("tictactoe");
		run.call(() -> {
			DesktopRun.click(screen.findSetupView().actionButton);
			return null;
		});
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
