/*
 * Starts one desktop run of the app for the whole class, waits for its menu, then plays each
 * solitaire. Each test opens a game's setup (optionally writing preferences first), plays one move
 * through the view by tap or arrow key, and checks that the saved state changed. It then
 * rearranges the table directly with put so that one last step ends the game, and asserts result 1
 * and a result overlay with the win text and the score. The class field lastOverlay carries over
 * between tests, so each check waits for an overlay it has not seen before.
 */
package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.glfw.GLFW;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.ebone.SpriteDef;
import org.welvidex.ebone.SpritePart;
import com.badlogic.gdx.math.Vector2;
import org.welvidex.games.AcesUp;
import org.welvidex.games.FortyThieves;
import org.welvidex.games.FreeCell;
import org.welvidex.games.KingPileGame;
import org.welvidex.games.Klondike;
import org.welvidex.games.PokerSolitaire;
import org.welvidex.games.SpiderGame;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.ResultOverlay;

/** The card solitaires opened from the menu in a real window: a move through the view, then the end and its result. */
public class CardGamesPlayTest {
	/**
	 * Shared by every test and helper. It is created in start and closed in stop, so all games
	 * play in one window.
	 */
	private static DesktopRun run;
	/** The result overlay seen last: each game's end shows a new one. */
	private static ResultOverlay lastOverlay;

