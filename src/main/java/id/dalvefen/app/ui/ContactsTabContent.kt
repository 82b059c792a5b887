/*
 * The Kontak tab: my profile (photo, display name, alias, new id), the contact list with per-contact
 * auto-location and removal, and the settings dialog holding ContactsAndPrivacyTabContent. It owns
 * the photo picker and the backup export/import launchers, whose results go to the view model.
 */
package id.dalvefen.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Body of the SETTINGS ("Kontak") tab; in [decoyMode] the app-lock section stays hidden. */
@Composable
fun ContactsTabContent(vm: DalveFenViewModel, decoyMode: Boolean) {
    // These are kept as State objects because several of them, the contacts and the diagnostics
    // among them, are passed as State to the settings content.
    val identity = vm.identity.collectAsState()
    val contacts = vm.contacts.collectAsState()
    val relayUrl = vm.relayUrl.collectAsState()
    val globalAutoLocation = vm.globalAutoLocation.collectAsState()
    val connectionTest = vm.onlineTestState.collectAsState()
    val diagnostics = vm.meshDiagnostics.collectAsState()
    val showSettingsDialog = remember { mutableStateOf(false) }
    val showRegenerateDialog = remember { mutableStateOf(false) }
    // Keyed on the saved URL, so when the stored value changes the field resets to it and any
    // unsaved edit is dropped.
    val relayUrlInput = remember(relayUrl.value) { mutableStateOf(relayUrl.value) }
    // Also keyed on the saved name: a successful save, or any other change to it, replaces the
    // typed text.
    val nameInput = remember(identity.value.displayName) { mutableStateOf(identity.value.displayName) }
    // This field has no key, so it starts empty and keeps its text until it leaves composition.
    val aliasInput = remember { mutableStateOf("") }
    // Creates a zip document chosen by the user. A cancelled picker returns null, and then no
    // backup is made.
    val backupExport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let(vm::createBackup)
    }
    // The launcher is only handed to the settings content, which starts it. A null result from it
    // is ignored.
    val backupImport = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::restoreBackup)
    }
    // The chosen image goes to the view model. A cancelled pick does nothing.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(vm::updateProfilePhoto)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                ProfileAvatar(identity.value.displayName, identity.value.avatarB64, 56)
                Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(identity.value.displayName, fontWeight = FontWeight.SemiBold)
                    Text("ID: ${identity.value.userId}", color = Color.Gray, fontSize = 12.sp)
                }
                IconButton(onClick = { showSettingsDialog.value = true }) {
                    Icon(Icons.Default.Settings, contentDescription = "Pengaturan")
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { photoPicker.launch("image/*") }) { Text("Ganti foto") }
                // The remove button appears only when a photo is stored.
                if (identity.value.avatarB64.isNotBlank()) {
                    TextButton(onClick = vm::removeProfilePhoto) { Text("Hapus foto") }
                }
                // Only opens the confirmation dialog, and the new id is created there.
                TextButton(onClick = { showRegenerateDialog.value = true }) { Text("Buat ID baru") }
            }
        }
        item {
            OutlinedTextField(value = nameInput.value, onValueChange = { nameInput.value = it }, label = { Text("Nama tampilan") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Sends the name exactly as typed, with no blank check on this button.
            TextButton(onClick = { vm.updateProfileAndRegister(nameInput.value) }) { Text("Simpan nama") }
        }
        item {
            OutlinedTextField(value = aliasInput.value, onValueChange = { aliasInput.value = it }, label = { Text("Nama alias") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // The save button stays disabled until the alias has non-blank text.
            TextButton(onClick = { vm.updateAlias(aliasInput.value) }, enabled = aliasInput.value.isNotBlank()) { Text("Simpan alias") }
        }
        item {
            HorizontalDivider()
            Text("Kontak (${contacts.value.size})", modifier = Modifier.padding(top = 4.dp), color = BanuaColors.PrimaryDark, fontWeight = FontWeight.SemiBold)
            if (contacts.value.isEmpty()) Text("Belum ada kontak.", color = Color.Gray, fontSize = 12.sp)
        }
        items(contacts.value, key = { it.userId }) { contact ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProfileAvatar(contact.displayName, contact.avatarB64, 36)
                Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(contact.displayName)
                    Text("ID: ${contact.userId}", color = Color.Gray, fontSize = 11.sp)
                }
                Text("Lokasi otomatis", fontSize = 10.sp, color = Color.Gray)
                // The checked state comes from the stored contact, so the box changes only once
                // the contacts flow emits the updated value.
                Checkbox(checked = contact.allowAutoLocation, onCheckedChange = { allow -> vm.toggleContactAutoLocation(contact.userId, allow) })
                // Removal runs at once, with no confirmation step.
                IconButton(onClick = { vm.removeContact(contact.userId) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Hapus ${contact.displayName}")
                }
            }
        }
    }

    // The dialog is closed first and the id regenerated after it. Because the text reads the live
    // identity, it shows the id that is about to be replaced.
    if (showRegenerateDialog.value) {
        AlertDialog(
            onDismissRequest = { showRegenerateDialog.value = false },
            title = { Text("Buat ID baru?") },
            text = { Text("ID ${identity.value.userId} diganti; teman perlu menambahkan ID baru Anda.") },
            confirmButton = {
                TextButton(onClick = {
                    showRegenerateDialog.value = false
                    vm.regeneratePin()
                }) { Text("Ganti ID") }
            },
            dismissButton = { TextButton(onClick = { showRegenerateDialog.value = false }) { Text("Batal") } }
        )
    }

    if (showSettingsDialog.value) {
        // The settings content is an object built from the current state holders on every
        // recomposition and invoked in place. It also receives showSettingsDialog, so it can close
        // the dialog itself.
        AlertDialog(
            onDismissRequest = { showSettingsDialog.value = false },
            title = { Text("Kontak & Privasi") },
            text = {
                ContactsAndPrivacyTabContent(
                    decoyMode, vm, relayUrlInput, backupExport, backupImport, globalAutoLocation,
                    contacts, connectionTest, showSettingsDialog, diagnostics
                )()
            },
            confirmButton = { TextButton(onClick = { showSettingsDialog.value = false }) { Text("Tutup") } }
        )
    }
}
