/*
 * Renders the chat input bar in one of three layouts chosen from the current selection and mode.
 * With no contact or group selected it shows only an emergency button. In crowd mode it shows a
 * mesh input whose word count is checked live by TrafficValidator and capped at 15. Otherwise it
 * shows a normal online input with an image picker. All layouts read and write the caller's
 * messageText state, and each send hands the text to DalveFenViewModel before clearing it.
 */
package id.dalvefen.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.mesh.TrafficValidator

/**
 * Selection, mode, callbacks and the text state all come in through constructor vals and are read
 * on each composition, so a changed selection only appears when the caller builds a new instance.
 * messageText is a MutableState held by the caller, so typing here and clearing after a send both
 * trigger recomposition of anything that reads it.
 */
class OnlineChatTabInput(
    private val selectedContact: ContactEntity?,
    private val selectedGroup: GroupEntity?,
    private val isCrowdMode: Boolean,
    private val onOpenEmergency: () -> Unit,
    private val vm: DalveFenViewModel,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val messageText: MutableState<String>
) {
    /**
     * Declared as the invoke operator so an instance can be called like a composable function, for
     * example input(), from inside another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
                    modifier = Modifier
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // && binds tighter than ||, so this reads as (no target) || isCrowdMode. For
                    // example, a contact with crowd mode off falls to the online else branch. No
                    // target with crowd mode on still enters here.
                    if (selectedContact == null && selectedGroup == null || isCrowdMode) {
                        // Testing for a missing target before anything else makes the emergency
                        // button win whenever nothing is selected, even in crowd mode, because the
                        // mesh sender needs a contact or group.
                        if (selectedContact == null && selectedGroup == null) {
                            // onOpenEmergency is passed straight through as the click handler, so
                            // this layout never touches messageText or the view model.
                            Button(
                                onClick = onOpenEmergency,
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = AppOrangeColor
                                )
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                                    Icon(imageVector = Icons.Filled.Sos, contentDescription = "SOS Icon", tint = Color.White)
                                    Spacer(modifier = Modifier.size(8.dp))
                                    Text(text = "KIRIM DARURAT HANONGAN", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        } else {
                            // Crowd mode: offline mesh chat limited to 15 words
                            val typedStr = messageText.value
                            // Keying remember on the current text re-runs the validator only when
                            // the text changes. messageText.value equals typedStr within this
                            // composition, so both name the same string.
                            val validationResult = remember(typedStr) {
                                TrafficValidator.validateCustomOfflineChat(messageText.value)
                            }
                            // The over-limit flag comes from wordCount alone, while sending is
                            // gated separately by validationResult.isValid. For example, 16
                            // words gives "16 / 15 kata" in red and puts the field in its error
                            // state.
                            val isOverLimit = validationResult.wordCount > TrafficValidator.MAX_WORDS
                            val wordCountText = "${validationResult.wordCount} / 15 kata"

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 4.dp, vertical = 2.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The label depends only on whether a group is selected, and the
                                // counter on the right shares the over-limit colour with the
                                // field.
                                Text(
                                    text = if (selectedGroup != null) "Grup Mesh Offline (maks 15 kata)" else "Mesh Offline (maks 15 kata)",
                                    color = AppOrangeColor,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = wordCountText,
                                    color = if (isOverLimit) Color.Red else BanuaColors.PrimaryDark,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Ping is offered only for a single contact.
                                if (selectedContact != null) {
                                    FilledTonalIconButton(
                                        onClick = { vm.sendPing(selectedContact) },
                                        modifier = Modifier.size(40.dp)
                                    ) {
                                        Icon(imageVector = Icons.Filled.NotificationsActive, contentDescription = "Ping Alert", tint = Color.Red)
                                    }
                                }

                                // The field is single-line and shows its error state from the same
                                // over-limit flag as the counter. Typing past the limit is not
                                // blocked here; only the send button reacts.
                                OutlinedTextField(
                                    value = messageText.value,
                                    onValueChange = { messageText.value = it },
                                    modifier = Modifier.weight(1f),
                                    placeholder = { Text("Tulis pesan mesh offline (maks 15 kata)...", fontSize = 12.sp) },
                                    shape = RoundedCornerShape(24.dp),
                                    singleLine = true,
                                    isError = isOverLimit
                                )

                                // The properties are copied into locals so the null checks
                                // smart-cast. A contact is checked before a group, so a contact
                                // wins if both are set. The text is cleared after either send
                                // call.
                                FilledIconButton(
                                    onClick = {
                                        val contact = selectedContact
                                        val group = selectedGroup
                                        if (contact != null) {
                                            // Contact messages go through the 15-word custom
                                            // sender, which takes the text first and the contact
                                            // second.
                                            vm.sendCustom15WordChat(messageText.value, contact)
                                        } else if (group != null) {
                                            // Group messages in crowd mode use the same group
                                            // sender as the online branch, with the group
                                            // first and the text second.
                                            vm.sendGroupChatText(group, messageText.value)
                                        }
                                        messageText.value = ""
                                    },
                                    modifier = Modifier.size(42.dp),
                                    enabled = validationResult.isValid,
                                    colors = IconButtonDefaults.filledIconButtonColors(
                                        containerColor = AppOrangeColor
                                    )
                                ) {
                                    Icon(imageVector = Icons.Filled.Send, contentDescription = "Kirim Mesh Terbatas")
                                }
                            }

                            // The inline error appears under the same condition as the red
                            // counter. It shows the validator's message, or a fixed fallback when
                            // errorMessage is null.
                            if (isOverLimit) {
                                Text(
                                    text = validationResult.errorMessage ?: "Melebihi 15 kata!",
                                    modifier = Modifier.padding(start = 6.dp, top = 2.dp),
                                    color = Color.Red,
                                    fontSize = 11.sp
                                )
                            }
                        }
                    } else {
                        // This is the online layout, reached only when a contact or group is
                        // selected and crowd mode is off. It has no word limit and adds image
                        // sending.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // This repeats the crowd-mode ping button, so a single contact gets a
                            // ping action in both layouts.
                            if (selectedContact != null) {
                                FilledTonalIconButton(
                                    onClick = { vm.sendPing(selectedContact) },
                                    modifier = Modifier.size(40.dp)
                                ) {
                                    Icon(imageVector = Icons.Filled.NotificationsActive, contentDescription = "Ping Alert", tint = Color.Red)
                                }
                            }

                            FilledTonalIconButton(
                                onClick = { imagePicker.launch("image/*") },
                                modifier = Modifier.size(40.dp)
                            ) {
                                Icon(imageVector = Icons.Filled.Image, contentDescription = "Kirim Gambar")
                            }

                            // The placeholder changes for group chats. Unlike the crowd-mode
                            // field, this one has no error state.
                            OutlinedTextField(
                                value = messageText.value,
                                onValueChange = { messageText.value = it },
                                modifier = Modifier.weight(1f),
                                placeholder = {
                                    Text(
                                        if (selectedGroup != null) "Tulis pesan grup..." else "Tulis pesan...",
                                        fontSize = 12.sp
                                    )
                                },
                                shape = RoundedCornerShape(24.dp),
                                singleLine = true
                            )

                            // The routing matches the crowd send at 127, with the contact first
                            // and then the group, but contacts go to sendOnlineChatText. The text
                            // is sent exactly as typed, without trimming, and then cleared.
                            FilledIconButton(
                                onClick = {
                                    val contact = selectedContact
                                    val group = selectedGroup
                                    if (contact != null) {
                                        vm.sendOnlineChatText(contact, messageText.value)
                                    } else if (group != null) {
                                        vm.sendGroupChatText(group, messageText.value)
                                    }
                                    messageText.value = ""
                                },
                                modifier = Modifier.size(42.dp),
                                enabled = messageText.value.isNotBlank(),
                                colors = IconButtonDefaults.filledIconButtonColors(
                                    containerColor = BanuaColors.PrimaryDark
                                )
                            ) {
                                Icon(imageVector = Icons.Filled.Send, contentDescription = "Kirim Pesan")
                            }
                        }
                    }
        }
    }
}
