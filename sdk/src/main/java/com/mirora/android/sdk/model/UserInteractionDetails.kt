/*
 * Holds one user interaction's type plus optional direction, target element details and x/y
 * coordinates, all defaulting to null.
 */
package com.mirora.android.sdk.model

data class UserInteractionDetails(
    val type: String,
    val direction: String? = null,
    val targetElement: String? = null,
    val elementClasses: String? = null,
    val targetId: String? = null,
    val innerText: String? = null,
    val x: Double? = null,
    val y: Double? = null,
)
