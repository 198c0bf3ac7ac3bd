/*
 * Sets up the shared Json instance, with the stack-frame subtypes registered for polymorphic use,
 * and converts between serializable objects, plain maps and JSON trees. toMap encodes a value to a
 * JsonObject and unwraps it into Strings, Longs, Doubles, Booleans, nulls, maps and lists;
 * toJsonElement builds a tree from such a map.
 */
package com.mirora.android.sdk.internal.infrastructure.serialization

import com.mirora.android.sdk.internal.infrastructure.threaddump.MiroraAndroidStackFrame
import com.mirora.android.sdk.internal.infrastructure.threaddump.MiroraDartObfuscatedStackFrame
import com.mirora.android.sdk.internal.infrastructure.threaddump.MiroraJsStackFrame
import com.mirora.android.sdk.internal.infrastructure.threaddump.MiroraStackFrame
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * Polymorphic MiroraStackFrame values can only be encoded or decoded as one of these registered
 * subclasses.
 */
private val module = SerializersModule {
    polymorphic(MiroraStackFrame::class) {
        subclass(MiroraAndroidStackFrame::class, MiroraAndroidStackFrame.serializer())
        subclass(MiroraJsStackFrame::class, MiroraJsStackFrame.serializer())

        // Dart setup
        subclass(
            MiroraDartObfuscatedStackFrame::class,
            MiroraDartObfuscatedStackFrame.serializer()
        )
    }
}

internal val jsonSerializer: Json = Json {
    serializersModule = module
    prettyPrint = true // For readable output
    ignoreUnknownKeys = true // Lenient decoding
    encodeDefaults = true // Consistent encoding
    // Null properties are left out on encode, so maps from toMap lack those keys rather than
    // holding null.
    explicitNulls = false
}

/**
 * The value must encode to a JSON object; a primitive or an array makes jsonObject throw.
 */
internal fun <T> T.toMap(serializer: KSerializer<T>): Map<String, Any?> {
    val jsonElement = jsonSerializer.encodeToJsonElement(serializer, this)
    return jsonElement.jsonObject.toMap()
}

internal fun Map<String, Any?>?.toJsonElement(): JsonElement {
    // Types other than null, Boolean, Number, String, Map and List, such as enums, become a JSON
    // string of their toString().
    fun Any?.toJsonValue(): JsonElement =
        when (this) {
            null -> JsonNull
            is Boolean -> JsonPrimitive(this)
            is Number -> JsonPrimitive(this)
            is String -> JsonPrimitive(this)
            is Map<*, *> -> {
                // Keep String keys, use the string form of Number/Boolean keys and drop other key types.
                @Suppress("UNCHECKED_CAST")
                val m = this as Map<Any?, Any?>
                // Keys that share a string form, such as 1 and "1", collide, and the later entry
                // wins.
                JsonObject(
                    m.entries
                        .mapNotNull { (k, v) ->
                            when (k) {
                                is String -> k to v.toJsonValue()
                                is Number, is Boolean -> k.toString() to v.toJsonValue()
                                else -> null
                            }
                        }.toMap()
                )
            }

            is List<*> -> JsonArray(map { it.toJsonValue() })
            else -> JsonPrimitive(this.toString())
        }

    // A null map yields JsonNull, not an empty object.
    if (this == null) return JsonNull
    return JsonObject(mapValues { it.value.toJsonValue() })
}

internal fun JsonObject.toMap(): Map<String, Any?> = mapValues { it.value.toAny() }

private fun JsonElement.toAny(): Any? =
    when (this) {
        is JsonNull -> null
        is JsonPrimitive -> when {
            // Quoted text stays a String, so "1" and "true" are not turned into a number or a
            // Boolean.
            isString -> content
            booleanOrNull != null -> boolean
            // Longs are tried before doubles, so 3 comes back as Long 3, not 3.0, and 1.5 falls
            // through to Double; Int fields thus round-trip as Long.
            longOrNull != null -> long
            doubleOrNull != null -> double
            else -> content
        }

        is JsonObject -> toMap()
        is JsonArray -> map { it.toAny() }
    }
