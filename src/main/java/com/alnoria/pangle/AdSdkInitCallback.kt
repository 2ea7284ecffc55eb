/*
 * Receives the ad SDK's init result for one initialization attempt. If that attempt is still the
 * current one, it starts the content SDK on success or reports AD_INIT_FAILED through the bridge
 * on failure.
 */
package com.alnoria.pangle

import android.content.Context
import android.util.Log
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.alnoria.pangle.AlnoRiaPangleBridge.initGeneration
import com.alnoria.pangle.AlnoRiaPangleBridge.startContentSdk

class AdSdkInitCallback(
    private val generation: Long,
    private val config: TTAdConfig,
    private val context: Context,
    private val contentConfig: DJXSdkConfig
) : TTAdSdk.Callback {
    override fun success() {
        // Results from an attempt whose generation no longer matches initGeneration are dropped,
        // so a stale callback cannot start the content SDK or fail a newer attempt.
        if (generation != initGeneration) return
        Log.i(
            TAG,
            "ad sdk host init success configUseMediation=${config.isUseMediation} mediationMap=${TTAdSdk.isOpenMediationMap()}"
        )
        startContentSdk(context, generation, contentConfig)
    }

    override fun fail(code: Int, detail: String) {
        if (generation != initGeneration) return
        AlnoRiaPangleBridge.fail("AD_INIT_FAILED", "穿山甲广告SDK初始化失败：$code $detail")
    }
}
