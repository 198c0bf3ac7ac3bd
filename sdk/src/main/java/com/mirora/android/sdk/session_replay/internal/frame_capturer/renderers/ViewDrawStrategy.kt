/*
 * Draws a root view straight onto the shared canvas by calling its draw method on the main thread,
 * shifted to the view's screen position.
 */
package com.mirora.android.sdk.session_replay.internal.frame_capturer.renderers

import android.graphics.Canvas
import android.util.Size
import android.view.View

import com.mirora.android.sdk.internal.infrastructure.display.utils.toScreenCoordinates
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ViewDrawStrategy : WindowCaptureStrategy {
    override suspend fun capture(rootView: View, canvas: Canvas, screenSize: Size) {
        // The drawing always runs on Dispatchers.Main, whatever context the caller suspends from.
        withContext(Dispatchers.Main) {
            val viewLocation = rootView.toScreenCoordinates()
            val save = canvas.save()
            canvas.translate(viewLocation.x, viewLocation.y)
            try {
                // A draw that throws is logged and swallowed. The canvas keeps whatever was drawn
                // before the failure, and its translation is still restored.
                rootView.draw(canvas)
            } catch (t: Throwable) {
                LogcatLogger.error("Error drawing view: ${rootView.javaClass.simpleName}", t)
            } finally {
                canvas.restoreToCount(save)
            }
        }
    }

    override fun close() { }
}
