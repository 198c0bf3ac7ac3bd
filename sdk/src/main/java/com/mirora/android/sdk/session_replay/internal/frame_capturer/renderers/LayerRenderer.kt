/*
 * Draws one layer of a view tree onto a canvas; canRender says whether a view is handled.
 */
package com.mirora.android.sdk.session_replay.internal.frame_capturer.renderers

import android.graphics.Canvas
import android.util.Size
import android.view.View

internal interface LayerRenderer : AutoCloseable {
    suspend fun renderLayer(root: View, canvas: Canvas, screenSize: Size)
    fun canRender(view: View): Boolean
}
