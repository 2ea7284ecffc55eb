/* Stand-in for the drama content SDK, which no registry serves: the SDK settings. */
package com.bytedance.sdk.djx;

public final class DJXSdkConfig {
    public static final class Builder {
        public Builder debug(boolean debug) { return this; }

        public Builder disableABTest(boolean disable) { return this; }

        public Builder imageCacheSize(int size) { return this; }

        public Builder privacyController(IDJXPrivacyController controller) { return this; }

        public DJXSdkConfig build() { return new DJXSdkConfig(); }
    }
}
