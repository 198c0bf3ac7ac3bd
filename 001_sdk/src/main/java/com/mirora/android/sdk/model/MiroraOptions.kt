package com.mirora.android.sdk.model

import com.mirora.android.sdk.internal.infrastructure.serialization.jsonSerializer
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds a JSON snapshot of the init configuration for the initialization log.
 *
 * Callback and exporter fields are reported only by their presence.
 */
fun MiroraOptions.toInitLogSnapshot(): JsonObject = buildJsonObject {
    put("applicationName", applicationName)
    put("miroraDomain", miroraDomain.url)
    put("environment", environment)
    put("version", version)
    put("labels", labels.toJsonElement())

    put("userContext", jsonSerializer.encodeToJsonElement(UserContext.serializer(), userContext))
    put("viewContext", jsonSerializer.encodeToJsonElement(ViewContext.serializer(), viewContext))

    put("instrumentations", buildJsonObject {
        instrumentations.forEach { (type, enabled) ->
            put(type.name, enabled)
        }
    })

    put("mobileVitalsOptions", buildJsonObject {
        mobileVitalsOptions.forEach { (type, enabled) ->
            put(type.name, enabled)
        }
    })

    put("ignoreUrls", buildJsonArray {
        ignoreUrls.forEach { add(it) }
    })
    put("ignoreErrors", buildJsonArray {
        ignoreErrors.forEach { add(it) }
    })
    put("collectIPData", collectIPData)
    put("sessionSampleRate", sessionSampleRate)
    put("excludeFromSampling", buildJsonArray {
        excludeFromSampling.forEach { add(it.name) }
    })
    put("traceParentInHeader", jsonSerializer.encodeToJsonElement(
        TraceParentInHeaderConfig.serializer(),
        traceParentInHeader
    ))
    put("debug", debug)
    // The key is left out entirely when no proxy is set, rather than written as JSON null.
    proxyUrl?.let {
        put("proxyUrl", it)
    }

    put("userInteractionOptions", buildJsonObject {
        // Identity comparison: a resolver is reported as custom whenever it is a different
        // instance from the default, even if it behaves the same. Only this flag is logged, never
        // the function itself.
        put(
            "hasCustomTargetNameResolver",
            userInteractionOptions.resolveTargetName !== UserInteractionOptions.defaultResolveTargetName,
        )
        put(
            "hasCustomShouldSendInnerText",
            userInteractionOptions.shouldSendInnerTextForTarget !== UserInteractionOptions.defaultShouldSendInnerText,
        )
    })

    put("networkCaptureConfig", buildJsonArray {
        networkCaptureConfig.forEach { rule ->
            add(buildJsonObject {
                // Unset rule fields are omitted, so an empty rule serializes to just its two
                // payload flags.
                rule.url?.let { put("url", it) }
                // Only the regex source string is written, so any regex options on the pattern do
                // not appear in the snapshot.
                rule.urlPattern?.let { put("urlPattern", it.pattern) }
                rule.reqHeaders?.let { headers ->
                    put("reqHeaders", buildJsonArray { headers.forEach { add(it) } })
                }
                rule.resHeaders?.let { headers ->
                    put("resHeaders", buildJsonArray { headers.forEach { add(it) } })
                }
                put("collectReqPayload", rule.collectReqPayload)
                put("collectResPayload", rule.collectResPayload)
            })
        }
    })

    // Callbacks and exporters cannot be serialized, so only whether each is set is recorded.
    put("beforeSend", beforeSend != null)
    put("beforeSendCallback", beforeSendCallback != null)
    put("tracesExporter", tracesExporter != null)
}
