/*
 * View metadata for compound buttons that reuses the text view snapshot but narrows its rectangle
 * to the text area.
 */
package com.mirora.android.sdk.internal.infrastructure.display.views

import android.graphics.RectF
import android.widget.CompoundButton

internal open class CompoundButtonMetadata(private val compoundButton: CompoundButton) : TextViewMetadata(compoundButton) {

    /**
     * Insets the left and right edges by the compound paddings, leaving top and bottom; a 0..200
     * rect with paddings 48 and 8 becomes 48..192.
     */
    override fun rect(): RectF =
        super.rect().let {
            RectF(
                it.left + compoundButton.compoundPaddingLeft,
                it.top,
                it.right - compoundButton.compoundPaddingRight,
                it.bottom
            )
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CompoundButtonMetadata) return false
        if (!super.equals(other)) return false
        if (compoundButton != other.compoundButton) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + compoundButton.hashCode()
        return result
    }

    override fun toString(): String {
        return "CompoundButtonMetadata()"
    }
}
