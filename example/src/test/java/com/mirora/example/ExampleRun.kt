/*
 * Runs the example app under Robolectric in one test that drives both screens in turn. It taps the
 * View checkout screen with a real touch, moves the Compose screen through its navigation
 * controller, and ends by flushing and shutting down the SDK. Between steps it advances the paused
 * main looper alongside real time, so the SDK's background threads and the looper move together.
 */
package com.mirora.example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.startup.AppInitializer
import com.mirora.android.sdk.MiroraRum
import com.mirora.android.sdk.compose.MiroraComposeInitializer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * Plays the host's part: brings the device online, opens the checkout screen, taps Pay, and
 * sends the app to the background; the collector prints what arrived.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    /**
     * Advances the main looper in 20 ms steps and sleeps 20 ms of wall time per step, until ms of
     * wall time have passed. runMainLooperFor(300) therefore runs about 15 steps, letting worker
     * threads and the looper clock progress side by side.
     */
    private fun runMainLooperFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        // Frames come at the main looper's clock, as on a device, instead of back to back.
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the internet capability and tells each callback already
        // registered with the connectivity manager that it is available, so code watching
        // connectivity sees the device as online.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onAvailable(connectivityManager.activeNetwork!!) }

        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        runMainLooperFor(300)
        val button = controller.get().payButton
        // The tap targets the button's center in screen coordinates and goes through the decor
        // view, so it follows the window's normal touch path instead of calling performClick.
        val location = IntArray(2).also { button.getLocationOnScreen(it) }
        val x = location[0] + button.width / 2f
        val y = location[1] + button.height / 2f
        val now = SystemClock.uptimeMillis()
        val decor = controller.get().window.decorView
        // The down and up events share a down time and are 50 ms apart. The 3000 ms that follow
        // let the click, pay and what they send run.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        runMainLooperFor(3000)

        // Pausing and stopping the activity sends it to the background before the Compose screen
        // starts.
        controller.pause().stop()
        runMainLooperFor(300)

        // androidx.startup registers the Compose add-on in an app built with its manifest.
        AppInitializer.getInstance(app).initializeComponent(MiroraComposeInitializer::class.java)
        val compose = Robolectric.buildActivity(ExampleComposeActivity::class.java).setup()
        runMainLooperFor(2000)
        compose.get().navController.navigate("order-details")
        runMainLooperFor(500)
        compose.pause().stop()
        runMainLooperFor(300)
        // More looper time follows flush before shutdown, so whatever flush starts has time to
        // run.
        MiroraRum.flush()
        runMainLooperFor(1500)
        MiroraRum.shutdown()
    }
}
