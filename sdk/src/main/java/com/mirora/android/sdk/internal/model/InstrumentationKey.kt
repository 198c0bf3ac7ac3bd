package com.mirora.android.sdk.internal.model

/**
 * Keys under which InstrumentationManager keeps its instrumentations.
 */
internal enum class InstrumentationKey {
    Error,
    Custom,
    Measurement,
    Network,
    UserInteraction,
    Navigation,
    Lifecycle,
    MobileVitals,
    Internal,
}
