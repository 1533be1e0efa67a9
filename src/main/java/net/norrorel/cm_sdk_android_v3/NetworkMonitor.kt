/*
 * Reports internet availability through the system ConnectivityManager. isConnected does a one-off
 * check of the active network. startMonitoring registers a callback for networks with the internet
 * capability, and that callback forwards availability as true and loss as false to delegate.
 * delegate is read at each event, so it can be set or replaced at any time. stopMonitoring
 * unregisters that same callback object, so it pairs with an earlier startMonitoring.
 */
package net.norrorel.cm_sdk_android_v3

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.annotation.Keep
import androidx.annotation.RequiresApi

/**
 * Network monitor to discover if internet connection is available.
 */
@Keep
class NetworkMonitor(private val context: Context) {

    /// Notified when the network status changes.
    var delegate: NetworkMonitorDelegate? = null

    /**
     * Looked up once, from the context given at construction.
     */
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Held in a field so that stopMonitoring can unregister the exact object that was registered.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                delegate?.networkStatusDidChange(true)
            }

            // Fires for each matching network that is lost, so false can arrive while another
            // network still has internet.
            override fun onLost(network: Network) {
                delegate?.networkStatusDidChange(false)
            }
        }

    /// Indicates if the device is connected to the network.
    @RequiresApi
    fun isConnected(): Boolean {
        val network = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        // Yields false when there is no active network or no capabilities for it. Only the
        // internet capability is tested.
        return networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /// Start the monitoring.
    fun startMonitoring() {
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            networkCallback
        )
    }

    /// Stop the monitoring
    fun stopMonitoring() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
