/*
 * Turns playback events of a drama-unlock reward video into one outcome on the SDK's
 * CustomAdCallback. The terminal flag comes from the load listener that creates this object, so
 * both objects share it. Close and video error report onError only if they are the first to set
 * the flag. Reward results pass the flag on to finishDramaReward.
 */
package com.alnoria.pangle

import android.os.Bundle
import android.util.Log

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.alnoria.pangle.AlnoRiaPangleBridge.adMessage
import com.alnoria.pangle.AlnoRiaPangleBridge.adState
import com.alnoria.pangle.AlnoRiaPangleBridge.finishDramaReward

import java.util.concurrent.atomic.AtomicBoolean

internal class DramaRewardInteractionListener(
    private val callback: IDJXDramaUnlockListener.CustomAdCallback,
    private val codeId: String,
    private val terminal: AtomicBoolean,
) : TTRewardVideoAd.RewardAdInteractionListener {
  override fun onAdShow() {
    adState = "SHOWING"
    adMessage = "短剧解锁广告正在展示"
    callback.onShow(codeId)
    Log.i(TAG, "drama reward shown codeId=$codeId")
  }

  override fun onAdVideoBarClick() {
    Log.i(TAG, "drama reward clicked codeId=$codeId")
  }

  override fun onAdClose() {
    // onError is reported on close only when no earlier event has set terminal, so a close after
    // the outcome is settled does nothing.
    if (terminal.compareAndSet(false, true)) callback.onError()
  }

  override fun onVideoComplete() {
    Log.i(TAG, "drama reward video complete codeId=$codeId")
  }

  override fun onVideoError() {
    if (terminal.compareAndSet(false, true)) callback.onError()
  }

  override fun onRewardVerify(
      rewardVerify: Boolean,
      rewardAmount: Int,
      rewardName: String,
      errorCode: Int,
      errorMsg: String,
  ) {
    // A false verify is only logged and terminal stays untouched, so onRewardArrived or onAdClose
    // can still settle the unlock.
    if (rewardVerify) {
      finishDramaReward(callback, codeId, true, terminal, errorCode, errorMsg)
    } else {
      Log.w(TAG, "drama legacy reward verify pending code=$errorCode message=$errorMsg")
    }
  }

  override fun onRewardArrived(
      isRewardValid: Boolean,
      rewardType: Int,
      extraInfo: Bundle,
  ) {
    // Missing keys default to code 0 and an empty message; orEmpty also covers a null stored under
    // the message key.
    val errorCode = extraInfo.getInt("reward_extra_key_error_code", 0)
    val errorMessage = extraInfo.getString("reward_extra_key_error_msg", "").orEmpty()
    finishDramaReward(
        callback,
        codeId,
        isRewardValid,
        terminal,
        errorCode,
        errorMessage,
    )
  }

  override fun onSkippedVideo() {
    Log.w(TAG, "drama reward skipped codeId=$codeId")
  }
}
