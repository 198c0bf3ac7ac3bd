package com.mirora.android.sdk.internal.snapshot

/**
 * The result of promoting a snapshot, carrying the pending trigger that was consumed, if any.
 */
internal data class SnapshotPromotion(
    val consumedTrigger: PendingSnapshotTrigger?
)
