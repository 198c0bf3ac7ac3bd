package com.mirora.android.sdk.internal.manager

import com.mirora.android.sdk.model.Framework

internal object FrameworkProvider {
    var framework: Framework = Framework.Android
    fun isNative() = framework !is Framework.HybridFramework
    fun frameworkVersion() = when (framework) {
        Framework.Android -> "2.18.0"
        is Framework.HybridFramework -> (framework as Framework.HybridFramework).version
    }
    /**
     * Null for native apps, whose SDK version frameworkVersion already returns; hybrid apps also
     * get the Android SDK version here.
     */
    fun nativeVersion() = if (isNative()) null else "2.18.0"
}
