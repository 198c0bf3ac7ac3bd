/*
 * Builds a checkout screen in code and, on each Pay tap, runs the SDK's public calls in a fixed
 * order: a log and a measurement, a payment span with a card-check child, a blocking HTTP request,
 * an error report, the two spans closed child first, and then a session replay screenshot.
 * ExampleRun taps payButton and reads what the collector receives.
 */
package com.mirora.example

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.mirora.android.sdk.MiroraRum
import com.mirora.android.sdk.model.MiroraLogSeverity
import com.mirora.android.sdk.networking.CxNetAutoAttach
import com.mirora.android.sdk.session_replay.SessionReplay
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A checkout screen: a total, a password field and a pay button that logs, measures, calls the
 * server through OkHttp, traces the payment in a custom span and reports a failed card check.
 */
class ExampleActivity : Activity() {
    /**
     * Built on first use, which happens inside pay's worker thread. The builder goes through
     * CxNetAutoAttach.attach before build.
     */
    private val client by lazy { CxNetAutoAttach.attach(OkHttpClient.Builder()).build() }

    /**
     * Public so that ExampleRun can find the button and tap its center.
     */
    lateinit var payButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MiroraRum.setViewContext("checkout")
        payButton = Button(this).apply {
            text = "Pay"
            setOnClickListener { pay() }
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@ExampleActivity).apply { text = "Total: 42.00" })
                addView(EditText(this@ExampleActivity).apply {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    setText("secret")
                })
                addView(payButton)
            },
        )
    }

    fun pay() {
        MiroraRum.log(MiroraLogSeverity.Info, "pay pressed", mapOf("total" to 42.0))
        MiroraRum.sendCustomMeasurement("cart_items", 3)
        val tracer = MiroraRum.getCustomTracer()
        // getCustomTracer returns null while the SDK is not initialized, so the safe calls here
        // and below make the whole span flow a no-op.
        val payment = tracer?.startGlobalSpan("payment", mapOf("flow" to "checkout"))
        val check = payment?.startCustomSpan("card-check")
        // Android refuses network calls on the main thread, so execute runs on a worker thread.
        // join then holds pay until the response is closed, so the request falls between the start
        // and end of the card-check span.
        Thread {
            // The collector address comes from the mirora.collector system property, falling back
            // to a local default, with pay appended.
            val url = System.getProperty("mirora.collector", "http://127.0.0.1:8765/") + "pay"
            client.newCall(Request.Builder().url(url).build()).execute().close()
        }.apply { start(); join() }
        MiroraRum.reportError(IllegalStateException("card declined"), mapOf("card" to "visa"), null)
        check?.endSpan()
        payment?.endSpan()
        SessionReplay.captureScreenshot()
    }
}
