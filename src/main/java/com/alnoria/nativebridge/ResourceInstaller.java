/*
 * Makes sure the mini program's run directory holds the files packaged in the app's assets before
 * it is opened. install copies the bundled archive to the cache directory while computing its
 * SHA-256. It skips re-release only when three checks pass: that hash equals the one saved after
 * the last successful release, the SDK reports the app as present, and the extracted text files
 * match the archive. Otherwise it asks the SDK to release the archive, and it saves the hash only
 * on success. Both callbacks are posted to the UI thread.
 */
package com.alnoria.nativebridge;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ResourceInstaller {
    /**
     * Hashes the stream to its end and closes it, so callers can pass a freshly opened stream.
     */
    private static byte[] hash(InputStream input) throws Exception {
        try (InputStream source = input) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            for (int read = source.read(buffer); read != -1; read = source.read(buffer)) digest.update(buffer, 0, read);
            return digest.digest();
        }
    }

    /**
     * Compares only entries ending in .js, .json, .html or .css against the files under the app's
     * www run directory, first by size and then by SHA-256. Any missing, differently sized or
     * differing file gives false, and so does any error. An archive with no such entries also
     * gives false, because checked stays 0.
     */
    private static boolean resourcesMatch(Activity activity, File wgt) {
        File runRoot = new File(DCUniMPSDK.getInstance().getAppBasePath(activity), "__UNI__EB39613/www");
        int checked = 0;
        try (ZipFile archive = new ZipFile(wgt)) {
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String path = entry.getName();
                if (entry.isDirectory() || !(path.endsWith(".js") || path.endsWith(".json") || path.endsWith(".html") || path.endsWith(".css"))) continue;
                File extracted = new File(runRoot, path);
                if (!extracted.isFile() || extracted.length() != entry.getSize()) { Log.w("AlnoRiaResources", "Packaged page repair required"); return false; }
                if (!Arrays.equals(hash(archive.getInputStream(entry)), hash(new FileInputStream(extracted)))) {
                    Log.w("AlnoRiaResources", "Packaged page repair required");
                    return false;
                }
                checked += 1;
            }
        } catch (Exception error) {
            Log.w("AlnoRiaResources", "Resource verification failed", error);
            return false;
        }
        return checked > 0;
    }

    static void install(Activity activity, Runnable ready, Runnable failed) {
        // Runs off the main thread because copying and hashing reads the whole asset.
        new Thread(() -> {
            try {
                // The cache copy is rewritten on every launch; the release step reads from this
                // file.
                File wgt = new File(activity.getCacheDir(), "alnoria-resources.wgt");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = activity.getAssets().open("alnoria-resources.wgt");
                     OutputStream output = new FileOutputStream(wgt)) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
                StringBuilder builder = new StringBuilder();
                // Lower-case hex, two digits per byte: masking turns a byte of -1 into 255,
                // written as "ff", so the 32-byte digest becomes 64 characters.
                for (byte value : digest.digest()) builder.append(String.format("%02x", value & 0xff));
                String expected = builder.toString();
                SharedPreferences preferences = activity.getSharedPreferences("alnoria_native_resources", Activity.MODE_PRIVATE);
                // Evaluation short-circuits in order, so the costly per-file check runs only when
                // the saved hash matches and the app is present.
                boolean currentRuntime = expected.equals(preferences.getString("sha256", ""))
                        && DCUniMPSDK.getInstance().isExistsApp("__UNI__EB39613")
                        && resourcesMatch(activity, wgt);
                if (currentRuntime) { activity.runOnUiThread(ready); return; }
                // The release call itself is made on the UI thread.
                activity.runOnUiThread(() -> {
                    UniMPReleaseConfiguration configuration = new UniMPReleaseConfiguration();
                    configuration.wgtPath = wgt.getAbsolutePath();
                    DCUniMPSDK.getInstance().releaseWgtToRunPath("__UNI__EB39613", configuration, (code, data) -> {
                        // Only code 1 counts as success. Because the hash is saved only then, a
                        // failed release is tried again on the next launch.
                        if (code == 1) { preferences.edit().putString("sha256", expected).apply(); Log.i("AlnoRiaResources", "Packaged resources activated"); }
                        else Log.e("AlnoRiaResources", "Resource activation failed code=" + code);
                        activity.runOnUiThread(code == 1 ? ready : failed);
                    });
                });
            } catch (Exception error) {
                Log.e("AlnoRiaResources", "Resource activation failed", error);
                activity.runOnUiThread(failed);
            }
        }, "AlnoRia-resource-activation").start();
    }
}
