/* Stand-in for the drama content SDK, which no registry serves: what the SDK may read off the device. */
package com.bytedance.sdk.djx;

public interface IDJXPrivacyController {
    boolean isTeenagerMode();

    String getImei();

    String getImsi();

    String getAndroidId();

    boolean isCanUseOperatorInfo();

    boolean isCanUseOAID();

    boolean isCanUseAndroidId();
}
