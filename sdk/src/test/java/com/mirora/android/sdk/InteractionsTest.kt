/*
 * Robolectric tests for the interaction and lifecycle instrumentation. UiActivity builds a small
 * layout, and the tests send synthetic MotionEvents through its window to make taps, slow scrolls
 * and fast swipes, then read interaction_context from the entries received. Other tests cover
 * activity lifecycle events and hybrid interactions from reportUserInteraction. They also check
 * that a touch down refreshes the session's last user activity and that interaction spans join an
 * open global span unless ignored. The open helper starts the SDK before the activity is created.
 */
package com.mirora.android.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import java.time.Duration
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.mirora.android.sdk.Backend.Companion.path
import com.mirora.android.sdk.Backend.Companion.type
import com.mirora.android.sdk.customspans.MiroraIgnoredInstrument
import com.mirora.android.sdk.internal.manager.SDKManager
import com.mirora.android.sdk.internal.session.ISessionManager
import com.mirora.android.sdk.model.UserInteractionDetails
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * From top to bottom: a clickable button labelled Pay, a password EditText with text set, a 20 px
 * spacer, and a 300 px tall ScrollView whose 5000 px child makes it scrollable.
 */
class UiActivity : Activity() {
    lateinit var button: Button
    lateinit var password: EditText
    lateinit var list: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The empty click listener makes the button clickable, which the tap test needs for it to
        // be named as the target.
        button = Button(this).apply { text = "Pay"; setOnClickListener { } }
        // The password input type is what must keep the field's text out of the click entry.
        password = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText("hunter2") }
        list = ScrollView(this).apply { addView(View(this@UiActivity), LinearLayout.LayoutParams(100, 5000)) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(button)
            addView(password)
            addView(View(this@UiActivity), LinearLayout.LayoutParams(100, 20))
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300))
        })
    }
}

@RunWith(RobolectricTestRunner::class)
class InteractionsTest {
    @get:Rule
    val backend = Backend()

