/* Stand-in for the ad SDK, which no registry serves and which is not rebuilt here: mediation settings of one ad request. */
package com.bytedance.sdk.openadsdk.mediation.ad;

public final class MediationAdSlot {
    public static final class Builder {
        public Builder setMuted(boolean muted) { return this; }

        public Builder setRewardName(String rewardName) { return this; }

        public Builder setRewardAmount(int rewardAmount) { return this; }

        public Builder setAllowShowCloseBtn(boolean allow) { return this; }

        public Builder setSplashPreLoad(boolean preload) { return this; }

        public Builder setExtraObject(String key, Object value) { return this; }

        public MediationAdSlot build() { return new MediationAdSlot(); }
    }
}
