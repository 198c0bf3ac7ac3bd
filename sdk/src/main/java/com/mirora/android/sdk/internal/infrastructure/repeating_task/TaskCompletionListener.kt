/*
 * Callback reporting whether a repeating task finished on its own or was cancelled.
 */
package com.mirora.android.sdk.internal.infrastructure.repeating_task

public fun interface TaskCompletionListener {
    public enum class CompletionState {
        COMPLETED,
        CANCELED
    }

    public fun onTaskCompleted(state: CompletionState)
}
