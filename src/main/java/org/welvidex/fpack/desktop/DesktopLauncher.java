package org.welvidex.fpack.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Rectangle;

import org.welvidex.dpifont.FreeTypeGeneratorFactory;
import org.welvidex.fpack.FPackConfig;
import org.welvidex.fpack.FPackGame;
import org.welvidex.fpack.network.NetworkKryoSetup;
import org.welvidex.util.AdFreeNetworkHandler;
import org.welvidex.util.BoundsProvider;
import org.welvidex.util.SoundManager;
import org.welvidex.util.Toggleable;
import org.welvidex.util2.ExceptionLogger;

/**
 * Desktop start: builds FPackGame with the project's own classes as FPackActivity does, and runs
 * it in a window on libGDX's LWJGL3 backend. Sign-in, the network session and mail support are
 * left out (null), as the game allows.
 */
public final class DesktopLauncher {
	public static void main(String[] args) {
		new Lwjgl3Application(createGame(), configuration());
	}

	/** A 1280x720 window with the depth buffer the game boxes of the menu are drawn with. */
	public static Lwjgl3ApplicationConfiguration configuration() {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("FPack");
		config.setWindowedMode(1280, 720);
		config.setBackBufferConfig(8, 8, 8, 8, 16, 0, 0);
		return config;
	}

	public static FPackGame createGame() {
		return new FPackGame(new SoundManager(), null, null, new FPackConfig("Desktop"), new NoAnalytics(),
			new FreeTypeGeneratorFactory(), null, new NetworkKryoSetup(), null, null, new ExceptionLogger(), null, false,
			new AdFreeNetworkHandler(), new WindowBounds(), new NoWakeLock());
	}

	/** Stands in for the Android display-cutout safe area: the whole window. */
	static final class WindowBounds extends BoundsProvider {
		@Override
		public Rectangle computeBounds() {
			return bounds.set(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		}
	}

	/** Stands in for the Android wake lock: a desktop screen does not dim during a game. */
	static final class NoWakeLock implements Toggleable {
		@Override
		public void setEnabled(boolean enabled) {
		}
	}
}
