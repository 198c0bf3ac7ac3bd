/*
 * Two-valued connectivity signal that the monitor delivers to its listeners.
 */
package com.mirora.android.sdk.internal.infrastructure.connectivity

internal sealed interface ConnectivityState {
    data object Available : ConnectivityState
    data object Unavailable : ConnectivityState
}
