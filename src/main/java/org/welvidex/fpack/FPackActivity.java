/*
 * Sets up a full-screen Android activity that hosts the libGDX FPackGame. The work happens in
 * onCreate, in a fixed order: window flags, analytics, the Play Services check, resetNetwork,
 * super.onCreate, then building the game and its view. resetNetwork runs before the game is built,
 * so the network and networkSession fields it sets are the ones the game receives. The launch
 * intent and any later intent go through handleIntent, which only logs deep links.
 */
package org.welvidex.fpack;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.welvidex.fpack.network.NetworkKryoSetup;
import org.welvidex.fpack.network.OnlineSession;
import org.welvidex.fpack.network.connection.StateHolder;
import org.welvidex.util.android.AndroidServices;
import org.welvidex.android.AndroidWakeLock;
import org.welvidex.util.android.AnalyticsTracker;
import org.welvidex.util.android.GameActivity;
import org.welvidex.dpifont.FreeTypeGeneratorFactory;
import org.welvidex.util2.ExceptionLogger;
import org.welvidex.leaderboard.signin.LeaderboardService;

/**
 * Subclasses provide the app name, key and FPackConfig through the constructor, and can override
 * resetNetwork to supply network objects.
 */
public abstract class FPackActivity extends GameActivity {

    /**
     * Passed to FPackGame in onCreate but never assigned in this class, so it stays null unless a
     * subclass sets it first.
     */
    protected LeaderboardService fileLoader;
    protected final String appName;
    protected final String appKey;

    /**
     * Starts as AdFreeNetworkHandler and is handed to the game unchanged unless a subclass
     * replaces it before onCreate.
     */
    protected org.welvidex.util.AdNetwork renderer = new org.welvidex.util.AdFreeNetworkHandler();

    /**
     * Both network fields are set by resetNetwork and then passed into the game.
     */
    protected OnlineSession network;
    protected StateHolder networkSession;

    private final AnalyticsTracker analytics;

    private final FPackConfig config;

    protected FPackActivity(final String appName, final String appKey, final FPackConfig config) {
        super("FPackActivity");
        this.appName = appName;
        this.appKey = appKey;
        this.config = config;

        // The tracker that registerAnalytics returns is kept so it can be handed to the game.
        analytics = registerAnalytics(new AnalyticsTracker(this, "UA-00000000-0"));

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        //Remove title
        try {
            // The no-title feature can only be requested before content is set, so a failure is
            // logged and startup goes on.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (final Exception ae) {
            Log.i("FPackActivity", "Content already displayed, cannot request FEATURE_NO_TITLE", ae);
        }

        //Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clearing FORCE_NOT_FULLSCREEN stops it from overriding the FULLSCREEN flag set just
        // above.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).setDryRun(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            // Touch the Bluetooth adapter on the UI thread on older devices
            BluetoothAdapter.getDefaultAdapter();

        }

        final NetworkKryoSetup kryo = new NetworkKryoSetup();

        // A status of 0 or a user-resolvable error counts as Play Services being usable; with no
        // availability instance the status is -1 and the result is false.
        final com.google.android.gms.common.GoogleApiAvailability apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        final int status;
        if (apiAvailability != null) {
            status = apiAvailability.isGooglePlayServicesAvailable(this);
        } else {
            status = -1;
        }
        final boolean googlePlayServices =
                apiAvailability != null && (status == 0 || apiAvailability.isUserResolvableError(status));

        // Must run before the game is built at the lines below, which read network and
        // networkSession.
        resetNetwork(googlePlayServices);

        super.onCreate(savedInstanceState);

        // This local config hides the config field, which is why the game gets this.config.
        final com.badlogic.gdx.backends.android.AndroidApplicationConfiguration config = new com.badlogic.gdx.backends.android.AndroidApplicationConfiguration();

        config.useImmersiveMode = true;
        config.hideStatusBar = true;
        config.useAccelerometer = false;
        config.useCompass = false;
        // The libGDX wakelock is off; the game is given an AndroidWakeLock instead.
        config.useWakelock = false;

        final ExceptionLogger exLogger = new ExceptionLogger();

        // Create the libGDX View
        final FPackGame game = new FPackGame(platform, appName, appKey, this.config, analytics, new FreeTypeGeneratorFactory(), fileLoader, kryo, network,
                networkSession, exLogger
                , new MailSupport(this, exLogger),
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH), renderer,
                new AndroidServices(this),
                new AndroidWakeLock(this)) {
        };
        final View gameView = initializeForView(game, config);

        final RelativeLayout layout = new RelativeLayout(this);
        // The game view fills a RelativeLayout that is installed as content with match-parent,
        // centred parameters.
        layout.addView(gameView);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        setContentView(layout, params);

        // The inherited bar modes are applied after the content view exists.
        applyNavigationBarMode(navigationBarMode);
        applyStatusBarMode(statusBarMode);

        // Let the content extend into the display cutout on the short edges
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Handles the intent that started the activity; onNewIntent handles later ones.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only ACTION_VIEW intents that carry data are logged; all others are ignored.
     */
    private static void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        final Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            Log.i("FPackActivity", "Deeplink: " + String.valueOf(data));
        }
    }

    /**
     * The base version ignores hasPlayServices and clears both fields, so the game gets null
     * network objects.
     */
    protected void resetNetwork(final boolean hasPlayServices) {
        networkSession = null;
        network = null;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
