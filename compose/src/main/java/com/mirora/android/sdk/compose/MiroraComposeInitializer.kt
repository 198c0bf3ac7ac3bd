/*
 * Registers a converter for the Compose host view class at app startup, through androidx.startup.
 * When Compose is not on the classpath, create returns early and nothing is registered.
 */
package com.mirora.android.sdk.compose

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.startup.Initializer
import com.mirora.android.sdk.internal.infrastructure.display.converters.Converters

/**
 * An [androidx.startup.Initializer] that registers a [com.mirora.android.sdk.internal.infrastructure.display.converters.Converters]
 * entry for [androidx.compose.ui.platform.AndroidComposeView] so the Compose display instrumentation
 * activates automatically.
 */
class MiroraComposeInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        // Returns early when the Compose class cannot be loaded.
        val composeViewClass = androidComposeViewClassOrNull ?: return
        Converters.addViewConverter(composeViewClass) { view ->
            AndroidComposeViewMetadata(view as ViewGroup)
        }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    internal val androidComposeViewClassOrNull: Class<out View>?
        get() = try {
            // Both a missing class and a class that fails to link count as absent.
            Class.forName(COMPOSE_VIEW_CLASS_NAME) as Class<out View>
        } catch (e: ClassNotFoundException) {
            null
        } catch (e: LinkageError) {
            null
        }

    companion object {
        /**
         * Also used by the reflected getter lookup and the nested-host filter in
         * ComposeSemanticChildren.
         */
        const val COMPOSE_VIEW_CLASS_NAME = "androidx.compose.ui.platform.AndroidComposeView"
    }
}
