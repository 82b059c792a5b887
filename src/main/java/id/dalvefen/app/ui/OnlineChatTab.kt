/*
 * An open chat: the header (OnlineChatTabTitleContent with its menu, plus the quick-action menu
 * OnlineChatMenuContent) on the mode's dark colour, the message list, and the input bar. Each
 * message is drawn by MessageBubble, which aligns and colours the bubble, fills it with
 * MessageBubbleContent and shows the full-screen image preview. The delete-history confirm
 * and the group QR are dialogs held here.
 */
package id.dalvefen.app.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.MessageEntity
import java.io.File

/**
 * Menu, dialog and draft state is held here so the header, the quick-action menu and the dialogs
 * read and write the same holders; the header row, the message list and the input bar are stacked
 * in one column, and each dialog is drawn after that column only while its holder is non-null.
 */
@Composable
internal fun OnlineChatTab(
    vm: DalveFenViewModel,
    chatId: String,
    selectedContact: ContactEntity?,
    selectedGroup: GroupEntity?,
    contacts: List<ContactEntity>,
    decoyMode: Boolean,
    isCrowdMode: Boolean,
    onRequestPermissions: () -> Unit,
    onOpenEmergency: () -> Unit,
    onOpenCompass: (Double, Double, String) -> Unit,
) {
    // The list comes from vm.selectedChatMessages as is, with no filtering by chatId here.
    val messages by vm.selectedChatMessages.collectAsState()
    val peerMeshStatus by vm.peerMeshStatus.collectAsState()
    val peerOnlineStatus by vm.peerOnlineStatus.collectAsState()
    val mutedChatIds by vm.mutedChatIds.collectAsState()
    // The title content gets these as plain values plus change callbacks, while
    // OnlineChatMenuContent gets the MutableState objects themselves, so either menu can open the
    // same QR or delete dialog.
    val showChatMenu = remember { mutableStateOf(false) }
    val showActionMenu = remember { mutableStateOf(false) }
    val qrGroupModal = remember { mutableStateOf<GroupEntity?>(null) }
    val pendingDeleteChatId = remember { mutableStateOf<String?>(null) }
    // Keyed on chatId, so opening another chat starts with an empty draft, while the draft
    // survives recomposition within the same chat.
    val messageText = remember(chatId) { mutableStateOf("") }
    // The picked image goes to the open chat; a contact image carries the typed text as caption.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The contact is checked first, so if both a contact and a group are set, the image
            // goes to the contact; the group path sends no caption and leaves the draft untouched.
            if (selectedContact != null) {
                vm.sendOnlineCompressedImage(selectedContact, uri, messageText.value)
                messageText.value = ""
            } else if (selectedGroup != null) {
                vm.sendGroupCompressedImage(selectedGroup, uri)
            }
        }
    }
    // Keyed on chatId and messages.size, this reruns on opening a chat and whenever the count
    // changes, jumping without animation to the last item; e.g. 12 messages scroll to index 11. An
    // empty list is skipped because index -1 is not a valid item.
    val listState = rememberLazyListState()
    LaunchedEffect(chatId, messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }

    Column(Modifier.fillMaxSize().background(BanuaColors.SurfaceMuted)) {
        // Crowd mode swaps only the header colour; the rest of the column keeps the same
        // background.
        Surface(color = if (isCrowdMode) BanuaColors.CrowdDark else BanuaColors.PrimaryDark) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all remaining width, leaving the action button at its
                // natural size on the right edge.
                Box(Modifier.weight(1f)) {
                    OnlineChatTabTitleContent(
                        vm = vm,
                        selectedContact = selectedContact,
                        selectedGroup = selectedGroup,
                        isCrowdMode = isCrowdMode,
                        peerMeshStatus = peerMeshStatus,
                        peerOnlineStatus = peerOnlineStatus,
                        selectedChatId = chatId,
                        showChatMenu = showChatMenu.value,
                        onShowChatMenuChange = { showChatMenu.value = it },
                        decoyMode = decoyMode,
                        qrGroupModal = qrGroupModal.value,
                        onQrGroupModalChange = { qrGroupModal.value = it },
                        mutedChatIds = mutedChatIds,
                        pendingDeleteChatId = pendingDeleteChatId.value,
                        onPendingDeleteChatIdChange = { pendingDeleteChatId.value = it },
                    )
                }
                Box {
                    IconButton(onClick = { showActionMenu.value = true }) {
                        Icon(Icons.Filled.Bolt, "Aksi cepat", tint = Color.White)
                    }
                    // The menu shows only while showActionMenu is true; a tap outside sets it back
                    // to false.
                    DropdownMenu(expanded = showActionMenu.value, onDismissRequest = { showActionMenu.value = false }) {
                        OnlineChatMenuContent(
                            selectedContact, selectedGroup, showActionMenu, qrGroupModal, pendingDeleteChatId,
                            decoyMode, chatId, mutedChatIds, vm
                        )
                    }
                }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // Keying by msgId keeps each bubble's remembered state (preview, location answer) with
            // its own message when rows are inserted or removed.
            items(messages, key = { it.msgId }) { msg ->
                MessageBubble(msg, contacts, vm, onRequestPermissions, onOpenCompass)
            }
        }
        // OnlineChatTabInput returns a composable function, and the trailing () calls it here,
        // inside the column, below the list.
        OnlineChatTabInput(selectedContact, selectedGroup, isCrowdMode, onOpenEmergency, vm, imagePicker, messageText)()
    }

    // The id captured from the holder, not the current chatId, is what deleteChat receives;
    // onDismiss sets the holder back to null.
    pendingDeleteChatId.value?.let { id ->
        ConfirmDeleteDialog(
            "Hapus riwayat obrolan?",
            "Semua pesan dan media obrolan ini dihapus dari perangkat. Tindakan ini tidak bisa dibatalkan.",
            onConfirm = { vm.deleteChat(id) },
            onDismiss = { pendingDeleteChatId.value = null },
        )
    }
    // The QR payload is encoded from the whole group entity; closing the dialog sets the holder to
    // null.
    qrGroupModal.value?.let { group ->
        QrPayloadDialog("QR Grup ${group.name}", QrPairingHelper.encodeGroupPayload(group)) { qrGroupModal.value = null }
    }
}

