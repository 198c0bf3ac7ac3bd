/*
 * Models the RUM event sent to the backend as nested kotlinx.serialization classes: CxRum always
 * carries a session context and an event context, and its other contexts default to null. A
 * beforeSend pass runs in a fixed order: toEditableCxRum exposes a flat subset, the callback edits
 * it, and applyBeforeSendLogic copies the edited values back onto the original event. Fields the
 * flat form does not expose, such as timings, stack traces and payloads, pass through unchanged
 * because copy keeps every field it is not given.
 */
package com.mirora.android.sdk.internal.model

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.screenshot.ScreenshotContext
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement
import com.mirora.android.sdk.internal.infrastructure.serialization.toMap
import com.mirora.android.sdk.model.EditableCxRum
import com.mirora.android.sdk.model.MiroraLogSeverity
import com.mirora.android.sdk.model.SnapshotContext
import com.mirora.android.sdk.model.UserContext
import com.mirora.android.sdk.model.ViewContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The event as the backend reads it. Its JSON keys are the paths of Constants.CxRumAttributes:
 * cx_rum.session_context.user_id is the field user_id of session_context.
 */
@Serializable
internal data class CxRum(
    val timestamp: Long,
    val environment: String = "",
    val platform: String = Constants.PLATFORM,
    val labels: JsonObject = JsonObject(emptyMap()),
    @SerialName("session_context") val sessionContext: SessionContext,
    @SerialName("mobile_sdk") val mobileSdk: MobileSdkMetadata = MobileSdkMetadata(),
    @SerialName("version_metadata") val versionMetadata: VersionMetadata = VersionMetadata(),
    @SerialName("event_context") val eventContext: EventContext,
    @SerialName("view_context") val viewContext: ViewContext? = null,
    @SerialName("snapshot_context") val snapshotContext: SnapshotContext? = null,
    @SerialName("log_context") val logContext: LogContext? = null,
    @SerialName("error_context") val errorContext: ErrorContext? = null,
    @SerialName("network_request_context") val networkRequestContext: NetworkRequestContext? = null,
    @SerialName("interaction_context") val interactionContext: InteractionContext? = null,
    @SerialName("measurement_context") val measurementContext: MeasurementContext? = null,
    @SerialName("lifecycle_context") val lifecycleContext: LifecycleContext? = null,
    @SerialName("mobile_vitals_context") val mobileVitalsContext: JsonElement? = null,
    @SerialName("internal_context") val internalContext: InternalContext? = null,
    @SerialName("screenshot_context") val screenshotContext: ScreenshotContext? = null,
    @SerialName("custom_span_context") val customSpanContext: CustomSpanContext? = null,
    @SerialName("trace_id") val traceId: String? = null,
    @SerialName("span_id") val spanId: String? = null,
) {
    // Nullable fields of the result are null when their context is absent, so an event without
    // logContext gets message = null. Labels leave as a plain map through toMap.
    // applyBeforeSendLogic reads back severity, message, labels, user fields, view context, error
    // message and URL, but never eventType, so changing it there has no effect on the event.
    fun toEditableCxRum() = EditableCxRum(
        eventType = eventContext.type,
        severity = eventContext.severity,
        message = logContext?.message,
        labels = labels.toMap(),
        userContext = sessionContext.userContext(),
        viewContext = viewContext,
        errorMessage = errorContext?.errorMessage,
        networkUrl = networkRequestContext?.url,
    )

    /**
     * Takes what a beforeSend callback may change; the event type stays as it was.
     */
    fun applyBeforeSendLogic(edited: EditableCxRum): CxRum = copy(
        eventContext = eventContext.copy(severity = edited.severity),
        logContext = logContext?.copy(message = edited.message ?: logContext.message),
        labels = edited.labels.toJsonElement() as JsonObject,
        sessionContext = sessionContext.copy(
            userId = edited.userContext.userId,
            userName = edited.userContext.userName,
            userEmail = edited.userContext.userEmail,
            userMetadata = edited.userContext.userMetadata,
        ),
        viewContext = edited.viewContext,
        errorContext = errorContext?.copy(errorMessage = edited.errorMessage ?: errorContext.errorMessage),
        networkRequestContext = networkRequestContext?.copy(url = edited.networkUrl ?: networkRequestContext.url),
    )
}

