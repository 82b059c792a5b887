/*
 * The footer pieces of a message bubble: the delivery tick of an outgoing message and its time.
 * deliveryStatus only moves forward: 0 queued, 1 at the relay, 2 delivered, 3 read.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.data.local.MessageStatus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
internal fun DeliveryStatusIcon(msg: MessageEntity) {
    val (icon, label) = when (msg.deliveryStatus) {
        0 -> Icons.Filled.Schedule to "Menunggu dikirim"
        1 -> Icons.Filled.Done to "Terkirim ke relay"
        2 -> Icons.Filled.DoneAll to "Diterima"
        else -> Icons.Filled.DoneAll to "Dibaca"
    }
    Icon(
        icon, contentDescription = label, modifier = Modifier.size(14.dp),
        tint = if (msg.deliveryStatus >= MessageStatus.READ) BanuaColors.DeliveredBlue else Color.Gray
    )
}

/** Jam:menit untuk pesan hari ini, selain itu tanggal dan jam. */
internal fun formatMsgTime(timestamp: Long): String {
    val then = Calendar.getInstance().apply { timeInMillis = timestamp }
    val now = Calendar.getInstance()
    val sameDay = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    val pattern = if (sameDay) "HH:mm" else "dd/MM HH:mm"
    return SimpleDateFormat(pattern, Locale("id", "ID")).format(Date(timestamp))
}
