/*
 * Shortens a nullable string to a length limit, with a fallback.
 */
package com.mirora.android.sdk.internal.utils

/**
 * A null input gives "Unknown" whatever the limit is.
 */
internal fun String?.takeLimitOrUnknown(limit: Int): String = this?.take(limit) ?: "Unknown"
