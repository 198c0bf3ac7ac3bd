package com.mirora.android.sdk.internal.session.configuration

/**
 * The state of an established or resumed session.
 *
 * @property sessionId Unique identifier for the session.
 * @property sessionCreationTimeMillis Epoch timestamp (ms) when the session was created.
 * @property isSessionSampledIn `true` if this session was sampled in.
 */
internal data class SessionState(
    val sessionId: String,
    val sessionCreationTimeMillis: Long,
    val isSessionSampledIn: Boolean
)
