/*
 * Names four directions, each paired with the lowercase text label that getValue returns for it.
 */
package com.mirora.android.sdk.internal.features.instrumentations.user_interaction

enum class Direction(private val value: String) {
    UP("up"),
    DOWN("down"),
    LEFT("left"),
    RIGHT("right");

    fun getValue(): String {
        return value
    }
}
