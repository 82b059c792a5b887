package id.dalvefen.app

import id.dalvefen.app.mesh.BleTransportStatus
import id.dalvefen.app.mesh.LanTransportStatus
import id.dalvefen.app.mesh.WifiDirectStatus

/** Status transport + lifecycle servis (layar diagnostics). */
data class MeshDiagnosticsSnapshot(
    val serviceRunning: Boolean = false,
    val ble: BleTransportStatus = BleTransportStatus(),
    val wifiDirect: WifiDirectStatus = WifiDirectStatus(),
    val lan: LanTransportStatus = LanTransportStatus(),
    val updatedAtMs: Long = 0L,
)
