/* Stand-in for the UTS runtime's Android access: the open mini program's activity. */
package io.dcloud.uts;

import android.app.Activity;

import io.dcloud.feature.sdk.DCUniMPActivity;

public final class UTSAndroid {
    public static Activity getUniActivity() { return DCUniMPActivity.current(); }
}
