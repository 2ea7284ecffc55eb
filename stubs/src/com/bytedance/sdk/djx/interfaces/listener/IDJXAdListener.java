/* Stand-in for the drama content SDK, which no registry serves: ad events of the drama pages. */
package com.bytedance.sdk.djx.interfaces.listener;

import java.util.Map;

public abstract class IDJXAdListener {
    public void onDJXAdRequest(Map<String, Object> extras) {}

    public void onDJXAdRequestSuccess(Map<String, Object> extras) {}

    public void onDJXAdRequestFail(int code, String message, Map<String, Object> extras) {}

    public void onDJXAdFillFail(Map<String, Object> extras) {}

    public void onDJXAdShow(Map<String, Object> extras) {}

    public void onDJXAdPlayStart(Map<String, Object> extras) {}

    public void onDJXAdPlayComplete(Map<String, Object> extras) {}

    public void onRewardVerify(Map<String, Object> extras) {}

    public void onSkippedVideo(Map<String, Object> extras) {}
}
