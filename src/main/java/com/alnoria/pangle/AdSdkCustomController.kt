/*
 * Tells the ad SDK which device data it may use: Android ID is allowed, while phone state,
 * location, external writes, Wi-Fi state and audio recording are refused, and no IMEI, MAC or OAID
 * is supplied.
 */
package com.alnoria.pangle

import com.bytedance.sdk.openadsdk.TTCustomController

class AdSdkCustomController : TTCustomController() {
    override fun isCanUseAndroidId(): Boolean = true

    override fun getAndroidId(): String = ""
    override fun isCanUsePhoneState(): Boolean = false
    override fun getDevImei(): String = ""
    override fun isCanUseLocation(): Boolean = false
    override fun isCanUseWriteExternal(): Boolean = false
    override fun isCanUseWifiState(): Boolean = false
    override fun getMacAddress(): String = ""
    override fun getDevOaid(): String = ""
    override fun isCanUsePermissionRecordAudio(): Boolean = false
}
