/*
 * Copies selected MotionEvent fields into an immutable value that can be kept after the event
 * object itself is gone.
 */
package com.mirora.android.sdk.internal.infrastructure.interaction

import android.view.MotionEvent

internal data class MotionEventSnapshot(
    val action: Int,
    val x: Float,
    val y: Float,
    val eventTime: Long,
    val downTime: Long,
    val toolType: Int,
    val metaState: Int,
) {
    companion object {
        /**
         * Uses screen-relative raw coordinates and the masked action, which drops the pointer
         * index bits; the tool type is read from the first pointer only.
         */
        fun from(event: MotionEvent): MotionEventSnapshot =
            MotionEventSnapshot(
                action = event.actionMasked,
                x = event.rawX,
                y = event.rawY,
                eventTime = event.eventTime,
                downTime = event.downTime,
                toolType = event.getToolType(0),
                metaState = event.metaState,
            )
    }
}
