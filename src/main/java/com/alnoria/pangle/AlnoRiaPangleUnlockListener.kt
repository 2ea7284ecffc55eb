/*
 * Drives the drama SDK's unlock flow. On start it confirms an ad-based unlock for the requested
 * drama straight away, without asking the user. When the SDK asks for a custom ad, it passes the
 * held Activity and the SDK callback to AlnoRiaPangleBridge.loadDramaReward.
 */
package com.alnoria.pangle

import android.app.Activity
import android.util.Log

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod
import com.bytedance.sdk.djx.model.DJXUnlockModeType
import com.alnoria.pangle.AlnoRiaPangleBridge.adEventSummary

internal class AlnoRiaPangleUnlockListener(private val activity: Activity) :
    IDJXDramaUnlockListener {
  override fun unlockFlowStart(
      drama: DJXDrama,
      callback: IDJXDramaUnlockListener.UnlockCallback,
      extraInfo: Map<String, Any>?,
  ) {
    Log.i(
        TAG,
        "unlockFlowStart drama=${drama.id} lockSet=10 extras=${adEventSummary(extraInfo)}",
    )
    // The 10 here is the same value the log above reports as lockSet, and the other arguments are
    // fixed for every drama.
    callback.onConfirm(
        DJXDramaUnlockInfo(
            drama.id,
            10,
            DJXDramaUnlockMethod.METHOD_AD,
            false,
            "",
            false,
            DJXUnlockModeType.UNLOCKTYPE_DEFAULT,
        )
    )
  }

  override fun unlockFlowEnd(
      drama: DJXDrama,
      status: IDJXDramaUnlockListener.UnlockErrorStatus?,
      extraInfo: Map<String, Any>?,
  ) {
    Log.i(TAG, "unlockFlowEnd drama=${drama.id} status=$status")
  }

  override fun showCustomAd(drama: DJXDrama, callback: IDJXDramaUnlockListener.CustomAdCallback) {
    AlnoRiaPangleBridge.loadDramaReward(activity, callback, "YOUR_DRAMA_REWARD_CODE_ID")
  }
}
