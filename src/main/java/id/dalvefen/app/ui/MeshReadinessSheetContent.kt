/*
 * Builds a readiness checklist for the mesh feature from a MeshReadinessState. It shows three
 * required rows (nearby-device permission, location permission with the location service, and the
 * Bluetooth radio), then a diagnostics card, then an optional background-location row. Each row's
 * text, status and action come only from the state flags. The composable keeps no state of its
 * own; it passes taps on to the caller's callbacks or to the Bluetooth enable launcher, and every
 * row is rebuilt on recomposition when the state changes.
 */
package id.dalvefen.app.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.dalvefen.app.MeshDiagnosticsSnapshot
import id.dalvefen.app.mesh.MeshReadinessState

@Composable
fun MeshReadinessSheetContent(
    state: MeshReadinessState,
    onRequestMeshPermissions: () -> Unit,
    onRequestLocationPermission: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    bluetoothEnableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onRequestBackgroundLocationPermission: () -> Unit,
    diagnostics: MeshDiagnosticsSnapshot
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Tiga syarat ini membuat NexHop Chat tetap bisa berkomunikasi saat internet putus. GPS tidak wajib menyala terus-menerus; cukup izinnya diberikan dan GPS akan dipicu otomatis saat butuh koordinat.",
            color = Color(0xFF37474F),
            fontSize = 11.sp
        )
        ReadinessChecklistRow(
            title = "Izin Perangkat Sekitar / Bluetooth",
            description = if (state.bluetoothPermissionGranted) "Diizinkan untuk menemukan perangkat sekitar." else "Diperlukan untuk BLE Mesh dan Wi-Fi Direct.",
            granted = state.bluetoothPermissionGranted,
            actionLabel = "Izinkan",
            onAction = onRequestMeshPermissions
        )
        // Location counts as granted only when both the permission and the device location service
        // are on. For example, with the permission given but the service off, the row shows
        // "Nyalakan" and its action opens location settings instead of asking for the permission.
        ReadinessChecklistRow(
            title = "Izin Lokasi",
            description = when {
                // The permission is checked before the service, so the service flag has no effect
                // while the permission is missing.
                !state.locationPermissionGranted -> "Diperlukan untuk berbagi lokasi dan kompas."
                state.locationServiceEnabled -> "Diizinkan untuk titik GPS darurat."
                else -> "Izin sudah ada; nyalakan Lokasi perangkat agar GPS bisa mendapat fix akurat."
            },
            granted = state.locationPermissionGranted && state.locationServiceEnabled,
            actionLabel = if (!state.locationPermissionGranted) "Izinkan" else "Nyalakan",
            onAction = if (!state.locationPermissionGranted) onRequestLocationPermission else onOpenLocationSettings
        )
        // Without the permission, ask for it first; otherwise ask the system to turn the radio on.
        val bluetoothAction = remember(state, bluetoothEnableLauncher, onRequestMeshPermissions) {
            {
                if (!state.bluetoothPermissionGranted) {
                    onRequestMeshPermissions()
                } else {
                    // runCatching catches any exception thrown by launch, so a failed launch
                    // leaves the tap doing nothing. The user's answer comes back through the
                    // launcher's own result callback.
                    runCatching { bluetoothEnableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
                }
                // An explicit Unit makes the lambda return Unit on both branches, since the
                // runCatching branch would otherwise yield a Result.
                Unit
            }
        }
        ReadinessChecklistRow(
            title = "Bluetooth Radio",
            description = if (state.bluetoothEnabled) "Menyala dan siap memancarkan paket Mesh." else "Nyalakan agar perangkat bisa saling menemukan.",
            granted = state.bluetoothEnabled,
            actionLabel = "Nyalakan",
            onAction = bluetoothAction
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = BanuaColors.SurfaceMuted)
        ) {
            MeshReadinessSnapshotContent(diagnostics = diagnostics)
        }
        // This extra full-width button appears only when the permission is granted but the
        // location service is off. It repeats the location row's action.
        if (state.locationPermissionGranted && !state.locationServiceEnabled) {
            OutlinedButton(
                onClick = onOpenLocationSettings,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Nyalakan Lokasi Perangkat")
            }
        }

        HorizontalDivider()
        Text(
            text = "Opsional untuk sinyal darurat otomatis",
            color = Color(0xFF1C2522),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
        ReadinessChecklistRow(
            title = "Lokasi Latar Belakang",
            description = "Diperlukan agar sinyal darurat otomatis tetap mengirim titik GPS terakhir saat baterai kritis (10%) di latar belakang.",
            granted = state.backgroundLocationGranted,
            actionLabel = if (state.backgroundLocationGranted) null else "Izinkan",
            onAction = onRequestBackgroundLocationPermission
        )
    }
}
