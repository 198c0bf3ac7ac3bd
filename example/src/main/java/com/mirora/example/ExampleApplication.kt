/*
 * Initializes MiroraRum with a fixed application name, version, environment and build label, and
 * then initializes session replay. Both run from Application.onCreate, so they are set up before
 * any activity starts, and ExampleRun picks this class through its Config annotation.
 */
package com.mirora.example

import android.app.Application
import com.mirora.android.sdk.MiroraRum
import com.mirora.android.sdk.model.MiroraOptions
import com.mirora.android.sdk.session_replay.SessionReplay
import com.mirora.android.sdk.session_replay.model.SessionReplayOptions

/**
 * Starts the SDK, pointed at the collector whose address the system property mirora.collector
 * gives, and session replay.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MiroraRum.initialize(
            this,
            MiroraOptions(
                applicationName = "mirora-example",
                version = "1.0",
                environment = "example",
                proxyUrl = System.getProperty("mirora.collector", "http://127.0.0.1:8765/"),
                labels = mapOf("build" to "example"),
            ),
        )
        SessionReplay.initialize(this, SessionReplayOptions(captureScale = 0.5))
    }
}
