package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Google Play services' availability check: Play services are missing here, and nothing can install them. */
public final class GoogleApiAvailability {
    public static final int SERVICE_MISSING = 1;
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }

    public boolean isUserResolvableError(int status) {
        return false;
    }
}
