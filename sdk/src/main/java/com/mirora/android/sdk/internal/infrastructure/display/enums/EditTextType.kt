package com.mirora.android.sdk.internal.infrastructure.display.enums

import android.text.InputType

/**
 * Kinds of input field, each as the input type (class, variation and flags) that marks it.
 */
enum class EditTextType(val inputType: Int) {
    TEXT(InputType.TYPE_CLASS_TEXT),
    PASSWORD(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD),
    VISIBLE_PASSWORD(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD),
    WEB_PASSWORD(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD),
    EMAIL(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
    NUMBER(InputType.TYPE_CLASS_NUMBER),
    NUMBER_PASSWORD(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD),
    PHONE(InputType.TYPE_CLASS_PHONE),
}
