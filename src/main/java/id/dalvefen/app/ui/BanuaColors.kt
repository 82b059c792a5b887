/*
 * Fixed colour palette for the app's Compose UI. Each hex literal is ARGB with alpha in the top
 * byte, so every colour here, starting 0xFF, is fully opaque.
 */
package id.dalvefen.app.ui

import androidx.compose.ui.graphics.Color

internal object BanuaColors {
    val PrimaryDark = Color(0xFF0A4D3C)
    val PrimarySoft = Color(0xFFE0F2F1)
    val CrowdDark = Color(0xFF4A1800)
    val CrowdAmber = Color(0xFFFF9800)
    val OnlineGreen = Color(0xFF2E7D32)
    val BubbleOutgoing = Color(0xFFDCF8C6)
    val BubbleIncoming = Color(0xFFFFFFFF)
    val BubbleEmergency = Color(0xFFFFEBEE)
    val DeliveredBlue = Color(0xFF0288D1)
    val SurfaceMuted = Color(0xFFF7F9F8)
}

/** Merah untuk tindakan yang menghapus data. */
internal val BanuaDanger = Color(0xFFC62828)
/** Aksen teal untuk tindakan lokasi dan koneksi. */
internal val TealAccentColor = Color(0xFF00897B)
/** Oranye yang sama dengan tombol darurat dan mesh. */
internal val AppOrangeColor = Color(0xFFE65100)
