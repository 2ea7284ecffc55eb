/*
 * Exposes native startup, ad and brand-launch calls to the mini program's script side as a
 * UniModule. Most methods find the hosting Activity by unwrapping the module's context and pass
 * their JSON string arguments to the ad bridge or brand-launch classes. They return false or an
 * empty string when no Activity is found. initialize is the entry point for ads: it checks the CPU
 * and adds a multi-process flag to the options. It then broadcasts to AdHostReceiver, whose reply
 * decides whether the bridge is initialized or told of the failure.
 */
package com.alnoria.nativebridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.alnoria.brand.AlnoRiaBrandLaunch;
import com.alnoria.pangle.AlnoRiaPangleBridge;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlnoRiaNativeModule extends UniModule {
    /**
     * Runs on the UI thread and tells StartupSplash that the first page has rendered.
     */
    @UniJSMethod(uiThread = true)
    public void pageReady() { StartupSplash.pageReady(); Log.i("AlnoRiaStartup", "First page rendered"); }

    /**
     * Walks ContextWrapper base contexts up to 10 levels to reach an Activity. It stops early if a
     * wrapper returns itself as its base, and returns null if no Activity turns up.
     */
    private Activity activity() {
        Context context = mUniSDKInstance.getContext();
        for (int index = 0; index < 10 && context instanceof ContextWrapper; index += 1) {
            if (context instanceof Activity) return (Activity) context;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    @UniJSMethod(uiThread = false)
    public boolean initialize(String optionsJson) {
        final Activity activity = activity();
        if (activity == null) return false;
        // Only the first listed ABI is checked. A device whose preferred ABI starts with x86 is
        // reported as unsupported and never reaches SDK initialization.
        if (Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86")) {
            AlnoRiaPangleBridge.hostInitFailed("此设备CPU架构不支持广告组件，请使用ARM安卓手机");
            return false;
        }
        final String options;
        // Malformed JSON returns false without any failure report to the bridge; valid options
        // gain a multiProcess key set to true.
        try { options = new JSONObject(optionsJson).put("multiProcess", true).toString(); } catch (JSONException ignored) { return false; }
        // The reply runs on the main looper and is ignored once the calling Activity is finishing
        // or destroyed. A nonzero code passes the receiver's message on, with a default text when
        // no Bundle arrives.
        ResultReceiver reply = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override protected void onReceiveResult(int code, Bundle data) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (code == 0) AlnoRiaPangleBridge.initialize(activity, options);
                else AlnoRiaPangleBridge.hostInitFailed(data != null ? data.getString("message", "广告初始化失败") : "广告初始化失败");
            }
        };
        Intent intent = new Intent(activity, AdHostReceiver.class);
        intent.putExtra("reply", reply);
        // SDK initialization is done by AdHostReceiver, which reports back through the reply receiver.
        activity.sendBroadcast(intent);
        // True only means the request was broadcast; the SDK outcome arrives later through the
        // reply.
        return true;
    }
    /**
     * Status, readiness and data calls need no Activity and pass straight to the bridge.
     */
    @UniJSMethod(uiThread = false) public String getStatus() { return AlnoRiaPangleBridge.getStatus(); }
    @UniJSMethod(uiThread = false) public boolean isReady() { return AlnoRiaPangleBridge.isReady(); }
    @UniJSMethod(uiThread = false) public boolean openHome(String sessionJson) {
        Activity activity = activity();
        return activity != null && AlnoRiaPangleBridge.openHome(activity, sessionJson);
    }
    @UniJSMethod(uiThread = false) public boolean openDetail(String requestJson) {
        Activity activity = activity();
        return activity != null && AlnoRiaPangleBridge.openDetail(activity, requestJson);
    }
    @UniJSMethod(uiThread = false) public String requestDramas(String sessionJson) {
        return AlnoRiaPangleBridge.requestDramas(sessionJson);
    }
    @UniJSMethod(uiThread = false) public String requestFavorites(String sessionJson) {
        return AlnoRiaPangleBridge.requestFavorites(sessionJson);
    }
    @UniJSMethod(uiThread = false) public String setFavorite(String requestJson) {
        return AlnoRiaPangleBridge.setFavorite(requestJson);
    }
    /**
     * Returns an empty string without calling the bridge when no Activity is found; the same holds
     * for showStartupAd.
     */
    @UniJSMethod(uiThread = false) public String showTaskReward(String requestJson) {
        Activity activity = activity();
        return activity == null ? "" : AlnoRiaPangleBridge.showTaskReward(activity, requestJson);
    }
    @UniJSMethod(uiThread = false) public String showStartupAd(String requestJson) {
        Activity activity = activity();
        return activity == null ? "" : AlnoRiaPangleBridge.showStartupAd(activity, requestJson);
    }
    @UniJSMethod(uiThread = false) public String consumeResult(String resultId) {
        return AlnoRiaPangleBridge.consumeResult(resultId);
    }
    @UniJSMethod(uiThread = false) public boolean startBrandLaunch() {
        Activity activity = activity();
        return activity != null && AlnoRiaBrandLaunch.start(activity);
    }
    @UniJSMethod(uiThread = false) public void finishBrandLaunch() { AlnoRiaBrandLaunch.finish(); }
    @UniJSMethod(uiThread = false) public String getBrandLaunchState() { return AlnoRiaBrandLaunch.state(); }
}
