/*
 * Follows a displayed startup splash ad and writes its progress as JSON strings into
 * AlnoRiaPangleBridge.requestResults under the request id. It writes SHOWING when the ad appears
 * and SUCCESS with the close type when it closes. The terminal flag is shared with
 * StartupSplashLoadListener, so a close records success and clears startupAdInFlight only if
 * nothing else set the flag first.
 */
package com.alnoria.pangle

import android.util.Log
import android.widget.FrameLayout

import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.alnoria.pangle.AlnoRiaPangleBridge.startupAdInFlight

import java.util.concurrent.atomic.AtomicBoolean

internal class StartupSplashInteractionListener(
    private val requestId: String,
    private val codeId: String,
    private val terminal: AtomicBoolean,
    private val container: FrameLayout,
) : CSJSplashAd.SplashAdListener {
  override fun onSplashAdShow(ad: CSJSplashAd) {
    AlnoRiaPangleBridge.requestResults[requestId] =
        AlnoRiaPangleBridge.result("SHOWING", "开屏广告正在展示")
            .put("codeId", "YOUR_SPLASH_CODE_ID")
            .put("effectiveCodeId", codeId)
            .toString()
    Log.i(TAG, "startup splash shown codeId=$codeId")
  }

  override fun onSplashAdClick(ad: CSJSplashAd) {
    Log.i(TAG, "startup splash clicked codeId=$codeId")
  }

  override fun onSplashAdClose(ad: CSJSplashAd, closeType: Int) {
    // The container is removed on every close, even when terminal was already set.
    AlnoRiaPangleBridge.removeContainer(container)
    if (terminal.compareAndSet(false, true)) {
      startupAdInFlight.set(false)
      AlnoRiaPangleBridge.requestResults[requestId] =
          AlnoRiaPangleBridge.result("SUCCESS", "开屏广告已关闭")
              .put("codeId", "YOUR_SPLASH_CODE_ID")
              .put("effectiveCodeId", codeId)
              .put("closeType", closeType)
              .toString()
    }
  }
}
