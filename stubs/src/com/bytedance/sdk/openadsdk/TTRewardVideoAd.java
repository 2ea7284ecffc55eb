/*
 * Stand-in for the ad SDK, which no registry serves and which is not rebuilt here: a shown reward ad reports show,
 * video complete, reward verified and close, in that order, on the main thread.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

public final class TTRewardVideoAd {
    private final AdSlot slot;
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMessage);

        default void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {}

        void onSkippedVideo();
    }

    TTRewardVideoAd(AdSlot slot) { this.slot = slot; }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) { this.listener = listener; }

    /** The stand-in's ads are not played again. */
    public void setRewardPlayAgainInteractionListener(RewardAdInteractionListener listener) {}

    public void showRewardVideoAd(Activity activity) {
        activity.runOnUiThread(() -> {
            listener.onAdShow();
            listener.onVideoComplete();
            listener.onRewardVerify(true, slot.rewardAmount, slot.rewardName, 0, "");
            listener.onAdClose();
        });
    }
}
