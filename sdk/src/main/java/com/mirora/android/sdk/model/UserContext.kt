/*
 * Serializable user identity whose fields go out under snake_case keys; each has a default, so
 * decoding tolerates any of them missing.
 */
package com.mirora.android.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserContext(
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_name") val userName: String = "",
    @SerialName("user_email") val userEmail: String = "",
    @SerialName("user_metadata") val userMetadata: Map<String, String> = emptyMap(),
)
