/*
 * Exports finished OpenTelemetry spans as one MiroraLog per batch. export turns each span into a
 * LogEntry with toLogEntry, dropping spans with no event type. It then applies session sampling,
 * beforeSend and severity normalization, in that order. Next it restores any snapshot trigger
 * whose event did not survive those steps, and either hands the log to beforeSendCallback or sends
 * it. send posts the log, or caches it while offline. The connectivity listener, registered at
 * construction and removed in shutdown, posts cached logs once the network returns.
 * SnapshotManager's pending triggers are state shared between toLogEntry and export.
 */
package com.mirora.android.sdk.internal.features.opentelemetry.exporters

import com.mirora.android.sdk.internal.constants.Constants.CxRumAttributes
import com.mirora.android.sdk.internal.constants.Constants.ErrorSpanAttributes
import com.mirora.android.sdk.internal.constants.Constants.HttpSpanAttributes
import com.mirora.android.sdk.internal.constants.Constants.SpanAttributes
import com.mirora.android.sdk.internal.extensions.getBoolean
import com.mirora.android.sdk.internal.extensions.getLong
import com.mirora.android.sdk.internal.extensions.getString
import com.mirora.android.sdk.internal.extensions.isCustomSpanEvent
import com.mirora.android.sdk.internal.extensions.spanStatus
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorListener
import com.mirora.android.sdk.internal.infrastructure.cache.MiroraEventsCache
import com.mirora.android.sdk.internal.infrastructure.connectivity.ConnectivityState
import com.mirora.android.sdk.internal.infrastructure.connectivity.NetworkConnectivityMonitor
import com.mirora.android.sdk.internal.infrastructure.fingerprint.FingerprintManager
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.infrastructure.serialization.jsonSerializer
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement
import com.mirora.android.sdk.internal.infrastructure.serialization.toMap
import com.mirora.android.sdk.internal.model.CustomSpanContext
import com.mirora.android.sdk.internal.model.CxRum
import com.mirora.android.sdk.internal.model.ErrorContext
import com.mirora.android.sdk.internal.model.EventContext
import com.mirora.android.sdk.internal.model.InstrumentationData
import com.mirora.android.sdk.internal.model.InteractionContext
import com.mirora.android.sdk.internal.model.InternalContext
import com.mirora.android.sdk.internal.model.LifecycleContext
import com.mirora.android.sdk.internal.model.LogContext
import com.mirora.android.sdk.internal.model.LogData
import com.mirora.android.sdk.internal.model.LogEntry
import com.mirora.android.sdk.internal.model.MeasurementContext
import com.mirora.android.sdk.internal.model.MiroraLog
import com.mirora.android.sdk.internal.model.NetworkRequestContext
import com.mirora.android.sdk.internal.model.OtelSpan
import com.mirora.android.sdk.internal.model.SessionContext
import com.mirora.android.sdk.internal.model.VersionMetadata
import com.mirora.android.sdk.internal.sampling.filterForSessionSampling
import com.mirora.android.sdk.internal.screenshot.ScreenshotContext
import com.mirora.android.sdk.internal.session.ISessionManager
import com.mirora.android.sdk.internal.snapshot.PendingSnapshotTrigger
import com.mirora.android.sdk.internal.snapshot.SnapshotManager
import com.mirora.android.sdk.model.MiroraLogSeverity
import com.mirora.android.sdk.model.ViewContext
import com.mirora.android.sdk.traceexporter.SpanDataToOtlpConverter
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SpanExporter
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Turns each batch of finished spans into log entries and sends them as one MiroraLog to the
 * backend, or to the options' proxyUrl when set. While there is no network the batches wait in
 * MiroraEventsCache and go out when the network is back.
 */
