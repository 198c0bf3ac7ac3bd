/*
 * Sends user interactions as spans of UserInteraction type, tagged with the USER_INTERACTIONS
 * instrument. monitor starts three coroutines in the shared scope, collecting the taps, scrolls
 * and flings that TouchEventDispatcher emits. A tap is resolved on the main thread to a view under
 * the touch point and is dropped if none is found. Scrolls and flings become a direction. Every
 * event, including details a hybrid layer passes to dispatch, ends in send, which sets only the
 * fields that are present and registers the action with SnapshotManager.
 */
package com.mirora.android.sdk.internal.features.instrumentations.user_interaction

import com.mirora.android.sdk.customspans.MiroraIgnoredInstrument
import com.mirora.android.sdk.internal.constants.Constants.SpanAttributes
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IEventInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorInstrumentation
import com.mirora.android.sdk.internal.infrastructure.concurrent.MainThreadExecutor
import com.mirora.android.sdk.internal.infrastructure.display.model.Coordinates
import com.mirora.android.sdk.internal.infrastructure.display.model.ViewHierarchy
import com.mirora.android.sdk.internal.infrastructure.display.utils.resourceName
import com.mirora.android.sdk.internal.infrastructure.display.utils.toModelViewParams
import com.mirora.android.sdk.internal.infrastructure.display.views.ViewMetadata
import com.mirora.android.sdk.internal.infrastructure.interaction.FlingEventSnapshot
import com.mirora.android.sdk.internal.infrastructure.interaction.MotionEventSnapshot
import com.mirora.android.sdk.internal.infrastructure.interaction.ScrollEventSnapshot
import com.mirora.android.sdk.internal.infrastructure.interaction.TouchEventDispatcher
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.model.MiroraEventType
import com.mirora.android.sdk.internal.snapshot.SnapshotManager
import com.mirora.android.sdk.model.UserInteractionDetails
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Sends taps, scrolls and flings on the app's windows, and the interactions a hybrid layer
 * reports. A tap names the topmost clickable view under it.
 */
