/*
 * Forwards uni-app calls for the Pangle short-drama SDK to AlnoRiaPangleBridge, handing each
 * options object over as JSON text produced by JSON.stringify. Calls that open screens or show ads
 * first fetch the current uni activity, and return false or an empty string without reaching the
 * bridge when there is none. Each ByJs function copies fields from its JSONObject wrapper into the
 * plain options class and then calls the matching function value. Status, list, favorite, ad and
 * result calls return whatever string the bridge produces.
 */
@file:JvmName("IndexKt")

package uts.sdk.modules.alnoriaPangle

import android.app.Activity

import com.alnoria.pangle.AlnoRiaPangleBridge

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid

/**
 * 初始化 Pangle 短剧 SDK
 */
val initAlnoRiaPangle: (options: AlnoRiaPangleInitOptions) -> Boolean = fun(options: AlnoRiaPangleInitOptions): Boolean {
  // A null activity ends the call with false before the bridge is reached, so false can mean
  // either that no activity was found or that the bridge reported failure.
  val activity: Activity = UTSAndroid.getUniActivity() ?: return false
  // The bridge receives only the serialized JSON string, so it can read only fields that
  // JSON.stringify writes out.
  return AlnoRiaPangleBridge.initialize(activity, JSON.stringify(options))
}

/**
 * 查询当前初始化状态
 */
val getAlnoRiaPangleStatus: () -> String = fun(): String {
  // Takes no activity and no options, so it can be called before initialization has been
  // attempted.
  return AlnoRiaPangleBridge.getStatus()
}

/**
 * 查询 SDK 是否已初始化
 */
val isAlnoRiaPangleReady: () -> Boolean = fun(): Boolean {
  return AlnoRiaPangleBridge.isReady()
}

/**
 * 打开短剧首页
 */
val openAlnoRiaPangleHome: (options: AlnoRiaPangleHomeOptions) -> Boolean = fun(options: AlnoRiaPangleHomeOptions): Boolean {
  // Opening a screen needs the host activity, so this uses the same null guard as initialization.
  val activity: Activity = UTSAndroid.getUniActivity() ?: return false
  return AlnoRiaPangleBridge.openHome(activity, JSON.stringify(options))
}

/**
 * 打开短剧详情
 */
val openAlnoRiaPangleDetail: (options: AlnoRiaPangleDetailOptions) -> Boolean = fun(options: AlnoRiaPangleDetailOptions): Boolean {
  val activity: Activity = UTSAndroid.getUniActivity() ?: return false
  return AlnoRiaPangleBridge.openDetail(activity, JSON.stringify(options))
}

/**
 * 请求短剧列表能力
 */
val requestAlnoRiaPangleList: (options: AlnoRiaPangleListOptions) -> String = fun(options: AlnoRiaPangleListOptions): String {
  // Needs no activity, so this call skips the getUniActivity check and goes straight to the
  // bridge.
  return AlnoRiaPangleBridge.requestDramas(JSON.stringify(options))
}

/**
 * 请求收藏列表能力
 */
val requestAlnoRiaPangleFavorites: (options: AlnoRiaPangleFavoriteOptions) -> String = fun(options: AlnoRiaPangleFavoriteOptions): String {
  return AlnoRiaPangleBridge.requestFavorites(JSON.stringify(options))
}

/**
 * 设置收藏能力
 */
val setAlnoRiaPangleFavorite: (options: AlnoRiaPangleSetFavoriteOptions) -> String = fun(options: AlnoRiaPangleSetFavoriteOptions): String {
  return AlnoRiaPangleBridge.setFavorite(JSON.stringify(options))
}

/**
 * 调用任务激励广告能力
 */
val showAlnoRiaPangleTaskAd: (options: AlnoRiaPangleTaskAdOptions) -> String = fun(options: AlnoRiaPangleTaskAdOptions): String {
  // Because this function returns a String, a missing activity yields an empty string instead of
  // false.
  val activity: Activity = UTSAndroid.getUniActivity() ?: return ""
  return AlnoRiaPangleBridge.showTaskReward(activity, JSON.stringify(options))
}

/**
 * 调用开屏广告能力
 */
