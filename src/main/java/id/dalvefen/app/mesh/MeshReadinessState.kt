/*
 * What the mesh needs from the device: the nearby-devices (Bluetooth / Wi-Fi) permissions, the
 * location permission and service, the Bluetooth radio, and optionally background location.
 */
package id.dalvefen.app.mesh

data class MeshReadinessState(
    val bluetoothPermissionGranted: Boolean = false,
    val locationPermissionGranted: Boolean = false,
    val locationServiceEnabled: Boolean = false,
    val bluetoothEnabled: Boolean = false,
    val backgroundLocationGranted: Boolean = false,
    /** Every runtime permission the transports need (nearby devices and location). */
    val permissionsGranted: Boolean = false,
) {
    /** The three required rows of the readiness sheet; background location is optional. */
    fun isReady(): Boolean =
        bluetoothPermissionGranted && locationPermissionGranted && locationServiceEnabled && bluetoothEnabled
}
