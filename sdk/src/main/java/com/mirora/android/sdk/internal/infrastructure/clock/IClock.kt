/*
 * Exposes wall-clock, elapsed-realtime and uptime readings, all in milliseconds.
 */
package com.mirora.android.sdk.internal.infrastructure.clock

interface IClock {
    val currentTimeMillis: Long
    val elapsedRealtimeMillis: Long
    val uptimeMillis: Long
}
