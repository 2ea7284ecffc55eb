/*
 * Polls on the main thread until the page engine has finished initializing, reports the result to
 * the caller's ResultReceiver, then stops itself.
 */
package com.alnoria.nativebridge;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import com.taobao.weex.WXSDKEngine;

public final class RuntimeWarmupService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, is stopped without polling.
        if (intent == null) { stopSelf(startId); return START_NOT_STICKY; }
        final ResultReceiver reply = intent.getParcelableExtra("reply");
        final Handler handler = new Handler(Looper.getMainLooper());
        final long deadline = SystemClock.uptimeMillis() + 15000;
        handler.post(new Runnable() { @Override public void run() {
            // Polls every 50 ms for up to 15 seconds. Being ready also requires 1.5 seconds since
            // application startup, but the reply code is 0 whenever both engine checks pass and 1
            // otherwise.
            boolean ready = WXSDKEngine.isInitialized() && WXSDKEngine.isSoInitialized()
                    && SystemClock.uptimeMillis() - AlnoRiaApplication.readyAt >= 1500;
            if (ready || SystemClock.uptimeMillis() >= deadline) {
                Log.i("AlnoRiaStartup", "Page engine ready=" + WXSDKEngine.isInitialized());
                if (reply != null) reply.send(WXSDKEngine.isInitialized() && WXSDKEngine.isSoInitialized() ? 0 : 1, null);
                stopSelf(startId);
            } else handler.postDelayed(this, 50);
        } });
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
