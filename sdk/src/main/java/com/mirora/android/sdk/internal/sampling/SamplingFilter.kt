package com.mirora.android.sdk.internal.sampling

import com.mirora.android.sdk.internal.model.MiroraEventType
import com.mirora.android.sdk.model.ExcludableInstrumentation

/**
 * Returns [items] unchanged when [isSampledIn] is true. Otherwise keeps only
 * items whose type, as given by [typeOf], is one of the event types mapped from
 * [excluded] or [MiroraEventType.Internal].
 */
internal fun <T> filterForSessionSampling(
    isSampledIn: Boolean,
    excluded: List<ExcludableInstrumentation>,
    items: List<T>,
    typeOf: (T) -> String
): List<T> {
    if (isSampledIn) return items
    // Excluded instrumentations still report from sampled-out sessions; the set gives
    // constant-time lookups.
    val allowed = excluded.mapTo(HashSet()) { it.toEventType().value }
    // Internal events are always kept, even when excluded is empty.
    allowed.add(MiroraEventType.Internal.value)
    return items.filter { it.let(typeOf) in allowed }
}
