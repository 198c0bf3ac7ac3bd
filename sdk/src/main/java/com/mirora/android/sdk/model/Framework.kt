package com.mirora.android.sdk.model

/**
 * The framework the app is written in. Hybrid frameworks carry their own SDK version.
 */
sealed class Framework(val name: String) {
    data object Android : Framework("Android")

    open class HybridFramework(name: String, val version: String) : Framework(name) {
        class Flutter(version: String) : HybridFramework("Flutter", version)
    }
}
