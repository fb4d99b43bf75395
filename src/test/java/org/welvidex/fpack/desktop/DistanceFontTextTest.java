package org.welvidex.fpack.desktop;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.file.Files;

import org.junit.Test;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.screen.GameScreen;

/** Text drawn with the game's distance-field font shader reads as its glyphs. */
public class DistanceFontTextTest {
	@Test
	public void aZeroDrawnWithTheDistanceShaderHasInkAroundItsHole() throws Exception {
		DesktopRun run = new DesktopRun(Files.createTempDirectory("fpack-font").toString() + "/");
		try {
			run.waitForScreen(s -> s instanceof MenuScreen, 180);
			GameScreen<?> screen = run.openFromMenu("minesweeper");
			String row = run.call(() -> {
				ShaderLabel label = new ShaderLabel(GameAssets.fontDistanceShader.get(screen.config.file), "0", screen.config.skin.get("russo-32", Label.LabelStyle.class));
				label.setFontScale(4);
				label.pack();
				label.setPosition(200, 200);
				screen.stage.addActor(label);
				screen.stage.draw();
				// The label's middle row, left to right, from the frame just drawn.
				Vector2 p = screen.stage.stageToScreenCoordinates(new Vector2(200, 200 + label.getHeight() / 2));
				int w = (int) label.getWidth();
				byte[] rgba = ScreenUtils.getFrameBufferPixels((int) p.x, Gdx.graphics.getBackBufferHeight() - (int) p.y, w, 1, false);
				StringBuilder s = new StringBuilder();
				for (int i = 0; i < w; i++) s.append(Math.min(rgba[i * 4] & 0xff, Math.min(rgba[i * 4 + 1] & 0xff, rgba[i * 4 + 2] & 0xff)) > 180 ? '#' : '.');
				return s.toString();
			});
			// White ink, then the hole, then ink again: not a solid block, not nothing.
			assertTrue(row, row.matches("\\.*#+\\.+#+\\.*"));
		} finally {
			run.exit();
		}
	}
}
