package com.mirora.android.sdk.internal.session.configuration

import com.mirora.android.sdk.model.MiroraOptions
import com.mirora.android.sdk.model.UserContext
import com.mirora.android.sdk.model.ViewContext
import kotlin.Pair

/**
 * Visible only within this module; it gathers session, sampling, view, user and label state behind
 * one contract.
 */
internal interface ISessionConfigurationsManager {
    fun sessionState(): SessionState
    /**
     * The view context and the Int come back together as one pair.
     */
    fun currentViewState(): Pair<ViewContext, Int>
    fun setViewContext(viewContext: ViewContext)
    fun resetSessionId()
    fun getSessionId(): String
    fun setApplicationContext(appName: String, appVersion: String)
    var miroraOptions: MiroraOptions
    val sessionCreationTimeMillis: Long
    val userContext: UserContext
    val isCurrentSessionSampledIn: Boolean
    fun setUserContext(userContext: UserContext)
    fun setLabels(labels: Map<String, Any?>)
}
