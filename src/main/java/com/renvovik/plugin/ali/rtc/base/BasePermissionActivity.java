package com.renvovik.plugin.ali.rtc.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Permission hooks of the call page, and the overlay permission that the small window needs.
 */
public abstract class BasePermissionActivity extends Activity {
    protected static final int SYSTEM_ALERT_WINDOW_CODE = 5;

    protected abstract void onCameraPermissionOpened();

    protected abstract void onRecordAudioPermissionOpened();

    protected abstract void onExternalStoragePermissionOpened();

    protected abstract void onLocationPermissionOpened();

    protected abstract void onAlertWindowPermissionOpened();

    protected boolean canDrawOverlays() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Asks for the overlay permission in the system settings when it is missing.
     * onAlertWindowPermissionOpened follows once it is granted.
     */
    protected void checkAlertWindowPermission() {
        if (canDrawOverlays()) {
            onAlertWindowPermissionOpened();
            return;
        }
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), SYSTEM_ALERT_WINDOW_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SYSTEM_ALERT_WINDOW_CODE && canDrawOverlays()) onAlertWindowPermissionOpened();
    }
}
