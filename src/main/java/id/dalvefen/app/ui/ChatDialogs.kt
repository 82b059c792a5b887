/*
 * Dialogs of the chat menus in their plainest form. ChatModals shows the panel that the view model
 * holds open (contact profile, search in the chat, media gallery, media quota, own QR);
 * QrPayloadDialog draws a QR code with its payload as selectable text, so it can also be pasted
 * into "Pairing QR" on another phone. ConfirmDeleteDialog is the confirmation step before a
 * deletion.
 */
package id.dalvefen.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * Draws at most one dialog, chosen by the kind in the view model's chatPanel, for the chat id
 * stored with it. Each branch collects only the flows it needs, so those flows are observed only
 * while that panel is open. Dismissing the dialog, or pressing Tutup, closes the panel through the
 * view model, and the next recomposition then returns early.
 */
@Composable
internal fun ChatModals(vm: DalveFenViewModel) {
    val panel by vm.chatPanel.collectAsState()
    // A null panel means nothing is open, so the composable returns before drawing anything.
    // Otherwise the pair splits into the panel kind and the chat or contact id it refers to.
    val (kind, id) = panel ?: return
    // Shared by every branch except SEARCH, which must also clear the query before it closes.
    val close = { vm.closeChatPanel() }
    when (kind) {
        DalveFenViewModel.ChatPanel.QR -> {
            // The identity is read on every recomposition, so the payload, and the bitmap that
            // QrPayloadDialog keys on it, follow any change to the own profile.
            val identity by vm.identity.collectAsState()
            QrPayloadDialog("QR Kontak Saya", QrPairingHelper.encodePayload(identity), close)
        }
        DalveFenViewModel.ChatPanel.PROFILE -> {
            val contacts by vm.contacts.collectAsState()
            // Matched by userId against the live contact list, so a contact removed while the
            // panel is open falls through to the "not found" text.
            val contact = contacts.find { it.userId == id }
            AlertDialog(
                onDismissRequest = close,
                title = { Text("Profil Kontak") },
                text = {
                    if (contact == null) {
                        Text("Kontak tidak ditemukan")
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                ProfileAvatar(contact.displayName, contact.avatarB64, 56)
                                Spacer(Modifier.width(12.dp))
                                Text(contact.displayName, fontWeight = FontWeight.Bold)
                            }
                            Text("PIN: ${contact.userId}")
                            Text("Username: ${contact.username}")
                            Text("Mesh ID: ${contact.meshIdHex}")
                            Text("Lokasi otomatis: ${if (contact.allowAutoLocation) "diizinkan" else "tidak"}")
                            // Both coordinates must be present. %.5f keeps five decimals, so -6.2
                            // and 106.816666 print as -6.20000 and 106.81667. Kotlin's
                            // String.format uses the default locale, so the decimal separator
                            // follows the device locale.
                            if (contact.lastKnownLat != null && contact.lastKnownLon != null) {
                                Text("Lokasi terakhir: %.5f, %.5f".format(contact.lastKnownLat, contact.lastKnownLon))
                            }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = close) { Text("Tutup") } },
            )
        }
        DalveFenViewModel.ChatPanel.SEARCH -> {
            val query by vm.searchQuery.collectAsState()
            val messages by vm.selectedChatMessages.collectAsState()
            // A blank query yields no hits, so neither a result nor the "no match" line appears.
            // Otherwise the match is a case-insensitive substring within this chat: the query
            // "HALO" matches the body "halo semua".
            val hits = if (query.isBlank()) emptyList() else messages.filter { it.chatId == id && it.body.contains(query, ignoreCase = true) }
            // The query is cleared before the panel closes, so the next search opens with an empty
            // field. Both dismissing the dialog and pressing Tutup go through this path.
            val closeSearch = {
                vm.clearSearch()
                vm.closeChatPanel()
            }
            AlertDialog(
                onDismissRequest = closeSearch,
                title = { Text("Cari Pesan") },
                text = {
                    Column {
                        // Each keystroke goes to the view model, and the field shows the value
                        // that comes back through searchQuery.
                        OutlinedTextField(query, vm::updateSearchQuery, label = { Text("Kata kunci") }, singleLine = true)
                        // The height cap of 360 dp and the scroll keep a long hit list inside the
                        // dialog.
                        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                            if (query.isNotBlank() && hits.isEmpty()) Text("Tidak ada pesan yang cocok", color = Color.Gray, fontSize = 12.sp)
                            hits.forEach { msg ->
                                Column(Modifier.padding(vertical = 6.dp)) {
                                    Text("${msg.senderName} · ${formatMsgTime(msg.timestamp)}", color = Color.Gray, fontSize = 11.sp)
                                    Text(msg.body)
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = closeSearch) { Text("Tutup") } },
            )
        }
        DalveFenViewModel.ChatPanel.GALLERY -> {
            val messages by vm.selectedChatMessages.collectAsState()
            // A message counts as media here when it belongs to this chat and has a local path.
            // The file behind that path may no longer exist.
            val media = messages.filter { it.chatId == id && it.mediaLocalPath != null }
            AlertDialog(
                onDismissRequest = close,
                title = { Text("Galeri Media") },
                text = {
                    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (media.isEmpty()) Text("Belum ada media di obrolan ini", color = Color.Gray)
                        media.forEach { msg ->
                            val bmp = remember(msg.mediaLocalPath) { BitmapFactory.decodeFile(msg.mediaLocalPath!!) }
                            // When the decode fails, the image is skipped but the sender and time
                            // line still shows.
                            if (bmp != null) Image(bmp.asImageBitmap(), msg.body, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp))
                            Text("${msg.senderName} · ${formatMsgTime(msg.timestamp)}", color = Color.Gray, fontSize = 11.sp)
                        }
                    }
                },
                confirmButton = { TextButton(onClick = close) { Text("Tutup") } },
            )
        }
        DalveFenViewModel.ChatPanel.QUOTA -> {
            val messages by vm.selectedChatMessages.collectAsState()
            // Only paths whose file still exists are counted, so media deleted from storage no
            // longer counts toward the total.
            val files = messages.filter { it.chatId == id }.mapNotNull { it.mediaLocalPath?.let(::File) }.filter { it.exists() }
            AlertDialog(
                onDismissRequest = close,
                title = { Text("Kuota Media") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${files.size} file media tersimpan di perangkat")
                        // The sum is in bytes, and integer division truncates: 1500 bytes shows as
                        // 1 KB, and anything under 1024 bytes shows as 0 KB.
                        Text("Total ${files.sumOf { it.length() } / 1024} KB")
                        Text("Hapus Riwayat Chat menghapus pesan beserta medianya.", color = Color.Gray, fontSize = 12.sp)
                    }
                },
                confirmButton = { TextButton(onClick = close) { Text("Tutup") } },
            )
        }
    }
}

/**
 * Shows a QR image of the payload above the same payload as selectable text, so it can be copied.
 * The title is also used for the image's content description.
 */
@Composable
internal fun QrPayloadDialog(title: String, payload: String, onDismiss: () -> Unit) {
    // The matrix is rendered again only when the payload string changes, not on every
    // recomposition.
    val bitmap = remember(payload) { QrPairingHelper.renderPairingMatrixBitmap(payload) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(bitmap.asImageBitmap(), "QR $title", modifier = Modifier.size(240.dp))
                SelectionContainer { Text(payload, fontSize = 10.sp, color = Color.Gray) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
    )
}

/** Asks before a deletion: "Hapus" closes the dialog and runs [onConfirm], "Batal" only closes it. */
@Composable
internal fun ConfirmDeleteDialog(title: String, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onConfirm()
            }) { Text("Hapus", color = BanuaDanger) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}
