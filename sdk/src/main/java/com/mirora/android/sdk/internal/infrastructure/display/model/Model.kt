/*
 * Describes a view as a tree of ViewParams nodes, each giving identity, flags, text, geometry and
 * child nodes.
 */
package com.mirora.android.sdk.internal.infrastructure.display.model

import android.graphics.Rect
import android.graphics.RectF

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface Model {

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    interface ViewParams {
        val viewId: String
        val viewClassName: String
        val isExplicitlyMasked: Boolean
        /**
         * Defaults to the explicit flag; an override can mask views that are not explicitly
         * marked.
         */
        val isMasked: Boolean get() = isExplicitlyMasked
        val isClickable: Boolean
        val isScrollable: Boolean
        val viewInnerText: String?
        fun rect(): RectF
        /**
         * Returns null unless overridden.
         */
        fun visibleScreenRect(): Rect? = null
        val isVisible: Boolean
        val children: List<ViewParams> get() = emptyList()
        /**
         * Follows children, so with the default empty list a node is a leaf.
         */
        fun hasChildren(): Boolean = children.isNotEmpty()
        val isImage: Boolean get() = false
        val isPasswordField: Boolean get() = false
    }
}
