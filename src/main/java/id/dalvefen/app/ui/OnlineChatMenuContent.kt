/*
 * Builds the entries of a chat's overflow dropdown inside the caller's column, choosing them by
 * whether a contact or a group is selected. Every entry first closes the menu by setting
 * showChatMenu to false. It then either calls a DalveFenViewModel action or writes a state the
 * caller watches: qrGroupModal for the group QR modal, or pendingDeleteChatId for the delete
 * confirmation. A selected contact takes precedence, so if both are passed only contact entries
 * appear. Lock appears only outside decoy mode and with a selection; mute and delete always appear
 * and act on currentChatId.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.EditLocation
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity

/**
 * The three MutableState parameters belong to the caller and are only written here, never read.
 * Labels and icons change only when the caller recomposes with new lock flags or a new
 * mutedChatIds.
 */
@Composable
internal fun ColumnScope.OnlineChatMenuContent(
    selectedContact: ContactEntity?,
    selectedGroup: GroupEntity?,
    showChatMenu: MutableState<Boolean>,
    qrGroupModal: MutableState<GroupEntity?>,
    pendingDeleteChatId: MutableState<String?>,
    decoyMode: Boolean,
    currentChatId: String,
    mutedChatIds: Set<String>,
    vm: DalveFenViewModel
) {
    // Per-contact actions — hanya muncul saat chat kontak.
    if (selectedContact != null) {
        // The menu is closed before the view-model call in every item, so the dropdown disappears
        // even if the action takes time.
        DropdownMenuItem(
            text = { Text(Strings.checkOnline) },
            onClick = {
                showChatMenu.value = false
                vm.checkOnline(selectedContact)
            },
            leadingIcon = {
                Icon(Icons.Outlined.AccessTime, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            }
        )
        // The combo item below calls these same two methods in the same order (online check, then
        // connection check), so a change to either single action should be mirrored there.
        DropdownMenuItem(
            text = { Text(Strings.checkConnected) },
            onClick = {
                showChatMenu.value = false
                vm.checkConnected(selectedContact)
            },
            leadingIcon = {
                Icon(Icons.Filled.Info, null, modifier = Modifier.size(20.dp), tint = TealAccentColor)
            }
        )
        // Combo tap: cek OL lalu cek konek dalam satu tap.
        DropdownMenuItem(
            text = { Text(Strings.comboCheckAll) },
            onClick = {
                showChatMenu.value = false
                vm.checkOnline(selectedContact)
                vm.checkConnected(selectedContact)
            },
            leadingIcon = {
                Icon(Icons.Outlined.Bolt, null, modifier = Modifier.size(20.dp), tint = AppOrangeColor)
            }
        )
        // Kirim lokasi saya ke kontak.
        DropdownMenuItem(
            text = { Text(Strings.sendMyLocation) },
            onClick = {
                showChatMenu.value = false
                vm.sendMyLocation(selectedContact)
            },
            leadingIcon = {
                Icon(Icons.Filled.MyLocation, null, modifier = Modifier.size(20.dp), tint = TealAccentColor)
            }
        )
        // Minta GPS: minta kontak kirim posisinya.
        DropdownMenuItem(
            text = { Text("Minta GPS") },
            onClick = {
                showChatMenu.value = false
                vm.requestFriendLocation(selectedContact)
            },
            leadingIcon = {
                Icon(Icons.Outlined.EditLocation, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            }
        )
    } else if (selectedGroup != null) {
        // Per-group actions (QR) — hanya muncul saat chat grup. Klik langsung
        // menampilkan modal QR-nya.
        DropdownMenuItem(
            text = { Text(Strings.qrCodeGroup) },
            onClick = {
                showChatMenu.value = false
                qrGroupModal.value = selectedGroup
            },
            leadingIcon = {
                Icon(Icons.Filled.QrCode, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            }
        )
    }

    // Kunci / Buka Kunci obrolan — tidak tersedia di mode decoy.
    if (!decoyMode && (selectedContact != null || selectedGroup != null)) {
        // True if either selected entity is locked; the == true comparison treats a missing entity
        // as unlocked. For example, a contact with isLocked false and no group gives false, so the
        // item offers to lock.
        val isCurrentLocked = (selectedContact?.isLocked == true) || (selectedGroup?.isLocked == true)
        // Both the label and the icon show the action a tap will perform: a locked chat shows the
        // unlock text with the LockOpen icon, and an unlocked one shows the lock text with the
        // Lock icon.
        DropdownMenuItem(
            text = { Text(if (isCurrentLocked) "Buka Kunci Obrolan" else "Kunci Obrolan") },
            onClick = {
                showChatMenu.value = false
                val newLocked = !isCurrentLocked
                if (selectedContact != null) {
                    // newLocked is the inverse of the state captured at composition. For example,
                    // isCurrentLocked false sends true. Contact chats are identified by userId.
                    vm.toggleChatLock(selectedContact.userId, newLocked)
                } else if (selectedGroup != null) {
                    // Group chats are identified by groupId; the else-if keeps the same
                    // contact-first precedence used for the action items above.
                    vm.toggleChatLock(selectedGroup.groupId, newLocked)
                }
            },
            leadingIcon = {
                Icon(
                    if (isCurrentLocked) Icons.Filled.LockOpen else Icons.Filled.Lock,
                    null, modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        )
    }

    // Bisu / Pulihkan suara — keduanya selalu di bawah Kunci/Buka Kunci.
    val isCurrentMuted = mutedChatIds.contains(currentChatId)
    // Muted status is whether currentChatId is in mutedChatIds. A tap passes only the id, leaving
    // the view model to flip the state. For example, a set containing currentChatId shows the
    // restore label with the NotificationsActive icon.
    DropdownMenuItem(
        text = {
            Text(if (isCurrentMuted) Strings.restoreSound else Strings.muteChat)
        },
        onClick = {
            showChatMenu.value = false
            vm.toggleMuteChat(currentChatId)
        },
        leadingIcon = {
            Icon(
                if (isCurrentMuted) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsOff,
                null, modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    )
    // Hapus Obrolan: konfirmasi lewat dialog yang dibuka oleh pendingDeleteChatId.
    DropdownMenuItem(
        text = { Column {
            // Title and subtitle are stacked in a Column because the text slot takes a single
            // composable; the title uses medium weight to stand above the subtitle.
            Text(Strings.deleteChatTitle, fontWeight = FontWeight.Medium)
            // labelSmall with onSurfaceVariant marks this line as secondary text under the delete
            // title.
            Text(Strings.clearChatSubtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } },
        onClick = {
            showChatMenu.value = false
            pendingDeleteChatId.value = currentChatId
        },
        leadingIcon = {
            Icon(Icons.Filled.Delete, null, modifier = Modifier.size(20.dp), tint = Color(0xFFF45050))
        }
    )
}
