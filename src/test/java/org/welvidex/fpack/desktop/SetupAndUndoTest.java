package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.BackButton;
import org.welvidex.fpack.screen.ForwardButton;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.AvatarPicker;
import org.welvidex.fpack.widget.AvatarSelector;
import org.welvidex.fpack.widget.PagedDialog;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.ProfileIcon;

/** A game's setup and its buttons by mouse: an avatar made, seated and deleted in the setup, undo and redo. */
public class SetupAndUndoTest {
	private static DesktopRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new DesktopRun(Files.createTempDirectory("fpack-setup").toString() + "/");
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.exit();
	}

	/** The icon of the avatar of that name in the setup's pool (seated: in its row of seats), or null. */
	private static ProfileIcon icon(GameScreen<?> screen, String name, boolean seated) {
		PlayerSelectPanel<?> panel = screen.findSetupView();
		return panel == null ? null : DesktopRun.find(seated ? panel.selector : DesktopRun.find(panel, AvatarSelector.class, a -> true), ProfileIcon.class,
			i -> i.player.getName().equals(name) && (!seated || panel.selector.frames.contains(i)));
	}

	/** Where in its texture the picture of the image lies. */
	private static String region(Image image) {
		Drawable drawable = image.getDrawable();
		TextureRegion region = drawable instanceof SpriteDrawable ? ((SpriteDrawable) drawable).getSprite() : ((TextureRegionDrawable) drawable).getRegion();
		return region.getTexture() + " at " + region.getRegionX() + "," + region.getRegionY();
	}

	/** Taps the dialog's Next until its last page shows. */
	private static void lastPage(GameScreen<?> screen, PagedDialog dialog) throws Exception {
		String next = run.call(() -> screen.getConfig().bundle.get("next"));
		run.waitFor("the dialog's last page", () -> {
			if (dialog.actionButton.ascendantsVisible()) return true;
			DesktopRun.click(DesktopRun.find(dialog, Label.class, l -> l.getText().toString().equals(next) && l.ascendantsVisible()));
			return false;
		}, 10);
		Thread.sleep(600);
	}

	/**
	 * "Create avatar" in a game's setup, the editor's name "Zoltan", the last animal, Next, OK: the
	 * new avatar shows in the pool and takes a seat, which shows the animal picked; in another game's
	 * setup it is in the pool and a tap seats it. A long press on it there opens the editor with that
	 * animal picked, and deleting it from the editor's last page gives its seat back to a guest.
	 */
	@Test
	public void createdAvatarShowsItsAnimalTakesASeatAndLeavesItWhenDeleted() throws Exception {
		GameScreen<?> screen = run.openSetup("squares");
		run.call(() -> {
			Object add = screen.getConfig().skin.getDrawable("player-new");
			DesktopRun.click(DesktopRun.find(screen.findSetupView(), Image.class, i -> i.getDrawable() == add).getParent());
			return null;
		});
		run.waitFor("the editor's name", () -> DesktopRun.find(screen.stage.getRoot(), TextField.class, f -> f.ascendantsVisible()) != null, 10);
		Thread.sleep(600);
		run.call(() -> {
			DesktopRun.click(DesktopRun.find(screen.stage.getRoot(), TextField.class, f -> true));
			DesktopRun.type("Zoltan");
			return null;
		});
		// The picker's children: the boy, the girl, the animals, then the selection frame.
		Image picked = run.call(() -> {
			AvatarPicker picker = DesktopRun.find(screen.stage.getRoot(), AvatarPicker.class, p -> true);
			Image last = (Image) picker.getChildren().get(picker.getChildren().size - 2);
			DesktopRun.click(last);
			return last;
		});
		PagedDialog editor = run.call(() -> DesktopRun.find(screen.stage.getRoot(), PagedDialog.class, d -> !(d instanceof PlayerSelectPanel)));
		lastPage(screen, editor);
		run.call(() -> {
			DesktopRun.click(editor.actionButton);
			return null;
		});
		run.waitFor("Zoltan in the pool and seated", () -> icon(screen, "Zoltan", false) != null && icon(screen, "Zoltan", true) != null, 10);
		assertEquals("the seat shows the animal picked", region(picked), run.call(() -> region(DesktopRun.find(icon(screen, "Zoltan", true), Image.class, i -> true))));

		GameScreen<?> other = run.openSetup("connect.four");
		run.waitFor("Zoltan in the pool of another game", () -> icon(other, "Zoltan", false) != null, 10);
		assertFalse(run.call(() -> icon(other, "Zoltan", true) != null));
		run.call(() -> {
			DesktopRun.click(icon(other, "Zoltan", false));
			return null;
		});
		run.waitFor("Zoltan seated in another game", () -> icon(other, "Zoltan", true) != null, 10);

		ProfileIcon pooled = run.call(() -> icon(other, "Zoltan", false));
		Vector2 at = run.call(() -> pooled.localToStageCoordinates(new Vector2(pooled.getWidth() / 2, pooled.getHeight() / 2)));
		run.call(() -> {
			DesktopRun.fire(pooled, InputEvent.Type.touchDown, at);
			return null;
		});
		Thread.sleep(1300);
		run.call(() -> {
			DesktopRun.touch(other.stage, InputEvent.Type.touchUp, at);
			return null;
		});
		run.waitFor("Zoltan's editor with his animal picked", () -> {
			AvatarPicker picker = DesktopRun.find(other.stage.getRoot(), AvatarPicker.class, p -> true);
			Actor frame = picker == null ? null : picker.getChildren().peek();
			Image shown = frame == null ? null : DesktopRun.find(picker, Image.class, i -> i != frame && i.getX() == frame.getX() + 4 && i.getY() == frame.getY() + 4);
			return shown != null && picker.getChildren().first().getY() != shown.getY() && region(shown).equals(region(picked));
		}, 10);
		PagedDialog zoltans = run.call(() -> DesktopRun.find(other.stage.getRoot(), PagedDialog.class, d -> !(d instanceof PlayerSelectPanel)));
		lastPage(other, zoltans);
		String delete = run.call(() -> other.getConfig().bundle.format("touch.to.delete.player", "Zoltan"));
		run.call(() -> {
			DesktopRun.click(DesktopRun.find(zoltans, Label.class, l -> l.getText().toString().equals(delete)));
			return null;
		});
		run.waitFor("the confirmation", () -> DesktopRun.findText(other, "yes") != null, 10);
		Thread.sleep(600);
		run.call(() -> {
			DesktopRun.click(DesktopRun.findText(other, "yes"));
			return null;
		});
		run.waitFor("Zoltan's seat given to a guest", () -> icon(other, "Zoltan", true) == null && other.findSetupView().selector.frames.size() == 2, 10);
	}

	/**
	 * A move, the undo button takes it back, then the redo button that shows brings it back; undone
	 * again and left by the menu, the game opened again resumes with the move undone.
	 */
	@Test
	public void redoBringsBackTheUndoneMoveAndAGameLeftAfterAnUndoResumesUndone() throws Exception {
		GameScreen<?> screen = run.openSetup("tictactoe");
		run.play(run.call(screen::findSetupView));
		run.waitFor("the game", () -> screen.getGame() != null && screen.findSetupView() == null, 10);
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
		Thread.sleep(1000);
		int[] played = run.call(() -> game.saveState(null));
		for (Class<? extends Actor> button : new Class[]{BackButton.class, ForwardButton.class, BackButton.class}) {
			run.waitFor("the " + button.getSimpleName(), () -> DesktopRun.find(screen.stage.getRoot(), button, b -> b.ascendantsVisible()) != null, 10);
			Thread.sleep(600);
			run.call(() -> {
				DesktopRun.click(DesktopRun.find(screen.stage.getRoot(), button, b -> b.ascendantsVisible()));
				return null;
			});
			boolean undone = button == BackButton.class;
			run.waitFor(undone ? "the move undone" : "the move back", () -> Match.sameState(played, game.saveState(null)) != undone, 10);
		}
		int[] shown = run.call(() -> game.saveState(null));
		GameScreen<?> again = run.tapInMenu("tictactoe");
		run.waitFor("the game resumed", () -> again.getGame() != null, 10);
		assertTrue("resumed with the move undone", run.call(() -> Match.sameState(shown, again.getGame().getModel().saveState(null))));
	}
}
