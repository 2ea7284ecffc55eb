/* Stand-in for the drama content SDK, which no registry serves: the outcome of an unlock ad. */
package com.bytedance.sdk.djx;

import java.util.Map;

public final class DJXRewardAdResult {
    final boolean verified;

    public DJXRewardAdResult(boolean verified, Map<String, Object> extra) { this.verified = verified; }
}
