/*
 * Registry that maps View classes to converters producing Model.ViewParams. The built-in
 * converters are registered when the object is first initialised. Callers may add, replace or
 * remove converters per class at runtime, and the concurrent map lets this happen while lookups
 * run on other threads.
 */
package com.mirora.android.sdk.internal.infrastructure.display.converters

import android.view.View
import androidx.annotation.RestrictTo
import com.mirora.android.sdk.internal.infrastructure.display.model.Model
import com.mirora.android.sdk.internal.infrastructure.display.protocols.IConverters
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import java.util.concurrent.ConcurrentHashMap

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
@Suppress("UNCHECKED_CAST")
internal object Converters : IConverters {

    private val viewConverters = ConcurrentHashMap<Class<out View>, Converter.View<Model.ViewParams, View>>()

    init {
        registerViewConverters()
    }

    override fun getModelViewParams(view: View): Model.ViewParams {
        val viewClass = view::class.java
        // Walks the runtime class and then its superclasses, so the most specific registered class
        // wins. A CheckBox, which extends CompoundButton, uses the CompoundButton converter, while
        // a FrameLayout falls back to ViewGroup. Interfaces are not searched.
        val viewConverter = generateSequence<Class<*>>(viewClass) { it.superclass }
            .mapNotNull { viewConverters[it] }
            .firstOrNull()

        // While the built-in View converter is present, the chain always ends in a match. This
        // branch is reached only after the View entry has been removed.
        return viewConverter?.getModel(view) ?: run {
            val msg = "No converter registered for ${viewClass.canonicalName} or any of its superclasses"
            LogcatLogger.warn("Converters: $msg")
            throw IllegalArgumentException(msg)
        }
    }

    /**
     * Add a custom view converter for a specific View class.
     * @param clazz The View class to convert
     * @param factory A function that converts the View to a Model.ViewParams
     */
    fun addViewConverter(clazz: Class<out View>, factory: (View) -> Model.ViewParams) {
        // A second registration for the same class replaces the earlier one, built-ins included.
        viewConverters[clazz] = object : Converter.View<Model.ViewParams, View> {
            override fun getModel(view: View): Model.ViewParams = factory(view)
        }
    }

    /**
     * Remove a custom view converter for a specific View class.
     * @param clazz The View class for which to remove the converter
     */
    fun removeViewConverter(clazz: Class<out View>) {
        viewConverters.remove(clazz)
    }

    private fun registerViewConverters() {
        ViewConverter.converters().forEach {
            viewConverters[it.clazz] = it as Converter.View<Model.ViewParams, View>
        }
    }
}
