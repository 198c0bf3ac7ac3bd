/*
 * Extension helpers that give a View its on-screen position, a stable integer ID, a readable name,
 * its owning window and its model form. The name falls back to a hex ID, reusing a generated ID
 * cached on the view.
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

fun View.toScreenCoordinates(): Coordinates {
    MainThreadGuard.warnIfOffMainThread("View.toScreenCoordinates")

    // getLocationOnScreen fills index 0 with x and index 1 with y.
    val location = IntArray(2)
    this.getLocationOnScreen(location)
    return Coordinates(
        x = location[0],
        y = location[1]
    )
}

fun View.getIdOrGenerateIfNeeded(): Int {
    if (this.id != View.NO_ID) {
        return this.id
    }
    // The generated ID is kept in a tag so repeated calls on the same view return the same number.
    return (this.getTag(R.id.mirora_generated_view_id) as? Int) ?: run {
        View.generateViewId().also {
            this.setTag(R.id.mirora_generated_view_id, it)
        }
    }
}

fun View.resourceName(): String {
    val actualId = id

    return if (actualId.existAsResourceId()) {
        try {
            resources.getResourceName(actualId)
        } catch (e: Exception) {
            actualId.asStringHexa()
        }
    } else {
        // Framework IDs keep their own value, giving "0x01020002" for 0x1020002; only NO_ID views
        // get a generated one.
        getIdOrGenerateIfNeeded().asStringHexa()
    }
}

/**
 * Negative IDs, including NO_ID, fail this check.
 */
private fun Int.existAsResourceId() = this >= 0x7F000000

@OptIn(ExperimentalStdlibApi::class)
private fun Int.asStringHexa() = "0x${this.toHexString()}"

fun View.getPhoneWindow(): Window? = WindowSpy.pullWindow(rootView)

fun View.toModelViewParams(): Model.ViewParams = Converters.getModelViewParams(this)

/**
 * sortedBy is stable, so views sharing a window type keep their input order.
 */
fun List<View>.sortByWindowType(): List<View> = this.sortedBy {
    (it.layoutParams as WindowManager.LayoutParams).type
}
