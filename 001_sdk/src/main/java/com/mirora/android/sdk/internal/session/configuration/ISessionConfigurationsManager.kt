package com.mirora.android.sdk.internal.session.configuration

import com.mirora.android.sdk.model.MiroraOptions
import com.mirora.android.sdk.model.UserContext
import com.mirora.android.sdk.model.ViewContext

/**
 * Of the four values exposed here, only the user context and the options can be reassigned by
 * callers; the session id can change only through resetSessionId.
 */
internal interface ISessionConfigurationsManager {

    /**
     * The user context associated with the current session.
     */
    var userContext: UserContext

    /**
     * The Mirora options used to configure the SDK for the current session.
     */
    var miroraOptions: MiroraOptions

    /**
     * The unique identifier of the current session.
     */
    val sessionId: String

    /**
     * The timestamp (in milliseconds) when the session was created.
     */
    val sessionCreationTimeMillis: Long

    /**
     * Sets the application context with the provided name and version.
     *
     * @param appName The name of the application.
     * @param appVersion The version of the application.
     */
    fun setApplicationContext(appName: String, appVersion: String)

    /**
     * Updates the view context information for the current session.
     *
     * @param viewContext The new [ViewContext] to associate with the session.
     */
    fun setViewContext(viewContext: ViewContext)

    /**
     * Retrieves the current view state of the application.
     *
     * @return A [Pair] containing the current [ViewContext] and the view count as an integer.
     */
    fun currentViewState(): Pair<ViewContext, Int>

    /**
     * Sets custom labels for the current session.
     *
     * @param labels A map of label keys to label values to be associated with the session.
     */
    fun setLabels(labels: Map<String, Any?>)

    /**
     * Resets the session ID.
     */
    fun resetSessionId()
}
