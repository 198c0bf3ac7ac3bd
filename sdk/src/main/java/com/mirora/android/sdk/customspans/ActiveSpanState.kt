package com.mirora.android.sdk.customspans

/**
 * Immutable snapshot of the currently active global span and its ignored instruments.
 *
 * @param span The active [MiroraGlobalSpan].
 * @param ignoredInstruments Instruments that should NOT become children of this span.
 */
data class ActiveSpanState(
    val span: MiroraGlobalSpan,
    val ignoredInstruments: Set<MiroraIgnoredInstrument>,
)
