/*
 * Semantics keys and modifiers that mark composables for masking or give them a custom name.
 */
package com.mirora.android.sdk.compose

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics

/**
 * These keys are read back by ComposableViewParams.
 */
val miroraMaskedKey = SemanticsPropertyKey<Boolean>("MiroraMasked")
val miroraNameKey = SemanticsPropertyKey<String>("MiroraName")

/**
 * Does not merge descendants, so child nodes stay separate in the tree.
 */
fun Modifier.miroraMasked(): Modifier =
    semantics(mergeDescendants = false) {
        set(miroraMaskedKey, true)
    }

fun Modifier.miroraName(name: String): Modifier =
    semantics(mergeDescendants = false) {
        set(miroraNameKey, name)
    }
