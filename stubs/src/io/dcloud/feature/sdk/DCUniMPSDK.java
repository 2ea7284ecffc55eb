/*
 * Stand-in for the uni-app mini-program runtime's host SDK, which no registry serves. It starts a
 * plain page engine, really releases a wgt archive into the run path and opens released apps in
 * DCUniMPActivity; it renders no mini-program pages.
 */
package io.dcloud.feature.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taobao.weex.WXSDKEngine;

import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps the application context from initialize, which runPath, isExistsApp, releaseWgtToRunPath
 * and openUniMP all need, so initialize must run first. Release deletes the old run folder before
 * unzipping, and reports code -1 with the message on an I/O failure. openUniMP throws unless
 * manifest.json has been released, and its handle's closeUniMP returns false unless the current
 * activity shows that app id.
 */
public final class DCUniMPSDK {
    private static final DCUniMPSDK INSTANCE = new DCUniMPSDK();
    private Context context;

    public interface InitCallback { void onInitFinished(boolean success); }

    public interface ReleaseCallback { void onCallBack(int code, Object data); }

    public static DCUniMPSDK getInstance() { return INSTANCE; }

    /** Starts the page engine and reports the outcome. */
    public void initialize(Context context, InitCallback callback) {
        this.context = context.getApplicationContext();
        WXSDKEngine.initialize();
        callback.onInitFinished(true);
    }

    public String getAppBasePath(Context context) { return new File(context.getFilesDir(), "unimp").getAbsolutePath(); }

    File runPath(String appId) { return new File(getAppBasePath(context), appId + "/www"); }

    public boolean isExistsApp(String appId) { return new File(runPath(appId), "manifest.json").isFile(); }

    /** Unzips the wgt into the run path, replacing what was there; code 1 is success. */
    public void releaseWgtToRunPath(String appId, UniMPReleaseConfiguration configuration, ReleaseCallback callback) {
        File target = runPath(appId);
        try (ZipFile archive = new ZipFile(configuration.wgtPath)) {
            delete(target);
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) { file.mkdirs(); continue; }
                file.getParentFile().mkdirs();
                try (InputStream input = archive.getInputStream(entry); OutputStream output = new FileOutputStream(file)) {
                    input.transferTo(output);
                }
            }
            callback.onCallBack(1, target.getAbsolutePath());
        } catch (IOException error) {
            callback.onCallBack(-1, error.getMessage());
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** Opens a released app; closeUniMP on the answer closes its activity. */
    public IUniMP openUniMP(Context context, String appId, UniMPOpenConfiguration configuration) throws Exception {
        if (!isExistsApp(appId)) throw new IllegalStateException("app not released: " + appId);
        Intent intent = new Intent(context, DCUniMPActivity.class)
                .putExtra("appId", appId)
                .putExtra("extraData", configuration.extraData.toString());
        if (configuration.splashClass != null) intent.putExtra("splashClass", configuration.splashClass.getName());
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return () -> {
            Activity current = DCUniMPActivity.current();
            if (current == null || !appId.equals(current.getIntent().getStringExtra("appId"))) return false;
            current.finish();
            return true;
        };
    }
}
