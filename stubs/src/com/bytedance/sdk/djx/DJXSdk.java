/*
 * Stand-in for the drama content SDK, which no registry serves: a small working replacement. start
 * reads the config asset the app names, the catalogue is catalogue.json beside this class, and
 * widgets are framework Fragments.
 */
package com.bytedance.sdk.djx;

import android.content.Context;

import com.bytedance.sdk.djx.model.DJXError;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class DJXSdk {
    private static Context context;
    private static String configAsset;
    private static volatile boolean startSuccess;
    private static final IDJXService SERVICE = new IDJXService();
    private static final DJXWidgetFactory FACTORY = new DJXWidgetFactory();

    public interface StartListener {
        void onStartComplete(boolean success, String message, DJXError error);
    }

    public static void init(Context appContext, String asset, DJXSdkConfig config) {
        context = appContext;
        configAsset = asset;
    }

    /** Succeeds when the config asset can be read as JSON. */
    public static void start(StartListener listener) {
        try (InputStream input = context.getAssets().open(configAsset)) {
            new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            startSuccess = true;
            listener.onStartComplete(true, "", null);
        } catch (Exception error) {
            startSuccess = false;
            listener.onStartComplete(false, "配置文件不可用：" + configAsset, new DJXError(-1, String.valueOf(error.getMessage())));
        }
    }

    public static boolean isStartSuccess() { return startSuccess; }

    public static IDJXService service() { return SERVICE; }

    public static DJXWidgetFactory factory() { return FACTORY; }

    public static String getVersion() { return "stand-in"; }
}
