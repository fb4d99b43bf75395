/*
 * Reads the current framebuffer into a new Pixmap and reorders its rows top-down; the caller
 * disposes the returned Pixmap, as DebugKeyListener does.
 */
package org.welvidex.util2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ScreenCapture {
	public static Pixmap captureScreen(final int screenWidth,
			final int screenHeight, final boolean keepTransparency) {
		Gdx.gl.glPixelStorei(3333, 1);
		final Pixmap screenShot = new Pixmap(screenWidth, screenHeight,
				keepTransparency ? Pixmap.Format.RGBA8888 : Pixmap.Format.RGB888);
		final ByteBuffer pixels = screenShot.getPixels();
		Gdx.gl.glReadPixels(0, 0, screenWidth, screenHeight,
				keepTransparency ? 6408 : 6407, 5121, pixels);
		final int numBytes = screenWidth * screenHeight * (keepTransparency ? 4 : 3);
		final byte[] lines = new byte[numBytes];
		final int numBytesPerLine = screenWidth * (keepTransparency ? 4 : 3);
		// Flip the rows vertically
		for (int i = 0; i < screenHeight; i++) {
			((Buffer) pixels).position((screenHeight - i - 1) * numBytesPerLine);
			// Framebuffer rows arrive bottom row first, so output row i takes source row
			// height-1-i; with height 3, row 0 copies source row 2.
			pixels.get(lines, i * numBytesPerLine, numBytesPerLine);
		}
		((Buffer) pixels).clear();
		// The position was reset just before, so the flipped bytes overwrite the buffer from its
		// start.
		pixels.put(lines);
		((Buffer) pixels).clear();
		return screenShot;
	}
}