	@BeforeClass
	public static void start() throws Exception {
		// The run gets a new temporary directory, with a trailing slash appended to its path.
		run = new DesktopRun(Files.createTempDirectory("fpack-cards").toString() + "/");
		// No test starts until the menu screen is current.
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	/** Opens the game from the menu, passes the first run's pages and starts it with the seats offered. */
	static GameScreen<?> open(String game) throws Exception {
		// An empty array means the loop in the varargs overload writes no preferences.
		return open(game, new Object[0]);
	}

	/** As open(game), with the game's preferences (name, value pairs) set first. */
	static GameScreen<?> open(String game, Object... prefs) throws Exception {
		// The preferences are written before the setup view is played, so they are already in
		// place when the game starts from it.
		GameScreen<?> screen = run.openSetup(game);
		run.call(() -> {
			for (int i = 0; i < prefs.length; i += 2) {
				// Even positions are keys and odd positions are values. A Boolean goes to
				// putBoolean, and any other value is cast to Integer. For example, ("n.suits", 2)
				// calls putInteger. An odd-length array fails on prefs[i + 1].
				if (prefs[i + 1] instanceof Boolean) screen.getConfig().gameState.getGame(game).getPrefs().putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
				else screen.getConfig().gameState.getGame(game).getPrefs().putInteger((String) prefs[i], (Integer) prefs[i + 1]);
			}
			return null;
		});
		run.play(run.call(screen::findSetupView));
		// A fixed pause lets the started game come up before the caller reads its model.
		Thread.sleep(1500);
		return screen;
	}

	/** Lays the card on top of the slot, face up or down, as the table's own moves do. */
	static void put(TableGame<?> g, int slot, boolean faceUp, SlotMap.SlotNode c) {
		// A card already in the target slot is first moved to slot 1 (or to slot 0 when the target
		// is 0). The relocation below then lays it on top again.
		if (g.cardTable.slotOf(c.key) == slot)
			g.cardTable.relocateElement(c, slot == 0 ? 1 : 0);
		g.cardTable.relocateElement(c, slot);
		CardUtils.setFaceUp(g.cardTable, c, faceUp);
		// put leaves the dirty flag false. The poker test sets it to true afterwards so the view
		// works its shadows out again.
		g.setDirty(false);
	}

	static SlotMap.SlotNode card(TableGame<?> g, int suit, int rank) {
		// Looks a card up by its packed suit and rank id. For example, card(g, 3, 12) is the card
		// the Klondike test calls the king of spades.
		return g.cardTable.findElementById(CardUtils.packSuitIndex(suit, rank));
	}

	/** Taps the card's actor and waits for the view to play the move. */
	static void tap(SlotMap.SlotNode c) throws Exception {
		run.call(() -> {
			// The tap lands on the card's own actor, which is stored as the node's payload.
			DesktopRun.click((Actor) c.getPayload());
			return null;
		});
		Thread.sleep(1500);
	}

	/** Taps the top card of each slot in turn until a tap plays a move; false if none did. */
	static boolean tapMoves(TableGame<?> g, int... slots) throws Exception {
		for (int slot : slots) {
			// Compares the int arrays from saveState before and after each tap. A tap that plays
			// nothing leaves them equal, and the loop goes on to the next slot.
			int[] before = run.call(() -> g.saveState(null));
			SlotMap.SlotNode top = run.call(() -> g.cardTable.slots[slot]);
			// An empty slot gets no tap.
			if (top == null) continue;
			tap(top);
			if (!java.util.Arrays.equals(before, run.call(() -> g.saveState(null)))) return true;
		}
		return false;
	}

	static int score(TableGame<?> g) throws Exception {
		// The score is read as value 0 of the rules' slot values.
		return run.call(() -> g.getRules().getSlotValue(0));
	}

	/** Plays the move of the card to the slot on the match the view shows. */
	static void step(TableGame<?> g, SlotMap.SlotNode c, int slot) throws Exception {
		run.call(() -> {
			// findCard gives -1 when the card has no move to that slot. The assertion fails in
			// that case, before step is called.
			int m = g.findCard(c.key, slot);
			assertTrue("no move to " + slot, m != -1);
			g.step(m);
			return null;
		});
		Thread.sleep(1500);
	}

	/** The result overlay names the human as the winner and shows the score. */
	static void assertWonWithScore(GameScreen<?> screen, int score) throws Exception {
		// The win text comes from the screen's bundle, so the match below does not depend on the
		// language.
		String win = run.call(() -> screen.getConfig().bundle.get("you.win.1"));
		ResultOverlay overlay = null;
		// Polls every 500 ms, at most 40 times (about 20 seconds), for an overlay that is a
		// different object from the one the previous game showed.
		for (int i = 0; i < 40 && (overlay == null || overlay == lastOverlay); i++) {
			Thread.sleep(500);
			overlay = run.call(() -> DesktopRun.findLast(screen.getStage2().getRoot(), ResultOverlay.class));
		}
		assertTrue("no result shown", overlay != null && overlay != lastOverlay);
		lastOverlay = overlay;
		ResultOverlay shown = overlay;
		java.util.List<String> labels = run.call(() -> {
			java.util.List<String> l = new java.util.ArrayList<>();
			// The predicate always yields false, so no label counts as a match while add collects
			// the text of each label it is given.
			DesktopRun.find(shown, Label.class, x -> l.add(x.getText().toString()) && false);
			return l;
		});
		assertTrue(labels.toString(), labels.contains(win));
		// The score must appear as its own label, written in decimal.
		assertTrue(labels.toString(), labels.contains(Integer.toString(score)));
	}

	@Test
	public void klondikeDealsItsSevenPilesSideBySideInsideTheWindowEachCardTouchableWhereDrawn() throws Exception {
		GameScreen<?> screen = open("klondike");
		Klondike g = run.call(() -> (Klondike) screen.getGame().getModel());
		Thread.sleep(3000);
		// frontSprite is private, so it is read by reflection to find where the card front is
		// drawn.
		java.lang.reflect.Field front = PageActor.class.getDeclaredField("frontSprite");
		front.setAccessible(true);
		float[][] r = run.call(() -> {
			// Each of the 7 rows holds the touch area's low and high corners (0-3), the drawn
			// front's corners (4-7), and the stage width and height (8-9).
			float[][] out = new float[7][];
			for (int i = 0; i < 7; i++) {
				PageActor a = (PageActor) g.cardTable.getSlotTail(Klondike.TABLEAU_PILES[i]).getPayload();
				// The touch area and the drawn card-front (140 x 200 around the sprite's root), in stage coordinates.
				Vector2 lo = a.localToStageCoordinates(new Vector2()), hi = a.localToStageCoordinates(new Vector2(a.getWidth(), a.getHeight()));
				SpritePart root = ((SpriteDef) front.get(a)).getRoot();
				// 70 and 100 are half of the 140 x 200 front, scaled by the root part's scale.
				Vector2 dlo = a.getParent().localToStageCoordinates(new Vector2(root.getX() - 70 * root.getScaleX(), root.getY() - 100 * root.getScaleY()));
				Vector2 dhi = a.getParent().localToStageCoordinates(new Vector2(root.getX() + 70 * root.getScaleX(), root.getY() + 100 * root.getScaleY()));
				out[i] = new float[]{lo.x, lo.y, hi.x, hi.y, dlo.x, dlo.y, dhi.x, dhi.y, a.getStage().getWidth(), a.getStage().getHeight()};
			}
			return out;
		});
		for (int i = 0; i < 7; i++) {
			String at = "pile " + i + " " + java.util.Arrays.toString(r[i]);
			// One pixel of slack is allowed at the right and top edges.
			assertTrue("outside the window: " + at, r[i][0] >= 0 && r[i][1] >= 0 && r[i][2] <= r[i][8] + 1 && r[i][3] <= r[i][9] + 1);
			for (int j = 0; j < i; j++)
				assertTrue("overlaps pile " + j + ": " + at, r[i][2] <= r[j][0] || r[j][2] <= r[i][0]);
			for (int k = 0; k < 2; k++) {
				float touch = r[i][2 + k] - r[i][k], drawn = r[i][6 + k] - r[i][4 + k];
				// k = 0 checks x and k = 1 checks y. The touch area must cover the drawn front
				// within 1 pixel and stay under 1.2 times its size. For example, a 140-wide front
				// allows a touch width of at least about 138 and below 168.
				assertTrue("touch area not where the card is drawn: " + at, r[i][k] <= r[i][4 + k] + 1 && r[i][2 + k] >= r[i][6 + k] - 1 && touch < drawn * 1.2f);
			}
		}
	}

	@Test
	public void klondikeDrawsOneOrThreeAndEndsWhenTheLastKingGoesUp() throws Exception {
		for (boolean three : new boolean[]{false, true}) {
			GameScreen<?> screen = open("klondike", "draw.by.three", three, "auto.foundation", false);
			Klondike g = run.call(() -> (Klondike) screen.getGame().getModel());
			// A tap on the stock turns one or three cards onto the waste.
			int waste = run.call(() -> g.cardTable.getSlotCount(1));
			tap(run.call(() -> g.cardTable.slots[0]));
			assertEquals(waste + (three ? 3 : 1), (int) run.call(() -> g.cardTable.getSlotCount(1)));
			// Every card but the king of spades is up: the last move sends it to its foundation.
			SlotMap.SlotNode king = run.call(() -> {
				// 51 cards go face up onto the foundation of their suit, and card (3, 12) goes
				// onto the last tableau pile.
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

	@Test
	public void freecellTakesATappedCardAndEndsWhenTheLastKingGoesUp() throws Exception {
		GameScreen<?> screen = open("freecell");
		FreeCell g = run.call(() -> (FreeCell) screen.getGame().getModel());
		// Taps the top card of each slot listed in foundationColumns until one tap changes the
		// state.
		assertTrue(tapMoves(g, FreeCell.foundationColumns));
		run.call(() -> {
			for (int suit = 0; suit < 4; suit++)
				for (int rank = 0; rank < 13; rank++)
					if (suit != 3 || rank != 12)
						put(g, FreeCell.cellColumns[suit], true, card(g, suit, rank));
			// The remaining card waits in slot 8. The step then sends it to cellColumns[3], where
			// the other 12 cards of its suit lie.
			put(g, 8, true, card(g, 3, 12));
			return null;
		});
		step(g, card(g, 3, 12), FreeCell.cellColumns[3]);
		assertEquals(1, (int) run.call(g::getResult));
		assertWonWithScore(screen, score(g));
	}

	@Test
	public void spiderOfOneTwoAndFourSuitsDealsARowAndEndsWithTheLastRun() throws Exception {
		// The preference n.suits takes the values 1, 2 and 3, each in a new game.
		for (int suits = 1; suits <= 3; suits++) {
			GameScreen<?> screen = open("spider", "n.suits", suits);
			SpiderGame g = run.call(() -> (SpiderGame) screen.getGame().getModel());
			int stock = run.call(() -> g.cardTable.getSlotCount(0));
			assertTrue(tapMoves(g, 0));
			// A tap on the stock deals one card to each of ten piles, so the stock shrinks by 10.
			assertEquals(stock - 10, (int) run.call(() -> g.cardTable.getSlotCount(0)));
			run.call(() -> {
				// Elements 13 to 103 fill slots 1 to 7 in runs of 13. For example, i = 40 goes to
				// slot 40 / 13 = 3.
				for (int i = 13; i < 104; i++)
					put(g, i / 13, true, g.cardTable.getElement(i));
				// Element 12 is laid first, so it lies deepest in slot 9 with elements 11 down to
				// 0 above it. The step moves it from there to slot 8.
				for (int r = 12; r >= 0; r--)
					put(g, 9, true, g.cardTable.getElement(r));
				return null;
			});
			step(g, g.cardTable.getElement(12), 8);
			assertEquals(1, (int) run.call(g::getResult));
			assertWonWithScore(screen, score(g));
		}
	}

	@Test
	public void fortyThievesTurnsTheStockAndEndsWhenTheColumnsAreClear() throws Exception {
		GameScreen<?> screen = open("forty.thieves");
		FortyThieves g = run.call(() -> (FortyThieves) screen.getGame().getModel());
		assertTrue(tapMoves(g, 0));
		run.call(() -> {
			for (int i = 0; i < 104; i++)
				if (i != 12)
					put(g, FortyThieves.stackColumns[(i / 13) % 4 + 4 * (i / 52)], true, g.cardTable.getElement(i));
			put(g, FortyThieves.rowColumns[0], true, g.cardTable.getElement(12));
			return null;
		});
		// Element 12 joins elements 0 to 11 in stackColumns[0].
		step(g, g.cardTable.getElement(12), FortyThieves.stackColumns[0]);
		assertEquals(1, (int) run.call(g::getResult));
		assertWonWithScore(screen, score(g));
	}

	/** Presses each arrow key on the board until one moves the piles. */
	static boolean pressMoves(Actor board, TableGame<?> g) throws Exception {
		// Presses left, right, up and down in that order, and stops at the first key whose press
		// changes the saved state.
		for (int key : new int[]{GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN}) {
			int[] before = run.call(() -> g.saveState(null));
			run.call(() -> {
				DesktopRun.key(key);
				return null;
			});
			Thread.sleep(1500);
			if (!java.util.Arrays.equals(before, run.call(() -> g.saveState(null)))) return true;
		}
		return false;
	}

	@Test
	public void kingPileMovesOnAnArrowAndEndsWithAKing() throws Exception {
		GameScreen<?> screen = open("king.pile");
		KingPileGame g = run.call(() -> (KingPileGame) screen.getGame().getModel());
		assertTrue(pressMoves((Actor) run.call(screen::getGame), g));
		run.call(() -> {
			// The top card of each non-empty cell among 0 to 15 goes face down to slot 16 plus its
			// card index.
			for (int cell = 0; cell < 16; cell++)
				if (!g.cardTable.isSlotEmpty(cell))
					put(g, 16 + CardUtils.getIndex(g.cardTable.slots[cell]), false, g.cardTable.slots[cell]);
			// Two cards from the tail of slot 27 go face up to slots 0 and 1, and then
			// leftFoundation is stepped.
			put(g, 0, true, g.cardTable.getSlotTail(16 + 11));
			put(g, 1, true, g.cardTable.getSlotTail(16 + 11));
			g.step(g.leftFoundation);
			return null;
		});
		assertEquals(1, (int) run.call(g::getResult));
		assertWonWithScore(screen, score(g));
	}

	@Test
	public void acesUpDealsARowAndEndsWithTheFourAces() throws Exception {
		GameScreen<?> screen = open("aces.up");
		AcesUp g = run.call(() -> (AcesUp) screen.getGame().getModel());
		// Slot 5 is the stock, and a tap on it deals four cards.
		int stock = run.call(() -> g.cardTable.getSlotCount(5));
		assertTrue(tapMoves(g, 5));
		assertEquals(stock - 4, (int) run.call(() -> g.cardTable.getSlotCount(5)));
		run.call(() -> {
			// Every card first goes face down to slot 6.
			for (SlotMap.SlotNode c : g.cardTable.elements.toArray(SlotMap.SlotNode.class))
				put(g, 6, false, c);
			put(g, 0, true, card(g, 1, 0));
			// Card (0, 4) lies on card (1, 0) in slot 0. Stepping it to slot 6 leaves one rank-0
			// card in each of slots 0 to 3.
			put(g, 0, true, card(g, 0, 4));
			put(g, 1, true, card(g, 0, 0));
			put(g, 2, true, card(g, 2, 0));
			put(g, 3, true, card(g, 3, 0));
			return null;
		});
		step(g, card(g, 0, 4), 6);
		assertEquals(1, (int) run.call(g::getResult));
		assertWonWithScore(screen, score(g));
	}

	@Test
	public void pokerSolitairePlacesTheStockCardAndScoresTheFullGrid() throws Exception {
		GameScreen<?> screen = open("poker.solitaire", "american.scoring", true, "shuffle", false);
		PokerSolitaire g = run.call(() -> (PokerSolitaire) screen.getGame().getModel());
		// Twelve moves by tap, the fewest a game needs to count in the statistics.
		for (int i = 0; i < 12; i++)
			assertTrue(tapMoves(g, 25));
		// Holds 25 suit and rank pairs. The first 24 fill cells 0 to 23, and the last one, (2,
		// 10), goes to slot 25 and is then stepped to cell 24.
		int[][] grid = {{0, 0}, {0, 12}, {0, 11}, {0, 10}, {0, 9}, {1, 8}, {1, 7}, {1, 6}, {1, 5}, {1, 4},
			{2, 3}, {3, 3}, {1, 3}, {0, 3}, {2, 1}, {2, 2}, {3, 2}, {1, 2}, {3, 1}, {1, 1}, {2, 12}, {2, 8}, {2, 6}, {2, 4}, {2, 10}};
		run.call(() -> {
			for (int cell = 0; cell < 24; cell++)
				put(g, cell, true, card(g, grid[cell][0], grid[cell][1]));
			put(g, 25, true, card(g, 2, 10));
			// The view works out the shadows of the moves left (the last card's) again.
			g.setDirty(true);
			return null;
		});
		Thread.sleep(1500);
		step(g, card(g, 2, 10), 24);
		assertEquals(1, (int) run.call(g::getResult));
		assertWonWithScore(screen, score(g));
		// The game counts once in its history, also when the finished game is opened again.
		assertEquals(1, (int) run.call(() -> g.getConfig().game.getManager().countGames()));
		GameScreen<?> again = run.tapInMenu("poker.solitaire");
		run.waitFor("the finished game", () -> again.getGame() != null && again.getGame().getModel().isFinished(), 30);
		assertEquals(1, (int) run.call(() -> g.getConfig().game.getManager().countGames()));
		// It shows its New game button with the caption whole in the window, and the button opens
		// the setup.
		run.waitFor("the new game button", () -> DesktopRun.findText(again, "options.new-game") != null && DesktopRun.fullSize(DesktopRun.findText(again, "options.new-game")), 10);
		Label newGame = run.call(() -> DesktopRun.findText(again, "options.new-game"));
		// The caption's glyphs are centred in the label. Their left edge, in screen coordinates,
		// must not fall below -1.
		float left = run.call(() -> newGame.getStage().stageToScreenCoordinates(newGame.localToStageCoordinates(
			new Vector2((newGame.getWidth() - newGame.getGlyphLayout().width) / 2, 0))).x);
		assertTrue("the caption starts at " + left, left > -1);
		run.call(() -> {
			DesktopRun.click(newGame);
			return null;
		});
		run.waitFor("the setup", () -> again.findSetupView() != null, 10);
	}
}
