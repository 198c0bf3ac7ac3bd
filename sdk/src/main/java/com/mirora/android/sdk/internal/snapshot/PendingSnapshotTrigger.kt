package com.mirora.android.sdk.internal.snapshot

import com.mirora.android.sdk.model.UserContext

/**
 * A pending snapshot trigger carrying the [UserContext] it was observed with.
 */
internal data class PendingSnapshotTrigger(val userContext: UserContext)
