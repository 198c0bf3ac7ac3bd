/*
 * The shape shared by the lifecycle events that the SDK's monitors deliver.
 */
package com.mirora.android.sdk.internal.infrastructure.lifecycle

internal abstract class LifecycleEvent(
    open val eventType: String,
    open val screenName: String,
)
