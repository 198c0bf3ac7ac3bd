package com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.app_start_time

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Choreographer
import android.view.View
import android.view.ViewTreeObserver

import com.mirora.android.sdk.internal.features.instrumentations.vitals.oneShotOf
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.protocols.OneShotDetector
import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.internal.infrastructure.clock.SystemClock

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.JsonObject

/**
 * Detects cold and warm app start times and emits them as one-shot events after the
 * first UI frame is drawn.
 *
 * Notes:
 * - Cold start: measured from process start to the first frame of the first created activity.
 * - Warm start: measured from onActivityStarted (when returning to foreground) to the first frame after.
 */
internal class AppStartTimeDetector(
    private val application: Application,
    private val clock: IClock = SystemClock(),
    private val coldStartTimeEnabled: Boolean = true,
    private val warmStartTimeEnabled: Boolean = true,
) : OneShotDetector, Application.ActivityLifecycleCallbacks {
    /**
     * tryEmit never suspends: overflow drops the oldest of 8 buffered events. With no replay,
     * events emitted while nobody collects are lost.
     */
    private val _events = MutableSharedFlow<Pair<String, JsonObject>>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: SharedFlow<Pair<String, JsonObject>> = _events.asSharedFlow()

    private val registered = AtomicBoolean(false)
    private val firstForegroundHandled = AtomicBoolean(false)

    // Cold start bookkeeping
    private sealed interface ColdState {
        data object NotStarted : ColdState
        data object WaitingForFirstFrame : ColdState
        data object Invalidated : ColdState
        data object Finished : ColdState
    }

    private val coldState = AtomicReference<ColdState>(ColdState.NotStarted)

    private val processStartUptimeMs: Long = Process.getStartUptimeMillis()

    // Warm start bookkeeping based on started activities count
    private val startedActivities = AtomicInteger(0)
    // Set when the last started activity stops to be recreated (e.g. rotation); its restart is no warm start.
    private val restartingForConfigChange = AtomicBoolean(false)
    private sealed interface WarmState {
        data object Idle : WarmState
        data class WaitingForFirstFrame(val startUptimeMs: Long) : WarmState
    }
    private val warmState = AtomicReference<WarmState>(WarmState.Idle)

    override fun start() {
        // With both kinds disabled, no callbacks are registered.
        if (!coldStartTimeEnabled && !warmStartTimeEnabled) return

        if (registered.compareAndSet(false, true)) {
            application.registerActivityLifecycleCallbacks(this)

            // Schedule an invalidation for cold start if no activity appears soon after registration.
            if (coldStartTimeEnabled) {
                invalidateColdIfNoActivityCreatedSoon()
            }
        }
    }

    override fun close() {
        if (registered.compareAndSet(true, false)) {
            application.unregisterActivityLifecycleCallbacks(this)
        }
        coldState.set(ColdState.Finished)
        warmState.set(WarmState.Idle)
    }

    // ===== ActivityLifecycleCallbacks =====
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // First activity created after process start -> cold start. Measure until first frame.
        if (coldStartTimeEnabled && coldState.compareAndSet(ColdState.NotStarted, ColdState.WaitingForFirstFrame)) {
            hookNextFrame(activity) { firstFrameUptimeMs ->
                emitCold(firstFrameUptimeMs)
            }
        }
    }

    private fun emitCold(firstFrameUptimeMs: Long) {
        // Only one caller wins this transition, so cold is emitted at most once. After close() it
        // is Finished, so a late frame callback emits nothing.
        if (!coldState.compareAndSet(ColdState.WaitingForFirstFrame, ColdState.Finished)) return
        // For example, process start 1000 and first frame 1850 give 850 ms. A negative difference
        // is clamped to 0.
        val ms = (firstFrameUptimeMs - processStartUptimeMs).coerceAtLeast(0)

        // Emit one-shot vital event
        _events.tryEmit(oneShotOf("cold", "ms", ms))
    }

    private fun invalidateColdIfNoActivityCreatedSoon() {
        // Check after two main-looper turns whether any activity was created shortly after registration.
        Handler(Looper.getMainLooper()).post {
            Handler(Looper.getMainLooper()).post {
                // If cold start hasn't started by now, invalidate the measurement
                coldState.compareAndSet(ColdState.NotStarted, ColdState.Invalidated)
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Counts even when warm is disabled, so increments stay paired with decrements in
        // onActivityStopped.
        val count = startedActivities.incrementAndGet()

        if (!warmStartTimeEnabled) return

        // Only handle the transition from background -> foreground (first started activity)
        if (count != 1) return
        if (restartingForConfigChange.getAndSet(false)) return

        // The very first foreground transition belongs to the cold start; ignore it for warm start.
        if (!firstForegroundHandled.getAndSet(true)) {
            return
        }

        val startUptime = clock.uptimeMillis
        // Replaces any pending warm measurement with the new start time.
        warmState.set(WarmState.WaitingForFirstFrame(startUptimeMs = startUptime))

        hookNextFrame(activity) { firstFrameUptimeMs ->
            emitWarm(firstFrameUptimeMs)
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        val count = startedActivities.decrementAndGet()
        // A stop can arrive for an activity started before registration. Clamping keeps the count
        // from staying negative.
        if (count < 0) { startedActivities.set(0); return }

        // If we've moved to background (no started activities) outside of a configuration change,
        // reset the warm state.
        if (count == 0 && !activity.isChangingConfigurations) {
            warmState.set(WarmState.Idle)
        } else if (count == 0) {
            restartingForConfigChange.set(true)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    private fun emitWarm(firstFrameUptimeMs: Long) {
        val s = warmState.get()
        if (s !is WarmState.WaitingForFirstFrame) return
        // Compares by identity, so a callback holding an older WaitingForFirstFrame loses to a
        // newer start and emits nothing.
        if (!warmState.compareAndSet(s, WarmState.Idle)) return

        val start = s.startUptimeMs
        val ms = (firstFrameUptimeMs - start).coerceAtLeast(0)

        // Emit one-shot vital event
        _events.tryEmit(oneShotOf("warm", "ms", ms))
    }

    /**
     * Attaches a one-shot pre-draw listener followed by a Choreographer callback to the
     * activity's content view, ensuring [onFirstFrame] is invoked once with the
     * clock's uptime millis at the next frame after the first draw.
     */
    private fun hookNextFrame(activity: Activity, onFirstFrame: (Long) -> Unit) {
        // Without a content view or a live observer nothing is hooked, onFirstFrame never runs,
        // and the state stays waiting.
        val content = activity.findViewById<View?>(android.R.id.content) ?: return
        val vto = content.viewTreeObserver
        if (!vto.isAlive) return

        // Guards against a second onPreDraw before the removal takes effect, or when the observer
        // died and removal was skipped.
        var preDrawSeen = false
        vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (preDrawSeen) return true
                preDrawSeen = true
                if (content.viewTreeObserver.isAlive) {
                    content.viewTreeObserver.removeOnPreDrawListener(this)
                }

                // Wait for the next frame; the time is read from the clock.
                val choreographer = Choreographer.getInstance()
                // Runs on the next vsync, after the first draw has been produced.
                choreographer.postFrameCallback { _ ->
                    onFirstFrame(clock.uptimeMillis)
                }
                // Returning true lets the pending draw proceed.
                return true
            }
        })
    }
}
