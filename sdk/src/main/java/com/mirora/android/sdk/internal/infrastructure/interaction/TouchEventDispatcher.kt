/*
 * Watches the touches of every window of the app: it follows the root views through RootViewsSpy,
 * wraps each window's callback, and turns the touches into down events, taps, scrolls and flings.
 */
package com.mirora.android.sdk.internal.infrastructure.interaction

import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.Window
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorListener
import com.mirora.android.sdk.internal.infrastructure.display.RootViewsSpy
import com.mirora.android.sdk.internal.infrastructure.display.WindowSpy
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * The wrapped map records each window whose callback was replaced, so that shutdown can put the
 * original back; initialize, shutdown and attach synchronize on this object.
 */
internal object TouchEventDispatcher {
    /**
     * tryEmit never suspends: with 64 events pending, the oldest is dropped, and with no
     * subscriber an event is discarded.
     */
    private fun <T> eventFlow() = MutableSharedFlow<T>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    private val _downEvents = eventFlow<MotionEventSnapshot>()
    private val _taps = eventFlow<MotionEventSnapshot>()
    private val _scrolls = eventFlow<ScrollEventSnapshot>()
    private val _flings = eventFlow<FlingEventSnapshot>()
    val downEvents: SharedFlow<MotionEventSnapshot> = _downEvents
    val taps: SharedFlow<MotionEventSnapshot> = _taps
    val scrolls: SharedFlow<ScrollEventSnapshot> = _scrolls
    val flings: SharedFlow<FlingEventSnapshot> = _flings

    private var rootViewsSpy: RootViewsSpy? = null
    private val wrapped = mutableMapOf<Window, TouchWindowCallback>()

    /**
     * Posting to the main looper makes attach, which swaps window callbacks, run on the main
     * thread whichever thread calls the listener.
     */
    private val rootViewsListener = IMonitorListener<List<View>> { roots ->
        Handler(Looper.getMainLooper()).post { roots.forEach(::attach) }
    }

    @Synchronized
    fun initialize() {
        // Repeated calls do nothing until shutdown clears the spy.
        if (rootViewsSpy != null) return
        rootViewsSpy = RootViewsSpy.install().also { spy ->
            spy.listeners.add(rootViewsListener)
            // Roots that already exist are attached now, and later ones arrive through the
            // listener.
            spy.copyRootViewList().forEach(::attach)
        }
    }

    @Synchronized
    fun shutdown() {
        rootViewsSpy?.listeners?.remove(rootViewsListener)
        rootViewsSpy = null
        wrapped.forEach { (window, callback) ->
            if (window.callback === callback) window.callback = callback.delegate
        }
        wrapped.clear()
    }

    /**
     * The app's root views, in the order the window manager added them.
     */
    fun rootViews(): List<View> = rootViewsSpy?.copyRootViewList() ?: emptyList()

    /**
     * Watches the window of [rootView], once.
     */
    @Synchronized
    fun attach(rootView: View) {
        val window = WindowSpy.pullWindow(rootView) ?: return
        val current = window.callback ?: return
        // Attaching the same root twice adds no second layer.
        if (current is TouchWindowCallback) return
        wrapped[window] = TouchWindowCallback(current, rootView).also { window.callback = it }
    }

    /**
     * Every callback except dispatchTouchEvent goes straight to the delegate.
     */
    private class TouchWindowCallback(val delegate: Window.Callback, view: View) : Window.Callback by delegate {
        private var scrolled: ScrollEventSnapshot? = null
        private var flung = false
        private val detector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                // Each new gesture starts with no scroll and no fling recorded.
                scrolled = null
                flung = false
                _downEvents.tryEmit(MotionEventSnapshot.from(e))
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                _taps.tryEmit(MotionEventSnapshot.from(e))
                return false
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // A missing start event means nothing is recorded.
                val start = e1 ?: return false
                // Measured from the gesture's start, and each call overwrites the last, so it
                // holds the total displacement: a start at y 500 and a finger now at y 300 give
                // 200, positive for upward movement.
                scrolled = ScrollEventSnapshot(start.rawX, start.rawY, start.rawX - e2.rawX, start.rawY - e2.rawY)
                return false
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                flung = true
                // The position is where the finger left the screen.
                _flings.tryEmit(FlingEventSnapshot(e2.rawX, e2.rawY, velocityX, velocityY))
                return false
            }
        })

        override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
            if (event != null) {
                // The detector sees each event before the app does.
                detector.onTouchEvent(event)
                val action = event.actionMasked
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // A fling ends the gesture on its own; only a scroll without one is a scroll.
                    scrolled?.takeIf { !flung }?.let { _scrolls.tryEmit(it) }
                    // Cleared so that the next gesture starts fresh.
                    scrolled = null
                }
            }
            // The app receives every event whatever the detector did with it.
            return delegate.dispatchTouchEvent(event)
        }
    }
}
