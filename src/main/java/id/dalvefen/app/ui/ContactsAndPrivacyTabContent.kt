/*
 * Renders a scrolling settings panel from state objects its caller supplies, and forwards every
 * user action to DalveFenViewModel or to the two activity-result launchers. The class only writes
 * two states itself: relayUrlInput, which holds unsaved relay text, and showSettingsDialog, which
 * is cleared before any backup action starts; it remembers one of its own, the confirmation step
 * before all chats are deleted. Everything else is read-only here and changes only when the view
 * model or caller updates it. Reading each State's value inside invoke makes the
 * panel recompose when that state changes.
 */
package id.dalvefen.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.dalvefen.app.MeshDiagnosticsSnapshot
import id.dalvefen.app.data.local.ContactEntity

// Scrollable body of the contacts and privacy settings tab.
internal class ContactsAndPrivacyTabContent(
    private val decoyMode: Boolean,
    private val viewModel: DalveFenViewModel,
    private val relayUrlInput: MutableState<String>,
    private val backupExport: ManagedActivityResultLauncher<String, Uri?>,
    private val backupImport: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val globalAutoLocation: State<Boolean>,
    private val contacts: State<List<ContactEntity>>,
    private val connectionTest: State<OnlineConnectionTestState>,
    private val showSettingsDialog: MutableState<Boolean>,
    private val diagnostics: State<MeshDiagnosticsSnapshot>,
) {
    /**
     * Calling the instance like a function, as content(), emits the whole panel.
     */
    @Composable
    operator fun invoke() {
        // The 520.dp height cap is what makes the column scroll inside its own area.
        // rememberScrollState(0) starts at the top and keeps the position across recompositions.
        Column(modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(
            state = rememberScrollState(0),
        ), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Berbagi lokasi otomatis", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Switch(checked = globalAutoLocation.value, onCheckedChange = viewModel::toggleGlobalAutoLocation)
            }
            Text(text = "Izinkan berdasarkan kontak", color = BanuaColors.PrimaryDark, fontWeight = FontWeight.SemiBold)
            // One row per contact. With an empty list, only the heading above is shown.
            for (contact in contacts.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = contact.displayName, modifier = Modifier.weight(1f), fontSize = 12.sp)
                    // The checkbox keeps no state of its own. It shows allowAutoLocation and flips
                    // only after the contacts state comes back updated.
                    Checkbox(checked = contact.allowAutoLocation, onCheckedChange = { allow -> toggleContactAutoLocation(contact, allow) })
                }
            }
            // In decoy mode the app lock section is not shown.
            if (!decoyMode) {
                AppLockSettingsSection(viewModel)
            }
            HorizontalDivider()
            // Typing only updates the local state. The view model sees the URL only when the save
            // button calls applyRelayUrl.
            OutlinedTextField(value = relayUrlInput.value, onValueChange = { relayUrlInput.value = it }, label = { Text("Relay URL") }, singleLine = true)
            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { applyRelayUrl() }, content = { Text("Simpan relay") })
            // The button is disabled while a test runs, so a second test cannot be started on top
            // of it.
            Button(modifier = Modifier.fillMaxWidth(), onClick = viewModel::testConnection, enabled = !connectionTest.value.testing, content = {
                Text(if (connectionTest.value.testing) "Menguji koneksi..." else "Uji koneksi online")
            })
            // The summary appears only once a test result has been checked.
            if (connectionTest.value.checked) {
                Text(text = connectionTest.value.summary, color = Color.Gray, fontSize = 12.sp)
            }
            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { showSettingsDialog.value = false; viewModel.syncNow() }, content = { Text("Sinkron Sekarang") })
            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { showSettingsDialog.value = false; viewModel.backupContactsToServer() }, content = { Text("Cadangkan kontak & grup ke server") })
            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { showSettingsDialog.value = false; viewModel.runOfflineConnectionTest() }, content = { Text("Uji koneksi offline (Mesh)") })
            Text(text = "Backup otomatis tersimpan di aplikasi. Ekspor ke file untuk dipulihkan setelah instal ulang.", color = Color.Gray, fontSize = 11.sp)
            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { launchBackupExport() }, content = { Text("Ekspor backup") })
            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { launchBackupImport() }, content = { Text("Impor backup") })
            TextButton(modifier = Modifier.fillMaxWidth(), onClick = { createAutomaticBackup() }, content = { Text("Buat backup sekarang") })
            // Like the chat menu's "Hapus Riwayat Chat", deleting every chat asks for a confirmation first.
            val confirmClearAll = remember { mutableStateOf(false) }
            TextButton(modifier = Modifier.fillMaxWidth(), onClick = { confirmClearAll.value = true }, content = { Text("Hapus semua chat", color = BanuaDanger) })
            if (confirmClearAll.value) {
                ConfirmDeleteDialog(
                    "Hapus semua chat?",
                    "Semua pesan dan media di perangkat ini dihapus. Tindakan ini tidak bisa dibatalkan.",
                    onConfirm = { showSettingsDialog.value = false; viewModel.clearAllChats() },
                    onDismiss = { confirmClearAll.value = false },
                )
            }
            HorizontalDivider()
            Text(text = "Mesh: " + (if (diagnostics.value.serviceRunning) "Aktif" else "Tidak aktif"), fontSize = 12.sp)
            Text(text = "Bluetooth: ${diagnostics.value.ble} \u2022 Wi-Fi Direct: ${diagnostics.value.wifiDirect} \u2022 LAN: ${diagnostics.value.lan}", color = Color.Gray, fontSize = 11.sp)
            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = viewModel::clearMeshDiagnostics, content = { Text("Hapus diagnostik mesh") })
        }
    }

    private fun toggleContactAutoLocation(contact: ContactEntity, allow: Boolean) {
        // Only the userId goes to the view model, not the whole entity.
        viewModel.toggleContactAutoLocation(contact.userId, allow)
    }

    private fun applyRelayUrl() {
        viewModel.updateRelayUrl(relayUrlInput.value)
    }

    private fun launchBackupExport() {
        // The settings dialog is closed before the launcher fires. Each backup action repeats this
        // step.
        showSettingsDialog.value = false
        // The fixed name is the launcher input. The resulting Uri goes to whatever callback
        // registered backupExport.
        backupExport.launch("nexhop-backup.zip")
    }

    private fun launchBackupImport() {
        showSettingsDialog.value = false
        // The launcher input is a list of MIME types: zip plus the generic binary type.
        backupImport.launch(arrayOf("application/zip", "application/octet-stream"))
    }

    private fun createAutomaticBackup() {
        // The dialog is closed here too, although this backup is created without any picker.
        showSettingsDialog.value = false
        viewModel.createAutomaticBackup()
    }
}
