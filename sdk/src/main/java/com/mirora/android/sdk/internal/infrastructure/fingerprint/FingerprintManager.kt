package com.mirora.android.sdk.internal.infrastructure.fingerprint

import android.app.Application
import java.util.UUID

/**
 * Keeps one id for this installation of the app, made on the first start and kept in the app's
 * preferences; events carry it in their session context.
 */
internal object FingerprintManager {
    private const val PREFERENCES = "mirora_sdk"
    private const val KEY = "fingerprint"

    @Volatile
    var fingerprint: String = ""
        private set

    fun initialize(application: Application) {
        val preferences = application.getSharedPreferences(PREFERENCES, Application.MODE_PRIVATE)
        fingerprint = preferences.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY, it).apply()
        }
    }
}
