package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;

import java.nio.file.Files;

import org.junit.Test;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.widget.OptionsDialog;
import org.welvidex.fpack.widget.SoundSettingsPanel;

/** Two starts on the same preferences: what the first one changed is there in the second. */
public class DesktopRestartTest {

	@Test
	public void musicVolumeAndTheRunningGameAreKeptAfterARestart() throws Exception {
		String prefs = Files.createTempDirectory("fpack-restart").toString() + "/";
		DesktopRun run = new DesktopRun(prefs);
		run.waitForScreen(s -> s instanceof MenuScreen, 180);
		// The first run's consent and profile, then a game with the players offered, then the
		// music volume set in the settings.
		GameScreen<?> screen = run.openFromMenu("squares");
		run.play(run.call(screen::findSetupView));
		Thread.sleep(600);
		run.call(() -> {
			Object icon = screen.getConfig().skin.getDrawable("icon-options");
			DesktopRun.click(DesktopRun.find(screen.stage.getRoot(), Image.class, i -> i.getDrawable() == icon));
			return null;
		});
		Thread.sleep(600);
		run.call(() -> {
			OptionsDialog options = DesktopRun.findLast(screen.stage.getRoot(), OptionsDialog.class);
			String settings = screen.getConfig().bundle.get("options.settings");
			DesktopRun.click(DesktopRun.find(options, Label.class, l -> l.getText().toString().equals(settings)));
			return null;
		});
		Thread.sleep(600);
		run.call(() -> {
			SoundSettingsPanel panel = DesktopRun.find(screen.stage.getRoot(), SoundSettingsPanel.class, p -> true);
			// The first slider of the sound page is the music volume.
			DesktopRun.find(panel, Slider.class, s -> true).setValue(0.3f);
			return null;
		});
		assertNotNull(run.call(screen::getGame));
		run.exit();

		DesktopRun again = new DesktopRun(prefs);
		// The autosaved game is resumed instead of the menu.
		GameScreen<?> resumed = (GameScreen<?>) again.waitForScreen(s -> s instanceof GameScreen || s instanceof MenuScreen, 180);
		assertEquals("squares", resumed.getMode().game.name);
		assertNotNull(again.call(resumed::getGame));
		assertEquals(0.3f, again.call(() -> resumed.getConfig().settings.getMusicVolume()), 0.001f);
		again.exit();
	}
}
