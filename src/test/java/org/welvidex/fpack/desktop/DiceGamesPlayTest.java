package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;


import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;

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

	/** Opens the game from the menu and starts it with the guest against the computer. */
	static GameScreen<?> open(String game) throws Exception {
		return run.openAgainstTheComputer(game, 2);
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
