/* Stand-in for the ad SDK, which no registry serves and which is not rebuilt here: the ad loader factory. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    public TTAdNative createAdNative(Context context) { return new TTAdNative(); }

    public String getSdkVersion() { return "stand-in"; }
}
