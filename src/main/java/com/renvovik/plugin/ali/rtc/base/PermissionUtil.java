package com.renvovik.plugin.ali.rtc.base;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtil {
    /**
     * Answers true when every permission is held. Otherwise asks for the missing ones under
     * requestCode, whose answer reaches onRequestPermissionsResult, and answers false.
     */
    public static boolean request(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) return true;
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }
}
