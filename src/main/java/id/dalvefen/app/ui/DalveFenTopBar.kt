/*
 * Supplies the main screen's top app bar as a composable. It reads crowd mode to
 * pick the bar colour. It then builds a TopAppBar whose title and actions are separate composable
 * lambdas, and hands them the captured status values and state holders. Plain values are fixed for
 * this call, while State holders are read inside composition, so changes to them recompose
 * only the code that reads them.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.dalvefen.app.MeshDiagnosticsSnapshot
import id.dalvefen.app.R
import id.dalvefen.app.mesh.MeshReadinessState

/**
 * Only isCrowdMode and inActiveChatRoom are read directly here; every other field is forwarded
 * unchanged to the title or the actions lambda.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DalveFenTopBar(
    inActiveChatRoom: Boolean,
    isCrowdMode: State<Boolean>,
    statusColor: Color,
    statusLabel: String,
    statusDetail: String,
    pendingGateway: State<Int>,
    outboxPending: State<Int>,
    vm: DalveFenViewModel,
    readiness: State<MeshReadinessState>,
    meshDiagnostics: State<MeshDiagnosticsSnapshot>,
    showReadinessSheet: MutableState<Boolean>,
    manualCrowdMode: State<Boolean>
) {
    // The top bar is hidden while a chat room is open
    if (!inActiveChatRoom) {
        // The container colour is chosen on every composition from isCrowdMode.value, so
        // toggling crowd mode recomposes the bar with the crowd or primary dark colour; the
        // title content colour stays white.
        val colors = TopAppBarDefaults.topAppBarColors(containerColor = if (isCrowdMode.value) BanuaColors.CrowdDark else BanuaColors.PrimaryDark, titleContentColor = Color.White)
        TopAppBar(title = { DalveFenTopBarTitle(statusColor, statusLabel, statusDetail, pendingGateway, outboxPending) }, actions = { DalveFenTopBarActions(vm, readiness, meshDiagnostics, showReadinessSheet, manualCrowdMode) }, colors = colors)
    }
}

/** Nama aplikasi, titik status koneksi, dan jumlah antrean kirim (relay) serta gateway (mesh). */
@Composable
internal fun DalveFenTopBarTitle(
    statusColor: Color,
    statusLabel: String,
    statusDetail: String,
    pendingGateway: State<Int>,
    outboxPending: State<Int>,
) {
    Column {
        Text(stringResource(R.string.app_name), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(Modifier.size(8.dp), shape = CircleShape, color = statusColor) {}
            Spacer(Modifier.width(6.dp))
            // Counters appear only when something waits, so a quiet queue keeps the line short.
            val queues = buildList {
                if (outboxPending.value > 0) add("antre ${outboxPending.value}")
                if (pendingGateway.value > 0) add("gateway ${pendingGateway.value}")
            }
            Text(
                text = (listOf("$statusLabel · $statusDetail") + queues).joinToString(" • "),
                fontSize = 11.sp, color = Color.White.copy(alpha = 0.85f),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Badge Mesh (siap atau belum, dengan jumlah peer yang terlihat) yang membuka lembar kesiapan,
 * dan tombol Mode Kerumunan manual.
 */
@Composable
internal fun DalveFenTopBarActions(
    vm: DalveFenViewModel,
    readiness: State<MeshReadinessState>,
    meshDiagnostics: State<MeshDiagnosticsSnapshot>,
    showReadinessSheet: MutableState<Boolean>,
    manualCrowdMode: State<Boolean>,
) {
    val diag = meshDiagnostics.value
    val peers = diag.ble.discoveredPeerCount + diag.wifiDirect.discoveredPeerCount + diag.lan.discoveredPeerCount
    val ready = readiness.value.isReady()
    Text(
        text = if (ready) "Mesh · $peers" else "Mesh !",
        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clickable { showReadinessSheet.value = true }
            .background(if (ready) BanuaColors.OnlineGreen else BanuaColors.CrowdAmber, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    )
    IconButton(onClick = { vm.toggleCrowdMode(!manualCrowdMode.value) }) {
        Icon(
            Icons.Filled.Groups,
            contentDescription = if (manualCrowdMode.value) "Matikan Mode Kerumunan" else "Nyalakan Mode Kerumunan",
            tint = if (manualCrowdMode.value) BanuaColors.CrowdAmber else Color.White
        )
    }
}
