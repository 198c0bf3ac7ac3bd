/*
 * Finds the Window that owns a root view: an activity's or a dialog's root is a DecorView, which
 * keeps its window in the private field mWindow. Other roots, such as popups, have no window.
 */
package com.mirora.android.sdk.internal.infrastructure.display

import android.view.View
import android.view.Window
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger

internal object WindowSpy {
    private val decorViewClass by lazy {
        runCatching { Class.forName("com.android.internal.policy.DecorView") }.getOrNull()
    }
    private val windowField by lazy {
        runCatching { decorViewClass?.getDeclaredField("mWindow")?.apply { isAccessible = true } }.getOrNull()
    }

    fun pullWindow(rootView: View): Window? {
        val decorView = decorViewClass ?: return null
        if (!decorView.isInstance(rootView)) return null
        return try {
            windowField?.get(rootView) as? Window
        } catch (t: Throwable) {
            LogcatLogger.error("unable to read the window of ${rootView.javaClass.name}", t)
            null
        }
    }
}
