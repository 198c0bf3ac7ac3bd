/*
 * Maps each event kind to the string written into event_context.type; names and strings differ in
 * places, as Measurement travels as custom-measurement.
 */
package com.mirora.android.sdk.internal.model

/**
 * The event types as they travel in event_context.type.
 */
internal enum class MiroraEventType(val value: String) {
    Log("log"),
    Error("error"),
    NetworkRequest("network-request"),
    UserInteraction("user-interaction"),
    Navigation("navigation"),
    Lifecycle("lifecycle"),
    Measurement("custom-measurement"),
    MobileVitals("mobile-vitals"),
    CustomSpan("custom-span"),
    Screenshot("screenshot"),
    Internal("internal"),
}
