/*
 * Holds an immutable copy of a scroll gesture's position and accumulated distance.
 */
package com.mirora.android.sdk.internal.infrastructure.interaction

internal data class ScrollEventSnapshot(
    val x: Float,
    val y: Float,
    val totalDistanceX: Float,
    val totalDistanceY: Float,
)
