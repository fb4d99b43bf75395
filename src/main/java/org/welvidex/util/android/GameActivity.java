package org.welvidex.util.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplication;

import org.welvidex.util.SoundManager;

/**
 * The Android host of a libGDX game: a log tag, the analytics tracker, the sound manager handed to the game, and the
 * system bars hidden the way the modes below say.
 */
public abstract class GameActivity extends AndroidApplication {
    protected final String tag;
    protected final SoundManager platform = new SoundManager();
    protected int navigationBarMode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    protected int statusBarMode = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    private AnalyticsTracker analytics;

    protected GameActivity(String tag) {
        this.tag = tag;
    }

    /** Keeps the tracker that reports this activity's screens; made before the activity has a context. */
    protected final AnalyticsTracker registerAnalytics(AnalyticsTracker tracker) {
        this.analytics = tracker;
        return tracker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(tag, "Created");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (analytics != null) {
            analytics.setScreenName(tag);
        }
    }

    protected final void applyNavigationBarMode(int mode) {
        applySystemUiMode(mode);
    }

    protected final void applyStatusBarMode(int mode) {
        applySystemUiMode(mode);
    }

    private void applySystemUiMode(int mode) {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | mode);
    }
}
