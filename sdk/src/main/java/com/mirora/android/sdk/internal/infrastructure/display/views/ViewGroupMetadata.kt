/*
 * View metadata for a view group that snapshots its converted children once, at construction,
 * unless the runtime class marks itself as an external children provider; childCount always
 * mirrors the current children list.
 */
package com.mirora.android.sdk.internal.infrastructure.display.views

import android.view.ViewGroup
import androidx.annotation.RestrictTo
import com.mirora.android.sdk.internal.infrastructure.display.model.Model

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
open class ViewGroupMetadata(private val viewGroup: ViewGroup) : ViewMetadata(viewGroup) {

    /**
     * Starts empty and only subclasses can replace it, which external providers rely on.
     */
    override var children: List<Model.ViewParams> = emptyList()
        protected set

    val childCount: Int
        get() = children.size

    init {
        // External children providers fill in their children themselves;
        // only classic ViewGroups walk their children automatically.
        if (this !is ExternalChildrenProvider) {
            children = viewGroup.children()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ViewGroupMetadata) return false
        if (viewGroup != other.viewGroup) return false
        // Two instances for the same view group differ if their child lists were built
        // differently.
        if (children != other.children) return false
        return true
    }

    override fun hashCode(): Int {
        var result = viewGroup.hashCode()
        result = 31 * result + children.hashCode()
        return result
    }

    override fun toString(): String {
        return "ViewGroupMetadata(children=$children, childCount=$childCount)"
    }
}
