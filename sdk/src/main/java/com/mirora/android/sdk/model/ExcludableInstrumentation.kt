/*
 * Lists the instrumentations that can be named for exclusion and maps each to the MiroraEventType
 * it produces, so a setting can be compared with an event's type.
 */
package com.mirora.android.sdk.model

import com.mirora.android.sdk.internal.model.MiroraEventType

/**
 * Instrumentations whose events are still sent from sessions that sampling leaves out.
 */
enum class ExcludableInstrumentation {
    Errors,
    Network,
    UserInteractions,
    CustomLogs,
    Measurements,
    MobileVitals,
    Lifecycle,
    Navigation;

    /**
     * The when has no else branch, so a new entry fails to compile until it gets a branch.
     */
    internal fun toEventType(): MiroraEventType = when (this) {
        Errors -> MiroraEventType.Error
        Network -> MiroraEventType.NetworkRequest
        UserInteractions -> MiroraEventType.UserInteraction
        CustomLogs -> MiroraEventType.Log
        Measurements -> MiroraEventType.Measurement
        MobileVitals -> MiroraEventType.MobileVitals
        Lifecycle -> MiroraEventType.Lifecycle
        Navigation -> MiroraEventType.Navigation
    }
}
