/*
 * Stand-in for the drama content SDK, which no registry serves: the app's part of unlocking an
 * episode. unlockFlowStart asks for an unlock, an ad confirm leads to showCustomAd, and
 * unlockFlowEnd tells the outcome (a null status is success).
 */
package com.bytedance.sdk.djx.interfaces.listener;

import com.bytedance.sdk.djx.DJXRewardAdResult;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;

import java.util.Map;

public interface IDJXDramaUnlockListener {
    enum UnlockErrorStatus { AD_ERROR, REWARD_NOT_VERIFIED }

    interface UnlockCallback {
        void onConfirm(DJXDramaUnlockInfo info);
    }

    interface CustomAdCallback {
        void onShow(String codeId);

        void onShowSuccess(Map<String, Object> extras);

        void onError();

        void onRewardVerify(DJXRewardAdResult result);
    }

    void unlockFlowStart(DJXDrama drama, UnlockCallback callback, Map<String, Object> extras);

    void unlockFlowEnd(DJXDrama drama, UnlockErrorStatus status, Map<String, Object> extras);

    void showCustomAd(DJXDrama drama, CustomAdCallback callback);
}
