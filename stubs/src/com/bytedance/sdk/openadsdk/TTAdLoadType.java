/* Stand-in for the ad SDK, which no registry serves and which is not rebuilt here: how an ad is loaded. */
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType { LOAD }
