/*
 * The chat tab. With no chat selected it shows the chat list: the stories row, the entry points to
 * add a contact by PIN, to pair from a QR payload, to show the own QR and to create a group, then
 * the contacts and the groups, each sorted by their latest message, with a preview and an unread
 * badge; the emergency button sits under the list. A tap selects the chat, and the open chat
 * (OnlineChatTab) takes the whole screen. Dialogs opened through the view model are hosted here
 * so they work from the list and from an open chat.
 */
package id.dalvefen.app.ui

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.data.local.StoryEntity

/**
 * Chooses between the chat list and the open chat based on the selected chat id, and runs a side
 * effect tied to the decoy mode, the selection and the locked chats. ChatModals is placed after
 * both branches, so any panel the view model opens draws over whichever one is showing.
 */
@Composable
internal fun ChatTabContent(
    vm: DalveFenViewModel,
    decoyMode: Boolean,
    isCrowdMode: Boolean,
    onRequestPermissions: () -> Unit,
    onOpenEmergency: () -> Unit,
    onOpenCompass: (Double, Double, String) -> Unit,
) {
    // Both values are kept as State objects rather than delegated, because the State objects
    // themselves are passed to OnlineChatTabEffect.
    val selectedChatId = vm.selectedChatId.collectAsState()
    val lockedChatIds = vm.lockedChatIds.collectAsState()
    val contacts by vm.contacts.collectAsState()
    val groups by vm.groups.collectAsState()
    // The effect restarts, cancelling the previous run, whenever decoy mode, the selected chat or
    // the set of locked chats changes. Its object is built from these inputs and invoked with the
    // effect's coroutine scope.
    LaunchedEffect(decoyMode, selectedChatId.value, lockedChatIds.value) {
        OnlineChatTabEffect(decoyMode, vm, selectedChatId, lockedChatIds)(this)
    }

    // A null id shows the list. Any other id opens that chat.
    val chatId = selectedChatId.value
    if (chatId == null) {
        ChatListContent(vm, contacts, groups, isCrowdMode, onOpenEmergency)
    } else {
        // The id is looked up both as a contact userId and as a group groupId. Either lookup, or
        // both, may come back null.
        OnlineChatTab(
            vm = vm,
            chatId = chatId,
            selectedContact = contacts.find { it.userId == chatId },
            selectedGroup = groups.find { it.groupId == chatId },
            contacts = contacts,
            decoyMode = decoyMode,
            isCrowdMode = isCrowdMode,
            onRequestPermissions = onRequestPermissions,
            onOpenEmergency = onOpenEmergency,
            onOpenCompass = onOpenCompass,
        )
    }
    // Returns without drawing anything when no panel is open.
    ChatModals(vm)
}

/**
 * Builds the list screen. The flags for the local dialogs and the story draft live in remember
 * here, so they reset when the list leaves composition, for example when a chat is selected.
 */
