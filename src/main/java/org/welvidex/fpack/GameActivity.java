/*
 * Fixes the store base activity to one store page and a configuration labelled for the full build.
 */
package org.welvidex.fpack;

public class GameActivity extends StoreActivityBase {
	@SuppressWarnings("nls")
	public GameActivity() {
		super(null, "https://play.google.com/store/apps/details?id=YOUR_APP_ID", new FPackConfig("Play Store Full"));
	}
}
