/*
 * Initializes the ad SDK on request and reports the outcome once, through a ResultReceiver passed
 * in the broadcast's "reply" extra. goAsync keeps the broadcast alive until a shared finish
 * callback runs. That callback fires for whichever comes first: an immediate success, the SDK
 * start callback, a thrown exception, or an 18-second timeout. Later calls are ignored. A result
 * code of 0 means ready; any other code carries a message for the user.
 */
package com.alnoria.nativebridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

public final class AdHostReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // May be null; finish still ends the broadcast but then sends nothing.
        final ResultReceiver reply = intent.getParcelableExtra("reply");
        final PendingResult result = goAsync();
        final AtomicBoolean done = new AtomicBoolean();
        final BiConsumer<Integer, String> finish = (code, message) -> {
            // The compare-and-set lets only the first outcome through. A late SDK callback after
            // the timeout, or the timeout after success, therefore neither sends a second reply
            // nor calls PendingResult.finish a second time.
            if (!done.compareAndSet(false, true)) return;
            Bundle data = new Bundle();
            data.putString("message", message);
            if (reply != null) reply.send(code, data);
            result.finish();
        };
        // The timeout is posted to the main looper and never removed; once another path has
        // finished, it hits the guard above and does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(() -> finish.accept(-1, "广告初始化超时，请稍后重试"), 18000L);
        try {
            // If an earlier request already started the SDK, this replies success at once without
            // building a new config.
            if (TTAdSdk.isInitSuccess()) { finish.accept(0, ""); return; }
            TTAdConfig config = new TTAdConfig.Builder()
                    .appId("YOUR_APP_ID")
                    .appName("示例应用")
                    .useMediation(true)
                    .setMediationConfig(new MediationConfig.Builder().setOpenAdnTest(false).build())
                    .supportMultiProcess(true)
                    .debug(false)
                    .customController(new TTCustomController() {
                        // Each override returns false, so the SDK is denied location, audio
                        // recording, phone state, Wi-Fi state and external-storage writes.
                        @Override public boolean isCanUseLocation() { return false; }
                        @Override public boolean isCanUsePermissionRecordAudio() { return false; }
                        @Override public boolean isCanUsePhoneState() { return false; }
                        @Override public boolean isCanUseWifiState() { return false; }
                        @Override public boolean isCanUseWriteExternal() { return false; }
                    })
                    .build();
            // Uses the application context so the SDK does not hold on to the receiver's
            // short-lived context.
            TTAdSdk.init(context.getApplicationContext(), config);
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override public void success() { finish.accept(0, ""); }
                @Override public void fail(int code, String message) {
                    Log.w("AlnoRiaAdHost", "SDK init failed code=" + code);
                    finish.accept(code, message);
                }
            });
        } catch (Exception error) {
            finish.accept(-1, "广告服务暂不可用，请稍后重试");
        }
    }
}
