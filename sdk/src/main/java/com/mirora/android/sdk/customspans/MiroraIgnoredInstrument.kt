package com.mirora.android.sdk.customspans

/**
 * Instrumentation types whose spans can be excluded from inheriting an active global span.
 */
enum class MiroraIgnoredInstrument {
    /** Network request spans. */
    NETWORK_REQUESTS,

    /** User interaction spans. */
    USER_INTERACTIONS,

    /** Error tracking spans. */
    ERRORS,
}
