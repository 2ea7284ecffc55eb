package com.alnoria.nativebridge;

import android.app.Application;
import android.os.SystemClock;

import io.dcloud.feature.sdk.DCUniMPSDK;

/**
 * Starts the mini-program runtime. Its callback records the outcome that AlnoRiaHostActivity and
 * RuntimeWarmupService wait for: ready, the uptime it happened at, and completed.
 */
public final class AlnoRiaApplication extends Application {
    static volatile boolean completed;
    static volatile boolean ready;
    static volatile long readyAt;

    @Override
    public void onCreate() {
        super.onCreate();
        DCUniMPSDK.getInstance().initialize(this, success -> {
            ready = success;
            readyAt = SystemClock.uptimeMillis();
            completed = true;
        });
    }
}
