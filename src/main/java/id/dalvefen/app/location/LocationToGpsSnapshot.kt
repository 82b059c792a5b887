/*
 * Maps an Android Location to a GpsSnapshot. Accuracy is truncated and kept at least 1 so decode
 * accepts it, time becomes seconds, and missing readings become null.
 */
package id.dalvefen.app.location

import android.location.Location

internal fun Location.toGpsSnapshot(): GpsSnapshot = GpsSnapshot(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracy.toInt().coerceAtLeast(1),
        timestampSeconds = time / 1000L,
        providerName = provider ?: "gps",
        isDefaultFallback = false,
        altitudeMeters = if (hasAltitude()) altitude else null,
        speedMps = if (hasSpeed()) speed else null,
        bearingDegrees = if (hasBearing()) bearing else null
    )
