/*
 * Draws a full-screen preview of one message's image. A near-opaque black column holds a
 * right-aligned action row, then the bitmap, then the message text as a caption. All state goes
 * out through values the caller supplies: saving starts the activity-result launcher, and closing
 * writes false into the shared preview flag.
 */
package id.dalvefen.app.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import id.dalvefen.app.data.local.MessageEntity

/** Pratinjau gambar layar penuh dengan tombol simpan dan tutup, serta teks pesan bila ada. */
internal class ImagePreviewContent(
    private val preview: Bitmap,
    private val msg: MessageEntity,
    private val saveImage: ManagedActivityResultLauncher<String, Uri?>,
    private val showImagePreview: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.96f)), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // The suggested file name uses at most the first eight characters of msgId, and a
                // shorter id is used whole, so an id of abc gives NexHop-abc.jpg.
                TextButton(onClick = { saveImage.launch("NexHop-${msg.msgId.take(8)}.jpg") }) { Text("SIMPAN") }
                TextButton(onClick = { showImagePreview.value = false }) { Text("TUTUP") }
            }
            // weight(1f) gives the image all the height left after the button row and the caption,
            // and Fit scales it without cropping or distorting.
            Image(bitmap = preview.asImageBitmap(), contentDescription = "Pratinjau gambar", modifier = Modifier.weight(1f).fillMaxWidth().padding(8.dp), contentScale = ContentScale.Fit)
            if (msg.body.isNotBlank()) Text(msg.body, modifier = Modifier.padding(12.dp), color = Color.White)
        }
    }
}
