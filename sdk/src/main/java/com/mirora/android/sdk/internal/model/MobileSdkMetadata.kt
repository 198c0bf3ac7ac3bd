/*
 * Describes the running SDK for serialization: framework name, SDK version, optional native
 * version and OS, each defaulting to values read from FrameworkProvider or Constants when an
 * instance is created.
 */
package com.mirora.android.sdk.internal.model

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.manager.FrameworkProvider
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys are framework, sdk_version, native_version and os, and nativeVersion may be
 * null.
 */
@Serializable
data class MobileSdkMetadata(
    val framework: String = FrameworkProvider.framework.name,
    @SerialName("sdk_version")
    val version: String = FrameworkProvider.frameworkVersion(),
    @SerialName("native_version")
    val nativeVersion: String? = FrameworkProvider.nativeVersion(),
    val os: String = Constants.OS,
)
