package com.google.android.gms.analytics;

import java.util.Map;

/** Stand-in for a Google Analytics tracker: Analytics can't be reached here, so hits go nowhere. */
public final class Tracker {
    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
