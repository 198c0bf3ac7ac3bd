/*
 * Repeating-task settings: run time, unbounded by default, and pause between runs, 200ms by
 * default.
 */
package com.mirora.android.sdk.internal.infrastructure.repeating_task

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

public data class TaskConfiguration(val executeFor: Duration = Duration.INFINITE, val interval: Duration = 200.milliseconds)
