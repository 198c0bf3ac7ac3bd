/*
 * Names the current view, activity and fragment, serialized under snake_case keys, each defaulting
 * to an empty string.
 */
package com.mirora.android.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ViewContext(
    @SerialName("view") val viewName: String = "",
    @SerialName("view_activity") val activityName: String = "",
    @SerialName("view_fragment") val fragmentName: String = ""
)
