/* Stand-in for the ad SDK, which no registry serves and which is not rebuilt here: one ad request. */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public final class AdSlot {
    String rewardName;
    int rewardAmount;

    public static final class Builder {
        private final AdSlot slot = new AdSlot();

        /**
         * Only the reward name and amount are kept, whereas the SDK's slot also carries the code
         * id and the other settings to its request.
         */
        public Builder setCodeId(String codeId) { return this; }

        public Builder setUserID(String userId) { return this; }

        public Builder setMediaExtra(String mediaExtra) { return this; }

        public Builder setRewardName(String rewardName) { slot.rewardName = rewardName; return this; }

        public Builder setRewardAmount(int rewardAmount) { slot.rewardAmount = rewardAmount; return this; }

        public Builder setOrientation(int orientation) { return this; }

        public Builder setImageAcceptedSize(int width, int height) { return this; }

        public Builder setExpressViewAcceptedSize(float width, float height) { return this; }

        public Builder setAdLoadType(TTAdLoadType loadType) { return this; }

        public Builder setMediationAdSlot(MediationAdSlot mediationAdSlot) { return this; }

        public AdSlot build() { return slot; }
    }
}
