/*
 * Carries whether an ancestor is masked and derives the context handed down to a node's children.
 */
package com.mirora.android.sdk.internal.infrastructure.display.model

import androidx.annotation.RestrictTo

@JvmInline
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal value class MaskingContext private constructor(val isAncestorMasked: Boolean) {

    /**
     * Ignores the receiver, so inherited masking must already be folded into nodeMasked:
     * Masked.forChildrenOf(false) yields Unmasked.
     */
    fun forChildrenOf(nodeMasked: Boolean): MaskingContext =
        if (nodeMasked) Masked else Unmasked

    /**
     * The private constructor makes these two instances the only possible values.
     */
    companion object {
        val Unmasked = MaskingContext(isAncestorMasked = false)
        val Masked = MaskingContext(isAncestorMasked = true)
    }
}
