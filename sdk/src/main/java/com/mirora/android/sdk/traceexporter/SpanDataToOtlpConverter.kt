/*
 * Converts OpenTelemetry SpanData into the Otlp* data classes wrapped in MiroraTraceExporterData.
 * convert groups spans first by resource and then by instrumentation scope, and sorts each level
 * by a string key so the same input always produces the same order. Each span goes through
 * convertSpan, which uses the link, status, kind, attribute and ID helpers. Hex trace and span IDs
 * are turned into bytes by hexToBytes and then into base64 text by base64Encode. The object keeps
 * no state, so calls may happen in any order.
 */
package com.mirora.android.sdk.traceexporter

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.AttributeType
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.api.trace.TraceState
import io.opentelemetry.sdk.trace.data.LinkData
import io.opentelemetry.sdk.trace.data.SpanData

internal object SpanDataToOtlpConverter {
    
    /**
     * Resources are grouped by equality and ordered by a key built from their attributes sorted by
     * name, then "|" and the schema URL. For example, {service.name=a} with no schema URL gives
     * "service.name=a|". Scopes use "name|version|schemaUrl". Spans are ordered by the
     * concatenated hex trace ID and span ID. An empty input list gives an empty resourceSpans
     * list.
     */
    fun convert(spans: List<SpanData>): MiroraTraceExporterData {
        val resourceSpans = spans
            .groupBy { it.resource }
            .entries
            .sortedBy { (resource, _) ->
                // Sort by resource attributes and schema URL for consistent ordering
                val attrs = resource.attributes.asMap().entries
                    .sortedBy { it.key.key }
                    .joinToString { entry -> "${entry.key.key}=${entry.value}" }
                "$attrs|${resource.schemaUrl ?: ""}"
            }
            .map { (resource, spansByResource) ->
                val instrumentationSpans = spansByResource
                    .groupBy { it.instrumentationScopeInfo }
                    .entries
                    .sortedBy { (scope, _) ->
                        // Sort by scope name, version, and schema URL
                        "${scope.name}|${scope.version}|${scope.schemaUrl ?: ""}"
                    }
                    .map { (scope, scopeSpans) ->
                        OtlpScopeSpans(
                            scope = OtlpInstrumentationScope(
                                name = scope.name,
                                version = scope.version?.takeIf { it.isNotEmpty() }
                            ),
                            spans = scopeSpans
                                .sortedBy { 
                                    // Sort spans by trace ID, then span ID for deterministic ordering
                                    "${it.traceId}${it.spanId}"
                                }
                                .map { convertSpan(it) },
                            schemaUrl = scope.schemaUrl?.takeIf { it.isNotEmpty() }
                        )
                    }

                // An empty schema URL is sent as null rather than "", and the same happens to an
                // empty scope version above.
                OtlpResourceSpans(
                    resource = OtlpResource(attributes = convertAttributes(resource.attributes.asMap())),
                    scopeSpans = instrumentationSpans,
                    schemaUrl = resource.schemaUrl?.takeIf { it.isNotEmpty() }
                )
            }

        return MiroraTraceExporterData(resourceSpans = resourceSpans)
    }
    
