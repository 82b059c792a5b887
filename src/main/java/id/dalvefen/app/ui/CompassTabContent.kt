/*
 * The Kompas tab: computes the bearing and distance from my GPS fix to the compass target, and
 * the angle relative to the device heading, then places CompassDirectionTabContent.
 */
package id.dalvefen.app.ui

import android.location.Location
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

/** Body of the COMPASS tab. */
@Composable
fun CompassTabContent(vm: DalveFenViewModel) {
    val gps = vm.myGps.collectAsState()
    val heading = vm.deviceAzimuthDeg.collectAsState()
    val target = vm.compassTarget.collectAsState()
    val contacts = vm.contacts.collectAsState()
    // results[0] is the distance in metres, results[1] the initial bearing in degrees (-180..180)
    val results = FloatArray(2)
    Location.distanceBetween(gps.value.latitude, gps.value.longitude, target.value.latitude, target.value.longitude, results)
    val bearing = (results[1].toDouble() + 360.0) % 360.0
    // The contact whose last known location is the target, if the target came from one
    val targetContact = contacts.value.firstOrNull {
        it.lastKnownLat == target.value.latitude && it.lastKnownLon == target.value.longitude
    }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        CompassDirectionTabContent(
            bearing = bearing,
            distance = results[0].toDouble(),
            relative = (bearing - heading.value).toFloat(),
            targetContact = targetContact,
            target = target,
            heading = heading,
            gps = gps
        )
    }
}

/** Indonesian 8-point name of a bearing, matching the dial labels (U, TL, T, TG, S, BD, B, BL). */
internal fun compassDirectionName(bearing: Double): String {
    val names = arrayOf("Utara", "Timur Laut", "Timur", "Tenggara", "Selatan", "Barat Daya", "Barat", "Barat Laut")
    return names[(Math.floorMod(Math.round(bearing / 45.0), 8L)).toInt()]
}
