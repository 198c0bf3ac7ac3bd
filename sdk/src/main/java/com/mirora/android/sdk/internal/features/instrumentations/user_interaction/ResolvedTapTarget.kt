/*
 * Immutable description of a tapped element: its identifiers, optional inner text, screen
 * coordinates and masked flag.
 */
package com.mirora.android.sdk.internal.features.instrumentations.user_interaction

import com.mirora.android.sdk.internal.infrastructure.display.model.Coordinates

internal data class ResolvedTapTarget(
    val targetId: String,
    val elementClasses: String,
    val targetElement: String,
    val innerText: String?,
    val coordinates: Coordinates,
    val isMasked: Boolean
)
