/*
 * Picks one window capture strategy from the running API level and the detected framework.
 */
package com.mirora.android.sdk.session_replay.internal.frame_capturer.renderers

import android.graphics.Canvas
import android.os.Build
import android.util.Size
import android.view.View
import com.mirora.android.sdk.internal.manager.FrameworkProvider
import com.mirora.android.sdk.model.Framework

/**
 * Internal factory for the default [WindowCaptureStrategy].
 *
 * Strategy tree (top-to-bottom precedence):
 *
 *   API < 26    →  [ViewDrawStrategy]
 *   API ≥ 26    →  [PixelCopyStrategy]
 *     ↳ if Flutter detected
 *        →  [FlutterSurfaceViewPatchingStrategy] wraps PixelCopyStrategy
 */
internal fun buildDefaultCaptureStrategy(): WindowCaptureStrategy {
    // From API 26 (O) capture uses PixelCopyStrategy; below that it uses ViewDrawStrategy.
    val base: WindowCaptureStrategy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        PixelCopyStrategy()
    } else {
        ViewDrawStrategy()
    }

    // Repeating the API check means the Flutter wrapper only ever wraps a PixelCopyStrategy;
    // Flutter apps below API 26 get the plain ViewDrawStrategy.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        FrameworkProvider.framework is Framework.HybridFramework.Flutter
    ) {
        FlutterSurfaceViewPatchingStrategy(base)
    } else {
        base
    }
}

/**
 * Draws a whole root view through the default capture strategy, made on first use so that it
 * sees the framework the SDK was initialized with.
 */
internal class DefaultViewHierarchyRenderer : LayerRenderer {
    private val strategy by lazy { buildDefaultCaptureStrategy() }

    override suspend fun renderLayer(root: View, canvas: Canvas, screenSize: Size) =
        strategy.capture(root, canvas, screenSize)

    override fun canRender(view: View): Boolean = true

    override fun close() = strategy.close()
}
