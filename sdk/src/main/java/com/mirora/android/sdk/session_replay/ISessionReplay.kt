/*
 * Controls session replay: initialize with a context and options, start or stop recording, capture
 * individual screenshots, and shut down, with two queries reporting state.
 */
package com.mirora.android.sdk.session_replay

import android.content.Context
import com.mirora.android.sdk.session_replay.model.SessionReplayOptions

interface ISessionReplay {
    fun initialize(context: Context, options: SessionReplayOptions)
    fun shutdown()
    fun isInitialized(): Boolean
    fun isRecording(): Boolean

    fun startSessionRecording()
    fun stopSessionRecording()
    fun captureScreenshot()
}