/**
 * The user fields default to empty strings rather than null. The JSON keys mix styles:
 * isSessionSampledIn, hasRecording and osVersion are camelCase while the rest are snake_case.
 */
@Serializable
internal data class SessionContext(
    @SerialName("session_id") val sessionId: String,
    @SerialName("session_creation_date") val sessionCreationDate: Long,
    @SerialName("isSessionSampledIn") val isSessionSampledIn: Boolean = true,
    @SerialName("hasRecording") val hasRecording: Boolean = false,
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_name") val userName: String = "",
    @SerialName("user_email") val userEmail: String = "",
    @SerialName("user_metadata") val userMetadata: Map<String, String> = emptyMap(),
    val os: String = Constants.OS,
    @SerialName("osVersion") val osVersion: String = "",
    val device: String = "",
    @SerialName("user_agent") val userAgent: String = "",
    val fingerprint: String = "",
) {
    /**
     * Passes the four user fields by position, in the order id, name, email, metadata;
     * applyBeforeSendLogic splits an edited UserContext back into these same fields.
     */
    fun userContext() = UserContext(userId, userName, userEmail, userMetadata)
}

/**
 * Both names default to empty, which is what CxRum gets from its default VersionMetadata().
 */
@Serializable
internal data class VersionMetadata(
    @SerialName("app_name") val appName: String = "",
    @SerialName("app_version") val appVersion: String = "",
)

/**
 * severity is written as its numeric level through MiroraLogSeverity's serializer, so the default
 * Info appears as 3; source defaults to the string code.
 */
@Serializable
internal data class EventContext(
    val type: String,
    val severity: MiroraLogSeverity = MiroraLogSeverity.Info,
    val source: String = "code",
)

/**
 * message is required; data holds any JSON value or null.
 */
@Serializable
internal data class LogContext(
    val message: String,
    val data: JsonElement? = null,
)

/**
 * stack is written under the key original_stacktrace, and an error counts as a crash only when
 * isCrash is set.
 */
@Serializable
internal data class ErrorContext(
    @SerialName("error_type") val errorType: String,
    @SerialName("error_message") val errorMessage: String,
    @SerialName("is_crash") val isCrash: Boolean = false,
    @SerialName("original_stacktrace") val stack: JsonElement? = null,
    val data: JsonElement? = null,
)

/**
 * Only url and method are required. Numeric fields default to 0, so 0 can mean a real zero or a
 * value never given; errorMessage, headers and payloads default to null.
 */
@Serializable
internal data class NetworkRequestContext(
    val url: String,
    val method: String,
    @SerialName("status_code") val statusCode: Long = 0,
    @SerialName("status_text") val statusText: String = "",
    val host: String = "",
    val schema: String = "",
    val fragments: String = "",
    val duration: Long = 0,
    @SerialName("response_content_length") val responseContentLength: Long = 0,
    @SerialName("error_message") val errorMessage: String? = null,
    @SerialName("request_headers") val requestHeaders: JsonElement? = null,
    @SerialName("response_headers") val responseHeaders: JsonElement? = null,
    @SerialName("request_payload") val requestPayload: String? = null,
    @SerialName("response_payload") val responsePayload: String? = null,
)

/**
 * Only eventName is required. innerText and direction are written as target_element_inner_text and
 * scroll_direction, and x and y stay null when no position was given.
 */
@Serializable
internal data class InteractionContext(
    @SerialName("event_name") val eventName: String,
    @SerialName("target_element") val targetElement: String? = null,
    @SerialName("element_classes") val elementClasses: String? = null,
    @SerialName("target_element_inner_text") val innerText: String? = null,
    @SerialName("element_id") val elementId: String? = null,
    @SerialName("scroll_direction") val direction: String? = null,
    val x: Double? = null,
    val y: Double? = null,
)

/**
 * value is a whole number, so fractional measurements do not fit.
 */
@Serializable
internal data class MeasurementContext(
    val name: String,
    val value: Long,
)

/**
 * viewName stays null when none was given.
 */
@Serializable
internal data class LifecycleContext(
    @SerialName("event_name") val eventName: String,
    @SerialName("view_name") val viewName: String? = null,
)

/**
 * duration defaults to 0 and parentSpanId to null.
 */
@Serializable
internal data class CustomSpanContext(
    val name: String,
    @SerialName("parent_span_id") val parentSpanId: String? = null,
    val duration: Long = 0,
)
