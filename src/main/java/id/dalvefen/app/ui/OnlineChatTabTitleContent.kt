/*
 * Draws the top bar of an open chat: a back button, the contact's avatar or a group placeholder, a
 * title, a one-line status and an overflow menu of chat actions. For a direct chat, the status is
 * picked from two inputs. One is the time of the peer's last real message. The other is the result
 * of the latest mesh check. The menu's open flag, the pending-delete chat id and the group QR
 * modal are all held by the caller and changed only through the callbacks. Every other action goes
 * to the view model.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity

/** Bagian judul dari `OnlineChatTab`. */
@Composable
internal fun OnlineChatTabTitleContent(
    vm: DalveFenViewModel,
    selectedContact: ContactEntity?,
    selectedGroup: GroupEntity?,
    isCrowdMode: Boolean,
    peerMeshStatus: Map<String, DalveFenApp.PeerMeshStatus>,
    peerOnlineStatus: Map<String, Long>,
    selectedChatId: String?,
    showChatMenu: Boolean,
    onShowChatMenuChange: (Boolean) -> Unit,
    decoyMode: Boolean,
    qrGroupModal: GroupEntity?,
    onQrGroupModalChange: (GroupEntity?) -> Unit,
    mutedChatIds: Set<String>,
    pendingDeleteChatId: String?,
    onPendingDeleteChatIdChange: (String?) -> Unit,
) {
    Row(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Going back just clears the selected chat in the view model, and this same call is what
        // leaves the chat screen.
        IconButton(onClick = { vm.selectChat(null) }) { Icon(Icons.Default.ArrowBack, "Kembali", tint = Color.White) }
        if (selectedContact != null) {
            // The avatar is 36 in size, the same as the 36.dp circle used for groups, so the title
            // stays in the same place for both kinds of chat.
            ProfileAvatar(selectedContact.displayName, selectedContact.avatarB64, 36)
        } else {
            Surface(Modifier.size(36.dp), shape = CircleShape, color = Color.White.copy(alpha = 0.2f)) {
                Icon(Icons.Default.Groups, null, tint = Color.White, modifier = Modifier.padding(8.dp))
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the title column all the width that is left. The menu button therefore
        // stays at the end, and long names get an ellipsis.
        Column(Modifier.weight(1f)) {
            // The title falls back from the contact's name to the group name, and then to a fixed
            // label when neither one is selected.
            Text(
                text = selectedContact?.displayName ?: selectedGroup?.name ?: "Grup Darurat Rombongan",
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            // Blank entries in the CSV are not counted, so "a,,b," gives 2. With no group the
            // count is 0.
            val groupMemberCount = selectedGroup?.memberIdsCsv?.split(",")?.count { it.isNotBlank() } ?: 0
            val statusText: String = if (selectedContact != null) {
                val meshInfo = peerMeshStatus[selectedContact.userId]
                // checkedAgo is the number of milliseconds since the last mesh check. It is null
                // only when this peer has no mesh info.
                val checkedAgo = meshInfo?.let { System.currentTimeMillis() - it.checkedAtMs }
                // Pesan dari peer ini dalam ~3 menit terakhir lebih diutamakan
                // daripada hasil cek mesh.
                val lastRealMsg = peerOnlineStatus[selectedContact.userId]
                // The window is 180000 ms. For example, a message 120000 ms old counts as online,
                // but one 200000 ms old does not.
                val recentlyOnline = lastRealMsg != null && (System.currentTimeMillis() - lastRealMsg) < 3 * 60_000L
                // Branches are tried in order and the first match wins. A running check beats any
                // earlier result. A detection that is under 3 minutes old shows its hop count, or
                // 1 if the count is null. The same detection at 240000 ms old shows as
                // unreachable. A peer with no mesh info falls through to the PIN and mode line.
                when {
                    recentlyOnline ->
                        "Online · baru saja"
                    meshInfo?.pending == true ->
                        "Mengecek Mesh…"
                    meshInfo?.detected == true && checkedAgo != null && checkedAgo < 3 * 60_000L ->
                        "Mesh · ${meshInfo.hops ?: 1} hop"
                    meshInfo?.detected == false ->
                        "Mesh · tidak ada balasan"
                    meshInfo?.detected == true && checkedAgo != null && checkedAgo >= 3 * 60_000L ->
                        "Offline · tak terjangkau"
                    else ->
                        "PIN ${selectedContact.userId} • ${if (isCrowdMode) "Mesh Offline (15 kata)" else "Hybrid E2EE"}"
                }
            } else {
                // A group chat shows its member count and mode. With neither a contact nor a group
                // selected, a fixed label is shown.
                if (selectedGroup != null) {
                    "$groupMemberCount anggota • ${if (isCrowdMode) "Grup Mesh 15 Kata" else "Grup E2EE"}"
                } else "BANUA-DARURAT"
            }
            Text(statusText, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // Dropdown menu untuk semua tindakan chat
        // The menu appears only when a chat id exists.
        if (selectedChatId != null) {
            // A group waiting for the user to confirm its deletion.
            val pendingDeleteGroup = remember { mutableStateOf<GroupEntity?>(null) }
            // The Box anchors the dropdown to the button that opens it.
            Box {
                IconButton(onClick = { onShowChatMenuChange(true) }) {
                    Icon(Icons.Default.MoreVert, "Opsi chat", tint = Color.White)
                }
                // Whether the menu is expanded is decided by the caller's flag. Each item first
                // closes the menu through the callback and then runs its action.
                DropdownMenu(
                    expanded = showChatMenu,
                    onDismissRequest = { onShowChatMenuChange(false) }
                ) {
                    // Profil Kontak — hanya untuk percakapan peer langsung
                    if (selectedContact != null) {
                        DropdownMenuItem(
                            text = { Text("ℹ️ Profil Kontak") },
                            onClick = {
                                onShowChatMenuChange(false)
                                vm.showContactProfile(selectedContact)
                            }
                        )
                    }
                    HorizontalDivider()
                    // Any earlier search is cleared before search mode starts for this chat.
                    // Pinned messages are fetched only for direct chats.
                    DropdownMenuItem(
                        text = { Text("🔍 Cari Pesan") },
                        onClick = {
                            onShowChatMenuChange(false)
                            vm.clearSearch()
                            vm.enterSearchMode(selectedChatId)
                            if (selectedContact != null) vm.fetchPinnedMessages(selectedChatId)
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("🖼️ Galeri Media") },
                        onClick = {
                            onShowChatMenuChange(false)
                            vm.showMediaGallery(selectedChatId)
                        }
                    )
                    // Deletion does not happen from the menu. It only hands the chat id to the
                    // caller as pending, and the caller decides what to do with it.
                    HorizontalDivider()
                    // Hapus Riwayat — untuk SEMUA chat (selectedContact ATAU selectedGroup)
                    DropdownMenuItem(
                        text = { Text("🗑️ Hapus Riwayat Chat", color = BanuaDanger) },
                        onClick = {
                            onShowChatMenuChange(false)
                            onPendingDeleteChatIdChange(selectedChatId)
                        }
                    )
                    // Hapus Grup — hanya grup, juga lewat konfirmasi
                    if (selectedGroup != null) {
                        DropdownMenuItem(
                            text = { Text("🗑️ Hapus Grup", color = BanuaDanger) },
                            onClick = {
                                onShowChatMenuChange(false)
                                pendingDeleteGroup.value = selectedGroup
                            }
                        )
                    }
                    // QR Kontak — hanya untuk percakapan 1-ke-1
                    if (selectedContact != null) {
                        DropdownMenuItem(
                            text = { Text("📎 QR Kontak Saya") },
                            onClick = {
                                onShowChatMenuChange(false)
                                vm.showQrModal()
                            }
                        )
                    }
                    // QR Grup — khusus admin grup, tampilkan QR inspeksi grup
                    // GroupEntity keeps no creator field: createGroup appends the creator as the last
                    // member of memberIdsCsv, and invites and group QR codes keep that order.
                    if (selectedGroup != null && !decoyMode &&
                        selectedGroup.memberIdsCsv.split(",").last() == vm.myUserId &&
                        selectedGroup.groupKeyB64.isNotBlank()
                    ) {
                        // This item shows only for a group in normal mode whose creator is the
                        // current user and that has a non-blank encrypted key. It passes the group
                        // to the caller's modal state.
                        DropdownMenuItem(
                            text = { Text("🔐 QR Grup") },
                            onClick = {
                                onShowChatMenuChange(false)
                                onQrGroupModalChange(selectedGroup)
                            }
                        )
                    }
                    HorizontalDivider()
                    // Toggle Mute — hanya grup
                    if (selectedGroup != null) {
                        // The label is computed from the set passed in at composition, so it
                        // changes only after the caller supplies an updated set following the
                        // toggle.
                        val isMuted = selectedChatId in mutedChatIds
                        DropdownMenuItem(
                            text = { Text(if (isMuted) "🔔 Aktifkan Notifikasi" else "🔕 Matikan Notifikasi") },
                            onClick = {
                                onShowChatMenuChange(false)
                                vm.toggleMuteChat(selectedChatId)
                            }
                        )
                    }
                    // Kuota Media — tampilkan untuk semua chat
                    DropdownMenuItem(
                        text = { Text("🧮 Kelola Kuota Media") },
                        onClick = {
                            onShowChatMenuChange(false)
                            vm.showMediaQuotaModal(selectedChatId)
                        }
                    )
                }
            }
            pendingDeleteGroup.value?.let { group ->
                ConfirmDeleteDialog(
                    "Hapus grup ${group.name}?",
                    "Grup dan kuncinya dihapus dari daftar di perangkat ini. Tindakan ini tidak bisa dibatalkan.",
                    onConfirm = { vm.deleteGroup(group.groupId) },
                    onDismiss = { pendingDeleteGroup.value = null },
                )
            }
        }
    }
}
