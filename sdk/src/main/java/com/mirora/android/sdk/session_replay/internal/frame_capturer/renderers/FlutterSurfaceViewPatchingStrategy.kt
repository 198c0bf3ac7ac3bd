/*
 * Repaints SurfaceView areas that a window capture leaves blank. The wrapped strategy draws the
 * frame first. Then the view tree is searched for matching SurfaceViews, and each one's pixels are
 * copied with PixelCopy into a pooled bitmap. The visible part of that bitmap is drawn over the
 * same canvas. close releases the inner strategy and empties the pool.
 */
package com.mirora.android.sdk.session_replay.internal.frame_capturer.renderers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Shared handler for PixelCopy callbacks in [FlutterSurfaceViewPatchingStrategy]. */
private val flutterPatchHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * The default filter compares this name with the exact runtime class name, so subclasses do not
 * match.
 */
private const val FLUTTER_SURFACE_VIEW_CLASS =
    "io.flutter.embedding.android.FlutterSurfaceView"

/**
 * Wrapping [WindowCaptureStrategy] that fixes blank areas from SurfaceView-hosted
 * content. Delegates to [inner], then patches only the SurfaceView regions encountered
 * during hierarchy traversal using PixelCopy.
 *
 * Uses [BitmapPool] to avoid allocating a new Bitmap per frame.
 * By default only Flutter surface views are patched.
 */
@RequiresApi(Build.VERSION_CODES.O)
internal class FlutterSurfaceViewPatchingStrategy(
    private val inner: WindowCaptureStrategy,
    @VisibleForTesting
    internal val surfaceViewFilter: (SurfaceView) -> Boolean = {
        it.javaClass.name == FLUTTER_SURFACE_VIEW_CLASS
    },
    private val pixelCopyRequest: suspend (SurfaceView, Bitmap) -> Int =
        { surfaceView, bitmap ->
            suspendCoroutine {
                // Any exception from the request becomes ERROR_UNKNOWN, so the coroutine always
                // resumes and the copy counts as failed.
                try {
                    PixelCopy.request(
                        surfaceView,
                        bitmap,
                        { result -> it.resume(result) },
                        flutterPatchHandler
                    )
                } catch (e: Throwable) {
                    it.resume(PixelCopy.ERROR_UNKNOWN)
                }
            }
        },
) : WindowCaptureStrategy {

    private val bitmapPool = BitmapPool()

    override suspend fun capture(rootView: View, canvas: Canvas, screenSize: Size) {
        inner.capture(rootView, canvas, screenSize)
        patchFlutterSurfaceViews(rootView, canvas, screenSize)
    }

    private suspend fun patchFlutterSurfaceViews(
        rootView: View, canvas: Canvas, screenSize: Size
    ) {
        // Zero-sized or hidden views are dropped before any bitmap is acquired.
        val surfaceViews = findMatchingSurfaceViews(rootView, surfaceViewFilter)
            .filter { it.width > 0 && it.height > 0 && it.isShown }

        if (surfaceViews.isEmpty()) return

        for (sv in surfaceViews) {
            val svRect = getScreenRect(sv)

            // Clamps the view's screen bounds to the screen. For example, a 1080x600 view at top
            // -200 on a 1080x2400 screen gives svRect (0,-200,1080,400) and clipped
            // (0,0,1080,400).
            val clipped = Rect(
                svRect.left.coerceIn(0, screenSize.width),
                svRect.top.coerceIn(0, screenSize.height),
                svRect.right.coerceIn(0, screenSize.width),
                svRect.bottom.coerceIn(0, screenSize.height),
            )

            if (clipped.width() <= 0 || clipped.height() <= 0) continue

            // The bitmap covers the whole view, not just the clipped part, and a null from the
            // pool skips the view.
            val bitmap = bitmapPool.acquire(sv.width, sv.height) ?: continue
            try {
                val result = pixelCopyRequest(sv, bitmap)
                if (result == PixelCopy.SUCCESS) {
                    // Maps the clipped area back into bitmap coordinates. In the example above src
                    // is (0,200,1080,600), so only the visible lower part is drawn.
                    val src = Rect(
                        (clipped.left - svRect.left).coerceAtLeast(0),
                        (clipped.top - svRect.top).coerceAtLeast(0),
                        (clipped.right - svRect.left).coerceAtMost(bitmap.width),
                        (clipped.bottom - svRect.top).coerceAtMost(bitmap.height),
                    )
                    if (src.width() > 0 && src.height() > 0) {
                        canvas.drawBitmap(bitmap, src, clipped, null)
                    }
                } else {
                    // On failure the region keeps whatever the inner strategy drew.
                    LogcatLogger.debug("FlutterSurfaceView PixelCopy failed for ${sv.width}x${sv.height}: result=$result")
                }
            } finally {
                // Runs in finally, so a failed copy or a cancellation still returns the bitmap to
                // the pool.
                bitmapPool.release(bitmap)
            }
        }
    }

    override fun close() {
        inner.close()
        bitmapPool.clear()
    }
}

/**
 * Collects all [SurfaceView] instances matching [filter] from the view hierarchy.
 */
internal fun findMatchingSurfaceViews(
    view: View,
    filter: (SurfaceView) -> Boolean,
): List<SurfaceView> {
    val result = mutableListOf<SurfaceView>()
    fun traverse(v: View) {
        // A parent is checked before its children, so results come in depth-first pre-order.
        if (v is SurfaceView && filter(v)) result.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) traverse(v.getChildAt(i))
    }
    traverse(view)
    return result
}

/** Returns the screen-coordinate bounds of [view]. */
internal fun getScreenRect(view: View): Rect {
    val loc = IntArray(2)
    view.getLocationOnScreen(loc)
    return Rect(loc[0], loc[1], loc[0] + view.width, loc[1] + view.height)
}
