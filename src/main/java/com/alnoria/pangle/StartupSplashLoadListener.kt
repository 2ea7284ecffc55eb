/*
 * Receives load and render events for one startup splash request. A successful load is only
 * logged. On the first successful render, the ad gets a StartupSplashInteractionListener with the
 * same request id, code id, terminal flag and container, and the container is added to root before
 * the ad is shown in it. Load and render failures pass everything, including the attempt number
 * and Activity, to finishFailure.
 */
package com.alnoria.pangle

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout

import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Load and render failures share AlnoRiaPangleBridge.finishFailure, told apart by the stage name "load"
 * or "render".
 */
internal class StartupSplashLoadListener(
    private val codeId: String,
    private val terminal: AtomicBoolean,
    private val attempt: Int,
    private val requestId: String,
    private val container: FrameLayout,
    private val activity: Activity,
    private val shown: AtomicBoolean,
    private val root: ViewGroup,
) : TTAdNative.CSJSplashAdListener {
  override fun onSplashLoadSuccess(ad: CSJSplashAd) {
    Log.i(TAG, "startup splash loaded codeId=$codeId")
  }

  override fun onSplashLoadFail(error: CSJAdError) {
    AlnoRiaPangleBridge.finishFailure(
        terminal,
        attempt,
        requestId,
        codeId,
        container,
        activity,
        error,
        "load",
    )
  }

  override fun onSplashRenderSuccess(ad: CSJSplashAd) {
    // Only the first rendered ad is attached and shown.
    if (!shown.compareAndSet(false, true)) return
    ad.setSplashAdListener(
        StartupSplashInteractionListener(requestId, codeId, terminal, container)
    )
    // The container is added to root only here, after a successful render, so failed loads and
    // renders never add it.
    root.addView(container)
    ad.showSplashView(container)
  }

  override fun onSplashRenderFail(ad: CSJSplashAd, error: CSJAdError) {
    AlnoRiaPangleBridge.finishFailure(
        terminal,
        attempt,
        requestId,
        codeId,
        container,
        activity,
        error,
        "render",
    )
  }
}
