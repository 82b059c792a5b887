/*
 * Supplies the main screen's top app bar as a composable function object. It reads crowd mode to
 * pick the bar colour. It then builds a TopAppBar whose title and actions are separate composable
 * lambdas, and hands them the captured status values and state holders. Plain values are fixed for
 * this instance, while State holders are read inside composition, so changes to them recompose
 * only the code that reads them.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color
import id.dalvefen.app.MeshDiagnosticsSnapshot
import id.dalvefen.app.mesh.MeshReadinessState

/**
 * Only isCrowdMode and inActiveChatRoom are read directly here; every other field is forwarded
 * unchanged to the title or the actions lambda.
 */
internal class DalveFenTopBar(
    private val inActiveChatRoom: Boolean,
    private val isCrowdMode: State<Boolean>,
    private val statusColor: Long,
    private val statusLabel: String,
    private val statusDetail: String,
    private val pendingGateway: State<Int>,
    private val outboxPending: State<Int>,
    private val vm: DalveFenViewModel,
    private val readiness: State<MeshReadinessState>,
    private val meshDiagnostics: State<MeshDiagnosticsSnapshot>,
    private val showReadinessSheet: MutableState<Boolean>,
    private val manualCrowdMode: State<Boolean>
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // When the low two bits of the changed flags equal 2 and the composer allows skipping, the
        // whole group is skipped and the previous bar output is kept.
        if ((`$changed` and 0x3) == 0x2 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        // A trace section is opened only while tracing is active; the end call at the bottom uses
        // the same check.
        if (isTraceInProgress()) traceEventStart(338878503, `$changed`, -1, "id.dalvefen.app.ui.DalveFenRoot.<anonymous> (DalveFenScreens.kt:907)")
        // The top bar is hidden while a chat room is open
        if (!inActiveChatRoom) {
            // The container colour is chosen on every composition from isCrowdMode.value, so
            // toggling crowd mode recomposes the bar with the crowd or primary dark colour; the
            // title content colour stays white.
            val colors = TopAppBarDefaults.topAppBarColors(if (isCrowdMode.value) BanuaColors.CrowdDark else BanuaColors.PrimaryDark, 0, 0, Color.White, 0, `$composer`, TopAppBarDefaults.`$stable` shl 15 or 3072, 22)
            // rememberComposableLambda with fixed keys keeps the same title and actions holders
            // across recompositions and only refreshes their captured blocks.
            TopAppBar(rememberComposableLambda(-2104532304, true, DalveFenTopBarTitle(statusColor, statusLabel, statusDetail, pendingGateway, outboxPending), `$composer`, 54), null, null, rememberComposableLambda(78801819, true, DalveFenTopBarActions(vm, readiness, meshDiagnostics, showReadinessSheet, manualCrowdMode), `$composer`, 54), 0f, null, colors, null, `$composer`, 3078, 182)
        }
        if (isTraceInProgress()) traceEventEnd()
    }
}
