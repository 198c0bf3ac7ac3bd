/*
 * Reduces captured bitmaps to small grayscale fingerprints and scores how different two frames
 * are. downscaleToLuma and dHash64 each draw the source into a temporary ARGB_8888 bitmap with
 * filtered scaling, read its pixels, recycle it and convert each pixel to integer luma with
 * 0.299/0.587/0.114 weights. The luma arrays from downscaleToLuma are the inputs to ssimGlobal and
 * changedTileRatio, and both require equal-length arrays. dHash64 returns a 64-bit hash instead.
 */
package com.mirora.android.sdk.session_replay.internal.frame_capturer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import androidx.core.graphics.createBitmap
import kotlin.math.abs
import kotlin.math.max

/** ITU-R BT.601 luma computed on a downscaled bitmap. */
fun downscaleToLuma(src: Bitmap, size: Int): ByteArray {
    val small = createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(small)
    val p = Paint(Paint.FILTER_BITMAP_FLAG)
    // Partially transparent source pixels blend over opaque black, so their luma reflects that
    // backdrop.
    c.drawColor(Color.BLACK)
    // The source is stretched into a size x size square, so its aspect ratio is not kept.
    c.drawBitmap(src, Rect(0, 0, src.width, src.height), Rect(0, 0, size, size), p)

    val pixels = IntArray(size * size)
    small.getPixels(pixels, 0, size, 0, 0, size, size)
    small.recycle()

    val y = ByteArray(pixels.size)
    var i = 0
    while (i < pixels.size) {
        val px = pixels[i]
        val r = (px ushr 16) and 0xFF
        val g = (px ushr 8) and 0xFF
        val b = px and 0xFF
        // Example: r=200, g=100, b=50 gives 59.8+58.7+5.7=124.2, truncated to 124; the byte is
        // signed, so readers mask it with 0xFF.
        val l = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
        y[i] = l.toByte()
        i++
    }
    return y
}

/** Difference hash of at most 64 bits, compared horizontally on a w x h downscale. */
fun dHash64(src: Bitmap, w: Int, h: Int): Long {
    val small = createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(small)
    canvas.drawBitmap(src, Rect(0, 0, src.width, src.height), Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
    val pix = IntArray(w * h)
    small.getPixels(pix, 0, w, 0, 0, w, h)
    small.recycle()

    val gray = IntArray(pix.size)
    for (i in pix.indices) {
        val px = pix[i]
        val r = (px ushr 16) and 0xFF
        val g = (px ushr 8) and 0xFF
        val b =  px and 0xFF
        gray[i] = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
    }
    var hash = 0L
    var bit = 0
    for (y in 0 until h) {
        for (x in 0 until (w - 1)) {
            if (bit >= 64) break
            val idx = y * w + x
            // Bits fill from the most significant end. A 9 x 8 downscale gives 8 comparisons per
            // row over 8 rows, exactly 64 bits; fewer comparisons leave the low bits zero.
            if (gray[idx] > gray[idx + 1]) hash = hash or (1L shl (63 - bit))
            bit++
        }
    }
    return hash
}

// lightweight SSIM on single scale
fun ssimGlobal(a: ByteArray, b: ByteArray): Double {
    require(a.size == b.size)
    val n = a.size
    var muA = 0.0; var muB = 0.0
    for (i in 0 until n) { muA += a[i].toInt() and 0xFF; muB += b[i].toInt() and 0xFF }
    muA /= n; muB /= n
    var sigmaA = 0.0; var sigmaB = 0.0; var sigmaAB = 0.0
    for (i in 0 until n) {
        val da = (a[i].toInt() and 0xFF) - muA
        val db = (b[i].toInt() and 0xFF) - muB
        sigmaA += da*da; sigmaB += db*db; sigmaAB += da*db
    }
    sigmaA /= (n - 1); sigmaB /= (n - 1); sigmaAB /= (n - 1)
    val L = 255.0
    val k1 = 0.01; val k2 = 0.03
    // c1 is 6.5025 and c2 is 58.5225, which keep the ratio finite for flat frames; identical
    // inputs make num equal den, giving 1.0.
    val c1 = (k1*L)*(k1*L); val c2 = (k2*L)*(k2*L)
    val num = (2*muA*muB + c1) * (2*sigmaAB + c2)
    val den = (muA*muA + muB*muB + c1) * (sigmaA + sigmaB + c2)
    return (num/den).coerceIn(-1.0, 1.0)
}

fun changedTileRatio(a: ByteArray, b: ByteArray, size: Int, tiles: Int, tileThresh: Int): Double {
    require(a.size == size*size && b.size == size*size)
    // With size 64 and tiles 8, tw is 8; pixels past tiles*tw on either axis are never compared.
    val tw = max(1, size / tiles)
    var changed = 0
    for (ty in 0 until tiles) for (tx in 0 until tiles) {
        var sum = 0
        for (y in 0 until tw) {
            val row = (ty*tw + y)*size + tx*tw
            for (x in 0 until tw) {
                val i = row + x
                val da = a[i].toInt() and 0xFF
                val db = b[i].toInt() and 0xFF
                sum += abs(da - db)
            }
        }
        // Integer division floors the mean absolute difference, so a true mean of 4.9 is compared
        // to tileThresh as 4.
        val avg = sum / (tw*tw)
        if (avg >= tileThresh) changed++
    }
    val total = tiles*tiles
    // Example: 3 changed tiles out of 64 gives 0.046875; tiles of 0 reports full change.
    return if (total == 0) 1.0 else changed.toDouble()/total
}
