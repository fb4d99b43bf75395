package org.welvidex.fpack.desktop;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.math.Vector2;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCharCallback;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWMouseButtonCallback;

import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.fpack.FPackGame;
import org.welvidex.fpack.card.Card;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.ConsentScreen;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.ProfileIcon;

/**
 * Runs the desktop start (DesktopLauncher's game and window) on its own thread, with preferences
 * in the given folder and no audio device, and lets a test act on the GL thread.
 */
final class DesktopRun {
	final FPackGame game = DesktopLauncher.createGame();
	private final Thread thread;
	private volatile Throwable failure;
	/** libGDX's globals as they were before (a headless run of other tests), put back by exit(). */
	private final Object[] before = {Gdx.app, Gdx.graphics, Gdx.audio, Gdx.input, Gdx.files, Gdx.net, Gdx.gl, Gdx.gl20, Gdx.gl30};

	DesktopRun(String prefsDir) {
		Lwjgl3ApplicationConfiguration config = DesktopLauncher.configuration();
		config.setPreferencesConfig(prefsDir, Files.FileType.Absolute);
		config.disableAudio(true);
		// A run before this one leaves its Application behind: call() waits for this one's.
		Gdx.app = null;
		thread = new Thread(() -> {
			try {
				new Lwjgl3Application(game, config);
			} catch (Throwable t) {
				failure = t;
			}
		}, "desktop-run");
		thread.start();
	}

	/** Runs the call on the GL thread and returns its result. */
	<T> T call(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		long end = System.currentTimeMillis() + 90000;
		while (Gdx.app == null && System.currentTimeMillis() < end) Thread.sleep(50);
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		while (!result.isDone() && System.currentTimeMillis() < end) {
			if (failure != null) throw new AssertionError("the game stopped", failure);
			Thread.sleep(20);
		}
		return result.get(1, TimeUnit.SECONDS);
	}

