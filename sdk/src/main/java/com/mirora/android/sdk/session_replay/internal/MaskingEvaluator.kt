/*
 * Decides whether session replay hides a given view by checking rules in a fixed order: an
 * explicit mask flag, then text rules, then input-field types, then images. The first rule that
 * matches returns true, and a view that matches none of them stays visible.
 */
package com.mirora.android.sdk.session_replay.internal

import android.text.InputType
import android.widget.EditText
import com.mirora.android.sdk.internal.infrastructure.display.enums.EditTextType
import com.mirora.android.sdk.internal.infrastructure.display.model.Model
import com.mirora.android.sdk.internal.infrastructure.display.views.TextViewMetadata
import com.mirora.android.sdk.internal.infrastructure.display.views.ViewMetadata
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.session_replay.model.SessionReplayOptions

class MaskingEvaluator(
    private val options: SessionReplayOptions
) {
    /**
     * Decide if this view should be masked.
     */
    fun shouldMask(model: Model.ViewParams): Boolean {
        // Highest priority: explicit override.
        if (model.isExplicitlyMasked) {
            return true
        }

        // Mask by matching inner/hint text rules.
        val textForMasking = model.viewInnerText
            ?: (model as? TextViewMetadata)?.hint?.takeIf { it.isNotBlank() }
        // The hint is used only when the inner text is null, so an empty inner text skips the text
        // rules entirely and does not fall back to the hint.
        if (textForMasking != null && textForMasking.isNotEmpty()) {
            if (options.maskAllTexts) {
                return true
            }
            // Empty patterns are skipped because an empty regex would match every text. Otherwise
            // a pattern matches on exact equality or as a regex found anywhere in the text; for
            // example, "\d{4}" masks "Card 1234".
            if (options.textsToMask.any { pattern ->
                    pattern.isNotEmpty() && (textForMasking == pattern || textForMasking.contains(toRegexOrLiteral(pattern)))
                }
            ) {
                return true
            }
        }

        // Next, mask known EditText classes.
        if (options.maskInputFieldsOfTypes.isNotEmpty()) {
            if (model is ViewMetadata) {
                val view = model.view
                if (view is EditText) {
                    val matches = options.maskInputFieldsOfTypes.any {
                        // The class and variation bits must be equal. Every flag set on the target
                        // must also be set on the view, so a target with no flags matches a field
                        // of the same class and variation whatever its flags.
                        val editClass = view.inputType and InputType.TYPE_MASK_CLASS
                        val targetClass = it.inputType and InputType.TYPE_MASK_CLASS

                        val editVariant = view.inputType and InputType.TYPE_MASK_VARIATION
                        val targetVariant = it.inputType and InputType.TYPE_MASK_VARIATION

                        val targetMaskFlags = it.inputType and InputType.TYPE_MASK_FLAGS

                        when {
                            editClass != targetClass -> false
                            editVariant != targetVariant -> false
                            targetMaskFlags == 0 -> true
                            else -> {
                                (view.inputType and targetMaskFlags) == targetMaskFlags
                            }
                        }
                    }

                    if (matches) return true
                }
            } else {
                // Fallback for models without a view: password fields only
                if (options.maskInputFieldsOfTypes.contains(EditTextType.PASSWORD)) {
                    if (model.isPasswordField)
                        return true
                }
            }
        }

        // Images
        if (options.maskAllImages && model.isImage) {
            return true
        }

        return false
    }

    /**
     * The pattern is compiled again on every call. An invalid pattern such as "a(b" logs a warning
     * and then matches the literal text "a(b".
     */
    private fun toRegexOrLiteral(pattern: String): Regex {
        return try {
            // Invalid regex patterns fall back to an escaped literal
            Regex(pattern)
        } catch (e: Exception) {
            LogcatLogger.warn("MaskingEvaluator: invalid regex pattern in textsToMask, treating as literal. ${e.message}")
            Regex(Regex.escape(pattern))
        }
    }
}
