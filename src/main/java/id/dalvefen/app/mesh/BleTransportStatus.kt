/*
 * Immutable snapshot of BLE transport state: readiness and activity flags, discovered peer count
 * and last error, defaulting to off, zero or null.
 */
package id.dalvefen.app.mesh

data class BleTransportStatus(
    val adapterAvailable: Boolean = false,
    val bluetoothEnabled: Boolean = false,
    val permissionsGranted: Boolean = false,
    val gattServerActive: Boolean = false,
    val advertisingActive: Boolean = false,
    val scanningActive: Boolean = false,
    val discoveredPeerCount: Int = 0,
    val lastError: String? = null,
)
