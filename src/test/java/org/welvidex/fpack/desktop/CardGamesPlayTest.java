package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.games.Klondike;
import org.welvidex.fpack.card.Card;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.ResultOverlay;

public class CardGamesPlayTest {
	private static DesktopRun run;
	private static boolean welcomed;
	/** The result overlay seen last: each game's end shows a new one. */
	private static ResultOverlay lastOverlay;

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-cards").toString() + "/");
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	/** Opens the game from the menu, passes the first run's pages and starts it with the seats offered. */
	static GameScreen<?> open(String game) throws Exception {
		return open(game, null, null);
	}

	/** As open(game), with the game's preference set first. */
	static GameScreen<?> open(String game, String pref, Boolean value) throws Exception {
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
		if (!welcomed) {
			for (String text : new String[]{"privacy.accept", "welcome.create"}) {
				run.call(() -> {
					String label = screen.getConfig().bundle.get(text);
					DesktopRun.click(DesktopRun.find(screen.stage.getRoot(), Label.class, l -> l.getText().toString().equals(label)));
					return null;
				});
				Thread.sleep(600);
			}
			welcomed = true;
		}
		for (int i = 0; i < 20 && run.call(screen::findSetupView) == null; i++) Thread.sleep(250);
		run.call(() -> {
			if (screen.findSetupView() == null) screen.showSetup(false);
			return null;
		});
		Thread.sleep(600);
		run.call(() -> {
			if (pref != null) screen.getConfig().gameState.getGame(game).getPrefs().putBoolean(pref, value);
			DesktopRun.click(screen.findSetupView().actionButton);
			return null;
		});
		Thread.sleep(1500);
		return screen;
	}

	/** Lays the card on top of the slot, face up or down, as the table's own moves do. */
	static void put(TableGame<?> g, int slot, boolean faceUp, SlotMap.SlotNode c) {
		if (g.cardTable.slotOf(c.key) == slot)
			g.cardTable.relocateElement(c, slot == 0 ? 1 : 0);
		g.cardTable.relocateElement(c, slot);
		CardUtils.setFaceUp(g.cardTable, c, faceUp);
		g.setDirty(false);
	}

	static SlotMap.SlotNode card(TableGame<?> g, int suit, int rank) {
		return g.cardTable.findElementById(CardUtils.packSuitIndex(suit, rank));
	}

	/** Taps the card's actor and waits for the view to play the move. */
	static void tap(SlotMap.SlotNode c) throws Exception {
		run.call(() -> {
			DesktopRun.click((Actor) c.getPayload());
			return null;
		});
		Thread.sleep(1500);
	}

	/** Plays the move of the card to the slot on the match the view shows. */
	static void step(TableGame<?> g, SlotMap.SlotNode c, int slot) throws Exception {
		run.call(() -> {
			int m = g.findCard(c.key, slot);
			assertTrue("no move to " + slot, m != -1);
			g.step(m);
			return null;
		});
		Thread.sleep(1500);
	}

	/** The result overlay names the human as the winner and shows the score. */
	static void assertWonWithScore(GameScreen<?> screen, int score) throws Exception {
		String win = run.call(() -> screen.getConfig().bundle.get("you.win.1"));
		ResultOverlay overlay = null;
		for (int i = 0; i < 40 && (overlay == null || overlay == lastOverlay); i++) {
			Thread.sleep(500);
			overlay = run.call(() -> DesktopRun.findLast(screen.getStage2().getRoot(), ResultOverlay.class));
		}
		assertTrue("no result shown", overlay != null && overlay != lastOverlay);
		lastOverlay = overlay;
		ResultOverlay shown = overlay;
		java.util.List<String> labels = run.call(() -> {
			java.util.List<String> l = new java.util.ArrayList<>();
			DesktopRun.find(shown, Label.class, x -> l.add(x.getText().toString()) && false);
			return l;
		});
		assertTrue(labels.toString(), labels.contains(win));
		assertTrue(labels.toString(), labels.contains(Integer.toString(score)));
	}

	@Test
	public void klondikeDrawsOneOrThreeAndEndsWhenTheLastKingGoesUp() throws Exception {
		for (boolean three : new boolean[]{false, true}) {
			GameScreen<?> screen = open("klondike", "draw.by.three", three);
			Klondike g = run.call(() -> (Klondike) screen.getGame().getModel());
			// A tap on the stock turns one or three cards onto the waste.
			int waste = run.call(() -> g.cardTable.getSlotCount(1));
			tap(run.call(() -> g.cardTable.slots[0]));
			assertEquals(waste + (three ? 3 : 1), (int) run.call(() -> g.cardTable.getSlotCount(1)));
			// Every card but the king of spades is up: the last move sends it to its foundation.
			SlotMap.SlotNode king = run.call(() -> {
				for (int suit = 0; suit < 4; suit++)
					for (int rank = 0; rank < 13; rank++)
						if (suit != 3 || rank != 12)
							put(g, Klondike.FOUNDATION_PILES[suit], true, card(g, suit, rank));
				put(g, Klondike.TABLEAU_PILES[6], true, card(g, 3, 12));
				return card(g, 3, 12);
			});
			step(g, king, Klondike.FOUNDATION_PILES[3]);
			assertEquals(Klondike.FOUNDATION_PILES[3], (int) run.call(() -> g.cardTable.slotOf(king.key)));
			assertEquals(1, (int) run.call(g::getResult));
			assertWonWithScore(screen, run.call(() -> g.getRules().getSlotValue(0)));
		}
	}
}
