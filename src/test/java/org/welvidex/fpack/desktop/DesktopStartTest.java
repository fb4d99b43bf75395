package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.welvidex.fpack.card.Card;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.gsm.screen.InvalidDeviceScreen;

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
		MenuScreen menu = (MenuScreen) run.waitForScreen(s -> s instanceof MenuScreen, 60);
		run.call(() -> {
			DesktopRun.click(DesktopRun.find(menu.stage.getRoot(), Card.class, c -> c.item.name.equals("tictactoe")));
			return null;
		});
		GameScreen<?> screen = (GameScreen<?>) run.waitForScreen(s -> s instanceof GameScreen, 30);
		assertEquals("tictactoe", screen.getMode().game.name);
		// A new game starts from the player selection.
		assertNotNull(run.call(screen::findSetupView));
	}

	@Test
	public void c_invalidDeviceScreenShowsItsImageAndText() throws Exception {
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
