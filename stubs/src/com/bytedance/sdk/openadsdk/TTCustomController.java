/* Stand-in for the ad SDK, which no registry serves and which is not rebuilt here: what the ad SDK may read off the device. */
package com.bytedance.sdk.openadsdk;

public abstract class TTCustomController {
    public boolean isCanUseLocation() { return true; }

    public boolean isCanUsePhoneState() { return true; }

    public boolean isCanUseWifiState() { return true; }

    public boolean isCanUseWriteExternal() { return true; }

    public boolean isCanUsePermissionRecordAudio() { return true; }

    public boolean isCanUseAndroidId() { return true; }

    public String getAndroidId() { return null; }

    public String getDevImei() { return null; }

    public String getMacAddress() { return null; }

    public String getDevOaid() { return null; }
}
