/*
 * Checks session replay end to end: a real activity is captured, and its frames are sent to the
 * Backend rule as multipart uploads. open initializes RUM and then replay and builds
 * ReplayActivity. The tests then start recording or take screenshots and poll with uploadsUntil,
 * which advances the main looper and the backend in 20 ms steps. read splits each recorded request
 * into its metadata JSON and decoded screenshot. maskingRules instead checks MaskingEvaluator
 * directly on the activity's view tree.
 */
package com.mirora.android.sdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mirora.android.sdk.Backend.Companion.path
import com.mirora.android.sdk.internal.infrastructure.display.enums.EditTextType
import com.mirora.android.sdk.internal.infrastructure.display.utils.toModelViewParams
import com.mirora.android.sdk.model.Framework
import com.mirora.android.sdk.model.MiroraLogSeverity
import com.mirora.android.sdk.session_replay.SessionReplay
import com.mirora.android.sdk.session_replay.internal.MaskingEvaluator
import com.mirora.android.sdk.session_replay.model.FlutterViewBitmap
import com.mirora.android.sdk.session_replay.model.SessionReplayOptions
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.MultipartReader
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Has a known layout for the replay tests: a "Balance 100" text, a 200x100 password field holding
 * "secret", and a blank 10x10 image.
 */
