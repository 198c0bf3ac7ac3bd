/*
 * Uses reflection to reach the process-wide WindowManagerGlobal instance and replace its private
 * mViews list with one the caller supplies. The class, the instance and the field are each
 * resolved lazily, once. If the class cannot be found, every step yields null and swaps do
 * nothing.
 */
package com.mirora.android.sdk.internal.infrastructure.display

import android.view.View
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger

internal object WindowManagerSpy {
    private val windowManagerClass by lazy {
        val windowManagerClassName = "android.view.WindowManagerGlobal"
        try {
            Class.forName(windowManagerClassName)
        } catch (t: Throwable) {
            LogcatLogger.error("unable to find $windowManagerClassName", t)
            null
        }
    }
    private val windowManagerInstance by lazy {
        windowManagerClass?.getMethod("getInstance")?.invoke(null)
    }
    private val mViewsField by lazy {
        windowManagerClass?.getDeclaredField("mViews")?.apply {
            isAccessible = true
        }
    }

    fun swapWindowManagerGlobalMViews(swap: (ArrayList<View>) -> ArrayList<View>) {
        try {
            (windowManagerInstance?.let { windowManager ->
                @Suppress("UNCHECKED_CAST")
                mViewsField?.also { viewsField ->
                    val mViews = viewsField.get(windowManager) as ArrayList<View>
                    // The list the caller returns becomes the live field. Any failure here or in
                    // the lazy lookups is logged, and mViews is left as it was.
                    viewsField.set(windowManager, swap(mViews))
                }
            })
        } catch (t: Throwable) {
            LogcatLogger.error("unable to swap mViews", t)
        }
    }
}
