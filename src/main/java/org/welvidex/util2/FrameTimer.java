package org.welvidex.util2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.math.WindowedMean;

/**
 * Delta timing that reports whether a frame was drawn since the last query, by wrapping
 * Gdx.graphics.
 */
public final class FrameTimer {
	private static NonContinuousGraphics activeWrapper;

	/**
	 * @return dt the time span between the current frame and the last frame in seconds. Note: This time is averaged over some frames to get a better measurement.
	 */
	public static float getDeltaTime() {
		// When rendering is continuous, the raw getDeltaTime() value is returned and no wrapper is installed.
		if (Gdx.graphics.isContinuousRendering()) {
			return Gdx.graphics.getDeltaTime();
		}
		// Wraps again whenever Gdx.graphics is neither the wrapper nor its delegate.
		if (activeWrapper == null || (Gdx.graphics != activeWrapper.delegate && Gdx.graphics != activeWrapper)) {
			Gdx.app.debug("NonContinuous", "Registering non continuous graphics manager");
			activeWrapper = new NonContinuousGraphics(Gdx.graphics);
			// Replaces the global so later requestRendering() calls pass through the wrapper.
			Gdx.graphics = activeWrapper;
			return Gdx.graphics.getDeltaTime();
		} else {
			// The desktop backend puts its own graphics back before each frame: the wrapper goes back in, or this
			// frame's requestRendering() calls would miss it and every delta would be capped to 1/60 s.
			Gdx.graphics = activeWrapper;
			// requested tells the next requestRendering() call to set rendered.
			activeWrapper.requested = true;
			if (activeWrapper.rendered) {
				activeWrapper.rendered = false;
				final float deltaTime = Gdx.graphics.getRawDeltaTime();
				activeWrapper.deltaTimes.addValue(deltaTime);
				final float averageDelta = activeWrapper.deltaTimes.getMean();
				// Mean of the last five samples. WindowedMean reports 0 until the window is full,
				// so the raw value is used until then.
				return averageDelta != 0 ? averageDelta : deltaTime;
			} else {
				// No frame rendered since the last call: cap the delta at one 60 Hz frame
				return Math.min(1/60f, Gdx.graphics.getRawDeltaTime());
			}
		}
	}

	/** call when idle so that an additional getDeltaTime frame is not added to the average constantly */
	public static void clearRequested() {
		if (activeWrapper != null)
			activeWrapper.requested = false;
	}

	/** call when idle so that an additional rendered frame is not added to the average constantly */
	public static void clearRendered() {
		if (activeWrapper != null)
			activeWrapper.rendered = false;
	}

	static final class NonContinuousGraphics implements Graphics {

		final Graphics delegate;
		/**
		 * Example: deltas 0.016, 0.017, 0.015, 0.016, 0.016 average to 0.016.
		 */
		final WindowedMean deltaTimes = new WindowedMean(5);
		boolean requested, rendered;

		private NonContinuousGraphics(final Graphics g) {
			delegate = g;
		}

		@Override
		public final void requestRendering() {
			// rendered is set only if a delta was requested, and is never cleared here.
			rendered |= requested;
			delegate.requestRendering();
		}

		@Override
		public final boolean isGL30Available() {
			return delegate.isGL30Available();
		}

		@Override
		public final int getWidth() {
			return delegate.getWidth();
		}

		@Override
		public final int getHeight() {
			return delegate.getHeight();
		}

		@Override
		public final int getBackBufferWidth() {
			return delegate.getBackBufferWidth();
		}

		@Override
		public final int getBackBufferHeight() {
			return delegate.getBackBufferHeight();
		}

		@Override
		public final float getDeltaTime() {
			return delegate.getDeltaTime();
		}

		@Override
		public final float getRawDeltaTime() {
			return delegate.getRawDeltaTime();
		}

		@Override
		public final float getPpiX() {
			return delegate.getPpiX();
		}

		@Override
		public final float getPpiY() {
			return delegate.getPpiY();
		}

		@Override
		public final float getPpcX() {
			return delegate.getPpcX();
		}

		@Override
		public final float getDensity() {
			return delegate.getDensity();
		}

		@Override
		public final boolean supportsDisplayModeChange() {
			return delegate.supportsDisplayModeChange();
		}

