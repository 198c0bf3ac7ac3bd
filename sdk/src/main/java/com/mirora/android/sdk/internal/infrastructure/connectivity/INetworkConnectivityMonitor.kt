/*
 * Contract for a connectivity monitor that is registered against an Application, fans
 * ConnectivityState changes out to listeners, and reports whether a network is available.
 */
package com.mirora.android.sdk.internal.infrastructure.connectivity

import android.app.Application
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorListener

internal interface INetworkConnectivityMonitor {
    fun register(application: Application)
    fun unregister(application: Application)
    fun addListener(listener: IMonitorListener<ConnectivityState>)
    fun removeListener(listener: IMonitorListener<ConnectivityState>)
    fun isNetworkAvailable(): Boolean
}