    /**
     * The SDK is started first, then the activity is built and taken through setup.
     */
    private fun open(): UiActivity {
        backend.start()
        // A frame lays the views out.
        return Robolectric.buildActivity(UiActivity::class.java).setup().get().also {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Gives screen coordinates of the view's centre: getLocationOnScreen gives the top-left
     * corner, and half the size is added. A 200 by 100 view at (0, 50) gives (100, 100).
     */
    private fun center(view: View): Pair<Float, Float> {
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        return location[0] + view.width / 2f to location[1] + view.height / 2f
    }

    /** Sends a gesture through the window, [points] apart by [stepMs]. */
    private fun gesture(activity: Activity, points: List<Pair<Float, Float>>, stepMs: Long) {
        val decor = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        // The first point is ACTION_DOWN, the last ACTION_UP and any in between ACTION_MOVE. All
        // share the same down time, and point i is stamped down + i * stepMs, so 11 points at 1000
        // ms span 10 seconds.
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // Dispatching to the decor view sends each event down the window's view tree as a real
            // touch would; the final 0 is the meta state.
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + i * stepMs, action, x, y, 0))
        }
    }

    /**
     * A tap is two events at the centre, 50 ms apart: a down and an up with no move between them.
     */
    private fun tap(activity: Activity, view: View) = center(view).let { gesture(activity, listOf(it, it), 50) }

    private fun interaction(name: String) = backend.await { path(it, "interaction_context", "event_name") == name }
    /**
     * Returns the parent span id in otelSpan as a JSON element, or null when absent; its text
     * keeps the quotes, so comparisons quote the span id.
     */
    private fun parent(entry: JsonObject) = entry["instrumentation_data"]!!.jsonObject["otelSpan"]!!.jsonObject["parent_span_id"]

    @Test
    fun activityLifecycleIsSentWithTheActivityName() {
        Robolectric.buildActivity(UiActivity::class.java).also { open() }
        // activityResumed must be sent once, with the activity's simple class name as view_name.
        val events = backend.await { path(it, "lifecycle_context", "event_name") == "activityResumed" }
        assertEquals("UiActivity", path(events.single(), "lifecycle_context", "view_name"))
        val names = backend.entries.filter { type(it) == "lifecycle" }.map { path(it, "lifecycle_context", "event_name") }
        assertTrue(names.containsAll(listOf("activityCreated", "activityStarted", "activityResumed")))
    }

    @Test
    fun aTapNamesTheTopmostClickableViewAndNeverSendsPasswords() {
        val activity = open()
        // The tap must be credited to the Button: its class, simple name and text, an element id
        // in hex, and an x equal to the tapped centre within half a pixel.
        tap(activity, activity.button)
        val click = interaction("click").single()
        assertEquals("android.widget.Button", path(click, "interaction_context", "element_classes"))
        assertEquals("Button", path(click, "interaction_context", "target_element"))
        assertEquals("Pay", path(click, "interaction_context", "target_element_inner_text"))
        assertTrue(path(click, "interaction_context", "element_id")!!.startsWith("0x"))
        assertEquals(center(activity.button).first.toDouble(), path(click, "interaction_context", "x")!!.toDouble(), 0.5)

        // Once entries are cleared, a tap on the password field is still reported, but it must
        // carry no target_element_inner_text.
        backend.entries.clear()
        tap(activity, activity.password)
        val field = interaction("click").single()
        assertEquals("android.widget.EditText", path(field, "interaction_context", "element_classes"))
        assertNull(path(field, "interaction_context", "target_element_inner_text"))
    }

    @Test
    fun scrollsAndFlingsSendTheirDirection() {
        val activity = open()
        val (x, y) = center(activity.list)
        // Slower than a fling: 10 px a second.
        gesture(activity, (0..10).map { x to y + 50 - it * 10 }, 1000)
        // Across the gesture y falls from 50 px below the centre to 50 px above, so the finger
        // moves up the screen, and this is reported as up.
        assertEquals("up", path(interaction("scroll").single(), "interaction_context", "scroll_direction"))

        // Three points 100 px apart, 10 ms apart, move right at 10 px per ms, and the entry must
        // be a swipe rather than a scroll.
        gesture(activity, listOf(x - 100 to y, x to y, x + 100 to y), 10)
        assertEquals("right", path(interaction("swipe").single(), "interaction_context", "scroll_direction"))
    }

    @Test
    fun hybridInteractionsAreSentAsGivenAndCountAsActions() {
        backend.start()
        // A hybrid click is sent with the target and text as given. It also counts as a user
        // action, so a log sent afterwards carries actionCount 1.
        MiroraRum.reportUserInteraction(UserInteractionDetails(type = "click", targetElement = "BuyButton", innerText = "Buy", x = 1.0, y = 2.0))
        val entry = interaction("click").single()
        assertEquals("BuyButton", path(entry, "interaction_context", "target_element"))
        assertEquals("Buy", path(entry, "interaction_context", "target_element_inner_text"))
        MiroraRum.log(com.mirora.android.sdk.model.MiroraLogSeverity.Error, "count")
        assertEquals("1", path(backend.await { path(it, "log_context", "message") == "count" }.single(), "snapshot_context", "actionCount"))
    }

    @Test
    fun aTouchDownKeepsTheSessionAlive() {
        val activity = open()
        // The session's lastUserActivityDetected is reset to 0, and then a single ACTION_DOWN with
        // zero times is sent. The loop polls for up to 5 seconds for the field to turn positive.
        val session = SDKManager.sessionManager as ISessionManager
        session.lastUserActivityDetected = 0
        val (x, y) = center(activity.button)
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        val end = System.currentTimeMillis() + 5000
        while (session.lastUserActivityDetected == 0L && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(session.lastUserActivityDetected > 0)
    }

    @Test
    fun interactionSpansJoinTheGlobalSpanUnlessIgnored() {
        backend.start()
        // An interaction reported while a global span is open takes that span as its parent. A
        // tracer that ignores USER_INTERACTIONS leaves the outside interaction without one.
        val global = MiroraRum.getCustomTracer()!!.startGlobalSpan("flow")!!
        MiroraRum.reportUserInteraction(UserInteractionDetails(type = "inside"))
        val inside = interaction("inside").single()
        global.endSpan()
        val ignoring = MiroraRum.getCustomTracer(setOf(MiroraIgnoredInstrument.USER_INTERACTIONS))!!.startGlobalSpan("flow2")!!
        MiroraRum.reportUserInteraction(UserInteractionDetails(type = "outside"))
        ignoring.endSpan()

        assertEquals("\"${global.spanId}\"", parent(inside).toString())
        assertNull(parent(interaction("outside").single()))
    }
}
