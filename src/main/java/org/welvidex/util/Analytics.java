/*
 * Records screen names and events, optionally with parameters, and recording can be switched off.
 */
package org.welvidex.util;

public interface Analytics {
    void setScreenName(String screenName);
    void setEnabled(boolean enabled);
    void logEvent(String name);

    void logEventWithParams(String name, String param0, String param1, Long param2);
}
