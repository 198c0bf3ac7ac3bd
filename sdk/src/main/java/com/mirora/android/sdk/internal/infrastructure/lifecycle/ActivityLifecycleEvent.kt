/*
 * Turns Android activity lifecycle callbacks into a closed set of events that share the
 * LifecycleEvent shape. Each event holds the activity, a fixed event-type string and a screen
 * name. Subclasses only choose the type string, and the sealed hierarchy lets a `when` over these
 * events be exhaustive.
 */
package com.mirora.android.sdk.internal.infrastructure.lifecycle

import android.app.Activity

/**
 * The default screenName is read from the activity's runtime class, so an instance of MainActivity
 * yields "MainActivity" even when it is passed as a plain Activity.
 */
internal sealed class ActivityLifecycleEvent(
    val activity: Activity,
    override val eventType: String,
    override val screenName: String = activity::class.java.simpleName
) : LifecycleEvent(eventType, screenName) {

    /**
     * These strings are private, so callers can read them only through an event's eventType.
     */
    companion object {
        private const val ACTIVITY_CREATED = "activityCreated"
        private const val ACTIVITY_STARTED = "activityStarted"
        private const val ACTIVITY_RESUMED = "activityResumed"
        private const val ACTIVITY_PAUSED = "activityPaused"
        private const val ACTIVITY_STOPPED = "activityStopped"
        private const val ACTIVITY_SAVE_INSTANCE_STATE = "activitySaveInstanceState"
        private const val ACTIVITY_DESTROYED = "activityDestroyed"
    }

    /**
     * None of the subclasses pass screenName, so they always use the class-name default.
     */
    class ActivityCreated(activity: Activity) : ActivityLifecycleEvent(activity, ACTIVITY_CREATED)
    class ActivityStarted(activity: Activity) : ActivityLifecycleEvent(activity, ACTIVITY_STARTED)
    class ActivityResumed(activity: Activity) : ActivityLifecycleEvent(activity, ACTIVITY_RESUMED)
    class ActivityPaused(activity: Activity) : ActivityLifecycleEvent(activity, ACTIVITY_PAUSED)
    class ActivityStopped(activity: Activity) : ActivityLifecycleEvent(activity, ACTIVITY_STOPPED)
    class ActivitySaveInstanceState(activity: Activity) :
        ActivityLifecycleEvent(activity, ACTIVITY_SAVE_INSTANCE_STATE)

    class ActivityDestroyed(activity: Activity) :
        ActivityLifecycleEvent(activity, ACTIVITY_DESTROYED)

}