internal class UserInteractionInstrumentation(deps: IInstrumentation) :
    IEventInstrumentation<UserInteractionDetails>, IMonitorInstrumentation, IInstrumentation by deps {

    /**
     * The collector jobs launched by monitor, kept so that close can cancel them.
     */
    private val jobs = mutableListOf<Job>()

    override fun monitor() {
        jobs += scope.launch { TouchEventDispatcher.taps.collect { onTap(it) } }
        jobs += scope.launch { TouchEventDispatcher.scrolls.collect { onScroll(it) } }
        jobs += scope.launch { TouchEventDispatcher.flings.collect { onFling(it) } }
    }

    /**
     * Cancels just these collectors. InstrumentationManager.shutdown later cancels the whole scope
     * as well.
     */
    override fun close() {
        jobs.forEach { it.cancel() }
        jobs.clear()
    }

    override suspend fun dispatch(eventInput: UserInteractionDetails) {
        send(eventInput)
    }

    private fun onTap(tap: MotionEventSnapshot) {
        // resolveTapTarget must read views on the main thread, so this call waits in the
        // collecting coroutine until the main thread returns a result.
        val target = MainThreadExecutor.runOnMainBlocking { resolveTapTarget(Coordinates(tap.x, tap.y)) }
        // A tap with no clickable view under it produces no span, only a debug log line.
        if (target == null) {
            LogcatLogger.debug("no clickable view under the tap at ${tap.x}, ${tap.y}")
            return
        }
        send(
            UserInteractionDetails(
                type = CLICK,
                targetElement = target.targetElement,
                elementClasses = target.elementClasses,
                targetId = target.targetId,
                innerText = target.innerText,
                x = target.coordinates.x.toDouble(),
                y = target.coordinates.y.toDouble(),
            ),
        )
    }

    private fun onScroll(scroll: ScrollEventSnapshot) {
        // The distances run from the current point back to the start, so the finger moved the
        // other way.
        send(UserInteractionDetails(type = SCROLL, direction = direction(-scroll.totalDistanceX, -scroll.totalDistanceY).getValue(),
            x = scroll.x.toDouble(), y = scroll.y.toDouble()))
    }

    /**
     * Velocity signs are used as they are; only scroll distances are negated.
     */
    private fun onFling(fling: FlingEventSnapshot) {
        send(UserInteractionDetails(type = SWIPE, direction = direction(fling.velocityX, fling.velocityY).getValue(),
            x = fling.x.toDouble(), y = fling.y.toDouble()))
    }

    /**
     * The larger absolute component wins, and a tie goes to the vertical axis. For example, dx =
     * -30 and dy = 10 give LEFT. A scroll with totalDistanceY = 120 is negated to -120 and gives
     * UP. Zero on both axes gives UP.
     */
    private fun direction(dx: Float, dy: Float): Direction = if (abs(dx) > abs(dy)) {
        if (dx > 0) Direction.RIGHT else Direction.LEFT
    } else {
        if (dy > 0) Direction.DOWN else Direction.UP
    }

    /**
     * Runs on the main thread: the topmost clickable view under [coordinates], over every root view.
     */
    internal fun resolveTapTarget(coordinates: Coordinates): ResolvedTapTarget? {
        // Only root views that are shown are searched, all of them in one hierarchy.
        val roots = TouchEventDispatcher.rootViews().filter { it.isShown }
        val hierarchy = ViewHierarchy(roots.map { it.toModelViewParams() })
        // The hierarchy returns the view at the coordinates that satisfies the clickable
        // predicate, or null, which makes the whole tap yield nothing.
        val model = hierarchy.get(coordinates) { it.isClickable } ?: return null
        val view = (model as? ViewMetadata)?.view
        val options = configurationsManager.miroraOptions.userInteractionOptions
        val text = model.viewInnerText
        // Text is sent only when it exists and is not a password field. When the model has a
        // backing View, the options must also allow text for that view. A model that is not a
        // ViewMetadata has no View, so its text passes without that check.
        val sendText = text != null && (view == null || options.shouldSendInnerTextForTarget(view, text)) && !model.isPasswordField
        // The id prefers the View's resource name over the model's id. The element name falls back
        // to the simple class name, so android.widget.Button gives Button.
        return ResolvedTapTarget(
            targetId = view?.resourceName() ?: model.viewId,
            elementClasses = model.viewClassName,
            targetElement = view?.let { options.resolveTargetName(it) } ?: model.viewClassName.substringAfterLast('.'),
            innerText = text.takeIf { sendText },
            coordinates = coordinates,
            isMasked = model.isExplicitlyMasked,
        )
    }

    /**
     * Attributes are set only for the fields present, so a scroll carries a direction and
     * coordinates but no target or text.
     */
    private fun send(details: UserInteractionDetails) {
        val span = spanFactory.startSpan(tracer, details.type, MiroraEventType.UserInteraction,
            instrument = MiroraIgnoredInstrument.USER_INTERACTIONS)
        span.setAttribute(SpanAttributes.USER_INTERACTION_TYPE, details.type)
        details.direction?.let { span.setAttribute(SpanAttributes.USER_INTERACTION_DIRECTION, it) }
        details.targetElement?.let { span.setAttribute(SpanAttributes.USER_INTERACTION_TARGET_ELEMENT, it) }
        details.elementClasses?.let { span.setAttribute(SpanAttributes.USER_INTERACTION_ELEMENT_CLASSES, it) }
        details.targetId?.let { span.setAttribute(SpanAttributes.USER_INTERACTION_TARGET_ID, it) }
        details.innerText?.let { span.setAttribute(SpanAttributes.USER_INTERACTION_INNER_TEXT, it) }
        details.x?.let { span.setAttribute(SpanAttributes.USER_INTERACTION_COORD_X, it) }
        details.y?.let { span.setAttribute(SpanAttributes.USER_INTERACTION_COORD_Y, it) }
        // The action is registered with SnapshotManager before the span ends.
        SnapshotManager.registerAction()
        span.end()
    }

    /**
     * The type strings serve as both the span name and the interaction type attribute.
     */
    private companion object {
        const val CLICK = "click"
        const val SCROLL = "scroll"
        const val SWIPE = "swipe"
    }
}
