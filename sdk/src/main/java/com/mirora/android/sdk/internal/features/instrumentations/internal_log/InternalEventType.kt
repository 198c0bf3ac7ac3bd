package com.mirora.android.sdk.internal.features.instrumentations.internal_log

/**
 * The SDK's own events, as they travel in internal_context.event.
 */
internal enum class InternalEventType(val value: String) {
    INIT("init"),
    SESSION_REPLAY_INIT("session_replay_init");

    companion object {
        fun fromString(value: String): InternalEventType? = entries.firstOrNull { it.value == value }
    }
}
