package com.mirora.android.sdk.internal.infrastructure.display.model

/**
 * A point on the screen, in pixels.
 */
data class Coordinates(val x: Float, val y: Float) {
    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())
}
