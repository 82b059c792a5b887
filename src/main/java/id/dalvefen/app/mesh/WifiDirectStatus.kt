/*
 * Immutable snapshot of Wi-Fi Direct state, covering hardware support, permissions, discovery,
 * group role and peer counts, with defaults describing an idle, unsupported radio.
 */
package id.dalvefen.app.mesh

data class WifiDirectStatus(
    val p2pSupported: Boolean = false,
    val wifiEnabled: Boolean = false,
    val permissionsGranted: Boolean = false,
    val discovering: Boolean = false,
    val discoveredPeerCount: Int = 0,
    val groupFormed: Boolean = false,
    val isGroupOwner: Boolean = false,
    val connectedPeerCount: Int = 0,
    val activeBandLabel: String = "2.4 GHz",
    val lastError: String? = null,
)
