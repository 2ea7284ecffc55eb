/*
 * Connects a host to two SDKs: TTAdSdk for ads and DJXSdk for short-drama content, through
 * @JvmStatic entry points on one singleton. initialize reads a JSON payload, starts the ad SDK and
 * then the content SDK, and reports progress in state and message, which getStatus exposes. A
 * generation counter and a timeout let stale start callbacks drop themselves. Drama lists,
 * favorites, task reward ads and the startup splash each return a UUID request id at once and
 * later write a JSON result into requestResults, which callers poll through consumeResult. Each ad
 * flow uses its own AtomicBoolean flags so that exactly one outcome is recorded even when several
 * SDK callbacks fire.
 */
package com.alnoria.pangle

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.djx.IDJXPrivacyController
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.model.DJXUnlockModeType
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all bridge state in process-wide fields, so every activity and every call shares one
 * initialization and one result map.
 */
object AlnoRiaPangleBridge {
    /**
     * Lifecycle label read by getStatus: IDLE, INITIALIZING, READY, CONFIG_MISSING, or any failure
     * label passed to fail, such as AD_CONFIG_TIMEOUT or START_FAILED.
     */
    @Volatile internal var state = "IDLE"
    /**
     * True from the moment an initialization passes its checks until READY or fail; while it is
     * set, initialize returns true without starting a second run.
     */
    @Volatile internal var initializing = false
    /**
     * Set only by a successful content-SDK start and cleared by fail; isReady also requires
     * DJXSdk.isStartSuccess().
     */
    @Volatile internal var started = false
    /**
     * Increases by one for each started initialization; the timeout and the start callbacks
     * capture their value and do nothing once it has moved on.
     */
    internal var initGeneration = 0L
    /**
     * Text paired with state; requireReady and openNativePage also show it to the user as a toast.
     */
    @Volatile internal var message = "等待初始化"

    private var applicationContext: Context? = null
    /**
     * These configuration fields are overwritten from the payload on every initialize call that
     * gets past the ready and in-progress checks.
     */
    private var adAppId = DEFAULT_AD_APP_ID
    private var contentAppId = DEFAULT_CONTENT_APP_ID
    private var appName = "示例应用"
    private var configAsset = DEFAULT_CONFIG_ASSET
    private var debug = false

    /**
     * Intent extra keys used by openNativePage to pass the page mode ("home" or "detail") and the
     * raw payload text to AlnoRiaPangleActivity.
     */
    internal const val EXTRA_MODE = "alnoria_pangle_mode"
    internal const val EXTRA_PAYLOAD = "alnoria_pangle_payload"

    /**
     * Main-thread handler; SDK callbacks post to it before they touch views, show dialogs or
     * compare generations.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Maps a request id to its latest JSON result string. SDK callbacks may write it from other
     * threads, hence the concurrent map. An entry stays until consumeResult returns a state other
     * than LOADING or SHOWING.
     */
    internal val requestResults = ConcurrentHashMap<String, String>()
    /**
     * Allows one startup splash at a time. showStartupAd sets it, and every end of a splash flow
     * clears it: shown, timed out, final failure or exception.
     */
    internal val startupAdInFlight = AtomicBoolean(false)
    /**
     * Outcome of the latest drama-unlock ad, reported by getStatus; set by finishDramaReward and
     * by a declined confirmation.
     */
    @Volatile internal var adState = "IDLE"
    @Volatile internal var adMessage = "等待广告请求"

