/*
 * Records the screen for session replay: at the configured frame rate it draws every root view,
 * paints over what MaskingEvaluator masks, scales and compresses the frame, skips it when nothing
 * changed since the last one, and uploads it with its ScreenshotContext and the session id; each
 * upload is followed by a screenshot event.
 */
package com.mirora.android.sdk.session_replay.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.features.instrumentations.InstrumentationManager
import com.mirora.android.sdk.internal.features.instrumentations.internal_log.InternalEventType
import com.mirora.android.sdk.internal.features.instrumentations.internal_log.InternalLogDetails
import com.mirora.android.sdk.internal.features.instrumentations.internal_log.InternalLogInstrumentation
import com.mirora.android.sdk.internal.infrastructure.concurrent.CoroutineScopeFactory
import com.mirora.android.sdk.internal.infrastructure.display.model.MaskingContext
import com.mirora.android.sdk.internal.infrastructure.display.model.Model
import com.mirora.android.sdk.internal.infrastructure.display.utils.sortByWindowType
import com.mirora.android.sdk.internal.infrastructure.display.utils.toModelViewParams
import com.mirora.android.sdk.internal.infrastructure.interaction.TouchEventDispatcher
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.infrastructure.repeating_task.RepeatingTask
import com.mirora.android.sdk.internal.infrastructure.repeating_task.TaskConfiguration
import com.mirora.android.sdk.internal.infrastructure.serialization.jsonSerializer
import com.mirora.android.sdk.internal.manager.FrameworkProvider
import com.mirora.android.sdk.internal.manager.SDKManager
import com.mirora.android.sdk.internal.model.InstrumentationKey
import com.mirora.android.sdk.internal.model.MiroraEventType
import com.mirora.android.sdk.internal.screenshot.ScreenshotContext
import com.mirora.android.sdk.internal.screenshot.ScreenshotManager
import com.mirora.android.sdk.internal.session.SessionManager
import com.mirora.android.sdk.model.Framework
import com.mirora.android.sdk.session_replay.internal.frame_capturer.changedTileRatio
import com.mirora.android.sdk.session_replay.internal.frame_capturer.downscaleToLuma
import com.mirora.android.sdk.session_replay.internal.frame_capturer.renderers.Renderer
import com.mirora.android.sdk.session_replay.model.SessionReplayOptions
import com.mirora.android.sdk.session_replay.model.toSessionReplayInitLogSnapshot
import java.io.ByteArrayOutputStream
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object SessionReplayInternal {
    /**
     * The side length passed to downscaleToLuma and changedTileRatio to detect unchanged frames.
     */
    private const val LUMA_SIZE = 32
    /**
     * Appended to the proxy URL or the domain URL after trailing slashes are trimmed.
     */
    private const val REPLAY_PATH = "/replay"

    private val screenshotManager = ScreenshotManager()
    private val scope = CoroutineScopeFactory.createSupervisorScope()
    private val client = OkHttpClient()
    /**
     * Holds the latest capture launched by the task, which stopRecording cancels. Manual
     * screenshots are not tracked here.
     */
    private var frameJob: Job? = null
    /**
     * The opaque black fill used for every masked rectangle.
     */
    private val maskPaint = Paint().apply { color = Color.BLACK; style = Paint.Style.FILL }

    /**
     * Volatile because captureFrame and isInitialized read it without the lock. It is non-null
     * only between initialize and shutdown.
     */
    @Volatile
    var options: SessionReplayOptions? = null
        private set
    private var context: Context? = null
    private var task: RepeatingTask? = null

    /**
     * The result of the latest sampling roll. startRecording refuses to start while it is false.
     */
    @Volatile
    private var sampledIn = true
    /**
     * The thumbnail of the last frame that passed change detection. It is cleared on reset and
     * shutdown, so the next frame always goes on.
     */
    private var lastLuma: ByteArray? = null

    @Synchronized
    fun initialize(context: Context, options: SessionReplayOptions) {
        // Only the application context is kept, so a passed Activity is not retained.
        this.context = context.applicationContext
        this.options = options
        sampledIn = SessionManager.rollSampling(options.sessionRecordingSampleRate)
        // The init log is dispatched on the scope, so the caller holding the lock does not wait
        // for it.
        scope.launch {
            InstrumentationManager.getInstrumentation<InternalLogInstrumentation>(InstrumentationKey.Internal)?.dispatch(
                InternalLogDetails(InternalEventType.SESSION_REPLAY_INIT, options.toSessionReplayInitLogSnapshot()),
            )
        }
        if (options.autoStartSessionRecording) startRecording()
    }

    fun isRecording(): Boolean = task?.isActive == true

    fun hasRecording(): Boolean = screenshotManager.hasRecording()

    @Synchronized
    fun startRecording() {
        // Returns early before initialize, when sampled out, or while a task is active, so
        // repeated calls leave one task running.
        val options = options ?: return
        if (!sampledIn || isRecording()) return
        // The rate is clamped to at least 1, then the interval is computed in integer
        // milliseconds: 3 fps gives 333 ms, and 0 or a negative rate gives 1000 ms.
        val interval = (1000L / options.sampleFrameRatePerSecond.coerceAtLeast(1)).milliseconds
        task = RepeatingTask(TaskConfiguration(interval = interval), taskScope = scope) {
            // A frame that is still being captured makes the next one wait for the next turn.
            if (frameJob?.isActive != true) frameJob = scope.launch { captureFrame(manual = false) }
        }.also { it.start() }
    }

    @Synchronized
    fun stopRecording() {
        // Cancelling the task stops new ticks, and cancelling frameJob stops a task capture that
        // is in progress.
        task?.cancel()
        task = null
        frameJob?.cancel()
    }

    fun captureScreenshot() {
        // Manual captures bypass the task, the sampling check and change detection.
        scope.launch { captureFrame(manual = true) }
    }

    /**
     * A new session numbers its screenshots from the start and rolls its own recording sample.
     */
    @Synchronized
    fun reset() {
        // Clears the screenshot numbering and the last thumbnail, so the new session's first frame
        // is never dropped as unchanged.
        screenshotManager.reset()
        lastLuma = null
        val options = options ?: return
        sampledIn = SessionManager.rollSampling(options.sessionRecordingSampleRate)
        // A losing roll stops recording, but a winning roll does not restart it. Recording resumes
        // only when startRecording is called.
        if (!sampledIn) stopRecording()
    }

    @Synchronized
    fun shutdown() {
        stopRecording()
        // With options cleared, isInitialized is false and later startRecording and captureFrame
        // calls return early.
        options = null
        context = null
        lastLuma = null
    }

    /**
     * Captures, masks, scales and uploads one frame; true when a frame was uploaded.
     */
    suspend fun captureFrame(manual: Boolean): Boolean {
        val options = options ?: return false
        val metrics = context?.resources?.displayMetrics ?: return false
        val sessionManager = SDKManager.sessionManager ?: return false
        // Views are drawn on the main thread. The block yields null, and captureFrame returns
        // false, when no root is shown with a non-zero size.
        val frame = withContext(Dispatchers.Main) {
            val roots = TouchEventDispatcher.rootViews().filter { it.isShown && it.width > 0 && it.height > 0 }
            if (roots.isEmpty()) return@withContext null
            val screen = Size(metrics.widthPixels, metrics.heightPixels)
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Roots are drawn in sortByWindowType order, each later root over the earlier ones.
            // Flutter pixels are then stretched over the whole screen. Masks are painted last, so
            // nothing drawn afterwards covers them.
            roots.sortByWindowType().forEach { Renderer.render(it, canvas, screen) }
            drawFlutterView(options, canvas, screen)
            val evaluator = MaskingEvaluator(options)
            roots.forEach { root ->
                maskedRects(root.toModelViewParams(), evaluator, MaskingContext.Unmasked).forEach { canvas.drawRect(it, maskPaint) }
            }
            bitmap
        } ?: return false

        // Each side is scaled by captureScale, truncated and kept at least 1 px: 1080x2400 at 0.5
        // becomes 540x1200, and at 0.0 becomes 1x1.
        val scaled = Bitmap.createScaledBitmap(
            frame,
            (frame.width * options.captureScale).toInt().coerceAtLeast(1),
            (frame.height * options.captureScale).toInt().coerceAtLeast(1),
            true,
        )
        val luma = downscaleToLuma(scaled, LUMA_SIZE)
        val previous = lastLuma
        // Only an exact 0.0 ratio counts as unchanged, so any changed tile lets the frame go on.
        // Manual frames are never dropped here.
        if (!manual && previous != null && changedTileRatio(previous, luma, LUMA_SIZE, 8, 4) == 0.0) {
            return false
        }
        // The thumbnail is stored before the upload, so a frame whose upload fails still becomes
        // the baseline for the next comparison.
        lastLuma = luma
        val jpeg = ByteArrayOutputStream().use {
            // Quality is clamped to JPEG's 0 to 100 range: 150 becomes 100.
            scaled.compress(Bitmap.CompressFormat.JPEG, options.captureCompressQuality.coerceIn(0, 100), it)
            it.toByteArray()
        }
        val screenshotContext = screenshotManager.generateScreenshotContext(System.currentTimeMillis()).copy(isManual = manual)
        val sessionId = sessionManager.getSessionId()
        // proxyUrl takes precedence over the domain URL. After a failed upload no screenshot event
        // is emitted.
        if (!upload(jpeg, screenshotContext, sessionId, sessionManager.miroraOptions.proxyUrl ?: sessionManager.miroraOptions.miroraDomain.url)) {
            return false
        }
        // The event span carries the same ScreenshotContext as JSON and is ended at once.
        InstrumentationManager.getInstrumentation<InternalLogInstrumentation>(InstrumentationKey.Internal)?.let {
            val span = it.spanFactory.startSpan(it.tracer, "screenshot", MiroraEventType.Screenshot)
            span.setAttribute(
                Constants.SpanAttributes.SCREENSHOT_CONTEXT,
                jsonSerializer.encodeToString(ScreenshotContext.serializer(), screenshotContext),
            )
            span.end()
        }
        return true
    }

    /**
     * The areas to paint over: a masked view's whole area, children included.
     */
    private fun maskedRects(model: Model.ViewParams, evaluator: MaskingEvaluator, context: MaskingContext): List<RectF> {
        // An invisible view and its whole subtree are left unmasked.
        if (!model.isVisible) return emptyList()
        // A masked view yields one rectangle, and its children are not visited.
        if (context.isAncestorMasked || evaluator.shouldMask(model)) {
            // The visible on-screen part is preferred, and the full rect is used when
            // visibleScreenRect is null.
            return listOf(model.visibleScreenRect()?.let { RectF(it) } ?: model.rect())
        }
        return model.children.flatMap { maskedRects(it, evaluator, context.forChildrenOf(false)) }
    }

    private fun drawFlutterView(options: SessionReplayOptions, canvas: Canvas, screen: Size) {
        if (FrameworkProvider.framework !is Framework.HybridFramework.Flutter) return
        val pixels = options.flutterViewBitmapProvider?.invoke() ?: return
        // The bytes are RGBA, whatever order the platform keeps a bitmap's pixels in.
        val bytes = pixels.bytes
        // Each pixel's four bytes are read as R, G, B, A and packed into an ARGB int. "and 0xFF"
        // turns signed bytes into 0..255, so bytes -1, 0, 0, -128 become opaque-red channels at
        // alpha 128.
        val colors = IntArray(pixels.width * pixels.height) { i ->
            Color.argb(bytes[4 * i + 3].toInt() and 0xFF, bytes[4 * i].toInt() and 0xFF, bytes[4 * i + 1].toInt() and 0xFF, bytes[4 * i + 2].toInt() and 0xFF)
        }
        val bitmap = Bitmap.createBitmap(colors, pixels.width, pixels.height, Bitmap.Config.ARGB_8888)
        // The pixels are stretched from their own size to the full screen, and the temporary
        // bitmap is recycled right after drawing.
        canvas.drawBitmap(bitmap, null, Rect(0, 0, screen.width, screen.height), null)
        bitmap.recycle()
    }

    private fun upload(jpeg: ByteArray, screenshotContext: ScreenshotContext, sessionId: String, base: String): Boolean {
        // The multipart form has a metadata JSON part with sessionId and the context, and the JPEG
        // part named after the screenshot id.
        val metadata = buildJsonObject {
            put("sessionId", sessionId)
            put("screenshotContext", jsonSerializer.encodeToJsonElement(ScreenshotContext.serializer(), screenshotContext))
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("metadata", metadata.toString())
            .addFormDataPart("screenshot", "${screenshotContext.screenshotId}.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        // Trimming trailing slashes leaves exactly one slash before replay, whether or not the
        // base ends in a slash.
        val request = Request.Builder().url(base.trimEnd('/') + REPLAY_PATH).post(body).build()
        // The call blocks the calling coroutine's thread, and use closes the response. A non-2xx
        // status returns false, as does any exception, which is also logged.
        return try {
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            LogcatLogger.warn("session replay upload failed: ${e.message}")
            false
        }
    }
}
