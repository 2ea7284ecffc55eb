/*
 * Loads and shows a rewarded task ad for one request and writes each outcome as a JSON string into
 * requestResults under requestId. The terminal flag is shared by all final-outcome paths here:
 * load error, close, playback error and declined confirmation. Whichever of these sets it first is
 * recorded, and later ones are skipped; terminal is also passed to finishTaskReward for reward
 * results. SHOWING is written without that check, as an interim status. The shown flag lets only
 * the first loaded ad be used, and that ad plays only after the user accepts
 * showAdSafetyConfirmation.
 */
package com.alnoria.pangle

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.alnoria.pangle.AlnoRiaPangleBridge.finishTaskReward
import com.alnoria.pangle.AlnoRiaPangleBridge.requestResults
import com.alnoria.pangle.AlnoRiaPangleBridge.result
import com.alnoria.pangle.AlnoRiaPangleBridge.showAdSafetyConfirmation
import java.util.concurrent.atomic.AtomicBoolean

class TaskRewardLoadListener(
    private val terminal: AtomicBoolean,
    private val requestId: String,
    private val codeId: String,
    private val shown: AtomicBoolean,
    private val activity: Activity,
    private val eventKey: String
) : TTAdNative.RewardVideoAdListener {
    override fun onError(code: Int, detail: String) {
        // Records an error only if no outcome has been recorded yet; the log line below runs
        // either way.
        if (terminal.compareAndSet(false, true)) {
            requestResults[requestId] = result(
                "ERROR",
                if (code == 20001) {
                    if (detail.contains("reason: 218") || detail.contains("非大陆流量")) {
                        "当前网络暂时没有可用广告，请稍后再试"
                    } else "当前广告资源繁忙，请稍后再试"
                } else "任务广告暂时无法展示，请稍后再试"
            ).put("codeId", DEFAULT_TASK_REWARD_CODE_ID).put("effectiveCodeId", codeId)
                .put("errorCode", code).put("detail", detail).toString()
        }
        Log.e(TAG, "task reward load failed code=$code detail=$detail codeId=$codeId")
    }

    override fun onRewardVideoCached() = Unit

    override fun onRewardVideoCached(ad: TTRewardVideoAd) = Unit

    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
        // A second load callback for the same request is ignored, so an ad is never set up or
        // shown twice.
        if (!shown.compareAndSet(false, true)) return
        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                // Written without checking terminal, as a non-final status that a later outcome
                // replaces.
                requestResults[requestId] = result("SHOWING", "任务广告正在展示")
                    .put("codeId", DEFAULT_TASK_REWARD_CODE_ID)
                    .put("effectiveCodeId", codeId)
                    .put("eventKey", eventKey)
                    .toString()
                Log.i(TAG, "task reward shown codeId=$codeId eventKey=$eventKey")
            }

            override fun onAdVideoBarClick() {
                Log.i(TAG, "task reward clicked codeId=$codeId")
            }

            override fun onAdClose() {
                // Closing counts as cancelled only if no earlier outcome set terminal; otherwise
                // this does nothing.
                if (terminal.compareAndSet(false, true)) {
                    requestResults[requestId] = result("CANCELLED", "请完整观看广告后完成任务")
                        .put("codeId", codeId)
                        .put("eventKey", eventKey)
                        .toString()
                }
            }

            override fun onVideoComplete() {
                Log.i(TAG, "task reward video complete codeId=$codeId")
            }

            override fun onVideoError() {
                if (terminal.compareAndSet(false, true)) {
                    requestResults[requestId] = result("ERROR", "任务广告播放失败")
                        .put("codeId", codeId)
                        .put("eventKey", eventKey)
                        .toString()
                }
            }

            override fun onRewardVerify(
                rewardVerify: Boolean,
                rewardAmount: Int,
                rewardName: String,
                errorCode: Int,
                errorMsg: String
            ) {
                // Only a verified reward is passed on. A false result is just logged, leaving
                // onRewardArrived or onAdClose to settle the request.
                if (rewardVerify) {
                    finishTaskReward(
                        requestId,
                        codeId,
                        eventKey,
                        true,
                        errorCode,
                        errorMsg,
                        terminal
                    )
                } else Log.w(
                    TAG,
                    "legacy reward verify pending code=$errorCode message=$errorMsg"
                )
            }

            override fun onRewardArrived(
                isRewardValid: Boolean,
                rewardType: Int,
                extraInfo: Bundle
            ) {
                // Passes validity straight through, using error code 0 and an empty message when
                // the bundle lacks those keys.
                finishTaskReward(
                    requestId,
                    codeId,
                    eventKey,
                    isRewardValid,
                    extraInfo.getInt("reward_extra_key_error_code", 0),
                    extraInfo.getString("reward_extra_key_error_msg", "").orEmpty(),
                    terminal
                )
            }

            override fun onSkippedVideo() {
                Log.w(TAG, "task reward skipped codeId=$codeId")
            }
        })
        // The first lambda shows the ad once the user confirms. The trailing lambda runs on
        // decline and records CANCELLED unless an outcome already exists.
        showAdSafetyConfirmation(activity, { ad.showRewardVideoAd(activity) }) {
            if (terminal.compareAndSet(false, true)) {
                requestResults[requestId] = result("CANCELLED", "已取消观看广告")
                    .put("codeId", codeId)
                    .put("eventKey", eventKey)
                    .toString()
            }
        }
    }
}
