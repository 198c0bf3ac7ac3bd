/*
 * Copies session fields onto a span under the SpanAttributes session keys.
 */
package com.mirora.android.sdk.internal.extensions

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.session.configuration.SessionState
import io.opentelemetry.api.trace.Span

/**
 * Writes [state]'s session id, creation time and sampling decision onto this span.
 */
internal fun Span.stampSessionState(state: SessionState) {
    // Span.setAttribute replaces a value already held under the same key, so stamping again leaves
    // only the latest session.
    setAttribute(Constants.SpanAttributes.SESSION_ID, state.sessionId)
    setAttribute(Constants.SpanAttributes.SESSION_CREATION_TIME, state.sessionCreationTimeMillis)
    setAttribute(Constants.SpanAttributes.IS_SESSION_SAMPLED_IN, state.isSessionSampledIn)
}
