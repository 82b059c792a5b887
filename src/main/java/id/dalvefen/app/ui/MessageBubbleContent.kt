/*
 * Renders the inside of one chat message bubble from a MessageEntity. It shows the sender name
 * (incoming messages only), an optional image decoded from a local file, the body text, a
 * location-reply or navigation action when the message calls for one, and a right-aligned footer
 * with the time. The two MutableState flags belong to the caller, so this code only sets them and
 * their values outlast its recompositions. User actions leave through the callbacks and the save
 * launcher.
 */
package id.dalvefen.app.ui

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.dalvefen.app.data.local.MessageEntity

@Composable
internal fun MessageBubbleContent(
    msg: MessageEntity,
    locationRequestResponded: MutableState<Boolean>,
    onSendRequestedLocation: (String) -> Boolean,
    onOpenCompass: (Double, Double, String) -> Unit,
    showImagePreview: MutableState<Boolean>,
    saveImage: ManagedActivityResultLauncher<String, Uri?>
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (msg.isIncoming) {
            Text(
                text = msg.senderName,
                color = BanuaColors.PrimaryDark,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Lampiran gambar: dibaca dari file lokal lalu ditampilkan.
        if (msg.mediaLocalPath != null) {
            // The decode is keyed on the path, so it runs again only when the path changes, not on
            // every recomposition. A file that cannot be decoded gives null, and then the image,
            // the save button and the spacer are all skipped.
            val bmp = remember(msg.mediaLocalPath) {
                BitmapFactory.decodeFile(msg.mediaLocalPath)
            }
            if (bmp != null) {
                // Tapping only sets showImagePreview to true; nothing in this function sets it
                // back to false.
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "Lampiran gambar",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 260.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { showImagePreview.value = true }
                )
                // The suggested file name uses the first eight characters of msgId. take(8)
                // returns the whole id if it is shorter, so "ab12" ends the name with "-ab12.jpg".
                TextButton(
                    onClick = { saveImage.launch("NexHop-${msg.msgId.take(8)}.jpg") },
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text("Simpan gambar")
                }
                Spacer(modifier = Modifier.height(6.dp))
            }
        }
        Text(
            text = msg.body,
            color = Color(0xFF1C2522),
            fontSize = 14.sp
        )
        // Tombol balas permintaan lokasi — hanya untuk pesan masuk yang
        // meminta lokasi.
        if (msg.kind == "location_request" && msg.isIncoming) {
            Spacer(modifier = Modifier.height(4.dp))
            // The flag takes the callback's Boolean result. If it returns true, the button is
            // replaced by the status line. If it returns false, the button stays so the user can
            // try again. The senderId is passed so the reply is addressed to whoever sent the
            // request.
            if (locationRequestResponded.value) {
                Text(
                    text = "Permintaan lokasi diproses",
                    color = BanuaColors.OnlineGreen,
                    fontSize = 12.sp
                )
            } else {
                Button(
                    onClick = {
                        locationRequestResponded.value = onSendRequestedLocation(msg.senderId)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text("Kirim lokasi saya")
                }
            }
        }
        // Tombol "Navigasi ke koordinat" — muncul untuk pesan yang
        // membawa koordinat.
        if (msg.latitude != null && msg.longitude != null) {
            // Shown only when both coordinates are non-null. The !! in onClick rely on this check
            // and read the fields again when the button is tapped.
            TextButton(
                onClick = { onOpenCompass(msg.latitude!!, msg.longitude!!, msg.senderName) },
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("Navigasi ke koordinat")
            }
        }
        // Modifier.align(Alignment.End) moves only this footer to the right edge, while the column
        // keeps its other children at Start.
        Row(
            modifier = Modifier.align(Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Delivery status is drawn only for outgoing messages, to the left of the time.
            if (!msg.isIncoming) {
                DeliveryStatusIcon(msg)
            }
            Text(
                text = formatMsgTime(msg.timestamp),
                color = Color.Gray,
                fontSize = 10.sp
            )
        }
    }
}
