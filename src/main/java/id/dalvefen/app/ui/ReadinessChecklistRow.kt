/*
 * One row of the mesh readiness checklist: a status icon, the title and description, and an
 * action button while the item is not yet satisfied.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A null [actionLabel] shows no button. */
@Composable
fun ReadinessChecklistRow(title: String, description: String, granted: Boolean, actionLabel: String?, onAction: () -> Unit) {
    // The single granted flag picks the icon, its spoken description and its tint together.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (granted) Icons.Default.CheckCircle else Icons.Default.Warning,
            contentDescription = if (granted) "Siap" else "Belum siap",
            tint = if (granted) BanuaColors.OnlineGreen else BanuaColors.CrowdAmber
        )
        // weight(1f) makes the text column take the space between icon and button, so a long
        // description wraps instead of pushing the button out.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Text(description, color = Color(0xFF546E7A), fontSize = 11.sp)
        }
        // Both conditions are needed: a granted row never shows a button, even with a label, and
        // an unready row with a null label shows none.
        if (!granted && actionLabel != null) {
            TextButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}
