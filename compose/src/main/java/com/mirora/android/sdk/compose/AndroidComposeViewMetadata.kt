package com.mirora.android.sdk.compose

import android.view.ViewGroup
import com.mirora.android.sdk.internal.infrastructure.display.views.ExternalChildrenProvider
import com.mirora.android.sdk.internal.infrastructure.display.views.ViewGroupMetadata

/**
 * Added as [com.mirora.android.sdk.internal.infrastructure.display.model.Model.ViewParams]
 * wrapper for [androidx.compose.ui.platform.AndroidComposeView].
 */
class AndroidComposeViewMetadata(
    viewGroup: ViewGroup,
) : ViewGroupMetadata(viewGroup),
    ExternalChildrenProvider {
    /**
     * The children are read from the semantics tree once, when this wrapper is built. An owner
     * that can't be reached gives an empty list.
     */
    init {
        // Populate the external children from the semantics owner.
        children = viewGroup.composeSemanticChildren()
    }
}
