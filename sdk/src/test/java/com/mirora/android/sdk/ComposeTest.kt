/*
 * Robolectric tests of the SDK's Compose support. ComposeActivity shows a two-route NavHost whose
 * home screen holds a test-tagged text, a named clickable text and a masked text. Each test calls
 * open, which creates MiroraComposeInitializer, starts the SDK against the Backend rule, launches
 * the activity and advances the main looper. The tests then convert the compose view into its
 * model tree, touch at model coordinates or navigate. They assert on model nodes or on log entries
 * the Backend collects.
 */
package com.mirora.android.sdk

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.mirora.android.sdk.Backend.Companion.path
import com.mirora.android.sdk.Backend.Companion.type
import com.mirora.android.sdk.compose.AndroidComposeViewMetadata
import com.mirora.android.sdk.compose.MiroraComposeInitializer
import com.mirora.android.sdk.compose.NavigationTrackingEffect
import com.mirora.android.sdk.compose.miroraMasked
import com.mirora.android.sdk.compose.miroraName
import com.mirora.android.sdk.internal.infrastructure.display.converters.Converters
import com.mirora.android.sdk.session_replay.internal.MaskingEvaluator
import com.mirora.android.sdk.session_replay.model.SessionReplayOptions
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class ComposeActivity : ComponentActivity() {
    /**
     * Captured from rememberNavController so a test can navigate from outside the composition.
     */
    lateinit var nav: NavHostController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController().also { nav = it }
            // Reports route changes of this controller, which the navigation test waits for.
            NavigationTrackingEffect(navController)
            NavHost(navController, startDestination = "home") {
                composable("home") {
                    Column {
                        BasicText("Welcome", Modifier.testTag("title"))
                        BasicText("Buy", Modifier.miroraName("BuyButton").clickable { })
                        BasicText("Card 4242", Modifier.miroraMasked())
                    }
                }
                composable("details") { BasicText("Details") }
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    @get:Rule
    val backend = Backend()

    /**
     * Backend pauses the Choreographer, so frames and the work behind them run only when this
     * advances the main looper's clock.
     */
    private fun frames(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun open(): ComposeActivity {
        // The compose initializer is created before the SDK starts.
        MiroraComposeInitializer().create(backend.application)
        backend.start()
        return Robolectric.buildActivity(ComposeActivity::class.java).setup().get().also { frames() }
    }

    /**
     * A depth-first search for the first view whose class name equals the compose view class name;
     * null when no view matches.
     */
    private fun composeView(view: View): ViewGroup? = when {
        view.javaClass.name == MiroraComposeInitializer.COMPOSE_VIEW_CLASS_NAME -> view as ViewGroup
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun theComposeViewConvertsToItsSemanticsNodes() {
        val activity = open()
        val model = Converters.getModelViewParams(composeView(activity.window.decorView)!!)
        assertTrue(model is AndroidComposeViewMetadata)
        // Flattens the model tree depth-first, root included, so nodes can be searched by any
        // property.
        fun all(p: com.mirora.android.sdk.internal.infrastructure.display.model.Model.ViewParams):
            List<com.mirora.android.sdk.internal.infrastructure.display.model.Model.ViewParams> = listOf(p) + p.children.flatMap { all(it) }
        val nodes = all(model)
        assertTrue(nodes.any { it.viewId == "title" && it.viewInnerText == "Welcome" })
        // The miroraName value appears as the node's viewClassName, and single requires exactly
        // one such node.
        val buy = nodes.single { it.viewClassName == "BuyButton" }
        assertTrue(buy.isClickable)
        val masked = nodes.single { it.viewInnerText == "Card 4242" }
        // Default options mask the node marked miroraMasked but not the plain clickable one.
        assertTrue(MaskingEvaluator(SessionReplayOptions()).shouldMask(masked))
        assertFalse(MaskingEvaluator(SessionReplayOptions()).shouldMask(buy))
    }

    @Test
    fun aTapOnAClickableComposableNamesIt() {
        val activity = open()
        val buy = Converters.getModelViewParams(composeView(activity.window.decorView)!!).let { root ->
            fun find(p: com.mirora.android.sdk.internal.infrastructure.display.model.Model.ViewParams):
                com.mirora.android.sdk.internal.infrastructure.display.model.Model.ViewParams? =
                if (p.viewClassName == "BuyButton") p else p.children.firstNotNullOfOrNull { find(it) }
            find(root)!!
        }
        // The tap lands at the centre of the node's model rect, sent to the decor view as a down
        // and then an up 50 ms later.
        val x = buy.rect().centerX()
        val y = buy.rect().centerY()
        val now = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))

        // await keeps flushing and advancing the looper until a click entry arrives, and single
        // fails if more than one matched.
        val click = backend.await { path(it, "interaction_context", "event_name") == "click" }.single()
        assertEquals("BuyButton", path(click, "interaction_context", "target_element"))
        assertEquals("Buy", path(click, "interaction_context", "target_element_inner_text"))
    }

    @Test
    fun navigationSetsTheViewContextToEachRoute() {
        val activity = open()
        // Waits until a navigation entry whose view context names the given route arrives.
        fun navigation(route: String) = backend.await { type(it) == "navigation" && path(it, "view_context", "view") == route }
        navigation("home")
        activity.nav.navigate("details")
        // Frames run after navigate so the recomposition and the tracking effect take place before
        // the wait.
        frames()
        navigation("details")
        // Requires exactly two navigation entries in this order, so neither route was reported
        // twice.
        assertEquals(listOf("home", "details"), backend.entries.filter { type(it) == "navigation" }.map { path(it, "view_context", "view") })
    }
}
