package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.widgets.AbstractCardBoard;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.PawnPosition;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.ResultOverlay;
import org.welvidex.games.AnimalWar;
import org.welvidex.games.CrapetteGame;
import org.welvidex.games.Klondike;
import org.welvidex.games.PyramidSolitaire;

/**
 * Pyramid played from the menu to its result, a card dropped by drag where it may not go, and the
 * computer's turn in crapette and animal war (the other card games' classes play these without it).
 */
public class CardGamesPlay3Test {
	private static DesktopRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-play3").toString() + "/");
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	/** Lays the card on top of the slot, face up or down, as the table's own moves do. */
	private static void put(TableGame<?> g, int slot, boolean faceUp, SlotNode c) {
		g.cardTable.relocateElement(c, slot);
		CardUtils.setFaceUp(g.cardTable, c, faceUp);
	}

	private static SlotNode card(TableGame<?> g, int suit, int rank) {
		return g.cardTable.findElementById(CardUtils.packSuitIndex(suit, rank));
	}

	private static Vector2 centre(Actor a) {
		return a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
	}

	/** Where every card lies and which face it shows. */
	private static int[] table(TableGame<?> g) {
		int[] t = new int[2 * g.cardTable.getElements().size];
		for (int i = 0; i < t.length / 2; i++) {
			t[2 * i] = g.cardTable.getElement(i).getKey();
			t[2 * i + 1] = g.cardTable.getElement(i).value;
		}
		return t;
	}

	/** The card's actor shows where the board's layout puts the card. */
	private static boolean atHome(AbstractCardBoard<?, ?> b, SlotNode card) {
		PawnPosition home = new PawnPosition();
		b.pawnLayout.applyState(card, home);
		Actor a = (Actor) card.getPayload();
		return a.isVisible() && a.getParent() == home.parent && Math.abs(a.getX() - home.x) < 0.5f && Math.abs(a.getY() - home.y) < 0.5f;
	}

	/** Opens the solitaire from the menu and deals it with the seat it offers, a person's, and the game's boolean preferences (name, value pairs). */
	private static GameScreen<?> openSolitaire(String name, Object... prefs) throws Exception {
		GameScreen<?> screen = run.openSetup(name);
		Object before = run.call(screen::getGame);
		run.call(() -> {
			for (int i = 0; i < prefs.length; i += 2)
				screen.getConfig().gameState.getGame(name).getPrefs().putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
			return null;
		});
		run.play(run.call(screen::findSetupView));
		run.waitFor("a new game of " + name, () -> screen.getGame() != null && screen.getGame() != before && screen.findSetupView() == null, 30);
		assertTrue(run.call(() -> !screen.getGame().getModel().getConfig().getPlayer(0).isAi()));
		return screen;
	}

	@Test
	public void pyramidTakesATappedPairAndShowsTheWin() throws Exception {
		GameScreen<?> screen = openSolitaire("pyramid");
		AbstractCardBoard<?, ?> b = (AbstractCardBoard<?, ?>) run.call(screen::getGame);
		PyramidSolitaire g = (PyramidSolitaire) run.call(b::getModel);
		// All but an ace and a queen fly to the discard pile; the two lie uncovered in the second row.
		SlotNode ace = run.call(() -> card(g, 0, 0)), queen = run.call(() -> card(g, 1, 11));
		run.call(() -> {
			for (SlotNode n : g.cardTable.getElements().toArray(SlotNode.class))
				if (n != ace && n != queen)
					g.cardTable.relocateElement(n, 2);
			put(g, 4, true, ace);
			put(g, 5, true, queen);
			g.setDirty(false);
			return null;
		});
		// Every card flown away has landed and let the board go idle.
		run.waitFor("the pyramid board idle", () -> !b.isEnabled(), 30);
		// The ace, then the queen, tapped: the pair goes to the discard pile.
		run.call(() -> {
			DesktopRun.click((Actor) ace.getPayload());
			DesktopRun.click((Actor) queen.getPayload());
			return null;
		});
		run.waitFor("the pair discarded", () -> g.cardTable.slotOf(ace.getKey()) == 2 && g.cardTable.slotOf(queen.getKey()) == 2, 10);
		assertEquals(1, (int) run.call(g::getResult));
		String win = run.call(() -> screen.getConfig().bundle.get("you.win.1"));
		String score = Integer.toString(run.call(() -> g.getRules().getSlotValue(0)));
		run.waitFor("the result with the win and score " + score, () -> {
			ResultOverlay o = DesktopRun.find(screen.getStage2().getRoot(), ResultOverlay.class, x -> true);
			if (o == null) o = DesktopRun.find(screen.stage.getRoot(), ResultOverlay.class, x -> true);
			if (o == null) return false;
			List<String> labels = new ArrayList<>();
			DesktopRun.find(o, Label.class, l -> labels.add(l.getText().toString()) && false);
			return labels.contains(win) && labels.contains(score);
		}, 30);
	}

