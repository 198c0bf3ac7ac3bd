package com.mirora.android.sdk.internal.session

/**
 * This class is not synchronized itself. SessionManager only touches it under its lock.
 */
internal class ViewCounter {
    private var n: Int? = null

    fun current(): Int? = n

    // The first view after an empty state is counted as 0
    fun increment(): Int {
        // null becomes 0, then 0 becomes 1, and so on.
        val next = n?.let { it + 1 } ?: 0
        n = next
        return next
    }

    fun reset(hasActiveView: Boolean) {
        n = if (hasActiveView) 0 else null
    }
}
