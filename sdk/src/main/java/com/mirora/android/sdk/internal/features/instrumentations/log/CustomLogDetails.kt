/*
 * One app log line: severity, message, and optional data and labels maps.
 */
package com.mirora.android.sdk.internal.features.instrumentations.log

import com.mirora.android.sdk.model.MiroraLogSeverity

internal data class CustomLogDetails(
    val severity: MiroraLogSeverity,
    val message: String,
    val data: Map<String, Any?>? = null,
    val labels: Map<String, Any?>? = null,
)
