/*
 * Captures a view's on-screen pixels through PixelCopy and draws them onto a shared canvas at the
 * view's screen position. The window lookup and the PixelCopy call are passed in as functions,
 * with defaults that use the platform, so capture can run against substitutes. Each capture
 * borrows a bitmap sized to the view from a pool and always returns it, whether the copy succeeds
 * or fails. Calling close clears the pool once capturing is over.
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
import android.view.View
import android.view.Window

import androidx.annotation.RequiresApi

import com.mirora.android.sdk.internal.infrastructure.display.utils.getPhoneWindow
import com.mirora.android.sdk.internal.infrastructure.display.utils.toScreenCoordinates
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds a main-looper Handler, created lazily on first use, for PixelCopy callbacks.
 */
internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

@RequiresApi(Build.VERSION_CODES.O)
internal class PixelCopyStrategy(
    private val windowProvider: (View) -> Window? = { view -> view.getPhoneWindow() },
    private val pixelCopyRequest: suspend (Window, Rect, Bitmap) -> Int = { window, sourceRect, bitmap ->
        suspendCoroutine { cont ->
            try {
                PixelCopy.request(window, sourceRect, bitmap, { result -> cont.resume(result) }, mainHandler)
            } catch (_: Throwable) {
                // A failed request is reported as an unknown PixelCopy error instead of propagating
                cont.resume(PixelCopy.ERROR_UNKNOWN)
            }
        }
    }
) : WindowCaptureStrategy {
    private val bitmapPool = BitmapPool()

    override suspend fun capture(rootView: View, canvas: Canvas, screenSize: Size) {
        val window = windowProvider(rootView)
        if (window == null) {
            LogcatLogger.debug("No window for view: ${rootView.javaClass.simpleName}, skipping PixelCopy capture")
            return
        }

        val viewWidth = rootView.width
        val viewHeight = rootView.height
        // A zero or negative size, as for a view not yet laid out, leaves nothing to copy, so this
        // view adds nothing to the frame.
        if (viewWidth <= 0 || viewHeight <= 0) return

        val windowLocation = IntArray(2)
        rootView.getLocationInWindow(windowLocation)
        // The source rectangle uses window coordinates: a 300x200 view at (0, 80) in its window
        // copies Rect(0, 80, 300, 280).
        val sourceRect = Rect(
            windowLocation[0],
            windowLocation[1],
            windowLocation[0] + viewWidth,
            windowLocation[1] + viewHeight
        )

        val bitmap = bitmapPool.acquire(viewWidth, viewHeight)
        if (bitmap == null) {
            LogcatLogger.debug("PixelCopyStrategy: bitmap pool returned null for ${rootView.javaClass.simpleName}, skipping capture")
            return
        }
        try {
            val result = pixelCopyRequest(window, sourceRect, bitmap)

            if (result == PixelCopy.SUCCESS) {
                val viewLocation = rootView.toScreenCoordinates()
                val save = canvas.save()
                // The copy was taken from the view's window position, but it is drawn at its
                // screen position. restoreToCount undoes this translation even if drawing throws.
                canvas.translate(viewLocation.x, viewLocation.y)
                try {
                    canvas.drawBitmap(bitmap, 0f, 0f, null)
                } finally {
                    canvas.restoreToCount(save)
                }
            } else {
                LogcatLogger.debug("PixelCopy failed for ${rootView.javaClass.simpleName}: result=$result")
            }
        } finally {
            bitmapPool.release(bitmap)
        }
    }

    override fun close() {
        bitmapPool.clear()
    }
}
