/*
 * Session replay settings cover capture scale and quality, sampling, frame rate and masking, and
 * toSessionReplayInitLogSnapshot turns them into a JSON object for an init log. Scalar settings
 * are written as they are, lists become JSON arrays, and the bitmap provider function is reduced
 * to a flag saying whether one is set.
 */
package com.mirora.android.sdk.session_replay.model

import com.mirora.android.sdk.internal.infrastructure.display.enums.EditTextType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Each key repeats its property name, so the snapshot maps one-to-one onto the constructor
 * arguments.
 */
internal fun SessionReplayOptions.toSessionReplayInitLogSnapshot(): JsonObject = buildJsonObject {
    put("captureScale", captureScale)
    put("captureCompressQuality", captureCompressQuality)
    put("sessionRecordingSampleRate", sessionRecordingSampleRate)
    put("autoStartSessionRecording", autoStartSessionRecording)
    put("maskAllTexts", maskAllTexts)
    put("textsToMask", buildJsonArray { textsToMask.forEach { add(it) } })
    // Enum values are logged by their names, so the default list logs as ["PASSWORD"].
    put(
        "maskInputFieldsOfTypes",
        buildJsonArray { maskInputFieldsOfTypes.forEach { type: EditTextType -> add(type.name) } }
    )
    put("maskAllImages", maskAllImages)
    put("sampleFrameRatePerSecond", sampleFrameRatePerSecond)
    // A function value has no JSON form, so only its presence is logged; the default null logs
    // false.
    put("hasFlutterViewBitmapProvider", flutterViewBitmapProvider != null)
}

/**
 * How session replay captures the screen: [sampleFrameRatePerSecond] frames a second, scaled by
 * [captureScale] and compressed at [captureCompressQuality] (0-100), in [sessionRecordingSampleRate]
 * percent of sessions, with what is masked.
 */
data class SessionReplayOptions(
    val captureScale: Double = 0.5,
    val captureCompressQuality: Int = 80,
    val sessionRecordingSampleRate: Int = 100,
    val autoStartSessionRecording: Boolean = false,
    val maskAllTexts: Boolean = false,
    val textsToMask: List<String> = emptyList(),
    val maskInputFieldsOfTypes: List<EditTextType> = listOf(EditTextType.PASSWORD),
    val maskAllImages: Boolean = false,
    val sampleFrameRatePerSecond: Int = 1,
    val flutterViewBitmapProvider: (() -> FlutterViewBitmap?)? = null,
)
