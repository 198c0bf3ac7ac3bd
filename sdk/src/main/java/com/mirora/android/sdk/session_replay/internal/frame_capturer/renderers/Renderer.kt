/*
 * Chooses which renderer draws a root view onto a frame canvas, and closes every renderer when
 * capture ends.
 */
package com.mirora.android.sdk.session_replay.internal.frame_capturer.renderers

import android.graphics.Canvas
import android.util.Size
import android.view.View

internal object Renderer : IRenderer {
    override val defaultRenderer: DefaultViewHierarchyRenderer = DefaultViewHierarchyRenderer()

    override fun availableRenderers(): List<LayerRenderer> = emptyList()

    /**
     * The first listed renderer whose canRender accepts the root is used. Because
     * availableRenderers is empty, defaultRenderer always does the work.
     */
    override suspend fun render(root: View, canvas: Canvas, screenSize: Size) {
        (availableRenderers().firstOrNull { it.canRender(root) } ?: defaultRenderer).renderLayer(root, canvas, screenSize)
    }

    override fun close() {
        defaultRenderer.close()
        availableRenderers().forEach { it.close() }
    }
}