    private fun convertSpan(span: SpanData): OtlpSpan {
        // Only a valid parent context produces a parentSpanId, so root spans carry null.
        val parentSpanId = if (span.parentSpanContext.isValid) {
            encodeId(span.parentSpanContext.spanId)
        } else null
        
        // Each dropped count is the recorded total minus the number kept. For example, 130
        // recorded attributes with 128 retained gives 2. The floor at zero stops a total below the
        // kept size from producing a negative count.
        val droppedAttributesCount = (span.totalAttributeCount - span.attributes.asMap().size).coerceAtLeast(0)
        val droppedEventsCount = (span.totalRecordedEvents - span.events.size).coerceAtLeast(0)
        val droppedLinksCount = (span.totalRecordedLinks - span.links.size).coerceAtLeast(0)
        
        return OtlpSpan(
            traceId = encodeId(span.traceId),
            spanId = encodeId(span.spanId),
            parentSpanId = parentSpanId,
            traceState = traceStateToString(span.spanContext.traceState),
            name = span.name,
            kind = convertKind(span.kind),
            startTimeUnixNano = span.startEpochNanos.toString(),
            endTimeUnixNano = span.endEpochNanos.toString(),
            attributes = convertAttributes(span.attributes.asMap()),
            events = span.events.map { event ->
                OtlpSpanEvent(
                    timeUnixNano = event.epochNanos.toString(),
                    name = event.name,
                    attributes = convertAttributes(event.attributes.asMap()),
                    droppedAttributesCount = (event.totalAttributeCount - event.attributes.asMap().size).coerceAtLeast(0)
                )
            },
            links = span.links.map { convertLink(it) },
            status = convertStatus(span.status.statusCode, span.status.description),
            droppedAttributesCount = droppedAttributesCount,
            droppedEventsCount = droppedEventsCount,
            droppedLinksCount = droppedLinksCount
        )
    }
    
    private fun convertLink(link: LinkData): OtlpSpanLink {
        return OtlpSpanLink(
            traceId = encodeId(link.spanContext.traceId),
            spanId = encodeId(link.spanContext.spanId),
            traceState = traceStateToString(link.spanContext.traceState),
            attributes = convertAttributes(link.attributes.asMap()),
            droppedAttributesCount = (link.totalAttributeCount - link.attributes.asMap().size).coerceAtLeast(0)
        )
    }
    
    /**
     * Returns null for an empty trace state. Otherwise it returns "key=value" pairs joined by
     * commas in the order forEach visits them, for example "a=1,b=2".
     */
    private fun traceStateToString(traceState: TraceState): String? {
        if (traceState.isEmpty) return null
        val entries = mutableListOf<String>()
        traceState.forEach { key, value ->
            entries.add("$key=$value")
        }
        return entries.joinToString(",")
    }
    
    /**
     * A 32-character hex trace ID becomes 16 bytes and 24 base64 characters ending in "==". A
     * 16-character span ID becomes 8 bytes and 12 characters ending in one "=". A malformed ID
     * gives an empty byte array, so this returns "".
     */
    private fun encodeId(hexId: String): String {
        val bytes = hexToBytes(hexId)
        return base64Encode(bytes)
    }
    
    /**
     * Standard base64 with the "+/" alphabet and "=" padding. Every group of up to three bytes
     * produces exactly four characters.
     */
    private fun base64Encode(bytes: ByteArray): String {
        val base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        // The capacity (n + 2) / 3 * 4 is the exact output length. For 8 bytes it is 10 / 3 * 4 =
        // 12.
        val result = StringBuilder((bytes.size + 2) / 3 * 4)
        var i = 0
        while (i < bytes.size) {
            val b1 = bytes[i].toInt() and 0xFF
            // Missing trailing bytes are read as 0 so the bit shifts below still work, but their
            // output positions are replaced by '='.
            val b2 = if (i + 1 < bytes.size) bytes[i + 1].toInt() and 0xFF else 0
            val b3 = if (i + 2 < bytes.size) bytes[i + 2].toInt() and 0xFF else 0
            
            result.append(base64Chars[b1 shr 2])
            result.append(base64Chars[((b1 and 0x03) shl 4) or (b2 shr 4)])
            // With only one byte left (b1 = 0x4D), the first two characters come from b1 and a
            // zero b2 ("TQ"), and the last two are "==".
            result.append(if (i + 1 < bytes.size) base64Chars[((b2 and 0x0F) shl 2) or (b3 shr 6)] else '=')
            result.append(if (i + 2 < bytes.size) base64Chars[b3 and 0x3F] else '=')
            
            i += 3
        }
        return result.toString()
    }
    
