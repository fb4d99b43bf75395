/*
 * Sends screen views and named events to Google Analytics as hit maps that hit() starts with their
 * hit type, and adds only the event fields that are non-null. Nothing is sent while enabled is
 * false, as it is from construction until setEnabled(true), which also sets the app-wide opt-out.
 * The Tracker comes from tracker() on the first send and is reused after that.
 */
package org.welvidex.util.android;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.welvidex.util.Analytics;

/**
 * Reports screens and events to Google Analytics under one tracking id. The tracker is made on first use, since the
 * activity that owns this has no context yet when it builds it.
 */
public final class AnalyticsTracker implements Analytics {
    private final Activity activity;
    private final String trackingId;
    /**
     * Null until the first hit is sent; tracker() then makes it and keeps it.
     */
    private Tracker tracker;
    private boolean enabled;

    public AnalyticsTracker(Activity activity, String trackingId) {
        this.activity = activity;
        this.trackingId = trackingId;
    }

    private Tracker tracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        }
        return tracker;
    }

    @Override
    public void setScreenName(String screenName) {
        if (enabled) {
            tracker().setScreenName(screenName);
            tracker().send(hit("screenview"));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        GoogleAnalytics.getInstance(activity).setAppOptOut(!enabled);
    }

    @Override
    public void logEvent(String name) {
        // An event with only a category; the three optional fields are left out of the hit.
        logEventWithParams(name, null, null, null);
    }

    @Override
    public void logEventWithParams(String name, String param0, String param1, Long param2) {
        if (!enabled) {
            return;
        }
        Map<String, String> hit = hit("event");
        // The name becomes the event category, then the non-null params become action, label and
        // value; a value of 42L goes in as the text 42.
        hit.put("&ec", name);
        if (param0 != null) {
            hit.put("&ea", param0);
        }
        if (param1 != null) {
            hit.put("&el", param1);
        }
        if (param2 != null) {
            hit.put("&ev", String.valueOf(param2));
        }
        tracker().send(hit);
    }

    private static Map<String, String> hit(String type) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", type);
        return hit;
    }
}
