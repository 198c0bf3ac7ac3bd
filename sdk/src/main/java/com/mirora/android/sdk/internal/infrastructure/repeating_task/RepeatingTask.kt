/*
 * Runs an action repeatedly on a coroutine, waiting the configured interval between runs, until
 * cancel() is called or the executeFor window ends, and tells the optional listener which of the
 * two ended it.
 */
package com.mirora.android.sdk.internal.infrastructure.repeating_task

import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.internal.infrastructure.clock.SystemClock
import com.mirora.android.sdk.internal.infrastructure.concurrent.CoroutineScopeFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration

internal class RepeatingTask(
    private val configuration: TaskConfiguration = TaskConfiguration(),
    private val listener: TaskCompletionListener? = null,
    private val taskScope: CoroutineScope = CoroutineScopeFactory.createSupervisorScope(),
    private val clock: IClock = SystemClock(),
    private val action: () -> Unit
) {
    private var job: Job? = null
    /**
     * Read at construction, not in start(), so the window counts from creation.
     */
    private val executionStartTime: Long = clock.currentTimeMillis

    val isActive: Boolean get() = job?.isActive == true && !shouldStopExecution()

    fun start() {
        if (isActive) return
        job =
            taskScope.launch() {
                // With executeFor 1s, interval 200ms and an instant action, runs happen at 0, 200,
                // 400, 600 and 800ms.
                while (isActive && !shouldStopExecution()) {
                    action()
                    delay(configuration.interval)
                }
                listener?.onTaskCompleted(TaskCompletionListener.CompletionState.COMPLETED)
            }
    }

    fun cancel() {
        if (!isActive) return
        job?.cancel()
        listener?.onTaskCompleted(TaskCompletionListener.CompletionState.CANCELED)
    }

    private fun shouldStopExecution(): Boolean {
        // Checked first because INFINITE in whole milliseconds is Long.MAX_VALUE, and adding it to
        // the start time would overflow.
        if (configuration.executeFor == Duration.INFINITE) return false
        val configuredStopTime = executionStartTime + configuration.executeFor.inWholeMilliseconds
        return clock.currentTimeMillis >= configuredStopTime
    }

}
