/* Stand-in for the ad SDK, which no registry serves and which is not rebuilt here: mediation settings of the SDK. */
package com.bytedance.sdk.openadsdk.mediation.init;

public final class MediationConfig {
    public static final class Builder {
        public Builder setOpenAdnTest(boolean openAdnTest) { return this; }

        public MediationConfig build() { return new MediationConfig(); }
    }
}
