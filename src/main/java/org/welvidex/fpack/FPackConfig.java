package org.welvidex.fpack;

/**
 * Both flags are always false; only the id differs between instances.
 */
public final class FPackConfig {
    public final String id;
    public final boolean soundEnabled;
    public final boolean analyticsEnabled;

    public FPackConfig(final String id) {
        this.id = id;
        soundEnabled = false;
        analyticsEnabled = false;
    }
}
