/*
 * Registers once on the Application for its activity lifecycle callbacks and hands each one, as an
 * ActivityLifecycleEvent, to every listener added.
 */
package com.mirora.android.sdk.internal.infrastructure.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Android delivers these callbacks on the main thread, and emit calls the listeners there, in the
 * order they were added.
 */
internal object ActivityLifecycleMonitor : Application.ActivityLifecycleCallbacks {
    /**
     * Iteration works on a snapshot, so listeners may be added or removed, even from inside a
     * callback, without disturbing an emit in progress.
     */
    private val listeners = CopyOnWriteArrayList<IMonitorListener<LifecycleEvent>>()
    /**
     * Keeps repeated register calls from registering twice, which would deliver every event twice.
     */
    private var registered = false

    @Synchronized
    fun register(application: Application) {
        if (registered) return
        application.registerActivityLifecycleCallbacks(this)
        registered = true
    }

    @Synchronized
    fun unregister(application: Application) {
        if (!registered) return
        application.unregisterActivityLifecycleCallbacks(this)
        registered = false
    }

    fun addListener(listener: IMonitorListener<LifecycleEvent>) {
        // Adding the same listener again still delivers each event to it only once.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: IMonitorListener<LifecycleEvent>) {
        listeners.remove(listener)
    }

    private fun emit(event: LifecycleEvent) = listeners.forEach { it.handleMonitorResult(event) }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        emit(ActivityLifecycleEvent.ActivityCreated(activity))

    override fun onActivityStarted(activity: Activity) = emit(ActivityLifecycleEvent.ActivityStarted(activity))

    override fun onActivityResumed(activity: Activity) = emit(ActivityLifecycleEvent.ActivityResumed(activity))

    override fun onActivityPaused(activity: Activity) = emit(ActivityLifecycleEvent.ActivityPaused(activity))

    override fun onActivityStopped(activity: Activity) = emit(ActivityLifecycleEvent.ActivityStopped(activity))

    /**
     * The outState bundle is not passed on; listeners receive only the activity.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        emit(ActivityLifecycleEvent.ActivitySaveInstanceState(activity))

    override fun onActivityDestroyed(activity: Activity) = emit(ActivityLifecycleEvent.ActivityDestroyed(activity))
}
