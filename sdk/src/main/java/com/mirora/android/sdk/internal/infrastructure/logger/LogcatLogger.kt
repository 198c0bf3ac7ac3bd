package com.mirora.android.sdk.internal.infrastructure.logger

import android.util.Log

/**
 * The SDK's own log lines; debug lines are written only after setDebugEnabled(true).
 */
internal object LogcatLogger {
    private const val TAG = "MiroraRum"

    @Volatile
    private var debugEnabled = false

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    fun debug(message: String) {
        if (debugEnabled) Log.d(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
