package com.mirora.android.sdk.internal.session.configuration

import com.mirora.android.sdk.model.MiroraOptions
import com.mirora.android.sdk.model.UserContext
import com.mirora.android.sdk.model.ViewContext

/**
 * Visible only within this module; it gathers session, sampling, view, user and label state behind
 * one contract. Of its values, only the user context and the options can be reassigned by callers;
 * the session id can change only through resetSessionId.
 */
internal interface ISessionConfigurationsManager {
    fun sessionState(): SessionState

    /**
     * Retrieves the current view state of the application.
     *
     * @return A [Pair] containing the current [ViewContext] and the view count, null while no view
     * has been counted yet.
     */
    fun currentViewState(): Pair<ViewContext, Int?>

    /**
     * Updates the view context information for the current session.
     *
     * @param viewContext The new [ViewContext] to associate with the session.
     */
    fun setViewContext(viewContext: ViewContext)

    /**
     * Resets the session ID.
     */
    fun resetSessionId()

    /**
     * The unique identifier of the current session.
     */
    fun getSessionId(): String

    /**
     * Sets the application context with the provided name and version.
     *
     * @param appName The name of the application.
     * @param appVersion The version of the application.
     */
    fun setApplicationContext(appName: String, appVersion: String)

    /**
     * The Mirora options used to configure the SDK for the current session.
     */
    var miroraOptions: MiroraOptions

    /**
     * The timestamp (in milliseconds) when the session was created.
     */
    val sessionCreationTimeMillis: Long

    /**
     * The user context associated with the current session.
     */
    val userContext: UserContext
    val isCurrentSessionSampledIn: Boolean
    fun setUserContext(userContext: UserContext)

    /**
     * Sets custom labels for the current session.
     *
     * @param labels A map of label keys to label values to be associated with the session.
     */
    fun setLabels(labels: Map<String, Any?>)
}
