/* Stand-in for the uni-app runtime's splash view contract of an opening mini program. */
package io.dcloud.feature.sdk.Interface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface IDCUniMPAppSplashView {
    View getSplashView(Context context, String appId, String appName, String appVersion);

    void onCloseSplash(ViewGroup container);
}
