package org.welvidex.android;

import android.app.Activity;

/** Stand-in for the Play Games sign-in context: the activity the sign-in client would run in. */
public final class BillingContext {
    final Activity activity;

    public BillingContext(Activity activity) {
        this.activity = activity;
    }
}
