/* Stand-in for the uni-app runtime's page engine: it only tells whether it has been started. */
package com.taobao.weex;

public final class WXSDKEngine {
    private static volatile boolean initialized;

    public static void initialize() { initialized = true; }

    public static boolean isInitialized() { return initialized; }

    public static boolean isSoInitialized() { return initialized; }
}
