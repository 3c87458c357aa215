/*
 * Stand-in for GeckoView's GeckoSessionSettings (the engine is served by no registry here): the
 * user-agent and viewport modes a session loads with.
 */
package org.mozilla.geckoview;

public final class GeckoSessionSettings {

    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_MOBILE = 0;
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    int userAgentMode, viewportMode;

    public void setUserAgentMode(int mode) { userAgentMode = mode; }

    public void setViewportMode(int mode) { viewportMode = mode; }
}
