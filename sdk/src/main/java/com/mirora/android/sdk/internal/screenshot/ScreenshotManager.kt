package com.mirora.android.sdk.internal.screenshot

import java.util.UUID

/**
 * This manager handles:
 * - Sequential screenshot context generation with page-based batching
 */
internal class ScreenshotManager : IScreenshotManager {

    private val lock = Any()

    private var screenshotsGenerated = 0
    private var lastScreenshotTimestamp = 0L
    private var lastScreenshotId = ""

    companion object {
        private const val SCREENSHOTS_PER_PAGE = 20
    }

    /**
     * Generates a screenshot context for a new screenshot with sequential page-based batching.
     * Each page contains up to 20 screenshots.
     * Thread-safe method that assigns a screenshot ID, page number, and index.
     *
     * @param timestamp Timestamp for the screenshot segmentation
     * @return ScreenshotContext with calculated page and index
     */
    override fun generateScreenshotContext(timestamp: Long): ScreenshotContext {
        // Numbering and the counter update share one lock, so concurrent callers never receive the
        // same page and index between resets.
        synchronized(lock) {
            val screenshotId = UUID.randomUUID().toString()
            // The counter is read before the increment, so the first screenshot gets page 0, index
            // 0, and the 45th (counter 44) gets page 2, index 4.
            val pageNumber = screenshotsGenerated / SCREENSHOTS_PER_PAGE
            val screenshotIndex = screenshotsGenerated % SCREENSHOTS_PER_PAGE

            val screenshotContext = ScreenshotContext(
                screenshotId = screenshotId,
                page = pageNumber,
                screenshotIndex = screenshotIndex,
                timestamp = timestamp
            )

            screenshotsGenerated++
            lastScreenshotTimestamp = timestamp
            lastScreenshotId = screenshotContext.screenshotId

            return screenshotContext
        }
    }

    /**
     * Checks if any screenshots have been generated.
     *
     * @return True if screenshots exist, false otherwise
     */
    override fun hasRecording(): Boolean {
        synchronized(lock) {
            return screenshotsGenerated > 0
        }
    }

    /**
     * Resets the screenshot counter.
     */
    override fun reset() {
        synchronized(lock) {
            // Only the counter is cleared; the last timestamp and id are kept.
            this.screenshotsGenerated = 0
        }
    }
}
