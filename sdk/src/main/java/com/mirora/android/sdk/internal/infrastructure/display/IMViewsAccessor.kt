/*
 * Declares read and write access to a list of views, with the setter reporting success.
 */
package com.mirora.android.sdk.internal.infrastructure.display

import android.view.View

import java.util.ArrayList

internal interface IMViewsAccessor {
    /**
     * The nullable result means callers must handle the list being unavailable.
     */
    fun getMViews(): ArrayList<View>?
    fun setMViews(views: ArrayList<View>): Boolean
}
