/* Stand-in for the ad SDK, which no registry serves and which is not rebuilt here: the SDK settings. */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

public final class TTAdConfig {
    private boolean useMediation;

    public boolean isUseMediation() { return useMediation; }

    public static final class Builder {
        private final TTAdConfig config = new TTAdConfig();

        /**
         * Only the mediation flag is kept, whereas the SDK's config also holds the app id, app
         * name and the other settings.
         */
        public Builder appId(String appId) { return this; }

        public Builder appName(String appName) { return this; }

        public Builder useMediation(boolean useMediation) { config.useMediation = useMediation; return this; }

        public Builder setMediationConfig(MediationConfig mediationConfig) { return this; }

        public Builder supportMultiProcess(boolean supportMultiProcess) { return this; }

        public Builder debug(boolean debug) { return this; }

        public Builder customController(TTCustomController controller) { return this; }

        public TTAdConfig build() { return config; }
    }
}
