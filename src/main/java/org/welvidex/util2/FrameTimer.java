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
		// When n() is true, the raw f() value is returned and no wrapper is installed.
		if (Gdx.graphics.n()) {
			return Gdx.graphics.f();
		}
		// Wraps again whenever Gdx.graphics is neither the wrapper nor its delegate.
		if (activeWrapper == null || (Gdx.graphics != activeWrapper.delegate && Gdx.graphics != activeWrapper)) {
			Gdx.app.c("NonContinuous", "Registering non continuous graphics manager");
			activeWrapper = new NonContinuousGraphics(Gdx.graphics);
			// Replaces the global so later o() calls pass through the wrapper.
			Gdx.graphics = activeWrapper;
			return Gdx.graphics.f();
		} else {
			// requested tells the next o() call to set rendered.
			activeWrapper.requested = true;
			if (activeWrapper.rendered) {
				activeWrapper.rendered = false;
				final float deltaTime = Gdx.graphics.g();
				activeWrapper.deltaTimes.addValue(deltaTime);
				final float averageDelta = activeWrapper.deltaTimes.getMean();
				// Mean of the last five samples. WindowedMean reports 0 until the window is full,
				// so the raw value is used until then.
				return averageDelta != 0 ? averageDelta : deltaTime;
			} else {
				// No frame rendered since the last call: cap the delta at one 60 Hz frame
				return Math.min(1/60f, Gdx.graphics.g());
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
		public final void o() {
			// rendered is set only if a delta was requested, and is never cleared here.
			rendered |= requested;
			delegate.o();
		}

		@Override
		public final boolean a() {
			return delegate.a();
		}

		@Override
		public final int b() {
			return delegate.b();
		}

		@Override
		public final int c() {
			return delegate.c();
		}

		@Override
		public final int d() {
			return delegate.d();
		}

		@Override
		public final int e() {
			return delegate.e();
		}

		@Override
		public final float f() {
			return delegate.f();
		}

		@Override
		public final float g() {
			return delegate.g();
		}

		@Override
		public final float h() {
			return delegate.h();
		}

		@Override
		public final float i() {
			return delegate.i();
		}

		@Override
		public final float j() {
			return delegate.j();
		}

		@Override
		public final float k() {
			return delegate.k();
		}

		@Override
		public final boolean l() {
			return delegate.l();
		}

		@Override
		public final Graphics.b_2 m() {
			return delegate.m();
		}

		@Override
		public final boolean a(final String extension) {
			return delegate.a(extension);
		}

		@Override
		public final void a(final boolean catchBackKey) {
			delegate.a(catchBackKey);
		}

		@Override
		public final boolean n() {
			return delegate.n();
		}

		@Override
		public final boolean p() {
			return delegate.p();
		}
	}
}
