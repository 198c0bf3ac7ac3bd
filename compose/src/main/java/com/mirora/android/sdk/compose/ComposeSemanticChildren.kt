/*
 * Builds the child list for a Compose host view by combining two sources. It converts the
 * semantics tree, starting below the root node, into nested ComposableViewParams. It then adds the
 * host's real View children, using the general converter registry. The semantics owner is reached
 * through a reflected getter that is looked up once and shared by every call.
 */
package com.mirora.android.sdk.compose

import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.core.view.children
import com.mirora.android.sdk.internal.infrastructure.display.converters.Converters
import com.mirora.android.sdk.internal.infrastructure.display.model.Model
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import java.lang.reflect.Method

/**
 * Resolved lazily and at most once. It is null if the class or method cannot be found, and every
 * later lookup then returns no owner.
 */
private val cachedSemanticsOwnerGetter: Method? by lazy {
    try {
        Class.forName(MiroraComposeInitializer.COMPOSE_VIEW_CLASS_NAME)
            .getMethod("getSemanticsOwner")
    } catch (e: Exception) {
        null
    }
}

/**
 * Returns the Compose children of this [ViewGroup] as [Model.ViewParams].
 * Nested `AndroidComposeView` children are skipped.
 */
fun ViewGroup.composeSemanticChildren(): List<Model.ViewParams> {
    // Without an owner, embedded View children are not collected either.
    val semanticsOwner = getSemanticsOwnerOrNull() ?: return emptyList()

    // 1. Compose-drawn content
    val semanticChildren = semanticsOwner.rootSemanticsNode.children
        .map { it.toComposableViewParams() }

    // 2. Actual View children of this AndroidComposeView
    val embeddedAndroidViewChildren = this@composeSemanticChildren.children
        .filter { child ->
            child.javaClass.name != MiroraComposeInitializer.COMPOSE_VIEW_CLASS_NAME
        }
        .mapNotNull { child ->
            try {
                // A failed child is logged and dropped, so one bad View does not abort the whole
                // list.
                Converters.getModelViewParams(child)
            } catch (e: Exception) {
                LogcatLogger.warn(
                    "composeSemanticChildren: failed to convert AndroidView child " +
                    "(${e::class.simpleName}) ${child.javaClass.canonicalName}: ${e.message}"
                )
                null
            }
        }
        .toList()

    // Compose nodes come first, followed by embedded Views.
    return semanticChildren + embeddedAndroidViewChildren
}

/**
 * Returns the [SemanticsOwner] for this [ViewGroup], or `null` if the owner
 * cannot be obtained via reflection.
 */
private fun ViewGroup.getSemanticsOwnerOrNull(): SemanticsOwner? {
    // Reflection failures are logged and turned into null rather than thrown.
    val getter = cachedSemanticsOwnerGetter ?: return null
    return try {
        getter.invoke(this) as? SemanticsOwner
    } catch (e: Exception) {
        LogcatLogger.warn(
            "composeSemanticChildren: failed to access SemanticsOwner on ${javaClass.canonicalName} " +
            "via reflection. Compose hit-testing disabled. ${e.message}"
        )
        null
    }
}

/**
 * Recursively converts a [SemanticsNode] to a [ComposableViewParams].
 */
private fun SemanticsNode.toComposableViewParams(): ComposableViewParams =
    ComposableViewParams(
        node = this,
        children = children.map { it.toComposableViewParams() },
    )
