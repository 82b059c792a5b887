/*
 * Draws a round profile picture from a Base64 image, or the first letter of the name on a tinted
 * circle when there is no picture or it cannot be decoded.
 */
package id.dalvefen.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.dalvefen.app.crypto.CryptoManager

/**
 * The bitmap is remembered per avatarB64 value, so decoding runs once for each distinct string,
 * not on every recomposition.
 */
@Composable
internal fun ProfileAvatar(displayName: String, avatarB64: String, sizeDp: Int) {
    val bitmap = remember(avatarB64) {
        // A blank string skips decoding, a Base64 error becomes null through runCatching, and
        // BitmapFactory returns null for bytes it cannot read, so every failure path leads to the
        // letter circle.
        avatarB64.takeIf { it.isNotBlank() }?.let {
            runCatching { CryptoManager.decodeBase64(it) }.getOrNull()
                ?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
        }
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = displayName,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(sizeDp.dp).clip(CircleShape)
        )
    } else {
        Surface(Modifier.size(sizeDp.dp), shape = CircleShape, color = BanuaColors.PrimarySoft) {
            Box(contentAlignment = Alignment.Center) {
                // Trimming first keeps leading spaces from giving a blank initial: "  budi" gives
                // "B", and an empty or all-space name gives "?".
                Text(
                    text = displayName.trim().take(1).uppercase().ifEmpty { "?" },
                    color = BanuaColors.PrimaryDark,
                    fontWeight = FontWeight.Bold,
                    fontSize = (sizeDp * 0.45f).sp
                )
            }
        }
    }
}