	@Test
	public void klondikeCardDraggedOntoAPileThatRefusesItGoesBackAndATapPlaysIt() throws Exception {
		GameScreen<?> screen = openSolitaire("klondike", "auto.foundation", false);
		AbstractCardBoard<?, ?> b = (AbstractCardBoard<?, ?>) run.call(screen::getGame);
		Klondike g = (Klondike) run.call(b::getModel);
		// An ace tops the first column; the other aces fill three foundations, so its one move is to the first foundation.
		SlotNode ace = run.call(() -> {
			put(g, Klondike.TABLEAU_PILES[0], true, card(g, 0, 0));
			for (int suit = 1; suit < 4; suit++)
				put(g, Klondike.FOUNDATION_PILES[suit], true, card(g, suit, 0));
			put(g, Klondike.TABLEAU_PILES[6], true, card(g, 1, 12));
			// A card on the waste keeps the idle board from turning the stock by itself.
			put(g, 1, true, card(g, 2, 5));
			g.setDirty(false);
			// The board works out its moves again, as after a move of the table's own.
			g.notifyStart();
			return card(g, 0, 0);
		});
		SlotNode king = run.call(() -> g.cardTable.slots[Klondike.TABLEAU_PILES[6]]);
		Actor actor = (Actor) ace.getPayload();
		run.waitFor("the ace and the king on their columns", () -> !b.isEnabled() && atHome(b, ace) && atHome(b, king), 30);
		// The king on the last column, which doesn't take the ace, is the drop point.
		Vector2 from = run.call(() -> centre(actor)), to = run.call(() -> centre((Actor) king.getPayload()));
		assertSame(actor, run.call(() -> actor.getStage().hit(from.x, from.y, true)));
		int[] before = run.call(() -> table(g));
		Stage stage = run.call(actor::getStage);
		run.call(() -> {
			DesktopRun.fire(actor, InputEvent.Type.touchDown, from);
			return null;
		});
		for (int i = 1; i <= 10; i++) {
			Vector2 p = from.cpy().lerp(to, i / 10f);
			run.call(() -> {
				DesktopRun.touch(stage, InputEvent.Type.touchDragged, p);
				return null;
			});
			Thread.sleep(80);
		}
		// The picked card hides while its copy follows the pointer; the finger rests before it lifts.
		assertTrue("the drag started", !run.call(actor::isVisible));
		Thread.sleep(600);
		run.call(() -> {
			DesktopRun.touch(stage, InputEvent.Type.touchUp, to);
			return null;
		});
		// The table is as it was and the ace goes back to its column.
		assertEquals(Arrays.toString(before), Arrays.toString(run.call(() -> table(g))));
		run.waitFor("the ace back on its column", () -> atHome(b, ace), 20);
		// Tapped, it goes to the first foundation.
		run.waitFor("the tapped ace on the first foundation", () -> {
			if (g.cardTable.slotOf(ace.getKey()) == Klondike.FOUNDATION_PILES[0]) return true;
			if (!b.isEnabled()) DesktopRun.click(actor);
			return false;
		}, 20);
	}

	@Test
	public void klondikeAceTurnedFromTheStockGoesUpByItself() throws Exception {
		GameScreen<?> screen = openSolitaire("klondike", "auto.foundation", true);
		AbstractCardBoard<?, ?> b = (AbstractCardBoard<?, ?>) run.call(screen::getGame);
		Klondike g = (Klondike) run.call(b::getModel);
		// The stock holds three aces alone (one, or three, cards are turned) and a king tops the waste.
		SlotNode[] aces = run.call(() -> {
			while (g.cardTable.slots[0] != null)
				put(g, 1, true, g.cardTable.slots[0]);
			for (int suit = 1; suit < 4; suit++)
				put(g, 0, false, card(g, suit, 0));
			put(g, 1, true, card(g, 0, 12));
			g.setDirty(true);
			return new SlotNode[]{card(g, 1, 0), card(g, 2, 0), card(g, 3, 0)};
		});
		// The stock, tapped (again while the board animates), turns an ace onto the waste, and the ace goes up by itself.
		run.waitFor("an ace turned by a tap", () -> {
			for (SlotNode ace : aces)
				if (g.cardTable.slotOf(ace.getKey()) != 0) return true;
			if (!b.isEnabled()) DesktopRun.click((Actor) g.cardTable.slots[0].getPayload());
			return false;
		}, 30);
		run.waitFor("an ace on a foundation", () -> {
			for (SlotNode ace : aces)
				if (Klondike.isFoundation(g.cardTable.slotOf(ace.getKey())) && !b.isEnabled() && atHome(b, ace)) return true;
			return false;
		}, 30);
	}