val showAlnoRiaPangleStartupAd: (options: AlnoRiaPangleStartupAdOptions) -> String = fun(options: AlnoRiaPangleStartupAdOptions): String {
  // Uses the same empty-string early return as the task ad when no activity is available.
  val activity: Activity = UTSAndroid.getUniActivity() ?: return ""
  return AlnoRiaPangleBridge.showStartupAd(activity, JSON.stringify(options))
}

/**
 * 读取原生回调结果
 */
val consumeAlnoRiaPangleResult: (requestId: String) -> String = fun(requestId: String): String {
  // Passes the request id through unchanged, and the bridge's string is returned as is.
  return AlnoRiaPangleBridge.consumeResult(requestId)
}

/**
 * 根据 uni-app 包装类初始化 Pangle 短剧 SDK
 */
fun initAlnoRiaPangleByJs(options: AlnoRiaPangleInitOptionsJSONObject): Boolean {
  // The arguments are positional, so their order must match the constructor of
  // AlnoRiaPangleInitOptions; swapping two fields of the same type would still compile but send
  // wrong values.
  return initAlnoRiaPangle(AlnoRiaPangleInitOptions(options.adAppId, options.contentAppId, options.appName, options.configAsset, options.debug))
}

/**
 * 根据 uni-app 包装类查询当前初始化状态
 */
fun getAlnoRiaPangleStatusByJs(): String {
  return getAlnoRiaPangleStatus()
}

/**
 * 根据 uni-app 包装类查询 SDK 是否已初始化
 */
fun isAlnoRiaPangleReadyByJs(): Boolean {
  return isAlnoRiaPangleReady()
}

/**
 * 根据 uni-app 包装类打开短剧首页
 */
fun openAlnoRiaPangleHomeByJs(options: AlnoRiaPangleHomeOptionsJSONObject): Boolean {
  // These five wrapper fields are passed by position, so their order must follow the
  // AlnoRiaPangleHomeOptions constructor.
  return openAlnoRiaPangleHome(AlnoRiaPangleHomeOptions(options.showBack, options.showTitle, options.showChange, options.topOffset, options.freeEpisodes))
}

/**
 * 根据 uni-app 包装类打开短剧详情
 */
fun openAlnoRiaPangleDetailByJs(options: AlnoRiaPangleDetailOptionsJSONObject): Boolean {
  return openAlnoRiaPangleDetail(AlnoRiaPangleDetailOptions(options.dramaId, options.episode, options.freeEpisodes))
}

/**
 * 根据 uni-app 包装类请求短剧列表能力
 */
fun requestAlnoRiaPangleListByJs(options: AlnoRiaPangleListOptionsJSONObject): String {
  return requestAlnoRiaPangleList(AlnoRiaPangleListOptions(options.page, options.count, options.keyword))
}

/**
 * 根据 uni-app 包装类请求收藏列表能力
 */
fun requestAlnoRiaPangleFavoritesByJs(options: AlnoRiaPangleFavoriteOptionsJSONObject): String {
  return requestAlnoRiaPangleFavorites(AlnoRiaPangleFavoriteOptions(options.page, options.count))
}

/**
 * 根据 uni-app 包装类设置收藏能力
 */
fun setAlnoRiaPangleFavoriteByJs(options: AlnoRiaPangleSetFavoriteOptionsJSONObject): String {
  return setAlnoRiaPangleFavorite(AlnoRiaPangleSetFavoriteOptions(options.dramaId, options.episode, options.favorite))
}

/**
 * 根据 uni-app 包装类调用任务激励广告能力
 */
fun showAlnoRiaPangleTaskAdByJs(options: AlnoRiaPangleTaskAdOptionsJSONObject): String {
  // The six task-ad fields are also positional, so their order must match the
  // AlnoRiaPangleTaskAdOptions constructor.
  return showAlnoRiaPangleTaskAd(AlnoRiaPangleTaskAdOptions(options.codeId, options.userId, options.eventKey, options.rewardName, options.rewardAmount, options.mediaExtra))
}

/**
 * 根据 uni-app 包装类调用开屏广告能力
 */
fun showAlnoRiaPangleStartupAdByJs(options: AlnoRiaPangleStartupAdOptionsJSONObject): String {
  return showAlnoRiaPangleStartupAd(AlnoRiaPangleStartupAdOptions(options.codeId))
}

/**
 * 根据 uni-app 包装类读取原生回调结果
 */
fun consumeAlnoRiaPangleResultByJs(requestId: String): String {
  return consumeAlnoRiaPangleResult(requestId)
}
