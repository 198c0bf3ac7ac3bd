/*
 * Mirrors the window manager's global list of root views, so the SDK can read a snapshot at any
 * time. Whenever a root view is added or removed, every registered listener gets a fresh copy of
 * the list. install() must run once to swap this list in; until then it stays empty.
 */
package com.mirora.android.sdk.internal.infrastructure.display

import android.view.View
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorListener
import java.util.concurrent.CopyOnWriteArrayList

internal class RootViewsSpy {
    val listeners = CopyOnWriteArrayList<IMonitorListener<List<View>>>()

    /**
     * Returns a copy, so later additions or removals never change what the caller holds.
     */
    fun copyRootViewList(): List<View> = delegatingViewList.toList()

    // Replaces WindowManagerGlobal.mViews and notifies listeners whenever a root view is added or removed
    private val delegatingViewList = object : ArrayList<View>() {
        override fun add(element: View): Boolean {
            return super.add(element).apply {
                if (this) {
                    listeners.forEach { it.handleMonitorResult(toList()) }
                }
            }
        }

        override fun removeAt(index: Int): View {
            return super.removeAt(index).apply {
                listeners.forEach { it.handleMonitorResult(toList()) }
            }
        }
    }

    companion object {
        fun install() = RootViewsSpy().apply {
            // Existing views are copied in with addAll, which does not go through the overriding
            // add, so listeners are not told about them.
            WindowManagerSpy.swapWindowManagerGlobalMViews { mViews ->
                delegatingViewList.apply { addAll(mViews) }
            }
        }
    }
}
