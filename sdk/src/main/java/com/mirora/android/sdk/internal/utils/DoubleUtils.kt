/*
 * Rounds a Double to two decimal places.
 */
package com.mirora.android.sdk.internal.utils

import kotlin.math.round

internal fun Double.roundTo2Digits(): Double {
    // Example: 1.237 scales to 123.7, rounds to 124, then divides to 1.24.
    return round(this * 100.0) / 100.0
}
