// Stand-in for the analytics service (Google Analytics through AnalyticsTracker on Android):
// on the desktop nothing is sent anywhere, every call is dropped.
package org.welvidex.fpack.desktop;

import org.welvidex.util.Analytics;

public final class NoAnalytics implements Analytics {
	@Override
	public void setScreenName(String screenName) {
	}

	@Override
	public void setEnabled(boolean enabled) {
	}

	@Override
	public void logEvent(String name) {
	}

	@Override
	public void logEventWithParams(String name, String param0, String param1, Long param2) {
	}
}
