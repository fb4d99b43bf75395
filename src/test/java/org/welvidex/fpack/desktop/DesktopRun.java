package org.welvidex.fpack.desktop;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.math.Vector2;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.fpack.FPackGame;
import org.welvidex.fpack.card.Card;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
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
		call(() -> {
			click(find(menu.stage.getRoot(), Card.class, c -> c.item.name.equals(name)));
			return null;
		});
		return (GameScreen<?>) waitForScreen(s -> s instanceof GameScreen && ((GameScreen<?>) s).getMode().game.name.equals(name), 60);
	}

	/**
	 * Opens the game's screen from the menu; the first run's consent and profile are accepted on the
	 * way, until the screen shows its setup or a game.
	 */
	GameScreen<?> openFromMenu(String name) throws Exception {
		GameScreen<?> screen = tapInMenu(name);
		waitFor("the setup or the game of " + name, () -> {
			for (String key : new String[]{"privacy.accept", "welcome.create"}) {
				String text = screen.getConfig().bundle.get(key);
				Label label = find(screen.stage.getRoot(), Label.class, l -> l.getText().toString().equals(text));
				if (label != null) {
					click(label);
					return false;
				}
			}
			return screen.findSetupView() != null || screen.getGame() != null;
		}, 60);
		return screen;
	}

	/**
	 * Opens the game from the menu and starts a new one with the guest in seat 1 and the
	 * computer's player of the given level in seat 2 where the game has seats; a game without that
	 * level, or a level below 0, takes the first computer player it offers.
	 */
	GameScreen<?> openAgainstTheComputer(String name, int level) throws Exception {
		GameScreen<?> screen = openFromMenu(name);
		call(() -> {
			if (screen.findSetupView() == null) screen.showSetup(true);
			return null;
		});
		waitFor("the setup of " + name, () -> screen.findSetupView() != null, 30);
		Object before = call(screen::getGame);
		call(() -> {
			PlayerSelectPanel<?> panel = screen.findSetupView();
			PlayerProfile ai = level < 0 ? null : screen.getConfig().gameState.getPlayers().findProfile(PlayerRegistry.AI_IDS[level]);
			ProfileIcon icon = find(panel, ProfileIcon.class, i -> i.player == ai);
			if (icon == null) icon = find(panel, ProfileIcon.class, i -> i.player.isAi() && !panel.selector.frames.contains(i));
			if (icon != null) {
				click(icon);
				if (panel.selector.frames.size() > 2) click(panel.selector.frames.get(1));
			}
			click(panel.actionButton);
			return null;
		});
		waitFor("a new game of " + name, () -> screen.getGame() != null && screen.getGame() != before && screen.findSetupView() == null, 60);
		return screen;
	}

	/** A tap on the middle of the actor: touch down then up, as a finger gives them. */
	static void click(Actor actor) {
		Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		for (InputEvent.Type type : new InputEvent.Type[]{InputEvent.Type.touchDown, InputEvent.Type.touchUp}) fire(actor, type, p);
	}

	/** Fires a touch event of the given type at the stage point on the actor. */
	static void fire(Actor actor, InputEvent.Type type, Vector2 p) {
		InputEvent event = new InputEvent();
		event.setType(type);
		event.setStage(actor.getStage());
		event.setStageX(p.x);
		event.setStageY(p.y);
		actor.fire(event);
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
