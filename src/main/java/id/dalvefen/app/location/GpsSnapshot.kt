package id.dalvefen.app.location

/**
 * One position fix of this device: coordinates, accuracy in whole metres, time in epoch seconds and
 * the provider, plus the optional altitude, speed and bearing. A snapshot built with the defaults is
 * the "no fix" fallback: isDefaultFallback is true and accuracy is 0, so nothing treats it as real.
 */
data class GpsSnapshot(
    val latitude: Double = DEFAULT_LAT,
    val longitude: Double = DEFAULT_LNG,
    val accuracyMeters: Int = 0,
    val timestampSeconds: Long = 0L,
    val providerName: String = "unknown",
    val isDefaultFallback: Boolean = true,
    val altitudeMeters: Double? = null,
    val speedMps: Float? = null,
    val bearingDegrees: Float? = null
) {
    companion object {
        /** Fallback coordinates used while there is no fix. */
        const val DEFAULT_LAT = 0.0
        const val DEFAULT_LNG = 0.0

        fun default(): GpsSnapshot = GpsSnapshot()
    }
}
