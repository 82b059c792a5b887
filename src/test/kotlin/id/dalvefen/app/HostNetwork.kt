package id.dalvefen.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part: a validated Wi-Fi network with internet, as on a phone that is online (Robolectric starts without). */
fun Context.joinValidatedWifi() {
    val cm = getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { caps ->
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).forEach { shadowOf(caps).addCapability(it) }
    })
}

/** Online on that network, with the app's relay URL at [relayUrl], before the code under test reads either. */
fun DalveFenApp.goOnline(relayUrl: String) {
    identityPrefs.relayBaseUrl = relayUrl
    joinValidatedWifi()
    connectivityObserver.refresh()
}