	/** Waits (frames go on meanwhile) until the current screen passes the test. */
	Screen waitForScreen(Predicate<Screen> test, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (failure != null) throw new AssertionError("the game stopped", failure);
			Screen screen = call(game::getScreen);
			if (screen != null && test.test(screen)) return screen;
			Thread.sleep(100);
		}
		throw new AssertionError("no such screen after " + seconds + " s, at " + call(game::getScreen));
	}

	/** Waits (frames go on meanwhile) until the test, run on the GL thread, passes. */
	void waitFor(String what, Callable<Boolean> test, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!call(test)) {
			if (System.currentTimeMillis() > end) throw new AssertionError(what + " not in " + seconds + " s");
			Thread.sleep(100);
		}
	}

	/** Goes back to the menu, taps the game's card and waits for its screen. */
	GameScreen<?> tapInMenu(String name) throws Exception {
		call(() -> {
			if (game.getScreen() instanceof GameScreen) ((GameScreen<?>) game.getScreen()).returnToMenu();
			return null;
		});
		MenuScreen menu = (MenuScreen) waitForScreen(s -> s instanceof MenuScreen, 60);
		Card card = call(() -> find(menu.stage.getRoot(), Card.class, c -> c.item.name.equals(name)));
		scrollTo(card);
		call(() -> {
			click(card);
			return null;
		});
		return (GameScreen<?>) waitForScreen(s -> s instanceof GameScreen && ((GameScreen<?>) s).getMode().game.name.equals(name), 60);
	}

	/** Drags the scroll pane that holds the actor, through the window's input, until the actor's middle shows in it. */
	void scrollTo(Actor actor) throws Exception {
		ScrollPane pane = call(() -> (ScrollPane) actor.firstAscendant(ScrollPane.class));
		for (int i = 0; i < 30; i++) {
			waitFor("the scroll pane at rest", () -> !pane.isFlinging() && !pane.isPanning() && pane.getVisualScrollY() == pane.getScrollY(), 10);
			// How far the actor's middle lies from the pane's, in the pane's units.
			float by = call(() -> pane.getHeight() / 2 - actor.localToActorCoordinates(pane, new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)).y);
			if (Math.abs(by) < pane.getHeight() / 2 - 40) return;
			Vector2 from = call(() -> pane.localToStageCoordinates(new Vector2(pane.getWidth() / 2, pane.getHeight() / 2)));
			Vector2 to = from.cpy().add(0, Math.max(-pane.getHeight() / 3, Math.min(pane.getHeight() / 3, by)));
			for (int step = 0; step <= 10; step++) {
				Vector2 p = from.cpy().lerp(to, step / 10f);
				InputEvent.Type type = step == 0 ? InputEvent.Type.touchDown : InputEvent.Type.touchDragged;
				call(() -> {
					touch(pane.getStage(), type, p);
					return null;
				});
				Thread.sleep(30);
			}
			// The finger rests before it lifts, so the pane stops where it was put.
			Thread.sleep(300);
			call(() -> {
				touch(pane.getStage(), InputEvent.Type.touchUp, to);
				return null;
			});
		}
		throw new AssertionError(describe(actor) + " not scrolled into its pane");
	}

	/**
	 * Opens the game's screen from the menu; the first run's privacy screen and profile form are
	 * answered on the way (Accept, Create), until the screen shows its setup or a game.
	 */
	GameScreen<?> openFromMenu(String name) throws Exception {
		GameScreen<?> screen = tapInMenu(name);
		waitFor("the setup or the game of " + name, () -> {
			for (String key : new String[]{"privacy.accept", "welcome.create"}) {
				Label label = findText(screen, key);
				if (label != null) {
					click(label);
					return false;
				}
			}
			return screen.getConfig().gameData.privacyProcessed && find(screen.stage.getRoot(), ConsentScreen.class, c -> true) == null
				&& (screen.findSetupView() != null || screen.getGame() != null);
		}, 60);
		return screen;
	}

	/** True once the actor and its ascendants stand at their full size (a button layer grows from scale 0 as a game opens). */
	static boolean fullSize(Actor actor) {
		for (Actor a = actor; a != null; a = a.getParent())
			if (a.getScaleX() != 1 || a.getScaleY() != 1) return false;
		return true;
	}

	/** The visible label that shows the text of the given key on the screen, the one on top, or null. */
	static Label findText(GameScreen<?> screen, String key) {
		String text = screen.getConfig().bundle.get(key);
		Label[] top = new Label[1];
		find(screen.stage.getRoot(), Label.class, l -> {
			if (l.getText().toString().equals(text) && l.ascendantsVisible()) top[0] = l;
			return false;
		});
		return top[0];
	}

	/**
	 * Opens the game from the menu and starts a new one with the player of seat 1 and the
	 * computer's player of the given level in seat 2 where the game has seats; a game without that
	 * level, or a level below 0, takes the first computer player it offers.
	 */
	GameScreen<?> openAgainstTheComputer(String name, int level) throws Exception {
		GameScreen<?> screen = openSetup(name);
		Object before = call(screen::getGame);
		call(() -> {
			PlayerSelectPanel<?> panel = screen.findSetupView();
			PlayerProfile ai = level < 0 ? null : screen.getConfig().gameState.getPlayers().findProfile(PlayerRegistry.AI_IDS[level]);
			ProfileIcon icon = ai == null ? null : find(panel, ProfileIcon.class, i -> i.player == ai);
			if (icon == null) icon = find(panel, ProfileIcon.class, i -> i.player != null && i.player.isAi() && !panel.selector.frames.contains(i));
			if (icon != null) click(icon);
			return null;
		});
		// Seats beyond two (or the fewest the game allows) are tapped off, one a frame, a computer's first seat before the others.
		waitFor("the fewest seats of " + name, () -> {
			java.util.List<ProfileIcon> frames = screen.findSetupView().selector.frames;
			if (frames.size() <= Math.max(2, screen.getMode().game.values[0])) return true;
			click(frames.get(frames.get(0).player.isAi() ? 0 : 1));
			return false;
		}, 10);
		play(call(screen::findSetupView));
		waitFor("a new game of " + name, () -> screen.getGame() != null && screen.getGame() != before && screen.findSetupView() == null, 60);
		return screen;
	}

	/** Opens the game from the menu as far as its setup: a saved game is left through the options' new game. */
	GameScreen<?> openSetup(String name) throws Exception {
		GameScreen<?> screen = openFromMenu(name);
		if (call(screen::findSetupView) == null) {
			waitFor("the options", () -> {
				Object icon = screen.getConfig().skin.getDrawable("icon-options");
				Image options = find(screen.stage.getRoot(), Image.class, i -> i.getDrawable() == icon);
				Label newGame = findText(screen, "options.new-game");
				if (newGame != null) {
					// The options open by growing and turning into place: the label is tapped once they rest.
					Group dialog = newGame.firstAscendant(org.welvidex.fpack.widget.OptionsDialog.class);
					for (int i = 0; dialog != null && i < dialog.getChildren().size; i++) if (dialog.getChildren().get(i).hasActions()) return false;
					return true;
				}
				if (options.getParent().getScaleX() == 1) click(options);
				return false;
			}, 30);
			call(() -> {
				click(findText(screen, "options.new-game"));
				return null;
			});
		}
		waitFor("the setup of " + name, () -> screen.findSetupView() != null, 30);
		return screen;
	}

	/** Taps the setup's Next until its Play button shows, then Play. */
	void play(PlayerSelectPanel<?> panel) throws Exception {
		String next = call(() -> ((GameScreen<?>) game.getScreen()).getConfig().bundle.get("next"));
		waitFor("the setup's play button", () -> {
			if (panel.actionButton.ascendantsVisible()) return true;
			click(find(panel, Label.class, l -> l.getText().toString().equals(next) && l.ascendantsVisible()));
			return false;
		}, 10);
		Thread.sleep(500);
		call(() -> {
			click(panel.actionButton);
			return null;
		});
	}

	/**
	 * A tap through the window's input, press then release, on the middle of the actor or, where
	 * another covers the middle or it lies off the window, on the part of it that shows (a card of
	 * a fanned hand).
	 */
	static void click(Actor actor) {
		Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		for (int i = 0; i < 25 && actor.getStage() != null; i++) {
			Vector2 q = actor.localToStageCoordinates(new Vector2(actor.getWidth() * (0.1f + 0.2f * (i % 5)), actor.getHeight() * (0.1f + 0.2f * (i / 5))));
			Actor hit = actor.getStage().hit(p.x, p.y, true);
			Vector2 s = actor.getStage().stageToScreenCoordinates(new Vector2(p));
			boolean inWindow = s.x >= 0 && s.y >= 0 && s.x < Gdx.graphics.getWidth() && s.y < Gdx.graphics.getHeight();
			if (inWindow && hit != null && (hit.isDescendantOf(actor) || hit.isAscendantOf(actor))) break;
			p = q;
		}
		for (InputEvent.Type type : new InputEvent.Type[]{InputEvent.Type.touchDown, InputEvent.Type.touchUp}) fire(actor, type, p);
	}

	/**
	 * A touch of the given type (touchDown, touchDragged, touchUp) at the stage point on the actor,
	 * through the window's input (touch). A touch down fails where the actor is too small to tap or
	 * another covers it there.
	 */
	static void fire(Actor actor, InputEvent.Type type, Vector2 p) {
		Stage stage = actor.getStage();
		if (stage == null) throw new AssertionError(describe(actor) + " is not on the stage");
		if (type == InputEvent.Type.touchDown) {
			Vector2 a = stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2()));
			Vector2 b = stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth(), actor.getHeight())));
			if (Math.abs(b.x - a.x) < 8 || Math.abs(b.y - a.y) < 8)
				throw new AssertionError(describe(actor) + " is too small to tap: " + Math.abs(b.x - a.x) + " x " + Math.abs(b.y - a.y) + " px");
			Actor hit = stage.hit(p.x, p.y, true);
			if (hit == null || !(hit.isDescendantOf(actor) || hit.isAscendantOf(actor)))
				throw new AssertionError(describe(actor) + " is covered by " + (hit == null ? null : describe(hit)) + " at " + p);
		}
		touch(stage, type, p);
	}

	/**
	 * A touch of the given type at the stage point, as the mouse gives it: the point is turned into
	 * window coordinates and handed to the window's own cursor and button callbacks, whose events
	 * the input processor then takes. A touch down off the window fails.
	 */
	static void touch(Stage stage, InputEvent.Type type, Vector2 p) {
		Vector2 s = stage.stageToScreenCoordinates(new Vector2(p));
		if (type == InputEvent.Type.touchDown && (s.x < 0 || s.y < 0 || s.x >= Gdx.graphics.getWidth() || s.y >= Gdx.graphics.getHeight()))
			throw new AssertionError("a tap off the window, at " + s);
		long window = GLFW.glfwGetCurrentContext();
		((GLFWCursorPosCallback) callback("cursorPosCallback")).invoke(window, s.x, s.y);
		if (type != InputEvent.Type.touchDragged)
			((GLFWMouseButtonCallback) callback("mouseButtonCallback")).invoke(window, GLFW.GLFW_MOUSE_BUTTON_LEFT,
				type == InputEvent.Type.touchDown ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
		((Lwjgl3Input) Gdx.input).update();
	}

	/**
	 * A fling from the middle of the actor through the window's input: the finger moves at the
	 * given speed (stage units a second) for a few frames, then lifts.
	 */
	static void fling(Actor actor, float vx, float vy) throws InterruptedException {
		Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		fire(actor, InputEvent.Type.touchDown, p);
		for (int i = 0; i < 5; i++) {
			Thread.sleep(16);
			touch(actor.getStage(), InputEvent.Type.touchDragged, p.add(vx * 0.016f, vy * 0.016f));
		}
		touch(actor.getStage(), InputEvent.Type.touchUp, p);
	}

	/** A key pressed and released on the window's keyboard (GLFW's key code, GLFW.GLFW_KEY_...). */
	static void key(int glfwKey) {
		long window = GLFW.glfwGetCurrentContext();
		for (int action : new int[]{GLFW.GLFW_PRESS, GLFW.GLFW_RELEASE})
			((GLFWKeyCallback) callback("keyCallback")).invoke(window, glfwKey, 0, action, 0);
		((Lwjgl3Input) Gdx.input).update();
	}

	/** Text typed on the window's keyboard into the focused field, after its old text is selected. */
	static void type(String text) {
		long window = GLFW.glfwGetCurrentContext();
		GLFWKeyCallback keys = (GLFWKeyCallback) callback("keyCallback");
		keys.invoke(window, GLFW.GLFW_KEY_LEFT_CONTROL, 0, GLFW.GLFW_PRESS, 0);
		key(GLFW.GLFW_KEY_A);
		keys.invoke(window, GLFW.GLFW_KEY_LEFT_CONTROL, 0, GLFW.GLFW_RELEASE, 0);
		for (char c : text.toCharArray()) ((GLFWCharCallback) callback("charCallback")).invoke(window, c);
		((Lwjgl3Input) Gdx.input).update();
	}

	/** The window input's callback of that name, the one GLFW calls for the real mouse and keyboard. */
	private static Object callback(String name) {
		try {
			Field field = DefaultLwjgl3Input.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(Gdx.input);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The actor's class, and its text where it is a label. */
	static String describe(Actor actor) {
		return actor.getClass().getSimpleName() + (actor instanceof Label ? " \"" + ((Label) actor).getText() + "\"" : "");
	}

	/** The first actor under the group of the given class, depth first. */
	static <A extends Actor> A find(Group group, Class<A> type, Predicate<A> test) {
		for (Actor child : group.getChildren()) {
			if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
			if (child instanceof Group) {
				A found = find((Group) child, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The last actor under the group of the given class, the one added latest among siblings. */
	static <A extends Actor> A findLast(Group group, Class<A> type) {
		A[] last = (A[]) new Actor[1];
		find(group, type, a -> {
			last[0] = a;
			return false;
		});
		return last[0];
	}

	void exit() throws Exception {
		Gdx.app.exit();
		thread.join(30000);
		Gdx.app = (com.badlogic.gdx.Application) before[0];
		Gdx.graphics = (com.badlogic.gdx.Graphics) before[1];
		Gdx.audio = (com.badlogic.gdx.Audio) before[2];
		Gdx.input = (com.badlogic.gdx.Input) before[3];
		Gdx.files = (com.badlogic.gdx.Files) before[4];
		Gdx.net = (com.badlogic.gdx.Net) before[5];
		Gdx.gl = (com.badlogic.gdx.graphics.GL20) before[6];
		Gdx.gl20 = (com.badlogic.gdx.graphics.GL20) before[7];
		Gdx.gl30 = (com.badlogic.gdx.graphics.GL30) before[8];
	}
}
