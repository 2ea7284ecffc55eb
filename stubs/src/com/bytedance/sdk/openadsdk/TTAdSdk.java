/*
 * Stand-in for the ad SDK, which no registry serves and which is not rebuilt here: init and start always
 * succeed, and ads are plain views and callbacks. Nothing in it is paid or signed.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static volatile TTAdConfig config;
    private static volatile boolean started;
    private static final TTAdManager MANAGER = new TTAdManager();

    public interface Callback {
        void success();

        void fail(int code, String message);
    }

    public static void init(Context context, TTAdConfig adConfig) { config = adConfig; }

    public static void start(Callback callback) {
        started = config != null;
        if (started) callback.success(); else callback.fail(4000, "init first");
    }

    public static boolean isInitSuccess() { return started; }

    public static boolean isOpenMediationMap() { return config != null && config.isUseMediation(); }

    public static void updateAdConfig(TTAdConfig adConfig) { config = adConfig; }

    public static void updateConfigAuth(TTAdConfig adConfig) { config = adConfig; }

    public static TTAdManager getAdManager() { return MANAGER; }
}
