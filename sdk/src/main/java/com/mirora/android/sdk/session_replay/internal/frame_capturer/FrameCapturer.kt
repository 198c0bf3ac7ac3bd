/*
 * Tests whether a tap point lands inside any rectangle of a list.
 */
package com.mirora.android.sdk.session_replay.internal.frame_capturer

import android.graphics.Rect
import com.mirora.android.sdk.internal.infrastructure.display.model.Coordinates

/**
 * Coordinates are truncated to Int first, Rect.contains excludes right and bottom edges, and an
 * empty list gives false.
 */
fun List<Rect>.containsTap(coordinates: Coordinates): Boolean =
    any { it.contains(coordinates.x.toInt(), coordinates.y.toInt()) }
