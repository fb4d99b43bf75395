package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.fpack.card.Card;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.ProfileIcon;

/** The dice, race and tile games opened from the menu against the computer. */
public class DiceGamesPlayTest {
	private static DesktopRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-dice").toString() + "/");
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	private static boolean firstRun = true;

	/** Opens the game from the menu and starts it with the guest against the computer. */
	static GameScreen<?> open(String game) throws Exception {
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
		if (firstRun) {
			firstRun = false;
			for (String text : new String[]{"privacy.accept", "welcome.create"}) {
				run.call(() -> {
					String label = screen.getConfig().bundle.get(text);
					DesktopRun.click(DesktopRun.find(screen.stage.getRoot(), Label.class, l -> l.getText().toString().equals(label)));
					return null;
				});
				Thread.sleep(600);
			}
		}
		run.call(() -> {
			PlayerSelectPanel<?> panel = screen.findSetupView();
			PlayerProfile ai = screen.getConfig().gameState.getPlayers().findProfile(PlayerRegistry.AI_IDS[2]);
			ProfileIcon icon = DesktopRun.find(panel, ProfileIcon.class, i -> i.player == ai);
			if (icon != null && panel.selector.frames.size() > 1) {
				DesktopRun.click(icon);
				DesktopRun.click(panel.selector.frames.get(1));
			}
			DesktopRun.click(panel.actionButton);
			return null;
		});
		Thread.sleep(1500);
		return screen;
	}

	/** Each game opens from the menu with the guest against the computer and draws its board. */
	@Test
	public void eachDiceAndTileGameOpensFromTheMenu() throws Exception {
		for (String game : new String[]{"backgammon", "yahtzee", "zanzibar", "shut.the.box", "horses", "game.of.goose", "snakes.n.ladders", "domino", "mexican.train"}) {
			GameScreen<?> screen = open(game);
			Thread.sleep(1500);
			assertEquals(game, 2, (int) run.call(() -> screen.getGame().getModel().getConfig().getPlayerCount()));
		}
	}
}
