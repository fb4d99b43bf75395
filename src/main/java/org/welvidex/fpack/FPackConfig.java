package org.welvidex.fpack;

/**
 * The flags are the same for every instance; only the id differs.
 */
public final class FPackConfig {
    public final String id;
    public final boolean soundEnabled;
    public final boolean analyticsEnabled;
    /** Consent is asked in the game (ConsentScreen), not given by the store build. */
    public final boolean consentGiven;
    /** No ads are shown (the ad network is AdFreeNetworkHandler). */
    public final boolean adsEnabled;
    /** Boards a purchase unlocks: no purchase can be made here, so the locks stay in force. */
    public final boolean limited;
    /** This build is not the Amazon store's. */
    public final boolean amazon;

    public FPackConfig(final String id) {
        this.id = id;
        soundEnabled = false;
        analyticsEnabled = false;
        consentGiven = false;
        adsEnabled = false;
        limited = true;
        amazon = false;
    }
}
