/*
 * The public entry point of session replay.
 */
package com.mirora.android.sdk.session_replay

import android.content.Context
import com.mirora.android.sdk.session_replay.internal.SessionReplayInternal
import com.mirora.android.sdk.session_replay.model.SessionReplayOptions

/**
 * Forwards every call to SessionReplayInternal. Being initialized means options are set, and
 * shutdown clears them.
 */
object SessionReplay : ISessionReplay {
    override fun initialize(context: Context, options: SessionReplayOptions) =
        SessionReplayInternal.initialize(context, options)

    override fun shutdown() = SessionReplayInternal.shutdown()

    /**
     * True from initialize until shutdown, even when sampling left this session out of recording.
     */
    override fun isInitialized(): Boolean = SessionReplayInternal.options != null

    /**
     * True only while a repeating capture task is active.
     */
    override fun isRecording(): Boolean = SessionReplayInternal.isRecording()

    override fun startSessionRecording() = SessionReplayInternal.startRecording()

    override fun stopSessionRecording() = SessionReplayInternal.stopRecording()

    override fun captureScreenshot() = SessionReplayInternal.captureScreenshot()
}
