/*
 * Describes the SDK's init configuration and turns it into a JSON object for the initialization
 * log. toInitLogSnapshot reads the MiroraOptions properties in turn and writes each under a key of
 * the same name. It uses jsonSerializer for the context and trace-parent types, and enum names for
 * the instrumentation, vitals and exclusion entries. Function-typed properties cannot be
 * serialized, so they are reduced to booleans. MiroraDomain pairs each region constant with its
 * ingress URL, and that URL is what the snapshot records.
 */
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
    // The domain is logged by its URL rather than its enum name, and it is written even when
    // proxyUrl is set.
    put("miroraDomain", miroraDomain.url)
    put("environment", environment)
    put("version", version)
    // Labels are Map<String, Any>, so the shared toJsonElement helper converts them instead of a
    // generated serializer.
    put("labels", labels.toJsonElement())

    put("userContext", jsonSerializer.encodeToJsonElement(UserContext.serializer(), userContext))
    put("viewContext", jsonSerializer.encodeToJsonElement(ViewContext.serializer(), viewContext))

    put("instrumentations", buildJsonObject {
        // Keys are enum names, and only types present in the map appear; the default map lists
        // every entry as true.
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
    // The rate is written as given, with no range check here; the default is 100.
    put("sessionSampleRate", sessionSampleRate)
    put("excludeFromSampling", buildJsonArray {
        excludeFromSampling.forEach { add(it.name) }
    })
    put("traceParentInHeader", jsonSerializer.encodeToJsonElement(
        TraceParentInHeaderConfig.serializer(),
        traceParentInHeader
    ))
    put("debug", debug)
    // When proxyUrl is null the key is left out entirely rather than written as a JSON null.
    proxyUrl?.let {
        put("proxyUrl", it)
    }

    put("userInteractionOptions", buildJsonObject {
        // This uses an identity check, so any function instance other than the shared default
        // counts as custom, even one that behaves the same.
        put(
            "hasCustomTargetNameResolver",
            userInteractionOptions.resolveTargetName !== UserInteractionOptions.DefaultResolveTargetName,
        )
        put(
            "hasCustomShouldSendInnerText",
            userInteractionOptions.shouldSendInnerTextForTarget !== UserInteractionOptions.DefaultShouldSendInnerText,
        )
    })

    put("networkCaptureConfig", buildJsonArray {
        networkCaptureConfig.forEach { rule ->
            add(buildJsonObject {
                // Each null field of a rule is omitted, so a rule with only a url yields {"url":
                // ..., "collectReqPayload": ..., "collectResPayload": ...}.
                rule.url?.let { put("url", it) }
                // The pattern is logged by its source string.
                rule.urlPattern?.let { put("urlPattern", it.pattern) }
                rule.reqHeaders?.let { headers ->
                    put("reqHeaders", buildJsonArray { headers.forEach { add(it) } })
                }
                rule.resHeaders?.let { headers ->
                    put("resHeaders", buildJsonArray { headers.forEach { add(it) } })
                }
                // The payload flags are written for every rule, whatever its url fields hold.
                put("collectReqPayload", rule.collectReqPayload)
                put("collectResPayload", rule.collectResPayload)
            })
        }
    })

    // The snapshot only checks whether these functions are null and never calls them.
    put("beforeSend", beforeSend != null)
    put("beforeSendCallback", beforeSendCallback != null)
    put("tracesExporter", tracesExporter != null)
}

/**
 * The backend region that events are sent to, unless [MiroraOptions.proxyUrl] is set.
 */
enum class MiroraDomain(val url: String) {
    /**
     * Each constant's url is the value that toInitLogSnapshot logs for miroraDomain.
     */
    EU1("https://ingress.eu1.rum.mirora.com"),
    EU2("https://ingress.eu2.rum.mirora.com"),
    US1("https://ingress.us1.rum.mirora.com"),
    US2("https://ingress.us2.rum.mirora.com"),
    AP1("https://ingress.ap1.rum.mirora.com"),
}

/**
 * The SDK's configuration. When [proxyUrl] is set, every batch goes there instead of to
 * [miroraDomain]. [beforeSendCallback] is for hybrid layers: when set, each batch is handed to it
 * as maps instead of being sent, and the layer sends what it keeps through sendCxSpanData.
 */
data class MiroraOptions(
    val applicationName: String,
    val miroraDomain: MiroraDomain = MiroraDomain.EU1,
    val environment: String = "",
    val version: String = "",
    val labels: Map<String, Any> = emptyMap(),
    val userContext: UserContext = UserContext(),
    val viewContext: ViewContext = ViewContext(),
    val instrumentations: Map<MiroraInstrumentationType, Boolean> =
        MiroraInstrumentationType.entries.associateWith { true },
    val mobileVitalsOptions: Map<MobileVitalsType, Boolean> = MobileVitalsType.entries.associateWith { true },
    val ignoreUrls: List<String> = emptyList(),
    val ignoreErrors: List<String> = emptyList(),
    val collectIPData: Boolean = true,
    val sessionSampleRate: Int = 100,
    val excludeFromSampling: List<ExcludableInstrumentation> = emptyList(),
    val traceParentInHeader: TraceParentInHeaderConfig = TraceParentInHeaderConfig(),
    val debug: Boolean = false,
    val proxyUrl: String? = null,
    val userInteractionOptions: UserInteractionOptions = UserInteractionOptions(),
    val networkCaptureConfig: List<NetworkCaptureRule> = emptyList(),
    val beforeSend: ((EditableCxRum) -> EditableCxRum?)? = null,
    val beforeSendCallback: ((List<Map<String, Any?>>) -> Unit)? = null,
    val tracesExporter: ((String) -> Unit)? = null,
)
