package org.welvidex.fpack;

/**
 * The flags are always false; only the id differs between instances.
 */
public final class FPackConfig {
    public final String id;
    public final boolean soundEnabled;
    public final boolean analyticsEnabled;
    /** Consent is asked in the game (ConsentScreen), not given by the store build. */
    public final boolean consentGiven;
    /** No ads are shown (the ad network is AdFreeNetworkHandler). */
    public final boolean adsEnabled;
    /** The lite build locks some boards; the full build does not. */
    public final boolean limited;

    public FPackConfig(final String id) {
        this.id = id;
        soundEnabled = false;
        analyticsEnabled = false;
        consentGiven = false;
        adsEnabled = false;
        limited = false;
    }
}
