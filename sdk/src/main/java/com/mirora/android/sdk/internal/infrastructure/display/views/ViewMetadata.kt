/*
 * The view-parameter model of a plain Android view, read from the view when it is built.
 */
package com.mirora.android.sdk.internal.infrastructure.display.views

import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.mirora.android.sdk.internal.infrastructure.display.model.Model
import com.mirora.android.sdk.internal.infrastructure.display.utils.resourceName
import com.mirora.android.sdk.model.UserInteractionOptions

/**
 * Every property except viewInnerText is read once, when the object is built, so the model is a
 * snapshot of the view at that moment; viewInnerText and visibleScreenRect read the view again on
 * each call. Equality and hash use only the wrapped view, so two snapshots of one view compare
 * equal.
 */
open class ViewMetadata(val view: View) : Model.ViewParams {
    override val viewId: String = view.resourceName()
    override val viewClassName: String = view.javaClass.name
    override val isExplicitlyMasked: Boolean = false
    override val isClickable: Boolean = view.isClickable
    /**
     * A view at the top of a list still counts, because it can scroll down.
     */
    override val isScrollable: Boolean = view.canScrollVertically(1) || view.canScrollVertically(-1) ||
        view.canScrollHorizontally(1) || view.canScrollHorizontally(-1)
    override val isVisible: Boolean = view.isShown
    override val isImage: Boolean = view is ImageView
    // The default inner-text rule withholds exactly the text of password fields.
    override val isPasswordField: Boolean = view is EditText && !UserInteractionOptions.DefaultShouldSendInnerText(view, "")
    override val viewInnerText: String? get() = view.contentDescription?.toString()?.takeIf { it.isNotBlank() }

    /**
     * The array receives left and top: left 10, top 200, width 100 and height 50 give RectF(10,
     * 200, 110, 250).
     */
    private val screenRect: RectF = IntArray(2).let {
        view.getLocationOnScreen(it)
        RectF(it[0].toFloat(), it[1].toFloat(), (it[0] + view.width).toFloat(), (it[1] + view.height).toFloat())
    }

    /**
     * A copy, so a caller that changes it leaves the stored rectangle intact.
     */
    override fun rect(): RectF = RectF(screenRect)

    /**
     * Null when getGlobalVisibleRect reports that no part of the view is visible.
     */
    override fun visibleScreenRect(): Rect? = Rect().takeIf { view.getGlobalVisibleRect(it) }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ViewMetadata) return false
        return view == other.view
    }

    override fun hashCode(): Int = view.hashCode()

    override fun toString(): String = "ViewMetadata(view=${view.javaClass.simpleName}, id=$viewId)"
}
