/*
 * Viewport whose world size is the screen size, scaled to stay within a minimum and a maximum
 * size, with display density taken into account. update swaps the bounds' width and height in
 * landscape and divides by density. It then raises the scale to reach the minimum and caps it at
 * the maximum, and sets world and screen size before the base class applies them.
 */
package org.welvidex.gsm.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.viewport.Viewport;

public final class BoundedViewport extends Viewport {

	/**
	 * Width of the minimum size in portrait orientation.
	 */
	private final float minWidth;
	/**
	 * Height of the minimum size in portrait orientation.
	 */
	private final float minHeight;
	/**
	 * Width of the maximum size in portrait orientation.
	 */
	private final float maxWidth;
	/**
	 * Height of the maximum size in portrait orientation.
	 */
	private final float maxHeight;
	private final float baseScale = 1;

	/**
	 * The first two arguments are ordered into minWidth (smaller) and minHeight (larger), the last
	 * two into maxWidth (smaller) and maxHeight (larger).
	 */
	public BoundedViewport (float minWidth, float maxWidth, float minHeight,
							float maxHeight) {
		if (minWidth > maxWidth) {
			this.minWidth = maxWidth;
			this.minHeight = minWidth;
		} else {
			this.minWidth = minWidth;
			this.minHeight = maxWidth;
		}
		if (minHeight > maxHeight) {
			this.maxWidth = maxHeight;
			this.maxHeight = minHeight;
		} else {
			this.maxWidth = minHeight;
			this.maxHeight = maxHeight;
		}
		setCamera(new OrthographicCamera());
	}

	@Override
	public final void update (int screenWidth, int screenHeight, boolean centerCamera) {
		float minW, minH, maxW, maxH;
		// In landscape each bound's width and height are swapped.
		if (screenWidth > screenHeight) {
			minW = minHeight;
			minH = minWidth;
			maxW = maxHeight;
			maxH = maxWidth;
		} else {
			minW = minWidth;
			minH = minHeight;
			maxW = maxWidth;
			maxH = maxHeight;
		}

		// A display that reports no physical size (a virtual one) gives no density: it counts as 1.
		float density = Gdx.graphics.getDensity();
		// Example: density 2 gives scale 0.5, so a 1080x1920 portrait screen scales to 540x960.
		float scale = baseScale / (density > 0 && density != Float.POSITIVE_INFINITY ? density : 1);

		float scaledWidth = scale * screenWidth;
		float scaledHeight = scale * screenHeight;

		// With minimum 360x640 and maximum 480x854, neither minimum applies; width then sets
		// finalScale to 480/540 ≈ 0.889, height 853.3 fits, and after multiplying by 0.5 the world
		// is 480x853.3.
		float finalScale = 1;
		if (scaledWidth < minW) {
			finalScale = minW / scaledWidth;
		}
		if (scaledHeight * finalScale < minH) {
			finalScale *= minH / (scaledHeight * finalScale);
		}
		// The maximum checks run last, and this one replaces finalScale instead of multiplying it,
		// so a maximum wins when both bounds apply.
		if (scaledWidth > maxW) {
			finalScale = maxW / scaledWidth;
		}
		if (scaledHeight * finalScale > maxH) {
			finalScale *= maxH / (scaledHeight * finalScale);
		}
		finalScale *= scale;

		// Logs only when the size differs from the stored one, which is why setScreenSize comes
		// after this check.
		if (screenWidth != getScreenWidth() || screenHeight != getScreenHeight()) {
			if (finalScale > 1)
				Gdx.app.debug("ScreenViewport",
					"Scaling down : " + finalScale + " / W:" + screenWidth + " / H:"
						+ screenHeight + " / HDScale:" + scale + " / MinW:" + minWidth
						+ " / MinH:" + minHeight + " / MaxW:" + maxWidth + " / MaxH:"
						+ maxHeight);
			if (finalScale < 1)
				Gdx.app.debug("ScreenViewport",
					"Scaling up : " + finalScale + " / W:" + screenWidth + " / H:"
						+ screenHeight + " / HDScale:" + scale + " / MinW:" + minWidth
						+ " / MinH:" + minHeight + " / MaxW:" + maxWidth + " / MaxH:"
						+ maxHeight);
		}

		float worldWidth = screenWidth * finalScale;
		float worldHeight = screenHeight * finalScale;

		setWorldSize(worldWidth, worldHeight);
		setScreenSize(screenWidth, screenHeight);

		super.update(screenWidth, screenHeight, centerCamera);
	}
}
