/*
 * The Darurat tab: a target chooser (one contact or everyone), the status dialog, the quick
 * actions, the preset and mesh menus, and the emergency feed with paging. Every send goes through
 * the view model with the chosen target; a null target means broadcast.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.mesh.EmergencyQuickActions
import id.dalvefen.app.mesh.EmergencyStatusAction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Body of the EMERGENCY tab; [contacts] are the (decoy-filtered) contacts the target can be. */
@Composable
fun EmergencyTabContent(vm: DalveFenViewModel, contacts: List<ContactEntity>) {
    // The mesh menu receives this State, not the list. rememberUpdatedState writes the newest
    // contacts into it on every recomposition, so code holding it reads the current list even
    // after it was captured earlier.
    val contactsState = rememberUpdatedState(contacts)
    // The feed list, the has-more flag and the page size come from the view model. Each one
    // recomposes this tab when its flow emits.
    val feed by vm.emergencyFeed.collectAsState()
    val feedHasMore by vm.emergencyFeedHasMore.collectAsState()
    val feedPageSize by vm.emergencyFeedPageSize.collectAsState()
    // Null means broadcast. The root swaps tab bodies with a when, so leaving this tab drops this
    // remembered state, and coming back starts again at broadcast.
    val targetPeer = remember { mutableStateOf<ContactEntity?>(null) }
    val showTargetMenu = remember { mutableStateOf(false) }
    val showStatusDialog = remember { mutableStateOf(false) }
    val showEmergencyMenu = remember { mutableStateOf(false) }
    val showPresetMenu = remember { mutableStateOf(false) }
    // This value is read once per composition and is used for labels and for the enabled flags.
    // The click handlers read targetPeer.value at the moment of the click instead.
    val target = targetPeer.value

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Text("Tujuan", modifier = Modifier.padding(top = 12.dp), color = BanuaColors.PrimaryDark, fontWeight = FontWeight.SemiBold)
            Box {
                OutlinedButton(onClick = { showTargetMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(target?.displayName ?: "Semua (siaran mesh)")
                }
                // The menu sits in the same Box as the button, so it opens anchored to that
                // button.
                DropdownMenu(expanded = showTargetMenu.value, onDismissRequest = { showTargetMenu.value = false }) {
                    DropdownMenuItem(text = { Text("Semua (siaran mesh)") }, onClick = {
                        showTargetMenu.value = false
                        targetPeer.value = null
                    })
                    // With no contacts, the menu offers only the broadcast entry. Choosing a
                    // contact stores the whole entity, which later goes into each send.
                    contacts.forEach { contact ->
                        DropdownMenuItem(text = { Text(contact.displayName) }, onClick = {
                            showTargetMenu.value = false
                            targetPeer.value = contact
                        })
                    }
                }
            }
        }
        item {
            // This button only opens the status dialog below; nothing is sent until the user picks
            // an entry there.
            Button(
                onClick = { showStatusDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = BanuaDanger)
            ) {
                Icon(Icons.Default.Sos, contentDescription = null)
                Text("Kirim Status Darurat", modifier = Modifier.padding(start = 8.dp))
            }
        }
        item {
            Text("Aksi cepat", color = BanuaColors.PrimaryDark, fontWeight = FontWeight.SemiBold)
        }
        // Each quick action is its own lazy row keyed by its id. A tap sends at once to the
        // current target, and there is no confirmation step.
        items(EmergencyQuickActions.all, key = { it.id }) { action ->
            OutlinedButton(onClick = { vm.sendQuickAction(action, targetPeer.value) }, modifier = Modifier.fillMaxWidth()) {
                // Actions marked critical are drawn in the danger colour; all others use the
                // primary dark colour.
                Text(action.label, color = if (action.critical) BanuaDanger else BanuaColors.PrimaryDark)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(modifier = Modifier.weight(1f)) {
                    OutlinedButton(onClick = { showPresetMenu.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Pesan Preset") }
                    // The menu body comes from a PresetMenuContent built with the view model, the
                    // menu's open flag and the target state. That body is then invoked inside the
                    // menu's column scope.
                    DropdownMenu(
                        expanded = showPresetMenu.value,
                        onDismissRequest = { showPresetMenu.value = false },
                        content = { PresetMenuContent(vm, showPresetMenu, targetPeer)(this) }
                    )
                }
                Box(modifier = Modifier.weight(1f)) {
                    OutlinedButton(onClick = { showEmergencyMenu.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Menu Mesh") }
                    // With broadcast chosen, target is null, so both items below are greyed out.
                    // The let inside each handler guards the null case a second time.
                    DropdownMenu(expanded = showEmergencyMenu.value, onDismissRequest = { showEmergencyMenu.value = false }) {
                        // Ping and the reachability probe need one contact, not a broadcast
                        DropdownMenuItem(text = { Text("Ping!!") }, enabled = target != null, onClick = {
                            showEmergencyMenu.value = false
                            targetPeer.value?.let(vm::sendPing)
                        }, leadingIcon = { Icon(Icons.Default.NotificationsActive, contentDescription = null) })
                        DropdownMenuItem(text = { Text("Cek Terhubung (Mesh)") }, enabled = target != null, onClick = {
                            showEmergencyMenu.value = false
                            targetPeer.value?.let(vm::checkConnected)
                        })
                        // This part of the menu gets the contacts holder, the open flag and the
                        // target state, so it can read and change the same selection as the items
                        // above it.
                        EmergencyMeshMenuContent(vm, contactsState, showEmergencyMenu, targetPeer)
                    }
                }
            }
        }
        item {
            HorizontalDivider()
            Text("Kabar darurat", modifier = Modifier.padding(top = 4.dp), color = BanuaColors.PrimaryDark, fontWeight = FontWeight.SemiBold)
            // The empty-feed text lives in the header item, because the feed items below add no
            // rows for an empty list.
            if (feed.isEmpty()) Text("Belum ada kabar darurat.", color = Color.Gray, fontSize = 12.sp)
        }
        // Rows are keyed by msgId, so existing rows keep their identity while later pages are
        // appended.
        items(feed, key = { it.msgId }) { msg ->
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(BanuaColors.BubbleEmergency, RoundedCornerShape(8.dp))
                    .padding(8.dp)
            ) {
                // Incoming messages show the sender's name; the user's own messages show "Saya".
                Text(if (msg.isIncoming) msg.senderName else "Saya", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                Text(msg.body)
                // A new formatter in the device locale is made for each row. The result is the
                // day/month and time, followed by " • Mesh" or " • Relay" according to viaMesh.
                Text(
                    SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(msg.timestamp)) + if (msg.viaMesh) " • Mesh" else " • Relay",
                    color = Color.Gray,
                    fontSize = 11.sp
                )
            }
        }
        // The paging footer appears only when the feed has entries, so an empty feed also hides
        // the page-size choice.
        if (feed.isNotEmpty()) {
            item {
                // The page size takes the row under "Muat lebih banyak"; a new size starts again from its first page.
                Column {
                    if (feedHasMore) TextButton(onClick = vm::loadMoreEmergencyFeed) { Text("Muat lebih banyak") }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Per halaman", color = Color.Gray, fontSize = 12.sp)
                        // The sizes are fixed at 10, 20 and 50. The one equal to feedPageSize is
                        // bold; if the view model holds some other size, none of them is bold.
                        listOf(10, 20, 50).forEach { size ->
                            TextButton(onClick = { vm.setEmergencyFeedPageSize(size) }) {
                                Text("$size", fontWeight = if (size == feedPageSize) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the LazyColumn, over the whole tab.
    if (showStatusDialog.value) {
        AlertDialog(
            onDismissRequest = { showStatusDialog.value = false },
            title = { Text("Status darurat ke ${target?.displayName ?: "semua"}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // There is one button for each enum constant, in declaration order. A tap
                    // closes the dialog first and then sends the chosen status to the target
                    // current at that moment.
                    EmergencyStatusAction.values().forEach { action ->
                        TextButton(onClick = {
                            showStatusDialog.value = false
                            vm.sendEmergencyStatus(action, targetPeer.value)
                        }, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                                Text(action.title, fontWeight = FontWeight.SemiBold)
                                Text(action.subtitle, color = Color.Gray, fontSize = 11.sp)
                            }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { DismissStatusDialogButton(showStatusDialog)() }
        )
    }
}
