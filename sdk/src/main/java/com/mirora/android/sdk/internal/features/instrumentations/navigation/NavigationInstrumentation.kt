package com.mirora.android.sdk.internal.features.instrumentations.navigation

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IInstrumentation
import com.mirora.android.sdk.internal.model.MiroraEventType
import com.mirora.android.sdk.model.ViewContext

/**
 * Sends one navigation event for each change of the view context.
 */
internal class NavigationInstrumentation(deps: IInstrumentation) : IInstrumentation by deps {
    @Volatile
    private var lastView: String? = null

    fun reportViewContextChange(viewContext: ViewContext) {
        if (viewContext.viewName == lastView) return
        lastView = viewContext.viewName
        val span = spanFactory.startSpan(tracer, viewContext.viewName, MiroraEventType.Navigation)
        span.setAttribute(Constants.SpanAttributes.EVENT_VIEW_NAME, viewContext.viewName)
        span.end()
    }

    /**
     * Forgets the last view, so the new session's first view is reported again.
     */
    fun reset() {
        lastView = null
    }
}
