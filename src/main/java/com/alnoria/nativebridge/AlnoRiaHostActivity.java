/*
 * A single Runnable on the main-thread handler drives the sequence by re-posting itself every 50
 * ms. It then chains two callbacks: ResourceInstaller's ready callback starts
 * RuntimeWarmupService, and that service's ResultReceiver reply decides the launch. Only reply
 * code 0 opens the mini program, stores its handle in the static field that StartupRetryReceiver
 * closes, and finishes this screen. Every failure path swaps the label for an error message and
 * leaves the screen open.
 */
package com.alnoria.nativebridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;

/**
 * Placeholder screen. It waits for AlnoRiaApplication startup, installs the packaged resources
 * and waits for the page engine. It then opens the mini program and closes itself.
 */
public final class AlnoRiaHostActivity extends Activity {
    /**
     * Handle of the last opened mini program, shared with StartupRetryReceiver; nothing here
     * clears it.
     */
    static IUniMP active;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uptime at which waiting for application startup gives up; set once in onCreate, 15 seconds
     * out.
     */
    private long deadline;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.rgb(17, 18, 20));
        TextView label = new TextView(this);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.rgb(225, 183, 75));
        label.setTextSize(22);
        label.setText("热剧\n正在启动…");
        setContentView(label);
        deadline = SystemClock.uptimeMillis() + 15000;
        handler.post(launch);
    }

    private final Runnable launch = new Runnable() { @Override public void run() {
        if (isFinishing() || isDestroyed()) return;
        // Polls every 50 ms until startup reports completed or the deadline passes; past the
        // deadline, the ready check below decides.
        if (!AlnoRiaApplication.completed && SystemClock.uptimeMillis() < deadline) {
            handler.postDelayed(this, 50); return;
        }
        if (!AlnoRiaApplication.ready) { fail(); return; }
        // Even after startup is ready, waits until 1.5 seconds have passed since readyAt. For
        // example, ready 400 ms ago means about 22 more polls of 50 ms.
        if (SystemClock.uptimeMillis() - AlnoRiaApplication.readyAt < 1500) {
            handler.postDelayed(this, 50); return;
        }
        try {
            UniMPOpenConfiguration config = new UniMPOpenConfiguration();
            config.extraData.put("darkmode", "dark");
            config.splashClass = StartupSplash.class;
            // The install work runs on a worker thread and calls back on the UI thread, with fail
            // as the failure callback.
            ResourceInstaller.install(AlnoRiaHostActivity.this, () -> {
                try {
                    // The reply is delivered on this activity's handler, so onReceiveResult runs
                    // on the main thread and is dropped if the screen is already going away.
                    ResultReceiver reply = new ResultReceiver(handler) {
                        @Override protected void onReceiveResult(int code, Bundle data) {
                            if (isFinishing() || isDestroyed()) return;
                            if (code == 0) {
                                try {
                                    active = DCUniMPSDK.getInstance().openUniMP(AlnoRiaHostActivity.this, "__UNI__EB39613", config);
                                    finish();
                                } catch (Exception error) {
                                    Log.e("AlnoRiaHost", "Open failed", error);
                                    fail();
                                }
                            } else {
                                fail();
                            }
                        }
                    };
                    startService(new Intent(AlnoRiaHostActivity.this, RuntimeWarmupService.class).putExtra("reply", reply));
                } catch (Exception error) {
                    Log.e("AlnoRiaHost", "Launch after migration failed", error);
                    fail();
                }
            }, AlnoRiaHostActivity.this::fail);
        } catch (Exception error) {
            Log.e("AlnoRiaHost", "Local runtime launch failed", error);
            fail();
        }
    } };

    private void fail() {
        TextView label = new TextView(this);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.rgb(255, 224, 154));
        label.setTextSize(18);
        label.setText("启动失败，请退出后重试");
        setContentView(label);
    }

    /**
     * Removes pending polls so the launch Runnable does not keep running against a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
