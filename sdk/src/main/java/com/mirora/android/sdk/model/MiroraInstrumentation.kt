package com.mirora.android.sdk.model

/**
 * The instrumentations that [MiroraOptions.instrumentations] turns on and off; custom logs,
 * measurements, navigation and the SDK's internal events are always on.
 */
enum class MiroraInstrumentationType {
    ERRORS,
    NETWORK,
    USER_ACTIONS,
    LIFECYCLE,
    MOBILE_VITALS,
}

/**
 * The vitals that [MiroraOptions.mobileVitalsOptions] turns on and off.
 */
enum class MobileVitalsType {
    FPS,
    COLD_START,
    WARM_START,
}