    private fun hexToBytes(hex: String): ByteArray {
        return try {
            // The input is split into two-character pairs. An odd-length string leaves a final
            // single digit that is parsed by itself, for example "abc" gives 0xAB, 0x0C.
            hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        } catch (e: NumberFormatException) {
            // Return empty byte array for malformed IDs to prevent exceptions
            ByteArray(0)
        }
    }
    
    /**
     * Entries are sorted by key name so output order does not depend on map iteration. Longs and
     * long arrays become decimal strings in intValue. If a value does not match its declared
     * scalar type, the matching field is null but the key is still emitted. Any type not listed
     * here maps to null and is dropped by mapNotNull.
     */
    private fun convertAttributes(attributes: Map<AttributeKey<*>, Any>): List<OtlpKeyValue> {
        return attributes.entries.sortedBy { it.key.key }.mapNotNull { (key, value) ->
            val anyValue = when (key.type) {
                AttributeType.STRING -> OtlpAnyValue(stringValue = value as? String)
                AttributeType.LONG -> OtlpAnyValue(intValue = (value as? Long)?.toString())
                AttributeType.DOUBLE -> OtlpAnyValue(doubleValue = value as? Double)
                AttributeType.BOOLEAN -> OtlpAnyValue(boolValue = value as? Boolean)
                AttributeType.STRING_ARRAY -> {
                    val list = (value as? List<*>)?.map { OtlpAnyValue(stringValue = it as String) } ?: emptyList()
                    OtlpAnyValue(arrayValue = OtlpArrayValue(values = list))
                }
                AttributeType.LONG_ARRAY -> {
                    // Elements are accepted as any Number and widened to Long, so an Integer
                    // element still converts.
                    val list = (value as? List<*>)?.map { OtlpAnyValue(intValue = (it as Number).toLong().toString()) } ?: emptyList()
                    OtlpAnyValue(arrayValue = OtlpArrayValue(values = list))
                }
                AttributeType.DOUBLE_ARRAY -> {
                    val list = (value as? List<*>)?.map { OtlpAnyValue(doubleValue = (it as Number).toDouble()) } ?: emptyList()
                    OtlpAnyValue(arrayValue = OtlpArrayValue(values = list))
                }
                AttributeType.BOOLEAN_ARRAY -> {
                    val list = (value as? List<*>)?.map { OtlpAnyValue(boolValue = it as Boolean) } ?: emptyList()
                    OtlpAnyValue(arrayValue = OtlpArrayValue(values = list))
                }
                else -> null
            }
            anyValue?.let { OtlpKeyValue(key = key.key, value = it) }
        }
    }
    
    /**
     * A null status code is treated the same as UNSET. An empty description becomes a null
     * message.
     */
    private fun convertStatus(statusCode: StatusCode?, description: String? = null): OtlpStatus {
        val otlpStatusCode = when (statusCode) {
            StatusCode.OK -> OtlpStatusCode.STATUS_CODE_OK
            StatusCode.ERROR -> OtlpStatusCode.STATUS_CODE_ERROR
            StatusCode.UNSET, null -> OtlpStatusCode.STATUS_CODE_UNSET
        }
        return OtlpStatus(
            code = otlpStatusCode,
            message = description?.takeIf { it.isNotEmpty() }
        )
    }
    
    /**
     * Maps each SpanKind one-to-one onto its OtlpSpanKind of the same name.
     */
    private fun convertKind(kind: SpanKind): OtlpSpanKind {
        return when (kind) {
            SpanKind.INTERNAL -> OtlpSpanKind.SPAN_KIND_INTERNAL
            SpanKind.SERVER -> OtlpSpanKind.SPAN_KIND_SERVER
            SpanKind.CLIENT -> OtlpSpanKind.SPAN_KIND_CLIENT
            SpanKind.PRODUCER -> OtlpSpanKind.SPAN_KIND_PRODUCER
            SpanKind.CONSUMER -> OtlpSpanKind.SPAN_KIND_CONSUMER
        }
    }
}
