/*
 * Captures a text view's text and hint as strings at construction, so equality and output reflect
 * that moment rather than later edits.
 */
package com.mirora.android.sdk.internal.infrastructure.display.views

import android.widget.TextView

/**
 * A null text or hint is stored as an empty string.
 */
internal open class TextViewMetadata(
    textView: TextView,
    val text: String = textView.text?.toString().orEmpty(),
    val hint: String = textView.hint?.toString().orEmpty(),
) : ViewMetadata(textView) {

    /**
     * Blank text, such as an empty field or only spaces, falls back to the inherited inner text.
     */
    override val viewInnerText: String?
        get() = text.takeIf { it.isNotBlank() } ?: super.viewInnerText

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextViewMetadata) return false
        if (!super.equals(other)) return false
        if (text != other.text) return false
        if (hint != other.hint) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + hint.hashCode()
        return result
    }

    override fun toString(): String {
        return "TextViewMetadata(text='$text', hint='$hint')"
    }
}
