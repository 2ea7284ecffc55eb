/*
 * Shows a full-screen, black content page built by AlnoRiaPangleBridge. onCreate reads the mode
 * and payload extras, which default to "home" and "{}". It stops if the bridge is not ready, then
 * puts the widget's fragment into a new frame. Back presses go to the widget first, and onDestroy
 * releases it.
 */
package com.alnoria.pangle

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import com.bytedance.sdk.djx.IDJXWidget

open class AlnoRiaPangleActivity : Activity() {
  private var widget: IDJXWidget? = null
  private var container: FrameLayout? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.statusBarColor = Color.BLACK
    window.navigationBarColor = Color.BLACK
    val mode = intent.getStringExtra(AlnoRiaPangleBridge.EXTRA_MODE) ?: "home"
    val payload = intent.getStringExtra(AlnoRiaPangleBridge.EXTRA_PAYLOAD) ?: "{}"
    // This check runs before any view is built, so a bridge that is not ready only shows a toast
    // and closes the page.
    if (!AlnoRiaPangleBridge.isReady()) {
      Toast.makeText(this, "穿山甲内容SDK尚未就绪", Toast.LENGTH_SHORT).show()
      finish()
      return
    }
    try {
      val root = FrameLayout(this).apply {
        id = View.generateViewId()
        setBackgroundColor(Color.BLACK)
      }
      container = root
      setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      widget = AlnoRiaPangleBridge.buildWidget(this, mode, payload)
      // The generated root id is the target for replace. commitAllowingStateLoss lets the
      // transaction go through even after the state has been saved.
      fragmentManager.beginTransaction()
        .replace(root.id, widget!!.getFragment2())
        .commitAllowingStateLoss()
    } catch (e: Throwable) {
      Log.e(TAG, "create native drama page failed", e)
      Toast.makeText(this, "短剧页面加载失败：${e.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
      // The 800 ms delay gives the failure toast time to appear before the page closes.
      Handler(Looper.getMainLooper()).postDelayed({ finish() }, 800)
    }
  }

  override fun onBackPressed() {
    val current = widget
    // If the widget says it cannot go back, it refreshes instead and the page stays open. When
    // there is no widget, the default back handling runs.
    if (current != null && !current.canBackPress()) {
      current.backRefresh()
      return
    }
    super.onBackPressed()
  }

  override fun onDestroy() {
    container = null
    // A failure in destroy is only logged, so the widget is still cleared and super.onDestroy
    // still runs.
    try { widget?.destroy() } catch (e: Throwable) { Log.w(TAG, "destroy drama widget failed", e) }
    widget = null
    super.onDestroy()
  }
}
