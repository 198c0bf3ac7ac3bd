/*
 * Configures, per view, the name reported for an interaction target and whether its inner text may
 * be sent; the defaults resolve no name and block text only for password-type EditText fields.
 */
package com.mirora.android.sdk.model

import android.text.InputType
import android.view.View
import android.widget.EditText

data class UserInteractionOptions(
    val resolveTargetName: (view: View) -> String? = DefaultResolveTargetName,
    val shouldSendInnerTextForTarget: (view: View, contentDescription: String) -> Boolean = DefaultShouldSendInnerText
) {
    companion object {
        /**
         * Ignores the view and always yields null.
         */
        val DefaultResolveTargetName: (view: View) -> String? = { null }

        // Text of password inputs is never sent.
        val DefaultShouldSendInnerText: (view: View, contentDescription: String) -> Boolean = { view, _ ->
            when (view) {
                is EditText -> {
                    // Masking separates class from variation, so a text password field
                    // (TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD) matches the first branch
                    // and returns false.
                    val typeClass = view.inputType and InputType.TYPE_MASK_CLASS
                    val variation = view.inputType and InputType.TYPE_MASK_VARIATION
                    when (typeClass) {
                        InputType.TYPE_CLASS_TEXT ->
                            variation != InputType.TYPE_TEXT_VARIATION_PASSWORD &&
                                    variation != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD &&
                                    variation != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD

                        // Numeric fields are blocked only for the number password variation.
                        InputType.TYPE_CLASS_NUMBER ->
                            variation != InputType.TYPE_NUMBER_VARIATION_PASSWORD

                        else -> true
                    }
                }
                else -> true
            }
        }
    }
}
