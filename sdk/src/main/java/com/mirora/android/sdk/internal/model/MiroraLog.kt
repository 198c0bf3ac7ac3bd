/*
 * Holds a batch of log entries and an IP-enrichment flag, serialized under snake_case keys.
 * applyBeforeSendLogic passes each entry through a user callback. Entries for which it returns
 * null are dropped, and the rest are rewritten. It keeps one net count of Error entries removed or
 * reclassified, reports that count to the snapshot manager, then adds it to each remaining entry's
 * snapshot errorCount.
 */
package com.mirora.android.sdk.internal.model

import com.mirora.android.sdk.internal.snapshot.ISnapshotManager
import com.mirora.android.sdk.model.MiroraLogSeverity
import com.mirora.android.sdk.model.EditableCxRum
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MiroraLog(
    @SerialName("logs")
    val logs: List<LogEntry> = emptyList(),
    @SerialName("skip_enrichment_with_ip")
    val shouldSkipIpEnrichment: Boolean = false,
) {

    val isEmpty: Boolean
        get() = logs.isEmpty()

    fun applyBeforeSendLogic(
        beforeSend: ((EditableCxRum) -> EditableCxRum?)?,
        snapshotManager: ISnapshotManager,
    ): MiroraLog {
        // With no callback the batch is returned as is, and the snapshot manager is not touched.
        if (beforeSend == null) return this
        var snapshotErrorDelta = 0
        val processedLogs = logs.mapNotNull { entry ->
            val originalData = entry.logData.data
            val originalSeverity = originalData.eventContext.severity

            val beforeSendResult = beforeSend(originalData.toEditableCxRum())
                ?: run {
                    // Only a dropped Error entry lowers the delta; dropping a non-error entry
                    // leaves it unchanged.
                    if (originalSeverity == MiroraLogSeverity.Error) snapshotErrorDelta--
                    return@mapNotNull null
                }

            val updatedData = originalData.applyBeforeSendLogic(beforeSendResult)
            val newSeverity = updatedData.eventContext.severity

            // Track error severity transitions for snapshot count correction
            when {
                originalSeverity == MiroraLogSeverity.Error && newSeverity != MiroraLogSeverity.Error -> {
                    snapshotErrorDelta--
                }
                // The delta is a net value: one Error dropped and one Info raised to Error give 0.
                originalSeverity != MiroraLogSeverity.Error && newSeverity == MiroraLogSeverity.Error -> {
                    snapshotErrorDelta++
                }
            }

            // Instrumentation attributes are rebuilt from the edited data so they match it; a null
            // instrumentationData stays null.
            entry.copy(
                logData = entry.logData.copy(data = updatedData),
                instrumentationData = entry.instrumentationData?.rebuildAttributesFromCxRum(updatedData)
            )
        }

        // Sync the snapshot manager's error count with the removed or re-classified Error logs
        if (snapshotErrorDelta < 0) {
            repeat(-snapshotErrorDelta) { snapshotManager.unregisterError() }
        } else if (snapshotErrorDelta > 0) {
            repeat(snapshotErrorDelta) { snapshotManager.registerError() }
        }

        // A zero net delta leaves the snapshot error counts untouched, even when entries were
        // dropped or edited.
        if (snapshotErrorDelta == 0) return copy(logs = processedLogs)

        // Correct ErrorCount in SnapshotContext to reflect the post-beforeSend error state
        val correctedLogs = processedLogs.map { entry ->
            val snapshotContext = entry.logData.data.snapshotContext ?: return@map entry
            // The same delta goes to every entry: errorCount 3 with delta -2 gives 1, while
            // errorCount 1 with delta -2 clamps to 0.
            val corrected = maxOf(0, snapshotContext.errorCount + snapshotErrorDelta)
            entry.copy(
                logData = entry.logData.copy(
                    data = entry.logData.data.copy(
                        snapshotContext = snapshotContext.copy(errorCount = corrected)
                    )
                )
            )
        }
        return copy(logs = correctedLogs)
    }

    /**
     * Builds a new batch from each entry's own normalizeSeverity result, keeping the IP-enrichment
     * flag.
     */
    fun normalizeSeverity(): MiroraLog {
        val normalizedLogs = logs.map { it.normalizeSeverity() }
        return copy(logs = normalizedLogs)
    }
}
