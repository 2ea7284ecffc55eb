/* Stand-in for the uni-app runtime's options of openUniMP. */
package io.dcloud.feature.unimp.config;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;

import org.json.JSONObject;

public class UniMPOpenConfiguration {
    public JSONObject extraData = new JSONObject();
    public Class<? extends IDCUniMPAppSplashView> splashClass;
}
