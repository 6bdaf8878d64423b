package com.example.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the device has a network, watched through ConnectivityManager; started by MainActivity. */
object NetworkMonitor {
    private val _isOnline = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> = _isOnline
    private var connectivity: ConnectivityManager? = null

    fun init(context: Context) {
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        connectivity = cm
        _isOnline.value = hasNetwork()
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { _isOnline.value = true }
            override fun onLost(network: Network) { _isOnline.value = hasNetwork() }
        })
    }

    private fun hasNetwork(): Boolean = connectivity?.activeNetwork != null

    /** A failed request re-reads the network state, so a lost network turns the app offline. */
    fun handleNetworkException(e: Exception) {
        if (connectivity != null) _isOnline.value = hasNetwork()
    }

    fun isVpnActive(): Boolean = connectivity?.let { cm ->
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    } ?: false
}
