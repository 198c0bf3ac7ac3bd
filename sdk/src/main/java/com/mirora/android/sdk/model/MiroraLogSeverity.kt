/*
 * Severities rank from Debug at 1 to Critical at 6. LevelSerializer makes JSON carry only the
 * number, so Error is written as 5 and read back through fromLevel.
 */
package com.mirora.android.sdk.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Severity of an event; it travels as its numeric level.
 */
@Serializable(with = MiroraLogSeverity.LevelSerializer::class)
enum class MiroraLogSeverity(val level: Long) {
    Debug(1),
    Verbose(2),
    Info(3),
    Warning(4),
    Error(5),
    Critical(6);

    companion object {
        /**
         * Returns null for any level without an entry, such as 0 or 7.
         */
        fun fromLevel(level: Long): MiroraLogSeverity? = entries.firstOrNull { it.level == level }
    }

    internal object LevelSerializer : KSerializer<MiroraLogSeverity> {
        override val descriptor = PrimitiveSerialDescriptor("MiroraLogSeverity", PrimitiveKind.LONG)
        override fun serialize(encoder: Encoder, value: MiroraLogSeverity) = encoder.encodeLong(value.level)
        override fun deserialize(decoder: Decoder): MiroraLogSeverity {
            val level = decoder.decodeLong()
            // An unknown level throws, failing the decode of the whole object that holds it.
            return fromLevel(level) ?: throw IllegalArgumentException("unknown severity $level")
        }
    }
}
