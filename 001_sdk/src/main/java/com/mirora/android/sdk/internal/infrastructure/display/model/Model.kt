package com.mirora.android.sdk.internal.infrastructure.display.model

import android.graphics.Rect
import android.graphics.RectF
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal interface Model {
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    interface ViewParams {
        fun rect(): RectF
        /**
         * Leaves default to no children, so hasChildren() stays false unless an implementation
         * overrides children.
         */
        val children: List<ViewParams> get() = emptyList()
        val isScrollable: Boolean
        val isVisible: Boolean
        val isClickable: Boolean
        fun hasChildren(): Boolean = children.isNotEmpty()
        val viewId: String
        val viewInnerText: String?
        val viewClassName: String
        val isPasswordField: Boolean get() = false
        val isImage: Boolean get() = false
        val isExplicitlyMasked: Boolean
        /**
         * Null by default, so implementations without an on-screen rectangle need not override it.
         */
        fun visibleScreenRect(): Rect? = null
    }
}
