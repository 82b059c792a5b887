/*
 * Immutable snapshot of LAN transport state, where every field defaults to idle, empty or no
 * error.
 */
package id.dalvefen.app.mesh

data class LanTransportStatus(
    val wifiConnected: Boolean = false,
    val localIp: String = "",
    val listening: Boolean = false,
    val discovering: Boolean = false,
    val discoveredPeerCount: Int = 0,
    val lastError: String? = null,
)
