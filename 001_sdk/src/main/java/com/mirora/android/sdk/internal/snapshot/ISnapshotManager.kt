package com.mirora.android.sdk.internal.snapshot

import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.internal.session.configuration.ISessionConfigurationsManager
import com.mirora.android.sdk.model.SnapshotContext
import io.opentelemetry.api.common.Attributes

/**
 * Implementations must expose the configuration manager and the clock alongside the counters, so
 * both can be reached from the snapshot manager.
 */
internal interface ISnapshotManager {
    val configurationsManager: ISessionConfigurationsManager
    val clock: IClock

    /**
     * Checks if the provided attributes correspond to a snapshot-related event.
     *
     * @param attributes The attributes to be evaluated.
     * @return True if the attributes indicate a snapshot-related event, false otherwise.
     */
    fun isSnapshotEvent(attributes: Attributes): Boolean

    /**
     * Generates the snapshot context.
     *
     * @return A [SnapshotContext] object containing relevant context information.
     */
    fun generateSnapshotContext(): SnapshotContext

    /**
     * Registers an error event in the snapshot manager.
     */
    fun registerError()

    /**
     * Unregisters an error event in the snapshot manager.
     */
    fun unregisterError()

    /**
     * Registers an action event in the snapshot manager.
     */
    fun registerAction()

    /**
     * Registers a unique screen being viewed in the application.
     *
     * @param screenName The name of the screen being viewed.
     */
    fun registerUniqueScreen(screenName: String)

    /**
     * Resets the snapshot manager's state.
     */
    fun reset()

    /**
     * A const val is copied into every place that reads it, so changing it takes effect only after
     * those callers are recompiled.
     */
    companion object {
        const val SNAPSHOT_INTERVAL = 60_000
    }
}
