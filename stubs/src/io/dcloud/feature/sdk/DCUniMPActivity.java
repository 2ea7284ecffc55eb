/*
 * Stand-in for the uni-app runtime's mini-program activity. It shows the released app's name from
 * its manifest.json and, over it, the configured splash view; it hosts the native modules, whose
 * context it is, and hands them its activity and permission results.
 */
package io.dcloud.feature.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the most recently created instance in a static field until that instance is destroyed, so
 * the handle from openUniMP and getUniActivity reach only that one activity. Modules made through
 * createModule are kept for the activity's lifetime, and each receives every activity and
 * permission result in creation order. Any failure reading manifest.json or extraData replaces the
 * page text with the exception's text.
 */
public class DCUniMPActivity extends Activity implements UniSDKInstance {
    private static DCUniMPActivity current;
    private final List<UniModule> modules = new ArrayList<>();

    public static Activity current() { return current; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        String appId = getIntent().getStringExtra("appId");
        FrameLayout root = new FrameLayout(this);
        TextView page = new TextView(this);
        page.setGravity(Gravity.CENTER);
        page.setTextSize(20);
        root.addView(page);
        setContentView(root);
        try {
            File www = DCUniMPSDK.getInstance().runPath(appId);
            JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(www, "manifest.json").toPath()), "UTF-8"));
            boolean dark = "dark".equals(new JSONObject(getIntent().getStringExtra("extraData")).optString("darkmode"));
            page.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
            page.setTextColor(dark ? Color.WHITE : Color.BLACK);
            page.setText(manifest.optString("name"));
            String splashClass = getIntent().getStringExtra("splashClass");
            if (splashClass != null) {
                IDCUniMPAppSplashView splash = (IDCUniMPAppSplashView) Class.forName(splashClass).getDeclaredConstructor().newInstance();
                View view = splash.getSplashView(this, appId, manifest.optString("name"), manifest.optJSONObject("version").optString("name"));
                root.addView(view, new FrameLayout.LayoutParams(-1, -1));
                // The page has loaded once the first layout pass has run.
                root.post(() -> splash.onCloseSplash(root));
            }
        } catch (Exception error) {
            page.setText(String.valueOf(error));
        }
    }

    @Override public Context getContext() { return this; }

    /** Creates a module hosted by this activity, as the runtime does for a script's require. */
    public <T extends UniModule> T createModule(Class<T> type) {
        try {
            T module = type.getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = this;
            modules.add(module);
            return module;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UniModule module : modules) module.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (UniModule module : modules) module.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }
}
