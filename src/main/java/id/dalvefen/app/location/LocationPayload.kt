/*
 * Turns a GpsSnapshot into one pipe-separated line starting with LOC, and parses such lines back
 * into Parsed for display by describe. encode always writes all nine fields. decode needs only the
 * prefix, latitude, longitude and a positive accuracy, and fills in defaults for the rest, so
 * shorter lines still decode.
 */
package id.dalvefen.app.location

import java.util.Locale

/**
 * Serialisasi lokasi ke string.
 * Format: LOC|lat|lon|acc_m|timestamp_s|provider|alt_m|speed_mps|bearing_deg
 * Field setelah akurasi boleh tidak ada saat decode.
 */
object LocationPayload {

    private const val SEP = "|"
    const val PREFIX = "LOC"

    data class Parsed(
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Int,
        val timestampSeconds: Long,
        val providerName: String = "unknown",
        val altitudeMeters: Double? = null,
        val speedMps: Float? = null,
        val bearingDegrees: Float? = null
    ) {
        /**
         * Accuracy of zero or less means no fix. A Parsed returned by decode always has this true,
         * because decode rejects acc <= 0.
         */
        val hasLocation: Boolean get() = accuracyMeters > 0
    }

    fun from(gps: GpsSnapshot): Parsed = Parsed(
            latitude = gps.latitude,
            longitude = gps.longitude,
            accuracyMeters = gps.accuracyMeters,
            timestampSeconds = gps.timestampSeconds,
            providerName = gps.providerName,
            altitudeMeters = gps.altitudeMeters,
            speedMps = gps.speedMps,
            bearingDegrees = gps.bearingDegrees
        )

    fun encode(gps: GpsSnapshot): String = buildString {
            append(PREFIX).append(SEP)
            append(gps.latitude).append(SEP)
            append(gps.longitude).append(SEP)
            append(gps.accuracyMeters).append(SEP)
            append(gps.timestampSeconds).append(SEP)
            // Pipes in the provider name become spaces, so the name cannot split into extra fields
            // and shift the ones after it.
            append(gps.providerName.replace(SEP, " ")).append(SEP)
            append(gps.altitudeMeters?.toString().orEmpty()).append(SEP)
            append(gps.speedMps?.toString().orEmpty()).append(SEP)
            append(gps.bearingDegrees?.toString().orEmpty())
        }

    fun decode(text: String): Parsed? {
        if (!text.startsWith(PREFIX + SEP)) return null
        val parts = text.split(SEP)
        val lat = parts.getOrNull(1)?.toDoubleOrNull() ?: return null
        val lon = parts.getOrNull(2)?.toDoubleOrNull() ?: return null
        val acc = parts.getOrNull(3)?.toIntOrNull() ?: return null
        // A non-positive accuracy rejects the whole line, so "LOC|1.0|2.0|0" returns null.
        if (acc <= 0) return null
        // A missing or unreadable timestamp becomes 0 instead of rejecting the line.
        val ts = parts.getOrNull(4)?.toLongOrNull() ?: 0L
        return Parsed(
            latitude = lat,
            longitude = lon,
            accuracyMeters = acc,
            timestampSeconds = ts,
            providerName = parts.getOrNull(5)?.takeIf { it.isNotBlank() } ?: "unknown",
            altitudeMeters = parts.getOrNull(6)?.toDoubleOrNull(),
            speedMps = parts.getOrNull(7)?.toFloatOrNull(),
            bearingDegrees = parts.getOrNull(8)?.toFloatOrNull()
        )
    }

    fun describe(location: Parsed): String = buildString {
            append("Lokasi GPS • ")
            append(String.format("%.5f", location.latitude)).append(", ")
            append(String.format("%.5f", location.longitude))
            append(" • ±").append(location.accuracyMeters).append(" m")
            if (location.providerName.isNotBlank() && location.providerName != "unknown") {
                append(" • ").append(location.providerName.uppercase(Locale.ROOT))
            }
            location.altitudeMeters?.let { append(" • alt ").append(String.format("%.0f", it)).append(" m") }
            // Converts m/s to km/h, so 2.5 prints "9.0 km/j". Speeds of 0.1 or less are left out.
            location.speedMps?.let { if (it > 0.1f) append(" • ").append(String.format("%.1f", it * 3.6f)).append(" km/j") }
            // Negative bearings are left out, so only values of 0 and above are shown.
            location.bearingDegrees?.let { if (it >= 0) append(" • arah ").append(String.format("%.0f", it)).append("°") }
        }
}