/** One message: aligned by direction, coloured by kind, with its own preview and save state. */
@Composable
private fun MessageBubble(
    msg: MessageEntity,
    contacts: List<ContactEntity>,
    vm: DalveFenViewModel,
    onRequestPermissions: () -> Unit,
    onOpenCompass: (Double, Double, String) -> Unit,
) {
    val context = LocalContext.current
    // Both flags are keyed on msgId, so a composition slot reused for another message starts with
    // fresh values.
    val locationRequestResponded = remember(msg.msgId) { mutableStateOf(false) }
    val showImagePreview = remember(msg.msgId) { mutableStateOf(false) }
    // Copies the stored image file into the document the user picked.
    val saveImage = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { uri ->
        val path = msg.mediaLocalPath
        // Nothing is written when the user cancels the picker (null uri) or the message has no
        // local file.
        if (uri != null && path != null) {
            // Any exception from opening or copying is caught and discarded, so the picker
            // callback never throws.
            runCatching {
                // If openOutputStream returns null, nothing is copied; use closes both streams
                // once the copy ends.
                context.contentResolver.openOutputStream(uri)?.use { out -> File(path).inputStream().use { it.copyTo(out) } }
            }
        }
    }
    val color = when {
        // The emergency colour wins over direction: an id starting with "EMR-" in any case, e.g.
        // "emr-7", gets it even when outgoing.
        msg.msgId.startsWith("EMR-", ignoreCase = true) -> BanuaColors.BubbleEmergency
        msg.isIncoming -> BanuaColors.BubbleIncoming
        else -> BanuaColors.BubbleOutgoing
    }
    // Incoming bubbles sit at the start edge and outgoing ones at the end edge.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = if (msg.isIncoming) Alignment.CenterStart else Alignment.CenterEnd
    ) {
        // Width is capped at 300 dp, so long text wraps inside the bubble.
        Surface(color = color, shape = RoundedCornerShape(12.dp), shadowElevation = 1.dp, modifier = Modifier.widthIn(max = 300.dp)) {
            MessageBubbleContent(
                msg, locationRequestResponded,
                LocationRequestHandler(contacts, context, onRequestPermissions, vm),
                onOpenCompass, showImagePreview, saveImage
            )
        }
    }
    if (showImagePreview.value) {
        // This remember lives inside the if, so the bitmap is kept only while the preview is open;
        // closing it drops the bitmap, and reopening decodes the file again.
        val preview = remember(msg.mediaLocalPath) { msg.mediaLocalPath?.let { BitmapFactory.decodeFile(it) } }
        // A null path or a file BitmapFactory cannot decode shows no dialog, even though
        // showImagePreview stays true.
        if (preview != null) {
            // Turning off usePlatformDefaultWidth lets the preview take the full screen width
            // instead of the platform dialog width.
            Dialog(
                onDismissRequest = { showImagePreview.value = false },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) { ImagePreviewContent(preview, msg, saveImage, showImagePreview)() }
        }
    }
}