internal class MiroraSpanExporter(
    private val sessionManager: ISessionManager,
    private val client: OkHttpClient = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build(),
) : SpanExporter {

    /**
     * Each time the monitor reports Available, every cached log gets another post attempt.
     */
    private val connectivityListener = IMonitorListener<ConnectivityState> { state ->
        if (state == ConnectivityState.Available) sendCached()
    }

    init {
        // The listener is registered on construction, so an exporter that is never shut down stays
        // registered with the monitor.
        NetworkConnectivityMonitor.addListener(connectivityListener)
    }

    override fun export(spans: Collection<SpanData>): CompletableResultCode {
        val options = sessionManager.miroraOptions
        // Gets the whole batch as OTLP JSON before any filtering; a throwing callback is only
        // logged and does not stop the export.
        options.tracesExporter?.let { exporter ->
            runCatching { exporter(SpanDataToOtlpConverter.convert(spans.toList()).toJson()) }
                .onFailure { LogcatLogger.warn("tracesExporter failed: ${it.message}") }
        }

        // Span id to the snapshot trigger its entry consumed, filled by toLogEntry so triggers of
        // dropped entries can be put back.
        val promotions = mutableMapOf<String, PendingSnapshotTrigger>()
        // Spans without an EVENT_CONTEXT_TYPE attribute yield null and are dropped here, before
        // sampling.
        val entries = spans.mapNotNull { span -> toLogEntry(span, promotions) }
        // filterForSessionSampling makes the sampling decision; each entry is matched against
        // excludeFromSampling by its event context type.
        val sampled = filterForSessionSampling(
            isSampledIn = sessionManager.isCurrentSessionSampledIn,
            excluded = options.excludeFromSampling,
            items = entries,
        ) { it.logData.data.eventContext.type }

        // beforeSend runs before normalizeSeverity, so severities it sets are normalized too.
        val log = MiroraLog(sampled, shouldSkipIpEnrichment = !options.collectIPData)
            .applyBeforeSendLogic(options.beforeSend, SnapshotManager)
            .normalizeSeverity()

        // A trigger consumed by an event that is not sent arms the next event again.
        val sent = log.logs.mapNotNull { it.instrumentationData?.otelSpan?.spanId }.toSet()
        // An entry may be sampled out, dropped by beforeSend or lack instrumentationData; its span
        // id is then missing from sent and its trigger is restored. For example, if span "s1"
        // consumed a trigger and beforeSend removed it, the trigger is pending again.
        promotions.filterKeys { it !in sent }.values.forEach { SnapshotManager.restorePendingSnapshotTrigger(it) }

        // With a callback set, nothing is posted or cached: the callback gets the entries as maps,
        // but is skipped when the log is empty.
        options.beforeSendCallback?.let { callback ->
            if (!log.isEmpty) callback(log.logs.map { it.toMap(LogEntry.serializer()) })
            // This returns from export itself, not just from the let block.
            return CompletableResultCode.ofSuccess()
        }
        return send(log)
    }

    /**
     * Sends entries that a hybrid SDK made, as they are.
     */
    fun sendSpansPayload(entries: List<LogEntry>): CompletableResultCode =
        send(MiroraLog(entries, shouldSkipIpEnrichment = !sessionManager.miroraOptions.collectIPData))

    private fun send(log: MiroraLog): CompletableResultCode {
        // An empty log succeeds without touching the network or the cache.
        if (log.isEmpty) return CompletableResultCode.ofSuccess()
        // When offline the log is cached and reported as a success, so the span pipeline does not
        // count it as failed.
        if (!isNetworkAvailable()) {
            MiroraEventsCache.put(log)
            return CompletableResultCode.ofSuccess()
        }
        // Failure is returned only when an online post fails; such a log is not cached.
        return if (post(log)) CompletableResultCode.ofSuccess() else CompletableResultCode.ofFailure()
    }

    /**
     * Logs are posted one at a time; only those that succeed are removed, the rest wait for the
     * next Available.
     */
    private fun sendCached() {
        MiroraEventsCache.getAll().forEach { log ->
            if (post(log)) MiroraEventsCache.remove(log)
        }
    }

    /**
     * If the check throws, the network is assumed up and a post is attempted.
     */
    private fun isNetworkAvailable(): Boolean =
        runCatching { NetworkConnectivityMonitor.isNetworkAvailable() }.getOrDefault(true)

    private fun post(log: MiroraLog): Boolean {
        val options = sessionManager.miroraOptions
        // Trailing slashes on the base are trimmed before the path is added, e.g. "host/api/"
        // becomes "host/api/logs".
        val url = (options.proxyUrl ?: options.miroraDomain.url).trimEnd('/') + LOGS_PATH
        val body = jsonSerializer.encodeToString(MiroraLog.serializer(), log)
        val request = Request.Builder().url(url).post(body.toRequestBody(JSON)).build()
        return try {
            // use closes the response; a non-2xx answer is logged and counts as failed.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) LogcatLogger.warn("export to $url answered ${response.code}")
                response.isSuccessful
            }
        } catch (e: Exception) {
            // Any exception, such as a call timeout (30 s with the default client) or an IO error,
            // becomes false rather than propagating.
            LogcatLogger.warn("export to $url failed: ${e.message}")
            false
        }
    }

    /**
     * export posts synchronously and buffers nothing, so there is nothing to flush.
     */
    override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()

    override fun shutdown(): CompletableResultCode {
        // Only the listener is removed; logs still in MiroraEventsCache stay there.
        NetworkConnectivityMonitor.removeListener(connectivityListener)
        return CompletableResultCode.ofSuccess()
    }

    /**
     * Each optional context is built only when its key attribute is present; other missing
     * attributes fall back to empty strings, 0, false or null.
     */
    private fun toLogEntry(span: SpanData, promotions: MutableMap<String, PendingSnapshotTrigger>): LogEntry? {
        val a = span.attributes
        val type = a.getString(SpanAttributes.EVENT_CONTEXT_TYPE) ?: return null
        // An absent severity is Info.
        val severity = a.getLong(SpanAttributes.SEVERITY)?.let { MiroraLogSeverity.fromLevel(it) } ?: MiroraLogSeverity.Info
        // Resolving may consume a pending snapshot trigger; it is recorded under the span id so
        // export can restore it if this entry is not sent.
        val promotion = SnapshotManager.resolveSnapshotEvent(a)
        promotion?.consumedTrigger?.let { promotions[span.spanId] = it }
        // The timestamp is SpanFactory's millisecond string, or else the start time divided down,
        // e.g. 1 500 000 000 ns gives 1500 ms. Labels that do not parse to a JSON object give an
        // empty object. isSessionSampledIn defaults to true.
        val cxRum = CxRum(
            timestamp = a.getString(SpanAttributes.TIMESTAMP)?.toLongOrNull() ?: (span.startEpochNanos / 1_000_000),
            environment = a.getString(CxRumAttributes.ENVIRONMENT).orEmpty(),
            labels = a.getString(SpanAttributes.CUSTOM_LABELS)?.let { parse(it) as? JsonObject } ?: JsonObject(emptyMap()),
            sessionContext = SessionContext(
                sessionId = a.getString(SpanAttributes.SESSION_ID).orEmpty(),
                sessionCreationDate = a.getLong(SpanAttributes.SESSION_CREATION_TIME) ?: 0,
                isSessionSampledIn = a.getBoolean(SpanAttributes.IS_SESSION_SAMPLED_IN) ?: true,
                hasRecording = a.getBoolean(CxRumAttributes.SessionContext.HAS_RECORDING) ?: false,
                userId = a.getString(CxRumAttributes.SessionContext.USER_ID).orEmpty(),
                userName = a.getString(CxRumAttributes.SessionContext.USER_NAME).orEmpty(),
                userEmail = a.getString(CxRumAttributes.SessionContext.USER_EMAIL).orEmpty(),
                userMetadata = sessionManager.userContext.userMetadata,
                osVersion = a.getString(CxRumAttributes.SessionContext.OS_VERSION).orEmpty(),
                device = a.getString(CxRumAttributes.SessionContext.DEVICE).orEmpty(),
                fingerprint = FingerprintManager.fingerprint,
            ),
            versionMetadata = VersionMetadata(
                a.getString(CxRumAttributes.VersionMetadata.APP_NAME).orEmpty(),
                a.getString(CxRumAttributes.VersionMetadata.APP_VERSION).orEmpty(),
            ),
            eventContext = EventContext(type, severity),
            viewContext = a.getString(SpanAttributes.CURRENT_VIEW_CONTEXT)
                ?.let { jsonSerializer.decodeFromString(ViewContext.serializer(), it) },
            snapshotContext = promotion?.let { SnapshotManager.generateSnapshotContext() },
            logContext = a.getString(SpanAttributes.LOG)?.let { LogContext(it, a.getString(SpanAttributes.LOG_DATA)?.let(::parse)) },
            errorContext = a.getString(ErrorSpanAttributes.ERROR_TYPE)?.let {
                // Present only for spans that carry an error type.
                ErrorContext(
                    errorType = it,
                    errorMessage = a.getString(ErrorSpanAttributes.ERROR_MESSAGE).orEmpty(),
                    isCrash = a.getBoolean(ErrorSpanAttributes.IS_CRASH) ?: false,
                    stack = a.getString(ErrorSpanAttributes.ERROR_STACK)?.let(::parse),
                    data = a.getString(ErrorSpanAttributes.CUSTOM_ATTRIBUTES)?.let(::parse),
                )
            },
            networkRequestContext = a.getString(HttpSpanAttributes.URL)?.let {
                // Present only for spans that carry a request URL.
                NetworkRequestContext(
                    url = it,
                    method = a.getString(HttpSpanAttributes.METHOD).orEmpty(),
                    statusCode = a.getLong(HttpSpanAttributes.STATUS_CODE) ?: 0,
                    statusText = a.getString(HttpSpanAttributes.STATUS_TEXT).orEmpty(),
                    host = a.getString(HttpSpanAttributes.HOST).orEmpty(),
                    schema = a.getString(HttpSpanAttributes.SCHEMA).orEmpty(),
                    fragments = a.getString(HttpSpanAttributes.FRAGMENTS).orEmpty(),
                    duration = a.getLong(HttpSpanAttributes.DURATION) ?: 0,
                    responseContentLength = a.getLong(HttpSpanAttributes.RESPONSE_CONTENT_LENGTH) ?: 0,
                    errorMessage = a.getString(HttpSpanAttributes.NETWORK_ERROR_MESSAGE),
                    requestHeaders = a.getString(HttpSpanAttributes.NETWORK_REQUEST_HEADERS)?.let(::parse),
                    responseHeaders = a.getString(HttpSpanAttributes.NETWORK_RESPONSE_HEADERS)?.let(::parse),
                    requestPayload = a.getString(HttpSpanAttributes.NETWORK_REQUEST_PAYLOAD),
                    responsePayload = a.getString(HttpSpanAttributes.NETWORK_RESPONSE_PAYLOAD),
                )
            },
            interactionContext = a.getString(SpanAttributes.USER_INTERACTION_TYPE)?.let {
                // Present only when an interaction type is set; the coordinates are read as double
                // attributes.
                InteractionContext(
                    eventName = it,
                    targetElement = a.getString(SpanAttributes.USER_INTERACTION_TARGET_ELEMENT),
                    elementClasses = a.getString(SpanAttributes.USER_INTERACTION_ELEMENT_CLASSES),
                    innerText = a.getString(SpanAttributes.USER_INTERACTION_INNER_TEXT),
                    elementId = a.getString(SpanAttributes.USER_INTERACTION_TARGET_ID),
                    direction = a.getString(SpanAttributes.USER_INTERACTION_DIRECTION),
                    x = a.get(AttributeKey.doubleKey(SpanAttributes.USER_INTERACTION_COORD_X)),
                    y = a.get(AttributeKey.doubleKey(SpanAttributes.USER_INTERACTION_COORD_Y)),
                )
            },
            measurementContext = a.getString(SpanAttributes.MEASUREMENT_NAME)?.let {
                // A missing value becomes 0. Just below, an aggregation attribute wins over a
                // one-shot one when both are set.
                MeasurementContext(it, a.getLong(SpanAttributes.MEASUREMENT_VALUE) ?: 0)
            },
            lifecycleContext = a.getString(SpanAttributes.LIFECYCLE_EVENT)
                ?.let { LifecycleContext(it, a.getString(SpanAttributes.EVENT_VIEW_NAME)) },
            mobileVitalsContext = (a.getString(SpanAttributes.MOBILE_VITALS_AGGREGATION)
                ?: a.getString(SpanAttributes.MOBILE_VITALS_ONE_SHOT))?.let(::parse),
            internalContext = InternalContext.create(a),
            screenshotContext = a.getString(SpanAttributes.SCREENSHOT_CONTEXT)
                ?.let { jsonSerializer.decodeFromString(ScreenshotContext.serializer(), it) },
            customSpanContext = if (a.isCustomSpanEvent()) {
                // The duration uses integer division, e.g. start 2 000 000 ns and end 5 500 000 ns
                // give 3 ms. The parent id is kept only when the parent context is valid.
                CustomSpanContext(
                    name = span.name,
                    parentSpanId = span.parentSpanId.takeIf { span.parentSpanContext.isValid },
                    duration = (span.endEpochNanos - span.startEpochNanos) / 1_000_000,
                )
            } else null,
            traceId = span.traceId,
            spanId = span.spanId,
        )
        // Carries the raw span with every attribute keyed by its name as a JSON object; times are
        // in milliseconds.
        val instrumentationData = InstrumentationData(
            OtelSpan(
                traceId = span.traceId,
                spanId = span.spanId,
                parentSpanId = span.parentSpanId.takeIf { span.parentSpanContext.isValid },
                name = span.name,
                startTime = span.startEpochNanos / 1_000_000,
                endTime = span.endEpochNanos / 1_000_000,
                status = span.spanStatus(),
                attributes = a.asMap().entries.associate { (key, value) -> key.key to value }.toJsonElement() as JsonObject,
            ),
        )
        // The timestamp and app name come from cxRum, so they share the fallbacks applied above.
        return LogEntry(
            timestamp = cxRum.timestamp,
            applicationName = cxRum.versionMetadata.appName,
            severity = severity.level,
            logData = LogData(cxRum),
            instrumentationData = instrumentationData.rebuildAttributesFromCxRum(cxRum),
        )
    }

    /**
     * Text that is not valid JSON is kept as a string, e.g. "abc" becomes JsonPrimitive("abc")
     * instead of failing the entry.
     */
    private fun parse(json: String): JsonElement =
        runCatching { jsonSerializer.parseToJsonElement(json) }.getOrElse { JsonPrimitive(json) }

    private companion object {
        /**
         * Appended to the trimmed base URL in post.
         */
        const val LOGS_PATH = "/logs"
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
