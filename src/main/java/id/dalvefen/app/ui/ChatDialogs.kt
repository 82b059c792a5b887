/*
 * Dialogs of the chat menus in their plainest form: a QR code with its payload as selectable text
 * (so it can be pasted into "Pairing QR" on another phone).
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun QrPayloadDialog(title: String, payload: String, onDismiss: () -> Unit) {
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