@Composable
private fun ChatListContent(
    vm: DalveFenViewModel,
    contacts: List<ContactEntity>,
    groups: List<GroupEntity>,
    isCrowdMode: Boolean,
    onOpenEmergency: () -> Unit,
) {
    // Both maps are keyed by chat id. A chat with no entry has no preview, and an unread count of
    // 0 is used for it.
    val recent by vm.recentMessagesByChat.collectAsState()
    val unread by vm.unreadCountsByChat.collectAsState()
    val stories by vm.activeStories.collectAsState()
    var showAddContact by remember { mutableStateOf(false) }
    var showPairQr by remember { mutableStateOf(false) }
    var showCreateGroup by remember { mutableStateOf(false) }
    var openedStory by remember { mutableStateOf<StoryEntity?>(null) }
    // These three are held as MutableState objects rather than delegates, because PostStoryButton,
    // CloseStoryDialogButton and OnlineChatTabPickerLabel receive them and read or write them
    // directly.
    val showStoryDialog = remember { mutableStateOf(false) }
    val storyText = remember { mutableStateOf("") }
    val pickedUri = remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null and leaves the earlier choice in place. The same launcher is
    // also given to OnlineChatTabInput.
    val storyImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) pickedUri.value = uri
    }
    // Both sorted copies are recomputed on every recomposition, using the current recent-message
    // map, so they follow new messages.
    val sortedContacts = contacts.sortedWith(ContactNameComparator(ContactRecencyComparator(recent)))
    val sortedGroups = groups.sortedWith(GroupNameComparator(GroupRecencyComparator(recent)))

    Column(Modifier.fillMaxSize()) {
        // weight(1f) lets the list take the remaining height, which keeps the input row below it
        // at the bottom of the screen.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            item {
                // Adding a story first clears the text and the picked image, so each new draft
                // starts empty.
                StoriesRow(stories, onAdd = {
                    storyText.value = ""
                    pickedUri.value = null
                    showStoryDialog.value = true
                }, onOpen = { openedStory = it })
            }
            item {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    AssistChip(onClick = { showAddContact = true }, label = { Text("Tambah PIN") }, leadingIcon = { Icon(Icons.Filled.PersonAdd, null) })
                    AssistChip(onClick = { showPairQr = true }, label = { Text("Pairing QR") }, leadingIcon = { Icon(Icons.Filled.QrCode, null) })
                    AssistChip(onClick = { vm.showQrModal() }, label = { Text("QR Saya") }, leadingIcon = { Icon(Icons.Filled.QrCode, null) })
                    AssistChip(onClick = { showCreateGroup = true }, label = { Text("Buat Grup") }, leadingIcon = { Icon(Icons.Filled.GroupAdd, null) })
                }
                HorizontalDivider()
            }
            // The hint appears only when there are no contacts and no groups at all.
            if (sortedContacts.isEmpty() && sortedGroups.isEmpty()) {
                item {
                    Text(
                        "Belum ada obrolan. Tambahkan teman lewat PIN atau QR.",
                        color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(16.dp)
                    )
                }
            }
            // Contact and group rows share one LazyColumn, so their keys must be unique across
            // both lists. A userId equal to a groupId would clash.
            items(sortedContacts, key = { it.userId }) { contact ->
                ChatListRow(
                    title = contact.displayName.ifBlank { contact.userId },
                    preview = recent[contact.userId],
                    unread = unread[contact.userId] ?: 0,
                    onClick = { vm.selectChat(contact.userId) },
                ) { ProfileAvatar(contact.displayName, contact.avatarB64, 44) }
            }
            // A group row uses the same preview and unread maps, looked up by groupId.
            items(sortedGroups, key = { it.groupId }) { group ->
                ChatListRow(
                    title = group.name,
                    preview = recent[group.groupId],
                    unread = unread[group.groupId] ?: 0,
                    onClick = { vm.selectChat(group.groupId) },
                ) {
                    // Groups have no avatar, so a round tile with the group icon stands in its
                    // place.
                    Surface(Modifier.size(44.dp), shape = CircleShape, color = BanuaColors.PrimarySoft) {
                        Icon(Icons.Filled.Groups, null, tint = BanuaColors.PrimaryDark, modifier = Modifier.padding(10.dp))
                    }
                }
            }
        }
        // Without a selected chat the input shows only its emergency button.
        OnlineChatTabInput(null, null, isCrowdMode, onOpenEmergency, vm, storyImagePicker, remember { mutableStateOf("") })()
    }

    // The confirm and dismiss buttons are objects built over the shared state and invoked in
    // place. Each recomposition builds them again from the current state objects.
    if (showStoryDialog.value) {
        AlertDialog(
            onDismissRequest = { showStoryDialog.value = false },
            title = { Text("Buat Story (24 jam)") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(storyText.value, { storyText.value = it }, label = { Text("Teks story") })
                    // Opens the system content picker filtered to images, and the launcher
                    // callback stores the result in pickedUri.
                    OutlinedButton(onClick = { storyImagePicker.launch("image/*") }) {
                        // The button label is built from pickedUri, so it recomposes once an image
                        // has been picked.
                        with(OnlineChatTabPickerLabel(pickedUri)) { invoke() }
                    }
                }
            },
            confirmButton = { PostStoryButton(vm, storyText, pickedUri, showStoryDialog)() },
            dismissButton = { CloseStoryDialogButton(showStoryDialog)() },
        )
    }
    // A non-null openedStory shows its viewer, and every way of closing the viewer sets it back to
    // null.
    openedStory?.let { story ->
        AlertDialog(
            onDismissRequest = { openedStory = null },
            title = { Text(story.senderName) },
            text = {
                Column {
                    // A null path or a failed decode gives a null bitmap, and then only the text
                    // and the expiry line show.
                    val bmp = remember(story.mediaLocalPath) { story.mediaLocalPath?.let { BitmapFactory.decodeFile(it) } }
                    if (bmp != null) {
                        Image(bmp.asImageBitmap(), "Gambar story", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp))
                        Spacer(Modifier.size(8.dp))
                    }
                    Text(story.text)
                    Text("Berlaku hingga ${formatMsgTime(story.expiresAt)}", color = Color.Gray, fontSize = 11.sp)
                }
            },
            confirmButton = { TextButton(onClick = { openedStory = null }) { Text("Tutup") } },
        )
    }
    // Each dialog shows while its flag is true, and its onDismiss clears the flag.
    if (showAddContact) AddContactByPinDialog(vm, onDismiss = { showAddContact = false })
    if (showPairQr) PairFromQrDialog(vm, onDismiss = { showPairQr = false })
    if (showCreateGroup) CreateGroupDialog(vm, contacts, onDismiss = { showCreateGroup = false })
}

