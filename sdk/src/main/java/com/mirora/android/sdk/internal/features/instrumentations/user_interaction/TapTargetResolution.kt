/*
 * Wraps a possibly null target, so an empty resolution is still a storable value.
 */
package com.mirora.android.sdk.internal.features.instrumentations.user_interaction

internal data class TapTargetResolution(
    val target: ResolvedTapTarget?
)
