/*
 * Holds a main-looper Handler, created lazily on first use, for PixelCopy callbacks.
 */
@file:JvmName("PixelCopyStrategyKt")

package com.mirora.android.sdk.session_replay.internal.frame_capturer.renderers

import android.os.Handler
import android.os.Looper

internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }
