/*
 * Diagnostics card body of the readiness sheet: service state and one line per transport
 * (Bluetooth LE, Wi-Fi Direct, LAN) with its peers and last error.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.dalvefen.app.MeshDiagnosticsSnapshot

/**
 * Builds four text lines from one MeshDiagnosticsSnapshot: a bold service line, then one gray line
 * per transport, each made by joining " • " segments.
 */
@Composable
fun MeshReadinessSnapshotContent(diagnostics: MeshDiagnosticsSnapshot) {
    val ble = diagnostics.ble
    val wifi = diagnostics.wifiDirect
    val lan = diagnostics.lan
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Layanan Mesh: " + if (diagnostics.serviceRunning) "Aktif" else "Tidak aktif", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        // Each flag adds its segment only when true, the peer count is always shown, and lastError
        // is appended only when non-null; e.g. Bluetooth on, scanning only, 2 peers and no error
        // give "BLE: menyala • memindai • 2 perangkat".
        Text(
            "BLE: " + (if (ble.bluetoothEnabled) "menyala" else "mati") +
                (if (ble.advertisingActive) " • memancar" else "") + (if (ble.scanningActive) " • memindai" else "") +
                " • ${ble.discoveredPeerCount} perangkat" + (ble.lastError?.let { " • $it" } ?: ""),
            color = Color.Gray,
            fontSize = 11.sp
        )
        // When p2pSupported is false, "tidak didukung" replaces the on/off word, yet the group and
        // peer segments still follow; the connected count appears only while groupFormed is true.
        Text(
            "Wi-Fi Direct: " + (if (wifi.p2pSupported) (if (wifi.wifiEnabled) "menyala" else "mati") else "tidak didukung") +
                (if (wifi.groupFormed) " • grup ${wifi.connectedPeerCount} terhubung" else "") +
                " • ${wifi.discoveredPeerCount} perangkat" + (wifi.lastError?.let { " • $it" } ?: ""),
            color = Color.Gray,
            fontSize = 11.sp
        )
        // The local IP is shown only when wifiConnected is true; otherwise the line reads "tidak
        // terhubung" with no address.
        Text(
            "LAN: " + (if (lan.wifiConnected) "terhubung ${lan.localIp}" else "tidak terhubung") +
                (if (lan.listening) " • mendengar" else "") +
                " • ${lan.discoveredPeerCount} perangkat" + (lan.lastError?.let { " • $it" } ?: ""),
            color = Color.Gray,
            fontSize = 11.sp
        )
    }
}
