/*
 * Locates the view under a point in captured Model.ViewParams trees, scanning roots and children
 * last-to-first so later entries count as on top, and preferring a matching descendant over its
 * ancestor.
 */
package com.mirora.android.sdk.internal.infrastructure.display.model

import android.graphics.RectF

internal data class ViewHierarchy(val viewList: List<Model.ViewParams> = emptyList()) {
    // Searches from the last (topmost) view down, returning the deepest matching view at the coordinates.
    operator fun get(coordinates: Coordinates, predicate: (Model.ViewParams) -> Boolean) =
        viewList
            .asReversed()
            .firstNotNullOfOrNull { getTopmostChild(it, coordinates, predicate) }

    private fun getTopmostChild(
        viewParams: Model.ViewParams,
        coordinates: Coordinates,
        predicate: (Model.ViewParams) -> Boolean
    ): Model.ViewParams? {
        // Children are searched before the parent's own bounds are checked, so a child can match
        // where its parent does not.
        if (viewParams.hasChildren()) {
            viewParams.children.asReversed()
                .firstNotNullOfOrNull { getTopmostChild(it, coordinates, predicate) }
                ?.let { return it }
        }

        return viewParams.takeIf { viewParams.isAt(coordinates) && predicate(it) }
    }

    private fun Model.ViewParams.isAt(coordinates: Coordinates): Boolean {
        // Visibility is checked per view only, so an invisible parent's children are still
        // searched.
        return this.isVisible && this.rect().contains(coordinates)
    }

    private fun RectF.contains(coordinates: Coordinates): Boolean =
        this.contains(coordinates.x, coordinates.y)
}
