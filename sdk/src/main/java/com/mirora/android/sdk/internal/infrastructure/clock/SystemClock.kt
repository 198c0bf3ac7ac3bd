/*
 * Reads the live system clocks on every access: wall time, boot time including deep sleep, and
 * uptime excluding it.
 */
package com.mirora.android.sdk.internal.infrastructure.clock

class SystemClock : IClock {
    override val currentTimeMillis: Long
        get() = System.currentTimeMillis()

    override val elapsedRealtimeMillis: Long
        get() = android.os.SystemClock.elapsedRealtime()

    override val uptimeMillis: Long
        get() = android.os.SystemClock.uptimeMillis()
}
