/*
 * Draws a compass tab that points toward a target location, with the bearing, distance, heading
 * and accuracy figures listed underneath. The caller passes in the bearing, distance and relative
 * angle already computed. The target, heading and GPS fix arrive as State holders, and reading
 * their value during composition makes this content recompose whenever they change. The whole dial
 * is rotated by the negative heading, while the needle is drawn at the absolute bearing inside it.
 * On screen the needle therefore sits at bearing minus heading.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.location.GpsSnapshot

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Must be called from a ColumnScope. The bearing is read as degrees clockwise from north, and the
 * distance as metres, because that is how the needle math and the distance text use them.
 */
@Composable
internal fun ColumnScope.CompassDirectionTabContent(
    bearing: Double,
    distance: Double,
    relative: Float,
    targetContact: ContactEntity?,
    target: State<CompassTarget>,
    heading: State<Float>,
    gps: State<GpsSnapshot>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Arah ke ${target.value.label}", fontWeight = FontWeight.SemiBold)
        // The dial rotates against the device heading so the labels keep pointing to the real directions
        Box(
            modifier = Modifier.size(250.dp).graphicsLayer(rotationZ = -heading.value)
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val compassCenter = Offset(size.width / 2f, size.height / 2f)
                // A radius of 46% of the smaller side leaves a thin margin, so the 4px rim stroke
                // is not clipped at the canvas edge.
                val radius = size.minDimension * 0.46f
                drawCircle(Color.White, radius, compassCenter)
                drawCircle(BanuaColors.PrimaryDark, radius, compassCenter, style = Stroke(width = 4f))
                // 72 ticks, one every 5°, with a long tick every 45°
                repeat(72) { index ->
                    val isMajorTick = index % 9 == 0
                    // Subtracting 90° turns a compass angle into a canvas angle, where 0 points
                    // along +x and y grows downward. Index 0 becomes -90° and lands at the top;
                    // index 18 becomes 0° and points right.
                    val angle = Math.toRadians(index * 5.0 - 90.0)
                    val cosAngle = cos(angle).toFloat()
                    val sinAngle = sin(angle).toFloat()
                    val outer = Offset(compassCenter.x + cosAngle * radius, compassCenter.y + sinAngle * radius)
                    // Ticks run inward from the rim. Major ticks start at 78% of the radius and
                    // minor ticks at 89%, so the every-45° marks are longer.
                    val tickRadius = (if (isMajorTick) 0.78f else 0.89f) * radius
                    val inner = Offset(
                        compassCenter.x + cosAngle * tickRadius,
                        compassCenter.y + sinAngle * tickRadius
                    )
                    drawLine(
                        if (isMajorTick) BanuaColors.PrimaryDark else Color(0xFF90A4AE),
                        inner,
                        outer,
                        strokeWidth = if (isMajorTick) 4f else 1.5f
                    )
                }

                // This uses the same -90° shift as the ticks. A bearing of 90 gives 0 rad, so the
                // tip points right, toward the east side of the dial.
                val needleAngle = Math.toRadians(bearing - 90.0)
                val needleEnd = Offset(
                    compassCenter.x + cos(needleAngle).toFloat() * radius * 0.72f,
                    compassCenter.y + sin(needleAngle).toFloat() * radius * 0.72f
                )
                // The tail reaches 42% of the radius past the centre, opposite the tip.
                val needleTail = Offset(
                    compassCenter.x - cos(needleAngle).toFloat() * radius * 0.42f,
                    compassCenter.y - sin(needleAngle).toFloat() * radius * 0.42f
                )
                // The bearing alone in radians equals the needle angle plus 90°, which is
                // perpendicular to the needle. The wings sit ±12% of the radius to either side of
                // the tail.
                val perpendicularAngle = Math.toRadians(bearing)
                val notch = radius * 0.12f
                val rightWing = Offset(
                    needleTail.x + cos(perpendicularAngle).toFloat() * notch,
                    needleTail.y + sin(perpendicularAngle).toFloat() * notch
                )
                val leftWing = Offset(
                    needleTail.x - cos(perpendicularAngle).toFloat() * notch,
                    needleTail.y - sin(perpendicularAngle).toFloat() * notch
                )
                // The outline goes tip, right wing, centre, left wing. Because the centre lies
                // between the tip and the wings, the back edge folds inward and gives an arrowhead
                // with a notch.
                val needlePath = Path().apply {
                    moveTo(needleEnd.x, needleEnd.y)
                    lineTo(rightWing.x, rightWing.y)
                    lineTo(compassCenter.x, compassCenter.y)
                    lineTo(leftWing.x, leftWing.y)
                    close()
                }
                drawPath(needlePath, Color(0xFFD84315))
                drawCircle(BanuaColors.PrimaryDark, radius * 0.06f, compassCenter)
            }
            // These labels are children of the rotated Box, so they turn with the dial and keep
            // matching its ticks. The diagonal labels use 22dp/31dp padding to sit roughly over
            // the 45° marks.
            Text("U", Modifier.align(Alignment.TopCenter).padding(top = 4.dp), color = BanuaColors.PrimaryDark, fontWeight = FontWeight.Bold)
            Text("TL", Modifier.align(Alignment.TopEnd).padding(top = 31.dp, end = 22.dp), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Text("T", Modifier.align(Alignment.CenterEnd).padding(end = 4.dp), color = BanuaColors.PrimaryDark, fontWeight = FontWeight.Bold)
            Text("TG", Modifier.align(Alignment.BottomEnd).padding(end = 22.dp, bottom = 31.dp), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Text("S", Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp), color = BanuaColors.PrimaryDark, fontWeight = FontWeight.Bold)
            Text("BD", Modifier.align(Alignment.BottomStart).padding(start = 22.dp, bottom = 31.dp), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Text("B", Modifier.align(Alignment.CenterStart).padding(start = 4.dp), color = BanuaColors.PrimaryDark, fontWeight = FontWeight.Bold)
            Text("BL", Modifier.align(Alignment.TopStart).padding(start = 22.dp, top = 31.dp), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        // Rounding first and then taking mod(360) keeps the value in 0..359. For example, 359.6
        // rounds to 360 and shows as 0, and -10 shows as 350.
        Text(
            "${bearing.roundToInt().mod(360)}° ${compassDirectionName(bearing)}",
            color = BanuaColors.PrimaryDark,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // Below 1000 the distance shows whole metres. Otherwise it shows kilometres to two
        // decimals, and Locale.US forces a dot separator, so 1534.0 becomes "1.53 km".
        Text("Jarak ${if (distance < 1000) "${distance.roundToInt()} m" else "%.2f km".format(Locale.US, distance / 1000)}", fontWeight = FontWeight.SemiBold)
        // Heading and relative angle are normalised the same way as the bearing, so negative
        // inputs still print within 0..359.
        Text("Arah perangkat ${heading.value.roundToInt().mod(360)}° • arah relatif ${relative.roundToInt().mod(360)}°", color = Color.Gray, fontSize = 12.sp)
        Text("Tujuan: ${"%.6f".format(Locale.US, target.value.latitude)}, ${"%.6f".format(Locale.US, target.value.longitude)}", fontSize = 12.sp)
        if (targetContact != null) {
            // The timestamp goes straight into Date, which reads it as epoch milliseconds. A null
            // timestamp leaves the suffix empty, and a null accuracy prints "?".
            val age = targetContact.lastLocationTimestamp?.let {
                " • diperbarui ${SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(it))}"
            } ?: ""
            Text(
                "Akurasi lokasi ±${targetContact.lastLocationAccuracyM ?: "?"} m$age",
                color = Color.Gray,
                fontSize = 11.sp
            )
        }
        // The device accuracy is printed exactly as the snapshot holds it, with no rounding.
        Text("Lokasi saya ±${gps.value.accuracyMeters} m", color = Color.Gray, fontSize = 11.sp)
    }
}
