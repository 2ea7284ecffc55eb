package com.alnoria.brand;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The brand launch screen, shown over the mini program's activity in the look of StartupSplash.
 * Calls may come from any thread; the view work is posted to the UI thread.
 */
public final class AlnoRiaBrandLaunch {
    private static volatile String state = "IDLE";
    private static Activity host;
    private static TextView view;

    public static boolean start(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        state = "STARTED";
        host = activity;
        activity.runOnUiThread(() -> {
            remove();
            view = new TextView(activity);
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(Color.rgb(17, 18, 20));
            view.setTextColor(Color.rgb(225, 183, 75));
            view.setTextSize(32);
            view.setText("热剧");
            activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
        return true;
    }

    public static void finish() {
        state = "FINISHED";
        Activity activity = host;
        host = null;
        if (activity != null) activity.runOnUiThread(AlnoRiaBrandLaunch::remove);
    }

    /** IDLE until the first start, then STARTED or FINISHED, whichever happened last. */
    public static String state() { return state; }

    private static void remove() {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view = null;
    }
}
