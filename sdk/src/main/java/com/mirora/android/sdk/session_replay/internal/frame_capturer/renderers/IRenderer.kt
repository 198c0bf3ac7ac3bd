/*
 * Draws a root view's frame onto a canvas, and exposes the layer renderers it can use and a
 * default one.
 */
package com.mirora.android.sdk.session_replay.internal.frame_capturer.renderers

import android.graphics.Canvas
import android.util.Size
import android.view.View

internal interface IRenderer : AutoCloseable {
    suspend fun render(root: View, canvas: Canvas, screenSize: Size)
    fun availableRenderers(): List<LayerRenderer>
    val defaultRenderer: LayerRenderer
}
