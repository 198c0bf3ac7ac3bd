/*
 * View metadata for a view group that snapshots its converted children once, at construction,
 * unless the runtime class marks itself as an external children provider; childCount always
 * mirrors the current children list.
 */
package com.mirora.android.sdk.internal.infrastructure.display.views

import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.core.view.children
import com.mirora.android.sdk.internal.infrastructure.display.converters.Converters
import com.mirora.android.sdk.internal.infrastructure.display.model.Model
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger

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

/**
 * Converts each direct child of a view group into its model parameters, keeping the original child
 * order and logging and skipping any child whose conversion throws.
 */
internal fun ViewGroup.children(): List<Model.ViewParams> =
    this.children.mapNotNull { child ->
        try {
            Converters.getModelViewParams(child)
        } catch (failure: Exception) {
            LogcatLogger.warn(
                message = "ViewGroupMetadata[${this::class.java.canonicalName}]: " +
                        "failed to convert child " +
                        "${child::class.java.canonicalName}, skipping. ${failure.message}"
            )
            // Returning null lets mapNotNull drop the failed child, so one bad child never aborts
            // the whole list.
            null
        }
    }.toList()
