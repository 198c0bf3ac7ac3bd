/*
 * Tracks whether the default network is usable and pushes Available or Unavailable to listeners.
 * register fetches the ConnectivityManager, seeds the flag from the active network's internet
 * capability, then registers one shared callback. That callback updates the flag and fans out
 * through notifyListeners. isNetworkAvailable throws before register, and unregister does nothing
 * before it.
 */
package com.mirora.android.sdk.internal.infrastructure.connectivity

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorListener

/**
 * Monitors connectivity changes and notifies listeners about connectivity state updates.
 */
internal object NetworkConnectivityMonitor: INetworkConnectivityMonitor {

    /**
     * Assigned only in register; unregister's registered check stops it from being read before
     * assignment.
     */
    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Volatile so that unlocked reads in isNetworkAvailable see writes made under the lock.
     */
    @Volatile
    private var registered = false

    /**
     * Written by the callback on a system thread and read unlocked by any caller.
     */
    @Volatile
    private var isNetworkAvailable = false

    private val monitorListeners = mutableListOf<IMonitorListener<ConnectivityState>>()

    // Single callback instance shared by register and unregister
    private val networkCallback = createNetworkCallback()

    /**
     * Register this monitor with the application containing the activity.
     *
     * @param application Application with current activity.
     */
    @Synchronized
    override fun register(application: Application) {
        // Repeat calls return early, so the callback is never registered twice.
        if (registered) return
        connectivityManager = application.getSystemService(ConnectivityManager::class.java)!!
        isNetworkAvailable = getInitialConnection()
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        registered = true
    }

    /**
     * Unregister this monitor from the application containing the activity.
     *
     * @param application Application with current activity.
     */
    @Synchronized
    override fun unregister(application: Application) {
        if (!registered) return
        connectivityManager.unregisterNetworkCallback(networkCallback)
        // Resetting the flag makes isNetworkAvailable throw again until the next register.
        registered = false
    }

    /**
     * Add a listener for connectivity state change.
     *
     * @param listener Listener to be called with the new connectivity state.
     */
    @Synchronized
    override fun addListener(listener: IMonitorListener<ConnectivityState>) {
        monitorListeners.add(listener)
    }

    /**
     * Remove a listener for connectivity state change.
     *
     * @param listener Listener to be removed.
     */
    @Synchronized
    override fun removeListener(listener: IMonitorListener<ConnectivityState>) {
        monitorListeners.remove(listener)
    }

    override fun isNetworkAvailable(): Boolean {
        // Throws IllegalStateException before register or after unregister.
        check(registered) { "Network connectivity monitor is not registered." }
        return isNetworkAvailable
    }

    private fun getInitialConnection(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        // With no active network the capabilities are null, so the result falls back to false.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }

    internal fun notifyListeners(state: ConnectivityState) {
        // Take the lock only to snapshot, then notify outside it.
        val listeners = synchronized(this) { monitorListeners.toList() }
        // Listeners run on the caller's thread, which is the system callback thread for network
        // events; a listener may add or remove listeners without affecting this pass.
        listeners.forEach { it.handleMonitorResult(state) }
    }

    private fun createNetworkCallback() = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The flag is set before notifying, so a listener that queries isNetworkAvailable
            // already sees the new state.
            isNetworkAvailable = true
            notifyListeners(ConnectivityState.Available)
        }

        override fun onLost(network: Network) {
            isNetworkAvailable = false
            notifyListeners(ConnectivityState.Unavailable)
        }
    }
}
