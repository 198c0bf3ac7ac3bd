/*
 * Converts each direct child of a view group into its model parameters, keeping the original child
 * order and logging and skipping any child whose conversion throws.
 */
@file:JvmName("ViewGroupMetadataKt")

package com.mirora.android.sdk.internal.infrastructure.display.views

import android.view.ViewGroup
import androidx.core.view.children
import com.mirora.android.sdk.internal.infrastructure.display.converters.Converters
import com.mirora.android.sdk.internal.infrastructure.display.model.Model
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger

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
