/*
 * Adapts one Compose semantics node into the SDK's view model, so Compose content can sit in the
 * same tree as ordinary Views. Every property is read from the node's position, size and semantics
 * configuration once, at construction, so later changes to the node are not reflected. Children
 * arrive already converted, so the caller builds the tree bottom-up.
 */
package com.mirora.android.sdk.compose

import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.mirora.android.sdk.internal.infrastructure.display.model.Model
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Synthetic [Model.ViewParams] backed by a Compose [SemanticsNode].
 */
class ComposableViewParams(
    private val node: SemanticsNode,
    children: List<Model.ViewParams>,
) : Model.ViewParams {

    /**
     * Position plus size. For example, a node at (10.5, 20) sized 100x40 gives (10.5, 20, 110.5,
     * 60).
     */
    private val _rect: RectF = RectF(
        node.positionOnScreen.x,
        node.positionOnScreen.y,
        node.positionOnScreen.x + node.size.width,
        node.positionOnScreen.y + node.size.height,
    )

    /**
     * Returns a copy, so callers can change it without altering the stored rectangle.
     */
    override fun rect(): RectF = RectF(_rect)

    /**
     * Rounds outward so the integer rectangle covers the float one. For example, (10.5, 20, 110.5,
     * 60.2) becomes (10, 20, 111, 61).
     */
    override fun visibleScreenRect(): Rect = Rect(
        floor(_rect.left).toInt(),
        floor(_rect.top).toInt(),
        ceil(_rect.right).toInt(),
        ceil(_rect.bottom).toInt(),
    )

    override val isVisible: Boolean = true
    override val isExplicitlyMasked: Boolean =
        node.config.getOrNull(miroraMaskedKey) == true

    /**
     * A test tag takes priority; otherwise the semantics node id is used as text.
     */
    override val viewId: String =
        node.config.getOrNull(SemanticsProperties.TestTag)
            ?: node.id.toString()

    override val viewClassName: String =
        node.config.getOrNull(miroraNameKey)
            ?: "Composable"

    /**
     * Text segments are joined with spaces, and a blank result becomes null.
     */
    override val viewInnerText: String? =
        node.config.getOrNull(SemanticsProperties.Text)
            ?.joinToString(" ") { it.text }
            ?.takeIf { it.isNotBlank() }

    /**
     * Clickable requires an OnClick action and no Disabled property.
     */
    override val isClickable: Boolean =
        node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.config.getOrNull(SemanticsProperties.Disabled) == null

    override val isScrollable: Boolean =
        node.config.getOrNull(SemanticsActions.ScrollBy) != null

    override val isImage: Boolean =
        node.config.getOrNull(SemanticsProperties.Role) == Role.Image

    override val isPasswordField: Boolean =
        node.config.contains(SemanticsProperties.Password)

    override val children: List<Model.ViewParams> = children
}
