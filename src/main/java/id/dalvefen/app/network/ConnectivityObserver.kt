/*
 * Tracks whether the device has a validated internet connection and publishes the answer as a
 * StateFlow. The value is set at construction, refreshed on start, and then kept current by a
 * default-network callback. Most callback events re-query the active network instead of trusting
 * the event's own network. Callers pair start with stop to register and release the callback, and
 * refresh gives an on-demand check that also updates the flow.
 */
package id.dalvefen.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConnectivityObserver(context: Context) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Declared after cm because its initial value queries the connectivity service during
     * construction.
     */
    private val _isOnline = MutableStateFlow(checkCurrentlyOnline())
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            _isOnline.value = isNetworkValidatedInternet(network)
        }

        override fun onLost(network: Network) {
            // Re-checks the active network instead of assuming offline, since another network may
            // still be the default.
            _isOnline.value = checkCurrentlyOnline()
        }

        override fun onUnavailable() {
            _isOnline.value = false
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            _isOnline.value = checkCurrentlyOnline()
        }
    }

    fun start() {
        refresh()
        // Registration failures are swallowed, so the flow then only changes on later manual
        // refresh calls.
        runCatching { cm.registerDefaultNetworkCallback(callback) }
    }

    fun stop() {
        runCatching { cm.unregisterNetworkCallback(callback) }
    }

    fun refresh(): Boolean {
        val value = checkCurrentlyOnline()
        _isOnline.value = value
        return value
    }

    fun checkCurrentlyOnline(): Boolean {
        val network = cm.activeNetwork ?: return false
        return isNetworkValidatedInternet(network)
    }

    private fun isNetworkValidatedInternet(network: Network): Boolean {
        val caps = cm.getNetworkCapabilities(network) ?: return false
        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val notRestricted = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        val trustedTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        // All four conditions must hold, so a connected Wi-Fi network that is not validated counts
        // as offline.
        return hasInternet && validated && notRestricted && trustedTransport
    }
}
