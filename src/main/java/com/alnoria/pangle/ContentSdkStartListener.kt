/*
 * Records the content SDK's start result in the bridge's shared state for the attempt it was
 * created for. It ends initialization and sets started, state and message to either READY or
 * CONTENT_START_FAILED.
 */
package com.alnoria.pangle

import android.util.Log
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.model.DJXError
import com.alnoria.pangle.AlnoRiaPangleBridge.initGeneration
import com.alnoria.pangle.AlnoRiaPangleBridge.initializing
import com.alnoria.pangle.AlnoRiaPangleBridge.message
import com.alnoria.pangle.AlnoRiaPangleBridge.safeSdkVersion
import com.alnoria.pangle.AlnoRiaPangleBridge.started
import com.alnoria.pangle.AlnoRiaPangleBridge.state

class ContentSdkStartListener(
    private val generation: Long
) : DJXSdk.StartListener {
    override fun onStartComplete(success: Boolean, detail: String, error: DJXError?) {
        // Listeners from a superseded attempt leave the shared state untouched.
        if (generation != initGeneration) return
        initializing = false
        started = success
        if (success) {
            state = "READY"
            message = "穿山甲内容SDK已就绪"
            Log.i(TAG, "$message version=${safeSdkVersion()}")
        } else {
            state = "CONTENT_START_FAILED"
            // Falls back to the error's text when the SDK gives a blank detail.
            message = detail.ifBlank { error.toString() }
            Log.e(TAG, message)
        }
    }
}
