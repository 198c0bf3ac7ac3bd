/*
 * Holds the framework set during initialization for the whole process, and from it derives whether
 * the host is native and which version string to report: the hybrid's own version or a fixed
 * literal.
 */
package com.mirora.android.sdk.internal.manager

import com.mirora.android.sdk.model.Framework

internal object FrameworkProvider {
    var framework: Framework = Framework.Android

    fun isNative(): Boolean {
        return framework !is Framework.HybridFramework
    }

    fun frameworkVersion(): String = when (val currentFramework = framework) {
        is Framework.HybridFramework -> currentFramework.version
        Framework.Android -> "2.19.3"
    }

    fun nativeVersion(): String? {
        return if (isNative()) {
            null
        } else {
            "2.19.3"
        }
    }
}
