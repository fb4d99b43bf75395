package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for Google Analytics: one instance per process, handing out trackers that send nothing. */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
    }

    public void setAppOptOut(boolean appOptOut) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