    /**
     * Shows a confirmation dialog and runs at most one of onConfirm or onCancel. The shared flag
     * makes the two buttons, a back-key or outside-touch cancel, and the exception path mutually
     * exclusive. A finishing or destroyed activity counts as a cancel at once, so no dialog is
     * attached to it.
     */
    internal fun showAdSafetyConfirmation(activity: Activity, onConfirm: () -> Unit, onCancel: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) {
            onCancel()
            return
        }
        val completed = AtomicBoolean(false)
        try {
            AlertDialog.Builder(activity)
                .setTitle("观看广告安全提示")
                .setMessage("观看热剧激励视频不需要付款、订阅、输入支付密码或验证码。如广告要求扣费、开通会员、话费订购或下载不明应用，请立即关闭。")
                .setNegativeButton("取消") { _, _ -> if (completed.compareAndSet(false, true)) onCancel() }
                .setPositiveButton("安全观看") { _, _ -> if (completed.compareAndSet(false, true)) onConfirm() }
                .setOnCancelListener { if (completed.compareAndSet(false, true)) onCancel() }
                .show()
        } catch (error: Throwable) {
            // A dialog that cannot be shown is treated as declined, so the caller's cancel path,
            // such as a CANCELLED result or callback.onError, still runs.
            Log.e(TAG, "unable to show ad safety confirmation", error)
            if (completed.compareAndSet(false, true)) onCancel()
        }
    }

    /**
     * Both checks must hold: the bridge's own started flag and the content SDK's report of a
     * successful start.
     */
    @JvmStatic
    fun isReady(): Boolean = started && DJXSdk.isStartSuccess()

    /**
     * Builds a fresh JSON snapshot on each call; safeSdkVersion turns a throwing version lookup
     * into an empty string so the status call itself does not throw.
     */
    @JvmStatic
    fun getStatus(): String = JSONObject()
        .put("state", state)
        .put("ready", isReady())
        .put("message", message)
        .put("adAppId", adAppId)
        .put("contentAppId", contentAppId)
        .put("configAsset", configAsset)
        .put("sdkVersion", safeSdkVersion())
        .put("adState", adState)
        .put("adMessage", adMessage)
        .toString()

    /**
     * Synchronized, so two concurrent calls cannot both pass the ready and in-progress checks and
     * start two runs.
     */
    @JvmStatic
    @Synchronized
    fun initialize(activity: Activity, payloadText: String): Boolean {
        if (isReady()) return true
        if (initializing) return true

        // Runs on every call that gets this far, including a retry after a failure.
        AlnoRiaVideoAspectController.install(activity.application)
        applicationContext = activity.applicationContext
        val payload = payload(payloadText)
        // A missing or blank value falls back to the same default.
        adAppId = payload.optString("adAppId", DEFAULT_AD_APP_ID).trim().ifEmpty { DEFAULT_AD_APP_ID }
        // For example, a payload with "contentAppId": "  " trims to an empty string and so gets
        // DEFAULT_CONTENT_APP_ID.
        contentAppId = payload.optString("contentAppId", DEFAULT_CONTENT_APP_ID).trim().ifEmpty { DEFAULT_CONTENT_APP_ID }
        appName = payload.optString("appName", "示例应用").trim().ifEmpty { "示例应用" }
        configAsset = payload.optString("configAsset", DEFAULT_CONFIG_ASSET).trim().ifEmpty { DEFAULT_CONFIG_ASSET }
        // The same debug flag goes to both the content SDK config and the ad SDK config.
        debug = payload.optBoolean("debug", false)

        // The content SDK is later initialized with this asset name. Checking first lets a missing
        // file be reported as CONFIG_MISSING without touching either SDK, and initializing stays
        // false so a later call can retry.
        if (!assetExists(activity.applicationContext, configAsset)) {
            state = "CONFIG_MISSING"
            message = "缺少穿山甲审核后下载的 $configAsset"
            Log.w(TAG, message)
            return false
        }

        // Set before the timeout is posted, so the timeout's own initializing check sees this run
        // as active.
        initializing = true
        state = "INITIALIZING"
        message = "正在初始化穿山甲内容SDK"
        // For example, the first run uses 1; if it fails and initialize is called again, the new
        // run uses 2, and the old run's timeout or start callbacks carrying 1 are ignored.
        val generation = initGeneration + 1L
        initGeneration = generation
        // After INIT_TIMEOUT_MS, fails this run only if it is still initializing, still the latest
        // generation and not ready; a run that already succeeded or failed leaves this check
        // without effect.
        mainHandler.postDelayed({
            if (initializing && generation == initGeneration && !isReady()) {
                fail("AD_CONFIG_TIMEOUT", "穿山甲聚合配置暂未就绪，请检查应用授权、聚合模型和广告位配置")
            }
        }, INIT_TIMEOUT_MS)
        try {
            // The content config is built now but only used once the ad SDK step finishes, inside
            // startContentSdk.
            val config = DJXSdkConfig.Builder()
                .debug(debug)
                .disableABTest(false)
                .imageCacheSize(30)
                .privacyController(object : IDJXPrivacyController {
                    override fun isTeenagerMode(): Boolean = false
                    override fun getImei(): String = ""
                    override fun getImsi(): String = ""
                    override fun getAndroidId(): String = ""
                    override fun isCanUseOperatorInfo(): Boolean = false
                    override fun isCanUseOAID(): Boolean = true
                    override fun isCanUseAndroidId(): Boolean = true
                })
                .build()
            // Starts the ad SDK first; the content SDK is started from its completion path.
            startAdSdk(activity.applicationContext, generation, config)
        } catch (error: Throwable) {
            // fail clears initializing, so the pending timeout finds nothing to do and a later
            // initialize can start again.
            fail("INIT_EXCEPTION", error.message ?: "穿山甲内容SDK初始化异常", error)
            return false
        }
        return true
    }

    /**
     * Builds a mediation-enabled ad config. If the ad SDK is already initialized, it refreshes
     * that config and moves straight to the content SDK. Otherwise it initializes and starts the
     * ad SDK, and moves on to the content SDK whether the ad start succeeds or fails.
     */
    private fun startAdSdk(context: Context, generation: Long, contentConfig: DJXSdkConfig) {
        val adConfig = TTAdConfig.Builder()
            .appId(adAppId)
            .appName(appName)
            .useMediation(true)
            .setMediationConfig(
                MediationConfig.Builder()
                    .setOpenAdnTest(false)
                    .build()
            )
            .supportMultiProcess(false)
            .debug(debug)
            .customController(object : TTCustomController() {
                override fun isCanUseWifiState(): Boolean = true
                override fun getMacAddress(): String? = null
                override fun getDevImei(): String? = null
                override fun getDevOaid(): String = ""
                override fun isCanUseWriteExternal(): Boolean = true
                override fun getAndroidId(): String? = null
                override fun isCanUseAndroidId(): Boolean = true
                override fun isCanUsePhoneState(): Boolean = true
            })
            .build()
        // Checked before this bridge calls init, so an ad SDK that was already initialized gets
        // its config updated instead of a second init.
        val sdkAlreadyInitialized = TTAdSdk.isInitSuccess()
        Log.i(
            TAG,
            "ad sdk before host init initialized=$sdkAlreadyInitialized configUseMediation=${adConfig.isUseMediation} mediationMap=${TTAdSdk.isOpenMediationMap()}"
        )
        // updateAdConfig and updateConfigAuth apply this run's app id, name and mediation settings
        // to the running ad SDK.
        if (sdkAlreadyInitialized) {
            TTAdSdk.updateAdConfig(adConfig)
            TTAdSdk.updateConfigAuth(adConfig)
            Log.i(TAG, "ad sdk config refreshed mediation=${TTAdSdk.isOpenMediationMap()}")
            startContentSdk(context, generation, contentConfig)
            return
        }
        TTAdSdk.init(context, adConfig)
        TTAdSdk.start(
            object : TTAdSdk.Callback {
                override fun success() {
                    Log.i(TAG, "ad sdk ready mediation=${TTAdSdk.isOpenMediationMap()}")
                    // The callback thread is not assumed to be the main thread. The re-check drops
                    // this callback if the timeout or fail already ended the run, or if a newer
                    // initialize replaced it.
                    mainHandler.post {
                        if (!initializing || generation != initGeneration) return@post
                        startContentSdk(context, generation, contentConfig)
                    }
                }

                // An ad start failure is only logged; the content SDK is still started, so drama
                // content does not depend on ads being available.
                override fun fail(code: Int, detail: String?) {
                    mainHandler.post {
                        if (!initializing || generation != initGeneration) return@post
                        Log.w(TAG, "ad sdk start delayed code=$code message=${detail.orEmpty()}")
                        startContentSdk(context, generation, contentConfig)
                    }
                }
            }
        )
    }

    /**
     * Initializes the content SDK with configAsset and starts it, then applies the result on the
     * main thread. Only the generation is checked here, not initializing, so a success that
     * arrives after the timeout has failed the same run still sets READY, because fail does not
     * change initGeneration.
     */
    internal fun startContentSdk(context: Context, generation: Long, contentConfig: DJXSdkConfig) {
        try {
            DJXSdk.init(context, configAsset, contentConfig)
            DJXSdk.start(
                object : DJXSdk.StartListener {
                    override fun onStartComplete(isSuccess: Boolean, startMessage: String?, error: DJXError?) {
                        mainHandler.post {
                            if (generation != initGeneration) return@post
                            if (isSuccess) {
                                initializing = false
                                started = true
                                state = "READY"
                                message = "穿山甲内容SDK已就绪"
                                Log.i(TAG, message)
                            } else {
                                // A reported start failure uses the SDK's message when one is
                                // given.
                                fail("START_FAILED", startMessage ?: "穿山甲内容SDK启动失败")
                            }
                        }
                    }
                }
            )
        } catch (error: Throwable) {
            // A synchronous throw from init or start is recorded as CONTENT_INIT_FAILED.
            fail("CONTENT_INIT_FAILED", error.message ?: "穿山甲内容SDK初始化失败", error)
        }
    }

    /**
     * Returns false and shows the current status message when not ready; otherwise launches the
     * native page in home mode.
     */
    @JvmStatic
    fun openHome(activity: Activity, payloadText: String): Boolean {
        if (!requireReady(activity)) return false
        return openNativePage(activity, "home", payloadText)
    }

    /**
     * The dramaId is checked here because buildWidget calls toLong() on it with no fallback. For
     * example, "abc" gives a toast and false, while "123", or a JSON number 123 read through
     * optString, passes.
     */
    @JvmStatic
    fun openDetail(activity: Activity, payloadText: String): Boolean {
        if (!requireReady(activity)) return false
        val dramaId = payload(payloadText).optString("dramaId").toLongOrNull()
        if (dramaId == null) {
            Toast.makeText(activity, "短剧ID无效", Toast.LENGTH_SHORT).show()
            return false
        }
        return openNativePage(activity, "detail", payloadText)
    }

    /**
     * Passes the mode and the unparsed payload to AlnoRiaPangleActivity. On a launch exception it
     * calls fail, which also clears started, so isReady turns false afterwards and later calls
     * need a new initialize.
     */
    private fun openNativePage(activity: Activity, mode: String, payloadText: String): Boolean = try {
        activity.startActivity(
            Intent(activity, AlnoRiaPangleActivity::class.java).apply {
                putExtra(EXTRA_MODE, mode)
                putExtra(EXTRA_PAYLOAD, payloadText)
            }
        )
        true
    } catch (error: Throwable) {
        fail("OPEN_FAILED", "穿山甲短剧页面启动失败", error)
        // Shows the message that fail has just set.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        false
    }

    /**
     * Returns a request id at once; the drama list arrives later through consumeResult. When not
     * ready, a NOT_READY result is stored before returning.
     */
    @JvmStatic
    fun requestDramas(payloadText: String): String {
        val requestId = UUID.randomUUID().toString()
        if (!isReady()) {
            requestResults[requestId] = result("NOT_READY", "内容SDK尚未就绪").toString()
            return requestId
        }
        val payload = payload(payloadText)
        // page is at least 1 and count is clamped to 1..50, so count 80 becomes 50 and count 0
        // becomes 1.
        val page = payload.optInt("page", 1).coerceAtLeast(1)
        val count = payload.optInt("count", 20).coerceIn(1, 50)
        val keyword = payload.optString("keyword").trim()
        // LOADING is stored before the SDK call, so a poll made before the callback sees LOADING
        // and consumeResult keeps the entry.
        requestResults[requestId] = result("LOADING", "正在获取短剧内容").toString()
        val callback = object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(rows: List<DJXDrama>, others: DJXOthers?) {
                // Converts each drama through dramaJson and stores SUCCESS with the array and the
                // requested page.
                val data = JSONArray()
                rows.forEach { data.put(dramaJson(it)) }
Log.i(TAG, "drama list loaded count=${rows.size} page=$page source=${if (keyword.isBlank()) "all" else "search"} firstType=${rows.firstOrNull()?.type.orEmpty()}")
                requestResults[requestId] = result("SUCCESS", "ok").put("data", data).put("page", page).toString()
            }

            override fun onError(error: DJXError) {
                Log.e(TAG, "drama list request failed: $error")
                requestResults[requestId] = result("ERROR", error.toString()).toString()
            }
        }
        try {
            // A blank keyword requests the full list; any other keyword runs a search with the
            // same page and count.
            if (keyword.isBlank()) {
                DJXSdk.service().requestAllDrama(page, count, false, callback)
            } else {
                DJXSdk.service().searchDrama(keyword, true, page, count, callback)
            }
        } catch (error: Throwable) {
            // A synchronous throw replaces the LOADING entry, so the poller does not wait forever.
            requestResults[requestId] = result("ERROR", error.message ?: "短剧内容请求失败").toString()
        }
        return requestId
    }

    /**
     * Same request-id pattern as requestDramas, but for the favorites list, with a default count
     * of 50 and the same 1..50 clamp.
     */
    @JvmStatic
    fun requestFavorites(payloadText: String): String {
        val requestId = UUID.randomUUID().toString()
        if (!isReady()) {
            requestResults[requestId] = result("NOT_READY", "内容SDK尚未就绪").toString()
            return requestId
        }
        val payload = payload(payloadText)
        val page = payload.optInt("page", 1).coerceAtLeast(1)
        val count = payload.optInt("count", 50).coerceIn(1, 50)
        requestResults[requestId] = result("LOADING", "正在获取收藏记录").toString()
        try {
            DJXSdk.service().getFavorList(page, count, object : IDJXService.IDJXCallback<List<DJXDrama>> {
                override fun onSuccess(rows: List<DJXDrama>, others: DJXOthers?) {
                    val data = JSONArray()
                    rows.forEach { data.put(dramaJson(it)) }
                    requestResults[requestId] = result("SUCCESS", "ok").put("data", data).put("page", page).toString()
                    Log.i(TAG, "favorite list loaded count=${rows.size} page=$page")
                }

                override fun onError(error: DJXError) {
                    requestResults[requestId] = result("ERROR", error.toString()).toString()
                    Log.e(TAG, "favorite list request failed: $error")
                }
            })
        } catch (error: Throwable) {
            requestResults[requestId] = result("ERROR", error.message ?: "收藏记录请求失败").toString()
        }
        return requestId
    }

    /**
     * Favorites or unfavorites one drama episode through the SDK and reports the outcome under the
     * returned request id.
     */
    @JvmStatic
    fun setFavorite(payloadText: String): String {
        val requestId = UUID.randomUUID().toString()
        if (!isReady()) {
            requestResults[requestId] = result("NOT_READY", "内容SDK尚未就绪").toString()
            return requestId
        }
        val payload = payload(payloadText)
        // Accepts the id as a string or a number. For example, "42" parses directly. A JSON 42.0
        // reads as the string "42.0", fails toLongOrNull, and optLong then gives 42. A value like
        // "x" falls through to 0 and is rejected below.
        val dramaId = payload.optString("dramaId").toLongOrNull() ?: payload.optLong("dramaId", 0L)
        // The episode is passed to favorDrama as given, at least 1, and is not shifted to
        // zero-based as buildWidget does.
        val index = payload.optInt("episode", 1).coerceAtLeast(1)
        val favorite = payload.optBoolean("favorite", true)
        // Zero or negative ids are rejected before any SDK call, with an ERROR result.
        if (dramaId <= 0L) {
            requestResults[requestId] = result("ERROR", "短剧ID无效").toString()
            return requestId
        }
        requestResults[requestId] = result("LOADING", "正在同步收藏状态").toString()
        try {
            DJXSdk.service().favorDrama(dramaId, index, favorite, object : IDJXService.IDJXCallback<Any> {
                override fun onSuccess(data: Any, others: DJXOthers?) {
                    requestResults[requestId] =
                        result("SUCCESS", if (favorite) "已收藏" else "已取消收藏")
                            .put("dramaId", dramaId)
                            .put("favorite", favorite)
                            .toString()
                    Log.i(TAG, "favorite updated drama=$dramaId favorite=$favorite")
                }

                override fun onError(error: DJXError) {
                    requestResults[requestId] = result("ERROR", error.toString()).toString()
                    Log.e(TAG, "favorite update failed drama=$dramaId error=$error")
                }
            })
        } catch (error: Throwable) {
            requestResults[requestId] = result("ERROR", error.message ?: "收藏状态同步失败").toString()
        }
        return requestId
    }

    /**
     * Needs only the ad SDK, not the content SDK. Checks the payload, stores LOADING with codeId
     * and eventKey, and posts the load to the main thread because the flow creates ad objects and
     * shows a dialog.
     */
    @JvmStatic
    fun showTaskReward(activity: Activity, payloadText: String): String {
        val requestId = UUID.randomUUID().toString()
        if (!TTAdSdk.isInitSuccess()) {
            requestResults[requestId] = result("NOT_READY", "穿山甲广告SDK尚未就绪").toString()
            return requestId
        }
        val payload = payload(payloadText)
        // A missing or blank codeId falls back to the default value.
        val codeId = payload.optString("codeId", "YOUR_TASK_REWARD_CODE_ID").trim().ifEmpty { "YOUR_TASK_REWARD_CODE_ID" }
        val userId = payload.optString("userId").trim()
        val eventKey = payload.optString("eventKey").trim()
        // userId and eventKey are both required; either one blank ends the request with ERROR and
        // no ad load.
        if (userId.isEmpty() || eventKey.isEmpty()) {
            requestResults[requestId] = result("ERROR", "广告任务参数不完整").toString()
            return requestId
        }
        requestResults[requestId] = result("LOADING", "正在加载任务广告").put("codeId", codeId).put("eventKey", eventKey).toString()
        mainHandler.post { loadTaskReward(activity, payload, requestId, codeId, userId, eventKey) }
        return requestId
    }

    /**
     * Loads a rewarded video and, once it loads, asks for confirmation and plays it. completed
     * makes sure exactly one final result is written for the request. shown makes sure a second
     * load callback does not set up or show the ad again.
     */
    private fun loadTaskReward(
        activity: Activity,
        payload: JSONObject,
        requestId: String,
        codeId: String,
        userId: String,
        eventKey: String
    ) {
        try {
            val completed = AtomicBoolean(false)
            val shown = AtomicBoolean(false)
            val adSlot = AdSlot.Builder()
                .setCodeId(codeId)
                    .setUserID(userId)
                    .setMediaExtra(payload.optString("mediaExtra", eventKey))
                    .setRewardName(payload.optString("rewardName", "任务进度"))
                    .setRewardAmount(payload.optInt("rewardAmount", 1).coerceAtLeast(1))
                    .setOrientation(1)
                    .setMediationAdSlot(
                        MediationAdSlot.Builder()
                            .setMuted(false)
                            .setRewardName(payload.optString("rewardName", "任务进度"))
                            .setRewardAmount(payload.optInt("rewardAmount", 1).coerceAtLeast(1))
                            .setExtraObject("show_adn_load_error_detail", true)
                            .build()
                    )
                    .build()
            TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(
                adSlot,
                object : TTAdNative.RewardVideoAdListener {
                    // Records a generic ERROR only if nothing final was written yet; the SDK code
                    // and detail appear only in the log.
                    override fun onError(code: Int, detail: String?) {
                        if (!completed.compareAndSet(false, true)) return
                        requestResults[requestId] = result("ERROR", "广告暂不可用").toString()
                        Log.e(TAG, "task reward load failed code=$code message=${detail.orEmpty()}")
                    }

                    // Neither cached callback starts playback; playback is driven by
                    // onRewardVideoAdLoad.
                    override fun onRewardVideoCached() = Unit

                    // Posted to the main thread because the safety dialog and showRewardVideoAd
                    // need it.
                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                        mainHandler.post {
                            if (!shown.compareAndSet(false, true)) return@post
                            ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                                override fun onAdShow() {
                                    // SHOWING keeps the entry alive in consumeResult, so the
                                    // caller keeps polling while the ad plays.
                                    requestResults[requestId] = result("SHOWING", "广告正在播放").put("codeId", codeId).put("eventKey", eventKey).toString()
                                    Log.i(TAG, "task reward shown codeId=$codeId")
                                }

                                override fun onAdVideoBarClick() = Unit
                                override fun onAdClose() {
                                    // A close before any verification settles the request as ERROR
                                    // -1. If a verification already settled it, finishTaskReward's
                                    // guard makes this call do nothing.
                                    finishTaskReward(requestId, codeId, eventKey, verified = false, errorCode = -1, errorMessage = "advertisement closed before reward", terminal = completed)
                                }

                                // After the first play completes, a play-again listener is
                                // attached so a replay's verification, error or skip can settle
                                // the request; the replay's show, click, close and completion are
                                // ignored.
                                override fun onVideoComplete() {
                                    ad.setRewardPlayAgainInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                                        override fun onAdShow() = Unit
                                        override fun onAdVideoBarClick() = Unit
                                        override fun onAdClose() = Unit
                                        override fun onVideoComplete() = Unit
                                        override fun onVideoError() {
                                            // These -2 and -4 codes are set by this code for
                                            // playback errors and skips, while onRewardVerify
                                            // passes on the SDK's own code.
                                            finishTaskReward(requestId, codeId, eventKey, verified = false, errorCode = -2, errorMessage = "advertisement playback failed", terminal = completed)
                                        }

                                        override fun onRewardVerify(
                                            rewardVerify: Boolean,
                                            rewardAmount: Int,
                                            rewardName: String?,
                                            code: Int,
                                            message: String?
                                        ) {
                                            finishTaskReward(requestId, codeId, eventKey, rewardVerify, code, message, completed)
                                        }

                                        override fun onSkippedVideo() {
                                            finishTaskReward(requestId, codeId, eventKey, verified = false, errorCode = -4, errorMessage = "advertisement skipped", terminal = completed)
                                        }
                                    })
                                }

                                // A playback error on the first play settles the request as ERROR
                                // -2 unless it is already settled.
                                override fun onVideoError() {
                                    finishTaskReward(requestId, codeId, eventKey, verified = false, errorCode = -2, errorMessage = "advertisement playback failed", terminal = completed)
                                }

                                // A verified first play settles the request as verified. An
                                // unverified one is only logged, and close, error, skip or the
                                // play-again listener settle the request.
                                override fun onRewardVerify(
                                    rewardVerify: Boolean,
                                    rewardAmount: Int,
                                    rewardName: String?,
                                    code: Int,
                                    message: String?
                                ) {
                                    Log.i(TAG, "task reward first verify verified=$rewardVerify code=$code message=${message.orEmpty()}")
                                    if (rewardVerify) finishTaskReward(requestId, codeId, eventKey, true, code, message, completed)
                                }

                                // A skip settles the request as ERROR -4 unless a verification
                                // already settled it.
                                override fun onSkippedVideo() {
                                    finishTaskReward(requestId, codeId, eventKey, verified = false, errorCode = -4, errorMessage = "advertisement skipped", terminal = completed)
                                }
                            })
                            // The ad plays only once the safety confirmation is accepted. Declining
                            // records CANCELLED unless an outcome already exists.
                            showAdSafetyConfirmation(activity, { ad.showRewardVideoAd(activity) }) {
                                if (completed.compareAndSet(false, true)) {
                                    requestResults[requestId] = result("CANCELLED", "已取消观看广告").put("codeId", codeId).put("eventKey", eventKey).toString()
                                }
                            }
                        }
                    }

                    override fun onRewardVideoCached(ad: TTRewardVideoAd) = Unit
                }
            )
        } catch (error: Throwable) {
            // A synchronous failure while building the slot or starting the load ends the request
            // with ERROR.
            requestResults[requestId] = result("ERROR", error.message ?: "任务广告启动失败").toString()
            Log.e(TAG, "task reward exception", error)
        }
    }

    /**
     * The first caller wins through terminal, and later calls return at once. A verified outcome
     * writes SUCCESS with effectiveCodeId set to the code id that was loaded and verified set to
     * true. Otherwise it writes ERROR with the code in the message and the detail text; a skip,
     * for example, gives code -4 and the detail "advertisement skipped".
     */
    internal fun finishTaskReward(
        requestId: String,
        codeId: String,
        eventKey: String,
        verified: Boolean,
        errorCode: Int,
        errorMessage: String?,
        terminal: AtomicBoolean
    ) {
        if (!terminal.compareAndSet(false, true)) return
        val response = if (verified) {
            Log.i(TAG, "task reward verified codeId=$codeId eventKey=$eventKey")
            result("SUCCESS", "广告完整观看，奖励验证成功")
                .put("codeId", "YOUR_TASK_REWARD_CODE_ID")
                .put("effectiveCodeId", codeId)
                .put("eventKey", eventKey)
                .put("verified", true)
        } else {
            Log.e(TAG, "task reward verify failed code=$errorCode message=$errorMessage")
            result("ERROR", "广告奖励验证失败（$errorCode）")
                .put("codeId", codeId)
                .put("eventKey", eventKey)
                .put("detail", errorMessage)
        }
        requestResults[requestId] = response.toString()
    }

    /**
     * Returns a request id for a one-off splash ad. The in-flight flag is claimed first, so a
     * second call while a splash is loading or showing gets SKIPPED at once without touching the
     * SDK.
     */
    @JvmStatic
    fun showStartupAd(activity: Activity, payloadText: String): String {
        val requestId = UUID.randomUUID().toString()
        if (!startupAdInFlight.compareAndSet(false, true)) {
            requestResults[requestId] = result("SKIPPED", "开屏广告正在请求或展示").toString()
            return requestId
        }
        if (!TTAdSdk.isInitSuccess()) {
            // Releases the flag on the not-ready path, since no later step would clear it.
            startupAdInFlight.set(false)
            requestResults[requestId] = result("NOT_READY", "穿山甲广告SDK尚未就绪").toString()
            return requestId
        }
        val payload = payload(payloadText)
        val codeId = payload.optString("codeId", "YOUR_SPLASH_CODE_ID").trim().ifEmpty { "YOUR_SPLASH_CODE_ID" }
        requestResults[requestId] = result("LOADING", "正在加载开屏广告").put("codeId", codeId).toString()
        // The actual load runs on the main thread because it builds and attaches views.
        mainHandler.post { loadStartupSplash(activity, requestId, codeId) }
        return requestId
    }

    /**
     * Runs one load attempt: attempt 0 first and attempt 1 as the single retry. The black
     * full-screen container is created now but added to the content root only after a successful
     * render. Each attempt has its own completed and shown flags and its own watchdog.
     */
    private fun loadStartupSplash(
        activity: Activity,
        requestId: String,
        codeId: String,
        attempt: Int = 0
    ) {
        try {
            val completed = AtomicBoolean(false)
            val shown = AtomicBoolean(false)
            val root = activity.findViewById<ViewGroup>(android.R.id.content)
            val container = FrameLayout(activity).apply {
                setBackgroundColor(Color.BLACK)
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            val metrics = activity.resources.displayMetrics
            // Sizes are at least 1, and density is at least 1, so dp values are never divided by
            // zero or scaled up. For example, 1080x2340 at density 3 gives an express size of
            // 360x780.
            val widthPx = metrics.widthPixels.coerceAtLeast(1)
            val heightPx = metrics.heightPixels.coerceAtLeast(1)
            val density = metrics.density.coerceAtLeast(1f)
            val adSlot = AdSlot.Builder()
                .setCodeId(codeId)
                .setImageAcceptedSize(widthPx, heightPx)
                .setExpressViewAcceptedSize(widthPx / density, heightPx / density)
                .setOrientation(1)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setMediationAdSlot(
                    MediationAdSlot.Builder()
                        .setMuted(true)
                        .setAllowShowCloseBtn(true)
                        .setSplashPreLoad(false)
                        .setExtraObject("show_adn_load_error_detail", true)
                        .build()
                )
                .build()
            TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(
                adSlot,
                object : TTAdNative.CSJSplashAdListener {
                    // A successful load does nothing here; showing starts from
                    // onSplashRenderSuccess.
                    override fun onSplashLoadSuccess(ad: CSJSplashAd?) = Unit

                    // A load failure goes to finishFailure, which may schedule one retry.
                    override fun onSplashLoadFail(error: CSJAdError) {
                        finishFailure(completed, attempt, requestId, codeId, container, activity, error, "load")
                    }

                    override fun onSplashRenderSuccess(ad: CSJSplashAd) {
                        // A render after the watchdog or a failure finished this attempt is not
                        // shown, since nothing would remove its container.
                        if (completed.get()) return
                        ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                            // Marks the splash as shown so the watchdog stands down, then removes
                            // the container after 5 s and records SHOWN_CLEARED. That timer is the
                            // only place a shown splash's container is removed, since the close
                            // callback below is ignored.
                            override fun onSplashAdShow(splashAd: CSJSplashAd?) {
                                shown.set(true)
                                mainHandler.postDelayed({
                                    if (completed.compareAndSet(false, true)) {
                                        removeContainer(container)
                                        startupAdInFlight.set(false)
                                        requestResults[requestId] = result("SHOWN_CLEARED", "开屏广告已展示并清理")
                                            .put("codeId", codeId)
                                            .toString()
                                        Log.i(TAG, "startup splash shown codeId=$codeId sdk=${TTAdSdk.getAdManager().sdkVersion}")
                                    }
                                }, 5000L)
                            }

                            override fun onSplashAdClick(splashAd: CSJSplashAd?) = Unit
                            override fun onSplashAdClose(
                                splashAd: CSJSplashAd?,
                                closeType: Int
                            ) = Unit
                        })
                        // The container is attached just before the SDK draws into it, so a failed
                        // attempt never leaves a black view on screen.
                        root.addView(container)
                        ad.showSplashView(container)
                    }

                    override fun onSplashRenderFail(
                        ad: CSJSplashAd?,
                        error: CSJAdError
                    ) {
                        // A render failure is handled the same way as a load failure, labelled
                        // "render" in logs.
                        finishFailure(completed, attempt, requestId, codeId, container, activity, error, "render")
                    }
                },
                    if (attempt == 0) 7_000 else 5_000
            )
            // The watchdog ends this attempt after 15 s if no splash was shown. Its
            // compare-and-set on completed keeps it from overwriting a failure or retry already
            // recorded; an old attempt's watchdog finds its flag already set by finishFailure and
            // does nothing.
            mainHandler.postDelayed({
                if (!shown.get() && completed.compareAndSet(false, true)) {
                    removeContainer(container)
                    startupAdInFlight.set(false)
                    requestResults[requestId] = result("ERROR", "本次启动暂无开屏广告")
                        .put("codeId", "YOUR_SPLASH_CODE_ID")
                        .put("effectiveCodeId", codeId)
                        .put("detail", "splash callback timeout")
                        .toString()
                }
            }, 15_000L)
        } catch (error: Throwable) {
            // Any exception clears the in-flight flag so a later startup ad can be requested.
            startupAdInFlight.set(false)
            requestResults[requestId] = result("ERROR", error.message ?: "开屏广告启动失败").toString()
            Log.e(TAG, "startup ad exception", error)
        }
    }

    /**
     * Does nothing when the container was never attached, as with load failures or a watchdog
     * firing before any render.
     */
    internal fun removeContainer(container: FrameLayout) {
        (container.parent as? ViewGroup)?.removeView(container)
    }

    /**
     * Ends an attempt once. Retries only for the listed error codes, or for 20005 when the detail
     * mentions an image load failure or an error_code of 2, and only from attempt 0, so there are
     * at most two attempts. Attempt numbers in results are one-based.
     */
    internal fun finishFailure(
        completed: AtomicBoolean,
        attempt: Int,
        requestId: String,
        codeId: String,
        container: FrameLayout,
        activity: Activity,
        error: CSJAdError,
        stage: String
    ) {
        if (!completed.compareAndSet(false, true)) return
        removeContainer(container)
        val detail = error.msg.orEmpty()
        val retryable = error.code == 2 || error.code == -7 || error.code == 10003 ||
            (error.code == 20005 && (detail.contains("load image fail", ignoreCase = true) || detail.contains("\"error_code\":2")))
        // For example, code 20005 with detail "Load Image Fail" on attempt 0 records LOADING with
        // attempt 2 and reloads after 350 ms. The same error on attempt 1 records ERROR with
        // attempt 2 and errorCode 20005.
        if (retryable && attempt < 1) {
            requestResults[requestId] = result("LOADING", "开屏素材正在重新加载")
                .put("codeId", "YOUR_SPLASH_CODE_ID")
                .put("effectiveCodeId", codeId)
                .put("attempt", attempt + 2)
                .put("errorCode", error.code)
                .toString()
            Log.w(TAG, "startup splash $stage material failed; retrying attempt=${attempt + 2} code=${error.code} detail=$detail")
            // startupAdInFlight stays set during the retry, so another showStartupAd call is still
            // SKIPPED.
            mainHandler.postDelayed({
                loadStartupSplash(activity, requestId, codeId, attempt + 1)
            }, 350L)
            return
        }
        // Only the final failure releases the in-flight flag.
        startupAdInFlight.set(false)
        requestResults[requestId] = result("ERROR", "本次启动暂无开屏广告")
            .put("codeId", "YOUR_SPLASH_CODE_ID")
            .put("effectiveCodeId", codeId)
            .put("attempt", attempt + 1)
            .put("errorCode", error.code)
            .put("detail", detail)
            .toString()
        Log.e(TAG, "startup splash $stage failed attempt=${attempt + 1} code=${error.code} detail=$detail")
    }

    /**
     * Returns "" for an unknown id. A LOADING or SHOWING result is returned and kept so polling
     * can continue. Any other state, including SUCCESS, ERROR, NOT_READY, SKIPPED, CANCELLED and
     * SHOWN_CLEARED, is returned once and removed, so a second call returns "".
     */
    @JvmStatic
    fun consumeResult(requestId: String): String {
        val result = requestResults[requestId] ?: return ""
        // A stored string that does not parse gives an empty state and is therefore removed.
        val resultState = runCatching { JSONObject(result).optString("state") }.getOrDefault("")
        if (resultState != "LOADING" && resultState != "SHOWING") {
            requestResults.remove(requestId)
        }
        return result
    }

    /**
     * Builds the content widget for a mode. "detail" opens one drama at an episode; any other mode
     * opens the drama home. Both share a detail config whose free-episode count is clamped to
     * 1..20, so 0 becomes 1, 30 becomes 20 and a missing value gives 10.
     */
    internal fun buildWidget(activity: Activity, mode: String, payloadText: String): IDJXWidget {
        val payload = payload(payloadText)
        val freeEpisodes = payload.optInt("freeEpisodes", 10).coerceIn(1, 20)
        val detailConfig = createDetailConfig(activity, freeEpisodes)
        if (mode == "detail") {
            // Throws on a non-numeric id, which openDetail checks before launching the page.
            val dramaId = payload.optString("dramaId").toLong()
            // Converts the one-based payload episode to the SDK's zero-based index: episode 3
            // becomes 2, and 0 or a missing value becomes 0.
            val episode = payload.optInt("episode", 1).coerceAtLeast(1) - 1
            return DJXSdk.factory().createDramaDetail(
                DJXWidgetDramaDetailParams.obtain(dramaId, episode, detailConfig)
            )
        }
        // Home flags default to true for back, title and change; topOffset is at least 0.
        return DJXSdk.factory().createDramaHome(
            DJXWidgetDramaHomeParams.obtain(detailConfig)
                .showBackBtn(payload.optBoolean("showBack", true))
                .showPageTitle(payload.optBoolean("showTitle", true))
                .showChangeBtn(payload.optBoolean("showChange", true))
                .setTopOffset(payload.optInt("topOffset", 0).coerceAtLeast(0))
        )
    }

    /**
     * Creates the detail config with MODE_SPECIFIC unlocking after the free episodes. The unlock
     * listener confirms each unlock request with METHOD_AD at once. When the SDK asks for a custom
     * ad, a safety confirmation comes first, then loadDramaReward; a decline reports an error to
     * the SDK. The ad listener only logs.
     */
    private fun createDetailConfig(activity: Activity, freeEpisodes: Int): DJXDramaDetailConfig {
        val adListener = object : IDJXAdListener() {
            override fun onDJXAdShow(map: Map<String, Any?>?) {
                Log.i(TAG, "drama ad show ${adEventSummary(map)}")
            }

            override fun onDJXAdRequestFail(code: Int, msg: String?, map: Map<String, Any?>?) {
                Log.w(TAG, "drama ad request failed code=$code message=${msg.orEmpty()} ${adEventSummary(map)}")
            }
        }
        val listener = object : IDJXDramaUnlockListener {
            override fun unlockFlowStart(
                drama: DJXDrama,
                callback: IDJXDramaUnlockListener.UnlockCallback,
                map: Map<String, Any?>?
            ) {
                // The confirmation is sent without user interaction; the user's choice happens
                // later in showCustomAd.
                callback.onConfirm(
                    DJXDramaUnlockInfo(drama.id, 1, DJXDramaUnlockMethod.METHOD_AD, false, null, false, DJXUnlockModeType.UNLOCKTYPE_DEFAULT)
                )
            }

            override fun unlockFlowEnd(
                drama: DJXDrama,
                errCode: IDJXDramaUnlockListener.UnlockErrorStatus?,
                map: Map<String, Any?>?
            ) {
                Log.i(TAG, "drama unlock end drama=${drama.id} status=$errCode")
            }

            override fun showCustomAd(drama: DJXDrama, callback: IDJXDramaUnlockListener.CustomAdCallback) {
                showAdSafetyConfirmation(
                    activity,
                    { loadDramaReward(activity, callback, "YOUR_DRAMA_REWARD_CODE_ID") },
                    {
                        // A declined confirmation is recorded for getStatus, and callback.onError
                        // tells the SDK the unlock ad did not run.
                        adState = "UNLOCK_CANCELED"
                        adMessage = "用户取消本轮短剧解锁"
                        callback.onError()
                    }
                )
            }
        }
        return DJXDramaDetailConfig.obtain(DJXDramaUnlockAdMode.MODE_SPECIFIC, freeEpisodes, listener)
            .hideBack(false, null)
            .hideTopInfo(false)
            .hideBottomInfo(false)
            .hideRewardDialog(false)
            .hideMore(false)
            .infiniteScrollEnabled(true)
            .adListener(adListener)
    }

    /**
     * Same load, play and verify flow as loadTaskReward, with fixed user, extra and reward values.
     * It reports to the SDK unlock callback instead of requestResults, and shows the ad as soon as
     * it loads because showCustomAd has already asked for confirmation.
     */
    internal fun loadDramaReward(
        activity: Activity,
        callback: IDJXDramaUnlockListener.CustomAdCallback,
        codeId: String
    ) {
        try {
            val completed = AtomicBoolean(false)
            val shown = AtomicBoolean(false)
            val adSlot = AdSlot.Builder()
                .setCodeId(codeId)
                .setUserID("alnoria-drama")
                .setMediaExtra("short_drama_unlock")
                .setRewardName("短剧解锁")
                .setRewardAmount(1)
                .setOrientation(1)
                .setMediationAdSlot(
                    MediationAdSlot.Builder()
                        .setMuted(false)
                        .setRewardName("短剧解锁")
                        .setRewardAmount(1)
                        .setExtraObject("show_adn_load_error_detail", true)
                        .build()
                )
                .build()
            TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(
                adSlot,
                object : TTAdNative.RewardVideoAdListener {
                    // Reports a load error to the unlock callback once; later callbacks for this
                    // ad are ignored by completed.
                    override fun onError(error: Int, message: String?) {
                        if (!completed.compareAndSet(false, true)) return
                        Log.w(
                            TAG,
                            "drama reward load failed codeId=$codeId code=$error message=${message.orEmpty()}"
                        )
                        callback.onError()
                    }

                    override fun onRewardVideoCached() = Unit

                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                        mainHandler.post {
                            if (!shown.compareAndSet(false, true)) return@post
                            ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                                override fun onAdShow() {
                                    Log.i(TAG, "drama reward shown codeId=$codeId")
                                    // Tells the content SDK the ad is on screen; no extra data is
                                    // passed.
                                    callback.onShowSuccess(emptyMap())
                                }

                                override fun onAdVideoBarClick() = Unit
                                override fun onAdClose() {
                                    // A close before verification reports an unverified result
                                    // with -1 unless the unlock is already settled.
                                    finishDramaReward(callback, codeId, verified = false, completed, -1, "advertisement closed before reward")
                                }

                                // Attaches a play-again listener so a replay's verification, error
                                // or skip can still settle the unlock.
                                override fun onVideoComplete() {
                                    ad.setRewardPlayAgainInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                                        override fun onAdShow() = Unit
                                        override fun onAdVideoBarClick() = Unit
                                        override fun onAdClose() = Unit
                                        override fun onVideoComplete() = Unit
                                        override fun onVideoError() {
                                            finishDramaReward(callback, codeId, verified = false, completed, -2, "advertisement playback failed")
                                        }

                                        override fun onSkippedVideo() {
                                            finishDramaReward(callback, codeId, verified = false, completed, -4, "advertisement skipped")
                                        }

                                        override fun onRewardVerify(
                                            rewardVerify: Boolean,
                                            rewardAmount: Int,
                                            rewardName: String?,
                                            code: Int,
                                            message: String?
                                        ) {
                                            finishDramaReward(callback, codeId, rewardVerify, completed, code, message)
                                        }
                                    })
                                }

                                override fun onVideoError() {
                                    // A playback error on the first play reports -2 unless already
                                    // settled.
                                    finishDramaReward(callback, codeId, verified = false, completed, -2, "advertisement playback failed")
                                }

                                // A verified first play settles the unlock as verified. An
                                // unverified one is only logged, and close, error, skip or the
                                // play-again listener settle the unlock.
                                override fun onRewardVerify(
                                    rewardVerify: Boolean,
                                    rewardAmount: Int,
                                    rewardName: String?,
                                    code: Int,
                                    message: String?
                                ) {
                                    Log.i(TAG, "drama reward first verify verified=$rewardVerify code=$code message=${message.orEmpty()}")
                                    if (rewardVerify) finishDramaReward(callback, codeId, true, completed, code, message)
                                }

                                override fun onSkippedVideo() {
                                    // A skip on the first play reports -4 unless already settled.
                                    finishDramaReward(callback, codeId, verified = false, completed, -4, "advertisement skipped")
                                }
                            })
                            ad.showRewardVideoAd(activity)
                        }
                    }

                    override fun onRewardVideoCached(ad: TTRewardVideoAd) = Unit
                }
            )
        } catch (error: Throwable) {
            // A synchronous failure is reported to the SDK as an error, so the unlock flow does
            // not wait for an ad.
            callback.onError()
            Log.e(TAG, "drama reward exception", error)
        }
    }

    /**
     * The first caller wins through completed. It records the outcome in adState and adMessage for
     * getStatus and passes a DJXRewardAdResult to the SDK: true with the code ids, or false with
     * the error code and message.
     */
    internal fun finishDramaReward(
        callback: IDJXDramaUnlockListener.CustomAdCallback,
        codeId: String,
        verified: Boolean,
        completed: AtomicBoolean,
        errorCode: Int,
        errorMessage: String?
    ) {
        if (!completed.compareAndSet(false, true)) return
        if (verified) {
            adState = "REWARD_VERIFIED"
            adMessage = "短剧解锁广告奖励验证成功"
            callback.onRewardVerify(
                DJXRewardAdResult(true, mapOf("codeId" to codeId, "groMoreCodeId" to "YOUR_DRAMA_REWARD_CODE_ID"))
            )
            Log.i(TAG, "drama reward verified codeId=$codeId")
        } else {
            adState = "REWARD_FAILED"
            adMessage = "短剧解锁广告奖励验证失败"
            callback.onRewardVerify(
                DJXRewardAdResult(
                    false,
                    mapOf(
                        "codeId" to codeId,
                        "errorCode" to errorCode,
                        "errorMessage" to errorMessage
                    )
                )
            )
            Log.e(TAG, "drama reward verify failed code=$errorCode message=$errorMessage")
        }
    }

    /**
     * Builds a short log string from an SDK event map. The listed keys are included in that order
     * when present; if none are present, the first 12 entries in map order are used. For example,
     * {"rit":"9","foo":1} gives "{rit=9}", and a null or empty map gives "{}".
     */
    internal fun adEventSummary(extras: Map<String, Any?>?): String {
        if (extras.isNullOrEmpty()) return "{}"
        val preferredKeys = listOf(
            "ad_id", "ad_code_id", "code_id", "request_id", "rit", "mediation_rit",
            "adn_name", "error_code", "error_msg", "reward_verify", "interaction_type",
            "drama_id", "group_id", "index"
        )
        val parts = preferredKeys
            .filter(extras::containsKey)
            .map { key -> "$key=${extras[key]}" }
        val values = if (parts.isNotEmpty()) parts else extras.entries.take(12).map { "${it.key}=${it.value}" }
        return values.joinToString(prefix = "{", postfix = "}")
    }

    /**
     * Shows the current status message, for example the CONFIG_MISSING text, so the user sees why
     * the page did not open.
     */
    private fun requireReady(activity: Activity): Boolean {
        if (isReady()) return true
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        return false
    }

    /**
     * Base shape of every stored result; callers chain extra fields onto it before calling
     * toString.
     */
    internal fun result(state: String, message: String): JSONObject =
        JSONObject().put("state", state).put("message", message)

    /**
     * The id is written as a string and the zero-based drama.index becomes a one-based episode.
     * Null text fields become "", and a null type gets a default label.
     */
    private fun dramaJson(drama: DJXDrama): JSONObject = JSONObject()
        .put("id", drama.id.toString())
        .put("title", drama.title ?: "")
        .put("cover", drama.coverImage ?: "")
        .put("episodes", drama.total)
        .put("episode", drama.index + 1)
        .put("type", drama.type ?: "真人剧")
        .put("genre", drama.scriptName ?: "")
        .put("subtitle", drama.desc ?: "")
        .put("freeEpisodes", drama.freeSet)
        .put("lockEpisodes", drama.lockSet)
        .put("icpNumber", drama.icpNumber ?: "")
        .put("favorite", drama.isFavor)
        .put("source", "pangle")

    /**
     * Blank text becomes "{}" and unparseable text becomes an empty object, so every opt call
     * falls back to its default instead of throwing.
     */
    private fun payload(text: String): JSONObject = try {
        JSONObject(text.ifBlank { "{}" })
    } catch (_: Throwable) {
        JSONObject()
    }

    /**
     * Opens and closes the asset stream; any exception, including a missing file, gives false.
     */
    private fun assetExists(context: Context, name: String): Boolean = try {
        context.assets.open(name).use { true }
    } catch (_: Throwable) {
        false
    }

    /**
     * Returns "" when the content SDK throws while reporting its version.
     */
    internal fun safeSdkVersion(): String = try {
        DJXSdk.getVersion()
    } catch (_: Throwable) {
        ""
    }

    /**
     * Records a failed ad-SDK start-up in the host, or a device it refuses, as AD_INIT_FAILED.
     */
    @JvmStatic
    fun hostInitFailed(failMessage: String) = fail("AD_INIT_FAILED", failMessage)

    /**
     * Clears initializing and started, so isReady is false and the next initialize passes its
     * checks and starts a new generation. initGeneration is not changed here, so callbacks of the
     * failed run still match until a new run begins.
     */
    internal fun fail(failState: String, failMessage: String, error: Throwable? = null) {
        initializing = false
        started = false
        state = failState
        message = failMessage
        if (error == null) Log.e(TAG, failMessage) else Log.e(TAG, failMessage, error)
    }
}
