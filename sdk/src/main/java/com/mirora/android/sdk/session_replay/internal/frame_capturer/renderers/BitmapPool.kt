/*
 * Reuses capture bitmaps of the same size across frames instead of allocating one per frame.
 */
package com.mirora.android.sdk.session_replay.internal.frame_capturer.renderers

import android.graphics.Bitmap
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger

internal class BitmapPool(private val maxSize: Int = 4) {
    private val free = ArrayDeque<Bitmap>()

    /**
     * A free bitmap of this size, cleared, or a new one; null when none can be allocated.
     */
    @Synchronized
    fun acquire(width: Int, height: Int): Bitmap? {
        val index = free.indexOfFirst { it.width == width && it.height == height && !it.isRecycled }
        if (index >= 0) return free.removeAt(index).apply { eraseColor(0) }
        return try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            LogcatLogger.warn("BitmapPool: no memory for a ${width}x$height bitmap")
            null
        }
    }

    @Synchronized
    fun release(bitmap: Bitmap) {
        if (bitmap.isRecycled) return
        if (free.size < maxSize) free.addLast(bitmap) else bitmap.recycle()
    }

    @Synchronized
    fun clear() {
        free.forEach { it.recycle() }
        free.clear()
    }
}