		@Override
		public final Graphics.DisplayMode getDisplayMode() {
			return delegate.getDisplayMode();
		}

		@Override
		public final boolean supportsExtension(final String extension) {
			return delegate.supportsExtension(extension);
		}

		@Override
		public final void setContinuousRendering(final boolean catchBackKey) {
			delegate.setContinuousRendering(catchBackKey);
		}

		@Override
		public final boolean isContinuousRendering() {
			return delegate.isContinuousRendering();
		}

		@Override
		public final boolean isFullscreen() {
			return delegate.isFullscreen();
		}

		@Override
		public final com.badlogic.gdx.graphics.GL20 getGL20() {
			return delegate.getGL20();
		}

		@Override
		public final com.badlogic.gdx.graphics.GL30 getGL30() {
			return delegate.getGL30();
		}

		@Override
		public final void setGL20(final com.badlogic.gdx.graphics.GL20 gl20) {
			delegate.setGL20(gl20);
		}

		@Override
		public final void setGL30(final com.badlogic.gdx.graphics.GL30 gl30) {
			delegate.setGL30(gl30);
		}

		@Override
		public final float getBackBufferScale() {
			return delegate.getBackBufferScale();
		}

		@Override
		public final int getSafeInsetLeft() {
			return delegate.getSafeInsetLeft();
		}

		@Override
		public final int getSafeInsetTop() {
			return delegate.getSafeInsetTop();
		}

		@Override
		public final int getSafeInsetBottom() {
			return delegate.getSafeInsetBottom();
		}

		@Override
		public final int getSafeInsetRight() {
			return delegate.getSafeInsetRight();
		}

		@Override
		public final long getFrameId() {
			return delegate.getFrameId();
		}

		@Override
		public final int getFramesPerSecond() {
			return delegate.getFramesPerSecond();
		}

		@Override
		public final GraphicsType getType() {
			return delegate.getType();
		}

		@Override
		public final com.badlogic.gdx.graphics.glutils.GLVersion getGLVersion() {
			return delegate.getGLVersion();
		}

		@Override
		public final float getPpcY() {
			return delegate.getPpcY();
		}

		@Override
		public final Monitor getPrimaryMonitor() {
			return delegate.getPrimaryMonitor();
		}

		@Override
		public final Monitor getMonitor() {
			return delegate.getMonitor();
		}

		@Override
		public final Monitor[] getMonitors() {
			return delegate.getMonitors();
		}

		@Override
		public final DisplayMode[] getDisplayModes() {
			return delegate.getDisplayModes();
		}

		@Override
		public final DisplayMode[] getDisplayModes(final Monitor monitor) {
			return delegate.getDisplayModes(monitor);
		}

		@Override
		public final DisplayMode getDisplayMode(final Monitor monitor) {
			return delegate.getDisplayMode(monitor);
		}

		@Override
		public final boolean setFullscreenMode(final DisplayMode displayMode) {
			return delegate.setFullscreenMode(displayMode);
		}

		@Override
		public final boolean setWindowedMode(final int width, final int height) {
			return delegate.setWindowedMode(width, height);
		}

		@Override
		public final void setTitle(final String title) {
			delegate.setTitle(title);
		}

		@Override
		public final void setUndecorated(final boolean undecorated) {
			delegate.setUndecorated(undecorated);
		}

		@Override
		public final void setResizable(final boolean resizable) {
			delegate.setResizable(resizable);
		}

		@Override
		public final void setVSync(final boolean vsync) {
			delegate.setVSync(vsync);
		}

		@Override
		public final void setForegroundFPS(final int fps) {
			delegate.setForegroundFPS(fps);
		}

		@Override
		public final BufferFormat getBufferFormat() {
			return delegate.getBufferFormat();
		}

		@Override
		public final com.badlogic.gdx.graphics.Cursor newCursor(final com.badlogic.gdx.graphics.Pixmap pixmap, final int xHotspot, final int yHotspot) {
			return delegate.newCursor(pixmap, xHotspot, yHotspot);
		}

		@Override
		public final void setCursor(final com.badlogic.gdx.graphics.Cursor cursor) {
			delegate.setCursor(cursor);
		}

		@Override
		public final void setSystemCursor(final com.badlogic.gdx.graphics.Cursor.SystemCursor systemCursor) {
			delegate.setSystemCursor(systemCursor);
		}
	}
}