/**
 * The add tile always comes first, followed by one tile per story in the order of the list it
 * receives.
 */
@Composable
private fun StoriesRow(stories: List<StoryEntity>, onAdd: () -> Unit, onOpen: (StoryEntity) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onAdd)) {
            Surface(Modifier.size(52.dp), shape = CircleShape, color = BanuaColors.PrimaryDark) {
                Icon(Icons.Filled.Add, "Buat story", tint = Color.White, modifier = Modifier.padding(14.dp))
            }
            Text("Story", fontSize = 11.sp)
        }
        stories.forEach { story ->
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.widthIn(max = 64.dp).clickable { onOpen(story) }
            ) {
                ProfileAvatar(story.senderName, "", 52)
                Text(story.senderName, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * The avatar slot lets contact rows and group rows share one layout.
 */
@Composable
private fun ChatListRow(title: String, preview: MessageEntity?, unread: Int, onClick: () -> Unit, avatar: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        avatar()
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Outgoing messages get the "Anda: " prefix, incoming ones show their body alone, and
            // a chat with no message shows a placeholder.
            Text(
                text = preview?.let { (if (it.isIncoming) "" else "Anda: ") + it.body } ?: "Belum ada pesan",
                color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            if (preview != null) Text(formatMsgTime(preview.timestamp), color = Color.Gray, fontSize = 10.sp)
            // The badge appears only for a positive count.
            if (unread > 0) Badge(containerColor = BanuaColors.OnlineGreen, contentColor = Color.White) { Text("$unread") }
        }
    }
}

/** Cari teman di relay lewat PIN 6 karakter; hasilnya tampil di dialog, sukses menutupnya. */
@Composable
private fun AddContactByPinDialog(vm: DalveFenViewModel, onDismiss: () -> Unit) {
    // result keeps the last text reported by the view model, and that text stays under the field
    // until the next report.
    var pin by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tambah Teman via PIN") },
        text = {
            Column {
                OutlinedTextField(pin, { pin = it }, label = { Text("PIN teman") }, singleLine = true)
                result?.let { Text(it, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
            }
        },
        confirmButton = {
            Button(onClick = {
                vm.searchAndAddContactOnline(pin, onSuccess = { onDismiss() }, onResult = { result = it })
            }) { Text("Cari & Tambah") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}

/** Pairing offline: isi QR teman ditempel atau diketik (tidak ada pemindai kamera). */
@Composable
private fun PairFromQrDialog(vm: DalveFenViewModel, onDismiss: () -> Unit) {
    // The payload text is local to the dialog and starts empty each time the dialog opens.
    var payload by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Pairing dari QR") },
        text = {
            OutlinedTextField(payload, { payload = it }, label = { Text("Tempel isi QR teman") }, minLines = 3)
        },
        confirmButton = {
            Button(enabled = payload.isNotBlank(), onClick = {
                vm.pairContactFromQrPayload(payload)
                onDismiss()
            }) { Text("Pairing") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}

@Composable
private fun CreateGroupDialog(vm: DalveFenViewModel, contacts: List<ContactEntity>, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // Holds the selected userIds. Adding to or removing from a Kotlin set keeps insertion order,
    // so members.toList() lists members in the order they were picked.
    var members by remember { mutableStateOf(setOf<String>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Buat Grup") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                OutlinedTextField(name, { name = it }, label = { Text("Nama grup") }, singleLine = true)
                if (contacts.isEmpty()) Text("Belum ada teman untuk diundang.", color = Color.Gray, fontSize = 12.sp)
                contacts.forEach { contact ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // The whole row toggles membership: tapping a contact already selected
                            // removes it, and tapping it again adds it back.
                            members = if (contact.userId in members) members - contact.userId else members + contact.userId
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null onCheckedChange makes the checkbox display-only, so the row's
                        // click is the single place where selection changes.
                        Checkbox(checked = contact.userId in members, onCheckedChange = null)
                        Text(contact.displayName.ifBlank { contact.userId })
                    }
                }
            }
        },
        confirmButton = {
            Button(enabled = name.isNotBlank(), onClick = {
                vm.createGroup(name, members.toList())
                onDismiss()
            }) { Text("Buat") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}
