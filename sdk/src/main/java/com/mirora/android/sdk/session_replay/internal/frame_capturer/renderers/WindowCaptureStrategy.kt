/*
 * Common contract for ways of drawing a root view onto a frame canvas, with close releasing any
 * held resources.
 */
package com.mirora.android.sdk.session_replay.internal.frame_capturer.renderers

import android.graphics.Canvas
import android.util.Size
import android.view.View

internal interface WindowCaptureStrategy {
    suspend fun capture(rootView: View, canvas: Canvas, screenSize: Size)
    fun close()
}
