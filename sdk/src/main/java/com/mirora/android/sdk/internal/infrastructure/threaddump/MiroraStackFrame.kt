package com.mirora.android.sdk.internal.infrastructure.threaddump

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One frame of an error's stack; the subclasses are registered for polymorphic JSON in
 * SerializationUtil.
 */
@Serializable
internal abstract class MiroraStackFrame

@Serializable
@SerialName("android")
internal data class MiroraAndroidStackFrame(
    val fileName: String?,
    val className: String,
    val methodName: String,
    val lineNumber: Int,
) : MiroraStackFrame() {
    companion object {
        /**
         * fileName may be null, and lineNumber can be negative, for example -2 for a native
         * method.
         */
        fun from(element: StackTraceElement) =
            MiroraAndroidStackFrame(element.fileName, element.className, element.methodName, element.lineNumber)
    }
}

@Serializable
@SerialName("js")
internal data class MiroraJsStackFrame(
    val fileName: String?,
    val functionName: String?,
    val lineNumber: Int?,
    val columnNumber: Int?,
) : MiroraStackFrame()

/**
 * symbol defaults to null, so JSON without it still decodes.
 */
@Serializable
@SerialName("dart_obfuscated")
internal data class MiroraDartObfuscatedStackFrame(
    val pc: String,
    val symbol: String? = null,
) : MiroraStackFrame()
