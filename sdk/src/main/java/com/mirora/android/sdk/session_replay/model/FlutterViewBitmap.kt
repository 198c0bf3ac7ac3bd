package com.mirora.android.sdk.session_replay.model

/**
 * A bitmap produced by a Flutter runtime, as raw pixel bytes plus dimensions.
 *
 * ## Format
 *
 * - **Bytes per pixel:** 4
 *
 * ### Expected byte count
 *
 * `bytes.size == width * height * 4`
 *
 * The **constructor throws** [IllegalArgumentException] if:
 * - [width] or [height] is not positive, or
 * - [bytes].size does not equal `width * height * 4`.
 *
 */
data class FlutterViewBitmap(
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
) {
    init {
        require(width > 0 && height > 0) {
            "FlutterViewBitmap dimensions must be positive. Provided: ${width}x${height}"
        }
        // Widened to Long so the product cannot overflow Int: 40000 x 20000 x 4 is 3.2 billion,
        // above Int.MAX_VALUE, and would otherwise wrap.
        val expected = width.toLong() * height * 4
        require(bytes.size.toLong() == expected) {
            "FlutterViewBitmap byte count (${bytes.size}) does not match width * height * 4 ($expected)"
        }
    }

    // Compares the pixel bytes by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FlutterViewBitmap) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (!bytes.contentEquals(other.bytes)) return false
        return true
    }

    override fun hashCode(): Int {
        // Hashes array content to match equals, so equal bitmaps backed by distinct arrays produce
        // the same hash.
        var result = bytes.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }
}
