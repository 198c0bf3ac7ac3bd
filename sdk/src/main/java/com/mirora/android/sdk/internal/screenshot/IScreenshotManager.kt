/*
 * Contract for issuing screenshot contexts, reporting whether any exist, and resetting.
 */
package com.mirora.android.sdk.internal.screenshot

internal interface IScreenshotManager {
    fun generateScreenshotContext(timestamp: Long): ScreenshotContext
    fun hasRecording(): Boolean
    fun reset()
}