class ReplayActivity : Activity() {
    lateinit var password: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A white window and field background give light pixels around the password field. That
        // lets the test tell the dark mask apart with its red and green below 40 check.
        window.decorView.setBackgroundColor(Color.WHITE)
        password = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText("secret")
            setBackgroundColor(Color.WHITE)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@ReplayActivity).apply { text = "Balance 100" })
            // The fixed 200x100 size lets the test find the field's centre as its screen location
            // plus (100, 50).
            addView(password, LinearLayout.LayoutParams(200, 100))
            addView(ImageView(this@ReplayActivity).apply { setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) })
        })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionReplayTest {
    @get:Rule
    val backend = Backend()

    @After
    fun endReplay() = SessionReplay.shutdown()

    private class Upload(val metadata: kotlinx.serialization.json.JsonObject, val image: Bitmap)

    private fun read(request: RecordedRequest): Upload {
        val parts = mutableMapOf<String, ByteArray>()
        // Clones the body so the same request can be parsed again: uploadsUntil re-reads every
        // upload on each pass. The boundary comes from the Content-Type header.
        MultipartReader(request.body.clone(), request.getHeader("Content-Type")!!.substringAfter("boundary=")).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                // Keys each part by the name in its Content-Disposition header, e.g.
                // name="screenshot" gives "screenshot".
                parts[part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')] = part.body.readByteArray()
            }
        }
        val image = parts["screenshot"]!!
        // The !! calls fail the test if an upload lacks a metadata or screenshot part. The
        // screenshot bytes are decoded into a Bitmap to check pixels.
        return Upload(Json.parseToJsonElement(parts["metadata"]!!.decodeToString()).jsonObject, BitmapFactory.decodeByteArray(image, 0, image.size))
    }

    private fun uploads(count: Int) = uploadsUntil { it.size >= count }

    /**
     * Polls for up to 15 seconds. Each pass runs the main looper ahead 20 ms, so capture ticks
     * fire, then lets the backend receive for 20 ms. After the deadline it returns whatever has
     * arrived, even if done is still false, so callers fail on their own checks.
     */
    private fun uploadsUntil(done: (List<Upload>) -> Boolean): List<Upload> {
        val end = System.currentTimeMillis() + 15_000
        while (!done(backend.uploads.map(::read)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            backend.receive(20)
        }
        return backend.uploads.map(::read)
    }

    private fun open(options: SessionReplayOptions, framework: Framework = Framework.Android): ReplayActivity {
        // setInternet runs before initialize, then RUM is set up before replay. Afterwards the
        // activity is built and the main looper is run for 100 ms so work posted during setup can
        // run.
        backend.setInternet()
        MiroraRum.initialize(backend.application, backend.options(), framework)
        SessionReplay.initialize(backend.application, options)
        return Robolectric.buildActivity(ReplayActivity::class.java).setup().get().also {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    @Test
    fun recordingUploadsScaledMaskedFramesWithTheirContext() {
        // With captureScale 0.5 every frame is half the screen size. A sample rate of 10 per
        // second gives several capture ticks within the polling window.
        val activity = open(SessionReplayOptions(captureScale = 0.5, sampleFrameRatePerSecond = 10))
        assertTrue(SessionReplay.isInitialized())
        SessionReplay.startSessionRecording()
        assertTrue(SessionReplay.isRecording())

        val upload = uploads(1).first()
        SessionReplay.stopSessionRecording()
        assertFalse(SessionReplay.isRecording())
        val metrics = activity.resources.displayMetrics
        // Shows the scaling: on a 480 px wide screen the uploaded image must be 240 px wide.
        assertEquals(metrics.widthPixels / 2, upload.image.width)
        assertEquals(MiroraRum.getSessionId(), upload.metadata["sessionId"].toString().trim('"'))
        assertEquals("0", upload.metadata["screenshotContext"]!!.jsonObject["page"].toString())
        val field = IntArray(2).also { activity.password.getLocationOnScreen(it) }
        // The field's centre is at its location plus (100, 50), halved for the 0.5 scale. For a
        // field at (0, 300) that is pixel (50, 175).
        val masked = upload.image.getPixel((field[0] + 100) / 2, (field[1] + 50) / 2)
        assertTrue("the password field is painted over", Color.red(masked) < 40 && Color.green(masked) < 40)

        val event = backend.await { path(it, "event_context", "type") == "screenshot" }.first()
        // The screenshot event sent to RUM and the uploaded frame share one screenshotId.
        assertEquals(upload.metadata["screenshotContext"]!!.jsonObject["screenshotId"].toString().trim('"'),
            path(event, "screenshot_context", "screenshotId"))
        MiroraRum.log(MiroraLogSeverity.Info, "after")
        // While recording, later entries report hasRecording as true in their session context.
        assertEquals("true", path(backend.await { path(it, "log_context", "message") == "after" }.single(), "session_context", "hasRecording"))
        assertTrue(backend.entries.any { path(it, "internal_context", "event") == "session_replay_init" })
    }

    @Test
    fun aManualScreenshotIsMarkedManualAndUnchangedFramesAreSkipped() {
        // autoStartSessionRecording starts recording without a call to startSessionRecording, as
        // isRecording shows right after open.
        open(SessionReplayOptions(autoStartSessionRecording = true, sampleFrameRatePerSecond = 20))
        assertTrue(SessionReplay.isRecording())
        uploads(1)
        val end = System.currentTimeMillis() + 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            backend.receive(20)
        }
        // About 20 frames were taken; only a changed screen (a blinking caret) is sent again.
        assertTrue(backend.uploads.size < 5)
        // A manual capture is expected to upload even though the screen has not changed. Exactly
        // one upload must carry isManual true.
        SessionReplay.captureScreenshot()
        fun manual(upload: Upload) = upload.metadata["screenshotContext"]!!.jsonObject["isManual"].toString() == "true"
        assertEquals(1, uploadsUntil { it.any(::manual) }.count(::manual))
    }

    @Test
    fun sampledOutSessionsDoNotRecordAndANewSessionResetsTheRecording() {
        // With sessionRecordingSampleRate 0, auto start leaves recording off.
        open(SessionReplayOptions(autoStartSessionRecording = true, sessionRecordingSampleRate = 0))
        assertFalse(SessionReplay.isRecording())
        // captureScreenshot still uploads a frame when the session is sampled out of recording.
        SessionReplay.captureScreenshot()
        uploads(1)
        MiroraRum.createNewSession()
        MiroraRum.log(MiroraLogSeverity.Info, "new session")
        // After createNewSession the new session reports hasRecording as false.
        assertEquals("false", path(backend.await { path(it, "log_context", "message") == "new session" }.single(), "session_context", "hasRecording"))
    }

    @Test
    fun flutterPixelsComeFromTheProvider() {
        // 64 bytes is a 4x4 image at 4 bytes per pixel. Each pixel's first and last byte are 0xFF
        // and the middle two are 0, and the test expects the result to show red.
        val red = ByteArray(4 * 4 * 4) { i -> if (i % 4 == 0 || i % 4 == 3) 0xFF.toByte() else 0 }
        // With the Flutter framework the frame pixels come from flutterViewBitmapProvider.
        // captureScale 1.0 keeps the image at the size the provider gives.
        open(SessionReplayOptions(captureScale = 1.0, flutterViewBitmapProvider = { FlutterViewBitmap(red, 4, 4) }),
            Framework.HybridFramework.Flutter("3.24"))
        SessionReplay.captureScreenshot()
        val pixel = uploads(1).first().image.let { it.getPixel(it.width / 2, it.height / 2) }
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60)
    }

    @Test
    fun maskingRules() {
        val activity = open(SessionReplayOptions())
        val root = activity.window.decorView.toModelViewParams()
        // Flattens the view tree depth first, a node before its children, so the test can find
        // nodes by their traits.
        fun all(p: com.mirora.android.sdk.internal.infrastructure.display.model.Model.ViewParams): List<com.mirora.android.sdk.internal.infrastructure.display.model.Model.ViewParams> =
            listOf(p) + p.children.flatMap { all(it) }
        val views = all(root)
        val text = views.first { it.viewInnerText == "Balance 100" }
        val password = views.first { it.isPasswordField }
        val image = views.first { it.isImage }

        // Default options mask the password field but not plain text or images.
        val defaults = MaskingEvaluator(SessionReplayOptions())
        assertTrue(defaults.shouldMask(password))
        assertFalse(defaults.shouldMask(text))
        assertFalse(defaults.shouldMask(image))
        assertTrue(MaskingEvaluator(SessionReplayOptions(maskAllTexts = true)).shouldMask(text))
        // Entries in textsToMask are used as regular expressions: \d{3} matches the "100" in
        // "Balance 100".
        assertTrue(MaskingEvaluator(SessionReplayOptions(textsToMask = listOf("\\d{3}"))).shouldMask(text))
        // "Balance (1" is not a valid regex and is used as literal text. "Balance 100" does not
        // contain it, so the text stays unmasked.
        assertTrue("an invalid pattern matches as text", MaskingEvaluator(SessionReplayOptions(textsToMask = listOf("Balance (1"))).shouldMask(text).not())
        assertTrue(MaskingEvaluator(SessionReplayOptions(maskAllImages = true)).shouldMask(image))
        // Setting maskInputFieldsOfTypes to EMAIL only leaves the password field unmasked.
        assertFalse(MaskingEvaluator(SessionReplayOptions(maskInputFieldsOfTypes = listOf(EditTextType.EMAIL))).shouldMask(password))
    }
}
