package id.dalvefen.app.location

/**
 * Status lokasi perangkat: izin, sakelar lokasi sistem, apakah koordinat berasal dari fix nyata,
 * serta provider dan akurasi fix terakhir. The defaults describe a device with nothing known yet.
 */
data class GpsHealthState(
    val hasPermission: Boolean = false,
    val isSystemLocationOn: Boolean = false,
    val hasRealCoords: Boolean = false,
    val provider: String = "unknown",
    val accuracyMeters: Int = 0
)
