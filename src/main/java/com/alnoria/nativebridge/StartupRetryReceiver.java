/*
 * Restarts startup from scratch. It closes the open mini program and clears the saved resource
 * hash, so ResourceInstaller releases the files again. After 500 ms it relaunches the host screen
 * in a new task, which starting an activity from a receiver context requires.
 */
package com.alnoria.nativebridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class StartupRetryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try { if (AlnoRiaHostActivity.active != null) AlnoRiaHostActivity.active.closeUniMP(); }
        catch (Exception error) { Log.w("AlnoRiaStartup", "Close for retry failed", error); }
        context.getSharedPreferences("alnoria_native_resources", Context.MODE_PRIVATE).edit().remove("sha256").apply();
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> context.startActivity(new Intent(context, AlnoRiaHostActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)), 500);
    }
}