	/** Counts the moves the board starts while only the computer's seat (the second) is to move. */
	private static AtomicInteger countComputerMoves(GameScreen<?> screen, Match<?> m) throws Exception {
		AtomicInteger moves = new AtomicInteger();
		run.call(() -> {
			screen.getGame().addListener2(new BorderHost.ListenerAdapter() {
				@Override
				public void onStateChange(int state, boolean player) {
					if (m.getActiveMask() == 2) moves.incrementAndGet();
				}
			});
			return null;
		});
		return moves;
	}

	@Test
	public void crapetteComputerPlaysItsTurn() throws Exception {
		GameScreen<?> screen = run.openAgainstTheComputer("crapette", 0);
		AbstractCardBoard<?, ?> b = (AbstractCardBoard<?, ?>) run.call(screen::getGame);
		CrapetteGame g = (CrapetteGame) run.call(b::getModel);
		assertTrue(run.call(() -> !g.getConfig().getPlayer(0).isAi() && g.getConfig().getPlayer(1).isAi()));
		AtomicInteger computer = countComputerMoves(screen, g);
		Random random = new Random(3);
		if (run.call(() -> g.getActiveMask()) == 1) {
			// The human's turn: a tapped card with a move plays it.
			run.waitFor("a tapped card playing its move", () -> {
				int before = g.getFlags();
				EffectActor card = DesktopRun.find(b, EffectActor.class, e -> e.data != null && b.shadowManager.findFreeIndex(e.data) != -1);
				if (card != null && !b.isEnabled()) DesktopRun.click(card);
				return g.getFlags() > before;
			}, 30);
			// The rest of the turn is played on the match, ending it (own foundation onto own stock) when it may.
			run.waitFor("the human's turn over", () -> {
				for (int n = 0; n < 50 && g.getActiveMask() == 1 && !g.isFinished(); n++) {
					int move = g.getHistory().get(random.nextInt(g.getHistory().size));
					for (int i = 0; i < g.getHistory().size; i++) {
						int mv = g.getHistory().get(i);
						if (g.rules.hasValue(mv) && g.rules.getPileIndex(mv) == CrapetteGame.foundationSlots[0] && g.rules.getTarget(mv) == CrapetteGame.stockSlots[0])
							move = mv;
					}
					g.step(move);
				}
				return g.getActiveMask() != 1;
			}, 60);
		}
		if (run.call(g::isFinished)) return;
		// The computer's moves reach the board.
		run.waitFor("the computer's moves", () -> computer.get() > 0 && !b.isEnabled(), 60);
	}

	@Test
	public void animalWarComputerPlaysItsCard() throws Exception {
		GameScreen<?> screen = run.openAgainstTheComputer("animal.war", 0);
		AbstractCardBoard<?, ?> b = (AbstractCardBoard<?, ?>) run.call(screen::getGame);
		AnimalWar g = (AnimalWar) run.call(b::getModel);
		assertTrue(run.call(() -> !g.getConfig().getPlayer(0).isAi() && g.getConfig().getPlayer(1).isAi()));
		int own = run.call(() -> g.cardTable.getSlotCount(AnimalWar.secondPits[0])), stock = run.call(() -> g.cardTable.getSlotCount(AnimalWar.secondPits[1]));
		// Each deck's tag keeps its count within a card's width, so two decks side by side do not run their texts together.
		run.waitFor("both tags' counts within a card's width", () -> {
			float cardWidth = ((Actor) g.cardTable.slots[AnimalWar.secondPits[0]].getPayload()).getWidth();
			int[] fit = {0};
			DesktopRun.find(b, Label.class, l -> l.getText().indexOf(": ") > 0 && l.getGlyphLayout().width <= cardWidth && ++fit[0] < 0);
			return fit[0] == 2;
		}, 10);
		// The human's top card, tapped, goes to the battle pile; the computer's card follows.
		run.waitFor("the human's card in battle", () -> {
			SlotNode top = g.cardTable.slots[AnimalWar.secondPits[0]];
			if (g.cardTable.getSlotCount(AnimalWar.firstPits[0]) == 0 && top != null && !b.isEnabled()) DesktopRun.click((Actor) top.getPayload());
			return g.cardTable.getSlotCount(AnimalWar.firstPits[0]) > 0 || g.cardTable.getSlotCount(AnimalWar.secondPits[0]) != own;
		}, 30);
		run.waitFor("the computer's card moved", () -> g.cardTable.getSlotCount(AnimalWar.firstPits[1]) > 0 || g.cardTable.getSlotCount(AnimalWar.secondPits[1]) != stock, 60);
	}
}
