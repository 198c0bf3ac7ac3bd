/*
 * Builds a new scope on the Default dispatcher whose SupervisorJob stops one failing child from
 * cancelling its siblings.
 */
package com.mirora.android.sdk.internal.infrastructure.concurrent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object CoroutineScopeFactory {

    fun createSupervisorScope() = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
