/*
 * Handles the load result of a drama-unlock reward video. A load error settles the unlock as
 * failed. A loaded ad gets a DramaRewardInteractionListener that shares the same terminal flag,
 * and it is shown only after the user accepts the safety confirmation. Declining that confirmation
 * settles the unlock as cancelled.
 */
package com.alnoria.pangle

import android.app.Activity
import android.util.Log

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.alnoria.pangle.AlnoRiaPangleBridge.adMessage
import com.alnoria.pangle.AlnoRiaPangleBridge.adState
import com.alnoria.pangle.AlnoRiaPangleBridge.showAdSafetyConfirmation

import java.util.concurrent.atomic.AtomicBoolean

internal class DramaRewardVideoAdListener(
    private val terminal: AtomicBoolean,
    private val callback: IDJXDramaUnlockListener.CustomAdCallback,
    private val codeId: String,
    private val shown: AtomicBoolean,
    private val activity: Activity,
) : TTAdNative.RewardVideoAdListener {
  override fun onError(
      code: Int,
      detail: String,
  ) {
    // The callback hears onError only if terminal was still false, but the state and message below
    // are set whether or not this call won the flag.
    if (terminal.compareAndSet(false, true)) callback.onError()
    adState = "REQUEST_FAILED"
    adMessage = "短剧解锁广告暂时无法展示"
    Log.e(TAG, "drama reward load failed code=$code detail=$detail codeId=$codeId")
  }

  override fun onRewardVideoCached() = Unit

  override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
    // The shown flag lets only the first loaded ad be wired and offered to the user, and any later
    // load returns here.
    if (!shown.compareAndSet(false, true)) return
    ad.setRewardAdInteractionListener(DramaRewardInteractionListener(callback, codeId, terminal))
    showAdSafetyConfirmation(
        activity,
        { ad.showRewardVideoAd(activity) },
        {
          if (terminal.compareAndSet(false, true)) {
            adState = "CANCELLED"
            adMessage = "已取消观看短剧解锁广告"
            callback.onError()
          }
        },
    )
  }

  @Suppress("DEPRECATION")
  override fun onRewardVideoCached(ad: TTRewardVideoAd) = Unit
}
