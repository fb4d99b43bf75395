/*
 * On every network reset it drops the session and, when asked to load, installs a billing client
 * as file loader and clears the network; the method is final, so subclasses keep this.
 */
package org.welvidex.fpack;

import org.welvidex.android.BillingClient;
import org.welvidex.android.BillingContext;

public abstract class StoreActivityBase extends FPackActivity {

	protected StoreActivityBase(String label, String appUrl, FPackConfig config) {
		super(label, appUrl, config);
	}

	@Override
	protected final void resetNetwork(boolean load) {
		networkSession = null;
		if (load) {
			BillingContext ctx = new BillingContext(this);
			fileLoader = new BillingClient(ctx);
			network = null;
		}
	}
}
