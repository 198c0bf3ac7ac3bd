/*
 * Defines the built-in converters, each pairing one Android view type with the metadata model
 * built from it. clazz is the key under which Converters stores a converter. It must match V,
 * because a lookup hands the view to getModel as V only by way of that key.
 */
package com.mirora.android.sdk.internal.infrastructure.display.converters

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.mirora.android.sdk.internal.infrastructure.display.model.Model
import com.mirora.android.sdk.internal.infrastructure.display.views.CompoundButtonMetadata
import com.mirora.android.sdk.internal.infrastructure.display.views.TextViewMetadata
import com.mirora.android.sdk.internal.infrastructure.display.views.ViewGroupMetadata
import com.mirora.android.sdk.internal.infrastructure.display.views.ViewMetadata

internal sealed class ViewConverter<T : Model.ViewParams, V : View>(
    val clazz: Class<out View>
) : Converter.View<T, V> {

    companion object {
        /**
         * Builds new instances on each call. Converters are keyed by class, so list order has no
         * effect on which one a view gets.
         */
        fun converters() = listOf(
            BasicViewConverter(),
            ViewGroupConverter(),
            TextViewConverter(),
            CompoundButtonConverter(),
        )
    }

    /**
     * Registered under View itself, so it handles every view that has no more specific converter.
     */
    class BasicViewConverter : ViewConverter<ViewMetadata, View>(View::class.java) {
        override fun getModel(view: View): ViewMetadata {
            return ViewMetadata(view)
        }
    }

    class ViewGroupConverter : ViewConverter<ViewGroupMetadata, ViewGroup>(ViewGroup::class.java) {
        override fun getModel(view: ViewGroup): ViewGroupMetadata {
            return ViewGroupMetadata(view)
        }
    }

    class TextViewConverter : ViewConverter<TextViewMetadata, TextView>(TextView::class.java) {
        override fun getModel(view: TextView): TextViewMetadata {
            return TextViewMetadata(view)
        }
    }

    class CompoundButtonConverter : ViewConverter<CompoundButtonMetadata, CompoundButton>(CompoundButton::class.java) {
        override fun getModel(view: CompoundButton): CompoundButtonMetadata {
            return CompoundButtonMetadata(view)
        }
    }
}
