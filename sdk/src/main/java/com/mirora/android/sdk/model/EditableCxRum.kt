package com.mirora.android.sdk.model

/**
 * What a beforeSend callback sees of one event and may change; returning null drops the event.
 */
data class EditableCxRum(
    val eventType: String,
    val severity: MiroraLogSeverity,
    val message: String?,
    val labels: Map<String, Any?>,
    val userContext: UserContext,
    val viewContext: ViewContext?,
    val errorMessage: String?,
    val networkUrl: String?,
)
