/*
 * Extension helpers that read screen position, ids, names and windows from Android views for the
 * display model; generated ids are kept in a view tag so later calls agree.
 */
package com.mirora.android.sdk.internal.infrastructure.display.utils

import android.view.View
import android.view.Window
import android.view.WindowManager
import com.mirora.android.sdk.R
import com.mirora.android.sdk.internal.infrastructure.concurrent.MainThreadGuard
import com.mirora.android.sdk.internal.infrastructure.display.WindowSpy
import com.mirora.android.sdk.internal.infrastructure.display.converters.Converters
import com.mirora.android.sdk.internal.infrastructure.display.model.Coordinates
import com.mirora.android.sdk.internal.infrastructure.display.model.Model

internal fun View.toScreenCoordinates(): Coordinates {
    // Only warns when called off the main thread; the location is still read.
    MainThreadGuard.warnIfOffMainThread(functionName = "View.toScreenCoordinates")
    val location = IntArray(2)
    this.getLocationOnScreen(location)
    return Coordinates(location[0], location[1])
}

internal fun View.getIdOrGenerateIfNeeded(): Int {
    // Uses the real id, then a tag-cached id, and generates only once, so repeated calls on one
    // view agree.
    return id.takeIf { it != View.NO_ID } ?: (getTag(R.id.mirora_generated_view_id) as? Int) ?: run {
        val generatedViewId = View.generateViewId()
        setTag(R.id.mirora_generated_view_id, generatedViewId)
        generatedViewId
    }
}

internal fun View.resourceName(): String {
    val viewId = id
    return if (viewId.existAsResourceId()) {
        try {
            resources.getResourceName(viewId)
        } catch (e: Exception) {
            viewId.asStringHexa()
        }
    } else {
        // Ids below the application range, including View.NO_ID, end up here; an id of 5 renders
        // as 0x00000005.
        getIdOrGenerateIfNeeded().asStringHexa()
    }
}

// Application resource ids start at package id 0x7f.
private fun Int.existAsResourceId(): Boolean {
    return this >= 0x7f000000
}

@OptIn(ExperimentalStdlibApi::class)
private fun Int.asStringHexa(): String = "0x${this.toHexString()}"

internal val View.phoneWindow: Window?
    get() = WindowSpy.pullWindow(rootView)

internal fun View.toModelViewParams(): Model.ViewParams = Converters.getModelViewParams(this)

/**
 * Each view's layoutParams must be WindowManager.LayoutParams; views are ordered by ascending
 * window type.
 */
internal fun List<View>.sortByWindowType(): List<View> =
    sortedWith(compareBy { (it.layoutParams as WindowManager.LayoutParams).type })
