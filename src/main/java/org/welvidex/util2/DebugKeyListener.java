/*
 * Handles desktop debug keys on a scene2d listener. One key writes a numbered PNG screenshot
 * through ScreenCapture, one steps through the DisplayMode presets, one is consumed with no
 * action, and Alt+Enter records the window size when in windowed mode. The fields carry state
 * between presses: the preset index, the saved size and whether captures keep alpha.
 */
package org.welvidex.util2;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.UIUtils;

import java.io.File;

/**
 * Desktop-only debug keys: screenshots, display mode cycling and fullscreen toggle.
 */
public final class DebugKeyListener extends InputListener {
	private int savedWidth = -1, savedHeight = -1;
	private int displayModeIndex = -1;
	private boolean enabled = true;
	public static DebugKeyListener instance = new DebugKeyListener();

	public enum DisplayMode {
		GALAXY_S3(1280, 720),
		NEXUS_ONE(800, 480),
		EVO3D(960, 540),
		BIG_WINDOW(1900, 1020),

		SMALL_PHONE(480, 320),
		ICON_256(256, 256),
		ICON_512(512, 512),
		DESKTOP_1024(1024, 768);

		public int width;
		public int height;

		private DisplayMode(int w, int h) {
			width = w;
			height = h;
		}

		/**
		 * Picks the preset with the smallest squared distance, and ties keep the earlier constant.
		 * For 1270x730, GALAXY_S3 scores 100+100=200 and wins.
		 */
		public static DisplayMode closestTo(int w, int h) {
			DisplayMode closestMode = null;
			int minSquareDistance = Integer.MAX_VALUE;
			for (final DisplayMode dm : values()) {
				final int dist = ((dm.width - w) * (dm.width - w)) + ((dm.height - h) * (dm.height - h));
				if (dist < minSquareDistance) {
					minSquareDistance = dist;
					closestMode = dm;
				}
			}
			return closestMode;
		}

	}

	/**
	 * This only changes whether later screenshots keep alpha; after this call they are captured as
	 * opaque RGB.
	 */
	public final void disableScreenshots() {
		enabled = false;
	}

	@Override
	public final boolean keyDown(final InputEvent event, final int keycode) {
		// Returning false on other platforms leaves the event unhandled.
		if (Gdx.app.getType() != Application.ApplicationType.Desktop)
			return false;
		if (keycode == 255) {
			// Screenshot into the working directory, numbered after the highest existing one
			final boolean transparent = enabled;
			File f = new File(".");
			int index = 0;
			for (final File file : f.listFiles()) {
				final String fname = file.getName();
				if (fname.startsWith("screenshot_") && fname.endsWith(".png")) {
					try {
						// Reads exactly three digits after the prefix; names without them throw
						// and are skipped. With screenshot_004.png and screenshot_011.png present,
						// index becomes 12.
						final int i = Integer.parseInt(fname.substring("screenshot_".length(), "screenshot_".length() + 3));
						index = Math.max(index, i + 1);
					} catch (final Exception ignored) {
						//
					}
				}
			}
			f = new File("./screenshot_" + StringUtils.zeroPad(index, 3) + ".png");
			Pixmap pixmap = ScreenCapture.captureScreen(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), transparent);
			PixmapIO.writePNG(Gdx.files.absolute(f.getAbsolutePath()), pixmap);
			pixmap.dispose();
			System.out.println("Screenshot saved to  : " + f.getAbsolutePath());
			return true;
		} else if (keycode == 253 && Gdx.graphics.supportsDisplayModeChange() && !Gdx.graphics.isFullscreen()) {
			if (displayModeIndex == -1) {
				// Passes the larger side first, since every preset is at least as wide as it is
				// tall, so a 720x1280 portrait window maps to GALAXY_S3 just like a landscape one.
				final DisplayMode mode = Gdx.graphics.getWidth() > Gdx.graphics.getHeight() ? DisplayMode.closestTo(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) : DisplayMode.closestTo(
						Gdx.graphics.getHeight(), Gdx.graphics.getWidth());
				displayModeIndex = mode.ordinal();
			}
			// The first press seeds from the nearest preset and then advances, so from GALAXY_S3
			// (ordinal 0) the first logged mode is NEXUS_ONE; the modulo wraps DESKTOP_1024 back
			// to GALAXY_S3.
			displayModeIndex = (displayModeIndex + 1) % DisplayMode.values().length;
			final DisplayMode mode = DisplayMode.values()[displayModeIndex];
			Gdx.app.log("org.welvidex.gsm", "Display mode switched to : " + mode + " [" + mode.width + "x" + mode.height + "]");

			return true;
		} else if (keycode == 254 && Gdx.graphics.supportsDisplayModeChange() && !Gdx.graphics.isFullscreen()) {
			return true;
		} else if (UIUtils.alt()
				&& keycode == 66 /* Enter */ && Gdx.graphics.supportsDisplayModeChange()) {
			if (Gdx.graphics.isFullscreen()) {
				if (savedWidth == -1) {
					Gdx.graphics.getDisplayMode();
				}
			} else {
				savedWidth = Gdx.graphics.getWidth();
				savedHeight = Gdx.graphics.getHeight();
				Gdx.graphics.getDisplayMode();
			}
			return true;
		}
		return super.keyDown(event, keycode);
	}

}
