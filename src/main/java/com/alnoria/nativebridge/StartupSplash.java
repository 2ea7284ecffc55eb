/*
 * Builds the splash view shown while an app starts: a title, a status message and a hidden retry
 * button. A static reference to the latest instance lets pageReady mark it ready and remove the
 * view 100 ms later. After 20 seconds without ready, the message changes and the retry button
 * appears. onCloseSplash removes the view only after ready is set.
 */
package com.alnoria.nativebridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;

public final class StartupSplash implements IDCUniMPAppSplashView {
    /**
     * Each getSplashView call overwrites this, so only the most recent splash reacts to pageReady.
     */
    private static StartupSplash current;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout view;
    private boolean ready;

    @Override public View getSplashView(Context context, String appId, String appName, String appVersion) {
        current = this;
        // Reset so a reused instance starts unready and the 20 second timeout can fire again.
        ready = false;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(17, 18, 20));

        TextView title = new TextView(context);
        title.setText("热剧");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(32);
        title.setTextColor(Color.rgb(225, 183, 75));
        view.addView(title);

        TextView message = new TextView(context);
        message.setText("正在打开，请稍候…");
        message.setGravity(Gravity.CENTER);
        message.setTextSize(16);
        message.setTextColor(Color.WHITE);
        message.setPadding(24, 32, 24, 32);
        view.addView(message);

        Button retry = new Button(context);
        retry.setText("重新打开");
        retry.setVisibility(View.GONE);
        view.addView(retry);
        retry.setOnClickListener(v -> {
            // The button stays disabled after one tap, so each timeout sends at most one retry
            // broadcast.
            retry.setEnabled(false);
            message.setText("正在恢复启动…");
            context.sendBroadcast(new Intent(context, StartupRetryReceiver.class));
        });

        // If the page has not reported ready after 20 seconds, offer a manual retry.
        handler.postDelayed(() -> {
            if (!ready) {
                message.setText("加载时间较长，请点击重新打开");
                retry.setVisibility(View.VISIBLE);
            }
        }, 20000L);
        return view;
    }

    /**
     * Before ready, the close request is ignored and the view stays until pageReady removes it.
     */
    @Override public void onCloseSplash(ViewGroup container) { if (ready) remove(); }
    public static void pageReady() { StartupSplash instance = current; if (instance != null) { instance.ready = true; instance.handler.postDelayed(instance::remove, 100L); } }
    /**
     * Clearing all handler callbacks cancels a pending timeout; current is cleared only if no
     * newer splash replaced it.
     */
    private void remove() { handler.removeCallbacksAndMessages(null); if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view); if (current == this) current = null; }
}
