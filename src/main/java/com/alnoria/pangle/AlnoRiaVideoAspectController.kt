/*
 * Scales video surfaces in DJX player screens so the picture fits inside its view without being
 * stretched, by adjusting the view rather than the player. install registers the object once for
 * activity lifecycle callbacks. Each resume of a matching activity starts a main-thread job that
 * walks the window's view tree every 350 ms, and pause or destroy cancels that job. For each
 * TextureView or SurfaceView, it reads the source size from the enclosing DJXPlayerView by
 * reflection and sets a centered scale on that view.
 */
package com.alnoria.pangle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * Keeps the native player instance intact and only corrects its displayed aspect ratio.
 */
internal object AlnoRiaVideoAspectController : Application.ActivityLifecycleCallbacks {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one pending job per activity, so stop can cancel exactly that activity's loop.
     */
    private val jobs = WeakHashMap<Activity, Runnable>()
    private var installed = false

    /**
     * Synchronized together with the installed flag, so concurrent calls register the callbacks
     * only once.
     */
    @Synchronized
    fun install(application: Application) {
        if (installed) return
        application.registerActivityLifecycleCallbacks(this)
        installed = true
    }

    override fun onActivityResumed(activity: Activity) {
        val className = activity.javaClass.name
        // Only DJX SDK activities and AlnoRiaPangleActivity are polled.
        if (!className.startsWith("com.bytedance.sdk.djx.") &&
            className != AlnoRiaPangleActivity::class.java.name
        ) {
            return
        }
        // Cancels any loop left from an earlier resume, so repeated resumes never run two polls
        // for one activity.
        stop(activity)
        val job = object : Runnable {
            override fun run() {
                // Ends the loop without re-posting once the activity is finishing or destroyed, in
                // case no pause or destroy callback removed it first.
                if (activity.isFinishing || activity.isDestroyed) return
                enforce(activity.window.decorView)
                // Re-posts the same Runnable, so it runs every 350 ms until stop removes it.
                handler.postDelayed(this, 350L)
            }
        }
        jobs[activity] = job
        handler.post(job)
    }

    override fun onActivityPaused(activity: Activity) = stop(activity)

    override fun onActivityDestroyed(activity: Activity) = stop(activity)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    private fun stop(activity: Activity) {
        jobs.remove(activity)?.let(handler::removeCallbacks)
    }

    private fun enforce(view: View) {
        if (view is TextureView || view is SurfaceView) fitVideoSurface(view)
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) enforce(view.getChildAt(index))
        }
    }

    private fun fitVideoSurface(surface: View) {
        val viewportWidth = surface.width
        val viewportHeight = surface.height
        // Views that are not yet laid out report zero size; they are skipped and retried on the
        // next poll.
        if (viewportWidth <= 0 || viewportHeight <= 0) return
        val actual = findVideoSize(surface) ?: return
        val sourceWidth = actual.getOrNull(0) ?: return
        val sourceHeight = actual.getOrNull(1) ?: return
        if (sourceWidth <= 0 || sourceHeight <= 0) return

        val videoRatio = sourceWidth.toFloat() / sourceHeight
        val viewportRatio = viewportWidth.toFloat() / viewportHeight
        val scaleX: Float
        val scaleY: Float
        // Fit-center example: a 1920x1080 video (ratio 1.78) in a 1080x1920 view (ratio 0.5625)
        // gives scaleY = 0.5625/1.78 ≈ 0.316 with scaleX 1. The full width is used and the height
        // shrinks; a narrower video would shrink scaleX instead.
        if (videoRatio > viewportRatio) {
            scaleY = viewportRatio / videoRatio
            scaleX = 1f
        } else {
            scaleX = videoRatio / viewportRatio
            scaleY = 1f
        }
        // Skips the update when the current scale is already within 0.005 of the target, so
        // repeated polls do not re-set the same values or log every time.
        if (abs(surface.scaleX - scaleX) <= 0.005f &&
            abs(surface.scaleY - scaleY) <= 0.005f
        ) return

        // A pivot at the view's center keeps the shrunken picture centered.
        surface.pivotX = viewportWidth / 2f
        surface.pivotY = viewportHeight / 2f
        surface.scaleX = scaleX
        surface.scaleY = scaleY
        Log.i(
            TAG,
            "video fit-center source=${sourceWidth}x$sourceHeight viewport=${viewportWidth}x$viewportHeight scale=${scaleX}x$scaleY"
        )
    }

    // Looks up the enclosing DJX player view and reads its source video size reflectively.
    private fun findVideoSize(surface: View): IntArray? {
        var parent = surface.parent
        // Walks up through View parents only; reaching a non-View parent, such as the view root,
        // ends the search with null.
        while (parent is View) {
            if (parent.javaClass.name ==
                "com.bytedance.sdk.djx.core.vod.DJXPlayerView"
            ) {
                // Any reflection failure, missing method or non-IntArray result yields null, and
                // the surface is left unchanged.
                return runCatching {
                    parent.javaClass.getMethod("getVideoSize").invoke(parent) as? IntArray
                }.getOrNull()
            }
            parent = parent.parent
        }
        return null
    }
}
