/*
 * Copies the drama SDK's ad lifecycle callbacks into the shared adState and adMessage fields on
 * AlnoRiaPangleBridge. Each state code is paired with a Chinese message for the user, and every
 * event is logged with a summary of its extras. Request, success, failure, no-fill, show,
 * completion and reward callbacks each overwrite the pair, so the pair reflects whichever of them
 * ran last. Play start and skip are only logged.
 */
package com.alnoria.pangle

import android.util.Log

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener
import com.alnoria.pangle.AlnoRiaPangleBridge.adEventSummary
import com.alnoria.pangle.AlnoRiaPangleBridge.adMessage
import com.alnoria.pangle.AlnoRiaPangleBridge.adState

internal class AlnoRiaPangleAdListener : IDJXAdListener() {
  override fun onDJXAdRequest(extras: Map<String, Any>) {
    adState = "REQUESTING"
    adMessage = "正在请求激励广告"
    Log.i(TAG, "ad request ${adEventSummary(extras)}")
  }

  override fun onDJXAdRequestSuccess(extras: Map<String, Any>) {
    adState = "LOADED"
    adMessage = "激励广告加载成功"
    Log.i(TAG, "ad request success ${adEventSummary(extras)}")
  }

  /**
   * The region state needs both code 20001 and one of the two markers in detail; for example, code
   * 20001 with "reason: 217" falls through to REQUEST_FAILED.
   */
  override fun onDJXAdRequestFail(code: Int, detail: String, extras: Map<String, Any>) {
    // Code 20001 with reason 218 means the request came from outside the supported region.
    adState =
        if (code == 20001 &&
            (detail.contains("reason: 218") ||
                detail.contains("非大陆流量"))
        ) {
          "REGION_UNSUPPORTED"
        } else {
          "REQUEST_FAILED"
        }
    // The message is chosen from the state assigned just above, so the two branches must change
    // together with the state test.
    adMessage =
        if (adState == "REGION_UNSUPPORTED") {
          "当前网络暂时没有可用广告"
        } else {
          "激励广告暂时无法展示"
        }
    Log.e(TAG, "ad request failed code=$code detail=$detail ${adEventSummary(extras)}")
  }

  override fun onDJXAdFillFail(extras: Map<String, Any>) {
    adState = "NO_FILL"
    adMessage = "当前广告位暂时没有可展示广告"
    Log.e(TAG, "ad fill failed ${adEventSummary(extras)}")
  }

  override fun onDJXAdShow(extras: Map<String, Any>) {
    adState = "SHOWING"
    adMessage = "激励广告正在展示"
    Log.i(TAG, "ad shown ${adEventSummary(extras)}")
  }

  override fun onDJXAdPlayStart(extras: Map<String, Any>) {
    Log.i(TAG, "ad play started ${adEventSummary(extras)}")
  }

  override fun onDJXAdPlayComplete(extras: Map<String, Any>) {
    adState = "PLAY_COMPLETE"
    adMessage = "激励广告播放完成"
    Log.i(TAG, "ad play completed ${adEventSummary(extras)}")
  }

  override fun onRewardVerify(extras: Map<String, Any>) {
    adState = "REWARD_VERIFIED"
    adMessage = "激励广告奖励验证成功"
    Log.i(TAG, "ad reward verified ${adEventSummary(extras)}")
  }

  override fun onSkippedVideo(extras: Map<String, Any>) {
    Log.w(TAG, "ad skipped ${adEventSummary(extras)}")
  }
}
