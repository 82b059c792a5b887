/*
 * Renders the image-picker button label inside a Row: an image icon, a 6 dp gap, then text that
 * changes with whether pickedUri holds a chosen image.
 */
package id.dalvefen.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OnlineChatTabPickerLabel(private val pickedUri: MutableState<Uri?>) {
    @Composable
    fun RowScope.invoke() {
        Icon(Icons.Filled.Image, null); Spacer(Modifier.width(6.dp)); Text(if (pickedUri.value != null) "Gambar terpilih (kompres <=800KB)" else "Tambah Foto (<=800KB)")
    }
}
