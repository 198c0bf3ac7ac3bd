/*
 * Holds an immutable copy of a fling gesture's position and velocity.
 */
package com.mirora.android.sdk.internal.infrastructure.interaction

internal data class FlingEventSnapshot(
    val x: Float,
    val y: Float,
    val velocityX: Float,
    val velocityY: Float,
)
