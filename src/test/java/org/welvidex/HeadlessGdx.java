package org.welvidex;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts libGDX's headless backend once per test run, so Gdx.app, Gdx.files and preferences work;
 * preferences go to a fresh temporary folder.
 */
public final class HeadlessGdx {

    private HeadlessGdx() {
    }

    public static synchronized void start() {
        if (Gdx.app != null) {
            return;
        }
        try {
            Path prefs = Files.createTempDirectory("fpack-prefs");
            HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
            // Headless preferences live under the user's home: point them at the temporary folder.
            config.preferencesDirectory = Paths.get(System.getProperty("user.home")).relativize(prefs) + "/";
            new HeadlessApplication(new ApplicationAdapter() {}, config);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
